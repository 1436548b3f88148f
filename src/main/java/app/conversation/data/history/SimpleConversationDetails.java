package app.conversation.data.history;

import app.conversation.exceptions.ConversationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ConversationDetails} whose conversation id is taken from the json.
 * <p/>
 */
public class SimpleConversationDetails extends ConversationDetails {
    /**
     * Passing null makes the base class read the id from "convId".
     */
    public SimpleConversationDetails(JSONObject json) throws ConversationException, JSONException {
        super(json, null);
    }
}
