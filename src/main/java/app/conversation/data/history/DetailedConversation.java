/*
 * Conversation details with a brand id, optional delay and ttr objects, and a manualETTR value
 * that is -1 when absent. It expects the json to carry a stage.
 */
package app.conversation.data.history;

import app.conversation.exceptions.ConversationException;
import app.conversation.DialogHelper;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailedConversation extends ConversationDetails {
    public String brandId;
    public Delay delay;
    public TimeToRespond ttr;
    public long manualEttr;

    public DetailedConversation(JSONObject json, String conversationId) throws ConversationException, JSONException {
        super(json, conversationId);

        json.optLong("metaDataLastUpdateTs", -1);

        // Evaluated after the base constructor, which sets stage only when the json has a stage
        // key.
        DialogHelper.checkArgument(stage != null);

        ttr = null;
        JSONObject ttrJson = json.optJSONObject("ttr");
        // ttr and delay stay null when their objects are absent. A delay object without type or
        // tillWhen throws JSONException.
        if (ttrJson != null) {
            ttr = new TimeToRespond(ttrJson);
        }

        delay = null;
        JSONObject delayJson = json.optJSONObject("delay");
        if (delayJson != null) {
            delay = new Delay(delayJson);
        }

        brandId = json.optString("brandId");
        manualEttr = json.optLong("manualETTR", -1);
    }

    @Override
    public String toString() {
        return Arrays.toString(dialogs);
    }
}
