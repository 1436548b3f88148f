/*
 * Reads an agent's form invitation (invitation id, form id and title) from a received JSON object,
 * and writes the same three keys back as the message object.
 */
package app.conversation.messages.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An agent's invitation to fill in a secure form.
 */
public class FormInvitation extends MessageContent {
    private final String invitationId;
    private final String formId;
    private final String title;

    /**
     * There is only a JSON constructor, and a missing key gives optString's default instead of an
     * error.
     */
    public FormInvitation(JSONObject json) {
        invitationId = json.optString("invitationId");
        formId = json.optString("formId");
        title = json.optString("title");
    }

    public String getInvitationId() {
        return invitationId;
    }

    public String getFormId() {
        return formId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public Object toJson() throws JSONException {
        return new JSONObject().put("invitationId", invitationId).put("formId", formId).put("title", title);
    }
}
