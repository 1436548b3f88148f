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
        conversationId = json.getString("convId");
        details = new DetailedConversation(json.getJSONObject("conversationDetails"), conversationId);
    }
}
