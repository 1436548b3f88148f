/*
 * Parses one change entry of a JSON payload into its conversation id and a DetailedConversation
 * built from the nested "conversationDetails" object.
 */
package app.conversation.data.history;

import app.conversation.exceptions.ConversationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of one conversation change: the conversation's id and its details.
 */
public class ChangeResult {
    public String conversationId;
    public DetailedConversation details;

    public ChangeResult(JSONObject json) throws ConversationException, JSONException {
        // getString and getJSONObject throw JSONException when a key is missing. The id is read
        // first so the ConversationException message can name it.
        conversationId = json.getString("convId");
        try {
            details = new DetailedConversation(json.getJSONObject("conversationDetails"), conversationId);
        } catch (IllegalArgumentException e) {
            // No stage, or an unknown state or close reason: only this change is dropped.
            throw new ConversationException("Bad conversation " + conversationId + ": " + e.getMessage());
        }
    }
}
