/*
 * Carries a JSON array as a UTF-8 JSON POST body. The array is serialised only when getContent is
 * called, so changes made before then are included.
 */
package com.evdedex.infra.network.http.body;

import org.json.JSONArray;

public class JsonArrayBody implements HttpRequestBody {
    private final JSONArray json;

    public JsonArrayBody(JSONArray json) {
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
