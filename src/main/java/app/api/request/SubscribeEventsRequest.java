/*
 * Builds the body of a subscription to one dialog's events from a given sequence, and keeps the
 * whole answer as the response body.
 */
package app.api.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to the messaging events of one dialog, from a sequence on.
 */
public class SubscribeEventsRequest extends JsonRequest {
    private final String conversationId;
    private final String dialogId;
    private final Integer fromSequence;

    public SubscribeEventsRequest(String conversationId, String dialogId, Integer fromSequence) {
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.fromSequence = fromSequence;
    }

    @Override
    protected String getType() {
        return "ms.SubscribeMessagingEvents";
    }

    @Override
    protected JSONObject getJsonBody() throws JSONException {
        // A null fromSequence is sent as fromSeq 0.
        return new JSONObject().put("conversationId", conversationId).put("dialogId", dialogId)
                .put("fromSeq", fromSequence != null ? fromSequence : 0);
    }

    /** The answer; its body is the whole answer message. */
    public static class Response {
        public final int statusCode;
        private final JSONObject body;

        public Response(JSONObject json) {
            statusCode = json.optInt("code", 200);
            // The body is the whole answer, code included, not its body field.
            body = json;
        }

        public JSONObject getBody() {
            return body;
        }
    }
}
