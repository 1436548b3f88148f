/*
 * Carries a JSON object as a UTF-8 JSON POST body. The object is serialised only when getContent
 * is called, so changes made before then are included.
 */
package com.evdedex.infra.network.http.body;

import org.json.JSONObject;

public class JsonRequestBody implements HttpRequestBody {
    private final JSONObject json;

    public JsonRequestBody(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public String getContent() {
        return json.toString();
    }
}
