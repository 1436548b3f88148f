/*
 * Builds the socket message that stores a conversation's CSAT answer as a
 * cm.UpdateConversationField update. The constructor only keeps the values. The JSON is built each
 * time getBody runs, with a timestamp taken at that moment, and JsonRequest serializes it with
 * this request's id.
 */
package app.sdk.messaging.network.socket.requests;

import app.api.request.BaseRequest;
import app.api.request.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the consumer's answer to the satisfaction survey (CSAT) of a closed conversation: its
 * stars (1 to 5), whether the issue was resolved (left out when unanswered), and its status,
 * FILLED or SKIPPED.
 */
public class CsatRequest extends BaseRequest<Object, CsatRequest> {
    private final String conversationId;
    private final int stars;
    /**
     * Only 1 counts as yes: 1 sends resolved true, any other value from 0 up sends false, and a
     * negative value leaves the key out.
     */
    private final int yesNo;
    private final String status;

    /** yesNo: 1 yes, 0 no, -1 none. */
    public CsatRequest(String socketUrl, String conversationId, int stars, int yesNo, String status) {
        super(socketUrl);
        this.conversationId = conversationId;
        this.stars = stars;
        this.yesNo = yesNo;
        this.status = status;
    }

    @Override
    protected String getName() {
        return "CsatRequest";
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
                JSONObject field = new JSONObject().put("field", "CSATField").put("status", status);
                // Zero or negative stars are left out, so a SKIPPED answer with stars 0 carries
                // only field and status.
                if (stars > 0) {
                    field.put("stars", stars);
                }
                if (yesNo >= 0) {
                    field.put("resolved", yesNo == 1);
                }
                return new JSONObject().put("conversationId", conversationId).put("timestamp", System.currentTimeMillis())
                        .put("conversationField", new JSONArray().put(field));
            }
        }.toJsonString(getRequestId());
    }
}
