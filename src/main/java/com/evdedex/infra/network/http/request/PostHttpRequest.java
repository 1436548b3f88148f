/*
 * Builds a POST from an optional HttpRequestBody, which gives both the content string and the
 * media type it is encoded with.
 */
package com.evdedex.infra.network.http.request;

import com.evdedex.infra.network.http.body.HttpRequestBody;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A POST request; with no body set it posts an empty one.
 */
public class PostHttpRequest extends HttpRequest {
    private HttpRequestBody body;

    public PostHttpRequest(String url) {
        super(url);
    }

    public void setBody(HttpRequestBody body) {
        this.body = body;
    }

    @Override
    protected Request.Builder withMethod(Request.Builder builder) {
        if (body == null) {
            // A null media type sends the empty body without a Content-Type header.
            return builder.post(RequestBody.create(new byte[0], null));
        }
        // A malformed content type makes MediaType.get throw IllegalArgumentException, which
        // dispatch reports through onError.
        return builder.post(RequestBody.create(body.getContent(), MediaType.get(body.getContentType())));
    }
}
