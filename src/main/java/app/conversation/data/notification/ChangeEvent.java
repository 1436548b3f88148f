/*
 * Parses one entry of a messaging event notification: sequence, originator, timestamp, ids, and
 * the nested event with its originator metadata. The sequence is -1 when missing.
 */
package app.conversation.data.notification;

import android.text.TextUtils;

import app.conversation.data.history.ConversationEvent;
import app.conversation.data.history.OriginatorMetadata;
import app.conversation.exceptions.EventException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEvent {

    public ConversationEvent event;
    public int sequence;
    public String originatorId;
    public long serverTimestamp;
    public String dialogId;
    public String eventId;

    public OriginatorMetadata originatorMetadata;

    public ChangeEvent(JSONObject json) throws EventException, JSONException {
        sequence = json.optInt("sequence", -1);
        originatorId = json.optString("originatorId");
        // A non-empty originatorPId replaces originatorId. isNull keeps a json null from being
        // read as text.
        String originatorPid = json.isNull("originatorPId") ? null : json.optString("originatorPId");
        if (!TextUtils.isEmpty(originatorPid)) {
            originatorId = originatorPid;
        }

        serverTimestamp = json.optLong("serverTimestamp");
        dialogId = json.optString("dialogId");
        eventId = json.isNull("eventId") ? null : json.optString("eventId");
        JSONObject eventJson = json.optJSONObject("event");
        // Without an event object, both event and originatorMetadata stay null. A bad event throws
        // EventException to the caller.
        if (eventJson == null) {
            event = null;
        } else {
            event = new ConversationEvent(eventJson);

            JSONObject originatorMetadataJson = json.optJSONObject("originatorMetadata");
            originatorMetadata = OriginatorMetadata.fromJson(originatorMetadataJson);
        }
    }

    @Override
    public String toString() {
        return String.valueOf(event);
    }
}
