/*
 * Lets PostHttpRequest take any body as a content string plus the media type it is sent with.
 */
package com.evdedex.infra.network.http.body;

/**
 * What a POST carries.
 */
public interface HttpRequestBody {
    String getContentType();

    String getContent();
}
