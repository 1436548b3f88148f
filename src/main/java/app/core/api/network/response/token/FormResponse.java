/*
 * Reads the submission id and form URL from a reply body; a null body or a missing key leaves the
 * field null.
 */
package app.core.api.network.response.token;

import org.json.JSONObject;

/**
 * The answer to an upload token request: the form's submission id and the URL of its page.
 */
public class FormResponse {
    public final String submissionId;
    public final String formUrl;

    public FormResponse(JSONObject body) {
        submissionId = body != null ? body.optString("submissionId", null) : null;
        formUrl = body != null ? body.optString("formUrl", null) : null;
    }
}
