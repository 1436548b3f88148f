/*
 * Collects the parts of one HTTP call and builds the OkHttp Request from them; subclasses supply
 * only the method and body, through withMethod. RequestDispatcher reads the timeout, pins and
 * callback, and calls build once per dispatch.
 */
package com.evdedex.infra.network.http.request;

import com.evdedex.infra.ResponseCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;

/**
 * One HTTP call: its URL, headers, timeout, the certificate pinning keys of its host, and the
 * callback that gets the response body or the failure.
 */
public abstract class HttpRequest {
    private final String url;
    /**
     * Keeps insertion order; adding a name again replaces its earlier value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<String> certificates = new ArrayList<>();
    /**
     * In milliseconds; RequestDispatcher uses it as OkHttp's whole-call timeout.
     */
    private int timeout = 30000;
    private ResponseCallback<String, ? super Exception> callback;

    protected HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * The pins ("sha256/...") the server's certificate chain must match; none means no pinning.
     */
    public void setCertificates(List<String> certificates) {
        // The entries are copied into this list, so later changes to the caller's list leave the
        // pins alone; passing null clears them.
        this.certificates.clear();
        if (certificates != null) {
            this.certificates.addAll(certificates);
        }
    }

    public List<String> getCertificates() {
        // Returns the live list, not a copy.
        return certificates;
    }

    public ResponseCallback<String, ? super Exception> getCallback() {
        return callback;
    }

    public void setCallback(ResponseCallback<String, ? super Exception> callback) {
        this.callback = callback;
    }

    /**
     * The request to send, with the headers already set.
     */
    public Request build() {
        Request.Builder builder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // A null value is sent as an empty header.
            builder.header(header.getKey(), header.getValue() != null ? header.getValue() : "");
        }
        return withMethod(builder).build();
    }

    protected abstract Request.Builder withMethod(Request.Builder builder);
}
