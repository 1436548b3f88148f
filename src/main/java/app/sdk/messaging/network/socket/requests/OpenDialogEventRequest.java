/*
 * Builds an ms.PublishEvent socket message whose event is a ChatStateEvent, sent to one dialog of
 * a conversation. DeliveryStatusUpdateRequest uses the same message type; only the event object
 * differs. The body is built when getBody runs, from the values fixed at construction.
 */
package app.sdk.messaging.network.socket.requests;

import app.api.request.BaseRequest;
import app.api.request.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes the consumer's chat state (typing, paused, active...) to a dialog.
 */
public class OpenDialogEventRequest extends BaseRequest<Object, OpenDialogEventRequest> {
    private final String dialogId;
    private final String conversationId;
    private final com.evdedex.infra.message.ChatState chatState;

    public OpenDialogEventRequest(String socketUrl, String dialogId, String conversationId, com.evdedex.infra.message.ChatState chatState) {
        super(socketUrl);
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.chatState = chatState;
    }

    @Override
    protected String getName() {
        return "OpenDialogEventRequest";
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
                // The chat state goes out as its enum constant name, so chatState must not be
                // null.
                return new JSONObject().put("dialogId", dialogId).put("conversationId", conversationId)
                        .put("event", new JSONObject().put("type", "ChatStateEvent").put("chatState", chatState.name()));
            }
        }.toJsonString(getRequestId());
    }
}
