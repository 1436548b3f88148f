/*
 * Builds a "cm.ConsumerRequestConversation" body from the brand id, the MESSAGING channel and a
 * timestamp, and handles the "cm.RequestConversationResponse" answer. A failed answer closes the
 * pending conversation and temporary dialog and marks the brand failed. A successful one may log
 * the notification-click event, then on the main thread opens the temporary dialog under the
 * server's ids and publishes, tracks and clears the message requests it held.
 */
package app.sdk.messaging.network.socket.requests;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.events.EventType;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.ResponseHandler;
import com.evdedex.infra.preferences.PushMessagePreferences;

import app.api.request.BaseRequest;
import app.api.request.JsonRequest;
import app.conversation.Dialog;
import app.conversation.data.types.DialogState;
import app.conversation.request.SendMessageRequest;
import app.messaging.MessagingController;
import app.sdk.messaging.network.tracking.ActionType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a new conversation (with its first dialog) for the brand's consumer. Until
 * the answer brings the real ids, the conversation and dialog are kept under temporary ids.
 */
public class CreateConversationRequest extends BaseRequest<CreateConversationRequest.Response, CreateConversationRequest> {
    private final MessagingController controller;
    private final String targetId;
    private final String brandId;
    private final String tempConversationId;
    private final String tempDialogId;
    /**
     * Defaults to construction time; setTimestamp only changes the body if it is called before
     * getBody builds it.
     */
    private long timestamp = System.currentTimeMillis();

    public CreateConversationRequest(MessagingController controller, String targetId, String brandId,
                                     String tempConversationId, String tempDialogId) {
        // The connection URL is looked up from the brand manager here, at construction, so the
        // request is bound to the URL the brand has at that moment; a null controller throws
        // before any field is set.
        super(controller.brandManager.getConnectionUrl(brandId));
        this.controller = controller;
        this.targetId = targetId;
        this.brandId = brandId;
        this.tempConversationId = tempConversationId;
        this.tempDialogId = tempDialogId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    protected String getName() {
        return "CreateConversationRequest";
    }

    @Override
    protected String getBody() {
        return new JsonRequest() {
            @Override
            protected String getType() {
                return "cm.ConsumerRequestConversation";
            }

            @Override
            protected JSONObject getJsonBody() throws JSONException {
                return new JSONObject().put("brandId", brandId).put("channelType", "MESSAGING").put("timestamp", timestamp);
            }
        }.toJsonString(getRequestId());
    }

    @Override
    protected ResponseHandler<Response, CreateConversationRequest> getResponseHandler() {
        return new ResponseHandler<Response, CreateConversationRequest>() {
            @Override
            public String getResponseType() {
                return "cm.RequestConversationResponse";
            }

            @Override
            protected Response parseResponse(JSONObject json) {
                return new Response(json);
            }

            @Override
            protected boolean handleResponse(Response response) {
                // Failure is a code above 201 or an answer without a dialog id: code 400 fails,
                // and so does code 200 with no body, because dialogId is then null.
                if (response.statusCode > 201 || response.dialogId == null) {
                    Logger.INSTANCE.warn(getName(), "Conversation not created (" + response.statusCode + ")");
                    // Cleanup of the failed request: the pending conversation for the target, the
                    // temporary dialog set to CLOSE, and the brand marked failed in the data
                    // store; the handler still returns true.
                    controller.conversationStore.closePending(targetId);
                    controller.dialogStore.updateDialogState(tempDialogId, DialogState.CLOSE);
                    controller.dataStore.markFailed(brandId);
                    return true;
                }
                // The first conversation after a tap on the SDK's notification is told to the event
                // manager, once: the click is cleared.
                PushMessagePreferences push = PushMessagePreferences.INSTANCE;
                if (push.isNotificationClicked()) {
                    SdkComponents.instance.getEventManager().setConversationId(response.conversationId).logEvent(brandId,
                            push.getTransactionId(push.getClickedNotificationId(), brandId), true, EventType.CONVERSATION, null, null,
                            SdkComponents.instance.getApplicationContext());
                    push.cleanUp(brandId);
                }
                // The conversation takes its id from the change notification that follows; the
                // dialog opens now, and the messages it held are published on it. This runs on the
                // main thread, as a stored message's sending does: a message is either held before
                // the dialog opens or published on the open dialog, never held after.
                SdkComponents.instance.runOnMainThread(() -> {
                    // When openTempDialog returns null, no held request is sent and none is
                    // cleared.
                    Dialog dialog = controller.dialogStore.openTempDialog(tempDialogId, response.dialogId, response.conversationId);
                    if (dialog != null) {
                        // Before each held request is sent, its sender id is set to the dialog id
                        // and its sender name to the conversation id; it is then tracked as a
                        // PUBLISH under its request id cast to int, with the brand, dialog id and
                        // event id.
                        for (SendMessageRequest request : dialog.getPendingRequests()) {
                            request.setSenderId(response.dialogId).setSenderName(response.conversationId);
                            SocketManager.getInstance().send(request);
                            controller.dataStore.requestTracker.track(ActionType.PUBLISH, (int) request.getRequestId(), brandId,
                                    response.dialogId, request.getEventId());
                        }
                        // Cleared after the loop, not inside it, so the list being iterated is not
                        // changed while it is walked, and the same requests are never sent twice
                        // from this dialog.
                        dialog.getPendingRequests().clear();
                    }
                });
                return true;
            }
        };
    }

    /** The answer: the new conversation's and its dialog's ids. */
    public static class Response {
        public final int statusCode;
        public final String conversationId;
        public final String dialogId;

        public Response(JSONObject json) {
            // A missing code counts as 200, so an answer without a code is judged only by whether
            // its body has a dialog id.
            statusCode = json.optInt("code", 200);
            JSONObject body = json.optJSONObject("body");
            // optString with a null default leaves both ids null when the body or the key is
            // missing, which the handler then treats as a failure when dialogId is null.
            conversationId = body != null ? body.optString("conversationId", null) : null;
            dialogId = body != null ? body.optString("dialogId", null) : null;
        }
    }
}
