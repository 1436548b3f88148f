/*
 * Builds a GET with no body; the URL and headers come from HttpRequest.
 */
package com.evdedex.infra.network.http.request;

import okhttp3.Request;

/**
 * A GET request.
 */
public class UrlHttpRequest extends HttpRequest {
    public UrlHttpRequest(String url) {
        super(url);
    }

    @Override
    protected Request.Builder withMethod(Request.Builder builder) {
        return builder.get();
    }
}
