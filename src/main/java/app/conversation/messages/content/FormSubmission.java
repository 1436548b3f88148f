/*
 * Carries a form submission's form id and title, built from values or from received JSON, and
 * writes back the same two keys.
 */
package app.conversation.messages.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The consumer's answer to a secure form: the form and its title.
 */
public class FormSubmission extends MessageContent {
    private final String formId;
    private final String title;

    public FormSubmission(String formId, String title) {
        this.formId = formId;
        this.title = title;
    }

    /**
     * Absent keys give optString's default, so parsing never throws here.
     */
    public FormSubmission(JSONObject json) {
        this(json.optString("formId"), json.optString("title"));
    }

    public String getFormId() {
        return formId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public Object toJson() throws JSONException {
        return new JSONObject().put("formId", formId).put("title", title);
    }
}
