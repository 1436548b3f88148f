/*
 * Reads a socket answer's status code, defaulting to 200, and its body as text.
 */
package app.api.request;

import org.json.JSONObject;

/**
 * A plain answer: its status code and its body as text.
 */
public class ServerResponse {
    public final int statusCode;
    private final String body;

    public ServerResponse(JSONObject json) {
        statusCode = json.optInt("code", 200);
        // Any body value becomes text through String.valueOf, so an object or array body gives its
        // JSON text; without a body key the body is null.
        body = json.has("body") ? String.valueOf(json.opt("body")) : null;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return statusCode + " " + body;
    }
}
