/*
 * Wraps a subclass's type and body into one JSON message with a caller-given request id;
 * subclasses supply only getType and getJsonBody.
 */
package app.api.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body of a socket request: {"kind":"req","id":..,"type":..,"body":{..}}.
 */
public abstract class JsonRequest {

    protected abstract String getType();

    protected abstract JSONObject getJsonBody() throws JSONException;

    public String toJsonString(long requestId) {
        try {
            // A JSONException from building the body becomes an unchecked IllegalStateException,
            // so callers need no try block.
            return new JSONObject().put("kind", "req").put("id", requestId).put("type", getType())
                    .put("body", getJsonBody()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
