/*
 * Builds the body of a request that sets one conversation's state field, with a caller-given
 * conversation id and timestamp, for JsonRequest to wrap in its envelope.
 */
package app.api.request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.conversation.data.types.ConversationState;

/**
 * Changes a conversation's state, e.g. to CLOSE when the consumer resolves it.
 */
public class ConversationUpdateRequest extends JsonRequest {
    private final String conversationId;
    private final long timestamp;
    private final ConversationState state;

    public ConversationUpdateRequest(String conversationId, long timestamp, ConversationState state) {
        this.conversationId = conversationId;
        this.timestamp = timestamp;
        this.state = state;
    }

    /**
     * Milliseconds since the epoch, in the form the constructor's timestamp takes.
     */
    public static long currentTimestamp() {
        return System.currentTimeMillis();
    }

    @Override
    protected String getType() {
        return "cm.UpdateConversationField";
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // The state goes as its enum constant name inside a one-element array, e.g.
        // {"conversationId":"c1","timestamp":..,"conversationField":[{"field":"ConversationStateField","conversationState":"CLOSE"}]}.
        return new JSONObject().put("conversationId", conversationId).put("timestamp", timestamp)
                .put("conversationField", new JSONArray().put(new JSONObject()
                        .put("field", "ConversationStateField").put("conversationState", state.name())));
    }
}
