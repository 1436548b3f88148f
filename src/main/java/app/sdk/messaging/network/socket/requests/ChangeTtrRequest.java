/*
 * Socket request that sets the TTR field of one conversation through "cm.UpdateConversationField".
 * The body holds the conversation id, a timestamp and a one-element field array with the TTR
 * type's enum name and, when positive, a value.
 */
package app.sdk.messaging.network.socket.requests;

import app.api.request.BaseRequest;
import app.api.request.JsonRequest;
import app.conversation.data.types.TtrType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes how soon the consumer asks to be answered (the TTR) in a conversation.
 */
public class ChangeTtrRequest extends BaseRequest<Object, ChangeTtrRequest> {
    private final String conversationId;
    private final TtrType ttrType;
    private final int value;

    public ChangeTtrRequest(String socketUrl, String conversationId, TtrType ttrType, int value) {
        super(socketUrl);
        this.conversationId = conversationId;
        this.ttrType = ttrType;
        this.value = value;
    }

    @Override
    protected String getName() {
        return "ChangeTtrRequest";
    }

    @Override
    protected String getBody() {
        return new JsonRequest() {
            @Override
            protected String getType() {
                return "cm.UpdateConversationField";
            }

            @Override
            protected JSONObject getJsonBody() throws JSONException {
                JSONObject field = new JSONObject().put("field", "TTRField").put("ttrType", ttrType.name());
                // Only a positive value is sent: with value 0 or below the field is just
                // {"field":"TTRField","ttrType":...}, and the value key is absent.
                if (value > 0) {
                    field.put("value", value);
                }
                // The timestamp is taken each time the body is built, not at construction, so a
                // body built again carries a newer time.
                return new JSONObject().put("conversationId", conversationId).put("timestamp", System.currentTimeMillis())
                        .put("conversationField", new JSONArray().put(field));
            }
        }.toJsonString(getRequestId());
    }
}
