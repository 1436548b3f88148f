package app.conversation.data;

import org.json.JSONObject;

/**
 * This class represents an object representation of raw json response from the Api.
 * <p>
 * Each Api response includes a code, we store this code (defaults to 200 when missing).
 *
 */
public abstract class ApiResponse<T> {

    public int code;

    /**
     * A null json leaves code at 0; the 200 default applies only when the key is absent.
     */
    public ApiResponse(JSONObject json) {
        if (json == null) {
            return;
        }

        code = json.optInt("code", 200);
    }
}
