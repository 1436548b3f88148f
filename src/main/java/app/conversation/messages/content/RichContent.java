/*
 * Keeps structured content as raw JSON text and parses it only when it is written out; text that
 * is not a JSON object makes toJson throw JSONException.
 */
package app.conversation.messages.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structured content: its JSON as text.
 */
public class RichContent extends MessageContent {
    private final String json;

    public RichContent(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }

    @Override
    public Object toJson() throws JSONException {
        return new JSONObject(json);
    }
}
