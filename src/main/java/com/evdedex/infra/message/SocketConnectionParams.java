/*
 * The URL, timeout and certificates are fixed at construction, and only headers can be added
 * afterwards.
 */
package com.evdedex.infra.message;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a messaging socket is opened with: its URL, the connect timeout in ms, the certificate
 * pinning keys of its host, and the headers of the upgrade request.
 */
public class SocketConnectionParams {
    private final String url;
    private final int timeout;
    private final List<String> certificates;
    /**
     * LinkedHashMap keeps headers in the order they were added; adding a name again replaces its
     * value but keeps its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public SocketConnectionParams(String url, int timeout, List<String> certificates) {
        this.url = url;
        this.timeout = timeout;
        this.certificates = certificates;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        // This returns the map itself, not a copy, so changes made through it reach these params.
        return headers;
    }

    public String getUrl() {
        return url;
    }

    public int getTimeout() {
        return timeout;
    }

    public List<String> getCertificates() {
        return certificates;
    }
}
