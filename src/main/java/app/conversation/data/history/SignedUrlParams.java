/*
 * Reads the signature and expiry of a temporary URL from JSON. optString gives an empty string for
 * a missing key, so neither field is ever null.
 */
package app.conversation.data.history;

import org.json.JSONObject;

/**
 * The query parameters that sign a temporary file URL: the signature and when it expires.
 */
public class SignedUrlParams {
    public String tempUrl;
    public String expireTime;

    public SignedUrlParams(JSONObject json) {
        tempUrl = json.optString("temp_url_sig");
        expireTime = json.optString("temp_url_expires");
    }
}
