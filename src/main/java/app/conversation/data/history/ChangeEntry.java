/*
 * Wraps one change of a subscription notification: its type string and its parsed result. It
 * throws JSONException if either key is missing.
 */
package app.conversation.data.history;

import app.conversation.exceptions.ConversationException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEntry  {

    public String type;
    public ChangeResult result;

    public ChangeEntry(JSONObject json) throws ConversationException, JSONException {
        type = json.getString("type");
        result = new ChangeResult(json.getJSONObject("result"));
    }
}
