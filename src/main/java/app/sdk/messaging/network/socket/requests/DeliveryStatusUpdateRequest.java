/*
 * Builds an ms.PublishEvent socket message that carries an AcceptStatusEvent for a list of message
 * sequences in one dialog. The constructor supplies the values and setMetadata may add metadata.
 * All of them are read only when getBody builds the JSON, so metadata counts only if it is set
 * before getBody runs.
 */
package app.sdk.messaging.network.socket.requests;

import app.api.request.BaseRequest;
import app.api.request.JsonRequest;
import app.conversation.data.history.JsonArrayHolder;
import app.conversation.data.types.AcceptStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Tells the agent the status (accepted, read...) of messages of a dialog, by their sequences.
 */
public class DeliveryStatusUpdateRequest extends BaseRequest<Object, DeliveryStatusUpdateRequest> {
    private final String conversationId;
    private final String dialogId;
    private final AcceptStatus status;
    private final List<Integer> sequences;
    /**
     * Not final because it is the one optional part; it stays null unless setMetadata is called.
     */
    private JsonArrayHolder metadata;

    public DeliveryStatusUpdateRequest(String socketUrl, String conversationId, String dialogId, AcceptStatus status,
                                       List<Integer> sequences) {
        super(socketUrl);
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.status = status;
        this.sequences = sequences;
    }

    public void setMetadata(JsonArrayHolder metadata) {
        this.metadata = metadata;
    }

    @Override
    protected String getName() {
        return "DeliveryStatusUpdateRequest";
    }

    @Override
    protected String getBody() {
        return new JsonRequest() {
            @Override
            protected String getType() {
                return "ms.PublishEvent";
            }

            @Override
            protected JSONObject getJsonBody() throws JSONException {
                // The status goes out as its enum constant name and the sequences are copied into
                // a JSON array in list order, so status must not be null.
                JSONObject event = new JSONObject().put("type", "AcceptStatusEvent").put("status", status.name())
                        .put("sequenceList", new JSONArray(sequences));
                JSONObject body = new JSONObject().put("dialogId", dialogId).put("conversationId", conversationId)
                        .put("event", event);
                // Metadata is added only when both the holder and its array exist; otherwise the
                // body has just dialogId, conversationId and event.
                if (metadata != null && metadata.getArray() != null) {
                    body.put("metadata", metadata.getArray());
                }
                return body;
            }
        }.toJsonString(getRequestId());
    }
}
