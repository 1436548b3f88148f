/*
 * Parses a temporary file url response into a relative path and signed query parameters, and logs
 * both for debugging. A null response leaves both fields null.
 */
package app.conversation.data;

import app.conversation.data.history.SignedUrlParams;

import com.evdedex.infra.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the temporary file url and its parameters
 *
 */

public class TemporaryFileUrl {
    private static final String TAG = "f.c.a.e.b";

    private static final String KEY_RELATIVE_PATH = "relativePath";

    public String relativePath;
    public SignedUrlParams queryParams;

    public TemporaryFileUrl(JSONObject response) throws JSONException {
        if (response != null) {
            relativePath = response.optString(KEY_RELATIVE_PATH);
            // Because getJSONObject is used, queryParams is mandatory and a missing object throws
            // JSONException. A missing relativePath only yields an empty string.
            queryParams = new SignedUrlParams(response.getJSONObject("queryParams"));
            Logger.INSTANCE.debug(TAG, "RELATIVE_PATH:" + relativePath + " TEMP_URL:" + queryParams.tempUrl + " EXPIRE_TIME:" + queryParams.expireTime);
        }
    }
}
