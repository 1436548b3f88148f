/*
 * Publishes a single conversation event, plain text by default, and tracks its delivery. The
 * constructor resolves the socket URL through the controller's brand manager, getBody serializes
 * sender, content, format, event id and optional delivery status into a PublishEventRequest, and
 * the response handler records the result. On a reply, the server's sequence number marks the
 * event as sent, advances the dialog's sequence and drops the entry from pending messages keyed by
 * the request id; a closed socket drops that entry without marking anything sent. Subclasses set
 * the inherited content field to change what is sent.
 */
package app.conversation.request;

import app.conversation.ConversationApi;
import app.conversation.data.history.ContentType;
import app.conversation.data.history.JsonArrayHolder;
import app.messaging.MessagingController;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.ResponseHandler;
import app.api.request.BaseRequest;
import app.api.request.PublishEventRequest;
import app.conversation.messages.content.MessageContent;
import app.conversation.messages.content.TextMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageRequest extends BaseRequest<PublishEventRequest.Response, SendMessageRequest> {

    private static final String TAG = "SendMessageRequest";

    /**
     * Stays null until setTextContent or a subclass fills it; getBody passes whatever is held
     * here.
     */
    protected MessageContent content;
    /**
     * Starts as the dialog id, and is also the key whose sequence is updated when a reply arrives.
     */
    private String senderId;
    private String senderName;
    private PublishEventRequest.EventType contentType = PublishEventRequest.EventType.ContentEvent;
    private ContentType contentFormat = ContentType.text_plain;
    private final String conversationId;
    private final String eventId;
    private JsonArrayHolder deliveryStatusInfo = null;
    private MessagingController controller;

    public SendMessageRequest(MessagingController controller, String eventId, String conversationId, String baseUrl, String dialogId, String senderName) {
        super(controller.brandManager.getConnectionUrl(baseUrl));
        this.controller = controller;
        this.senderId = dialogId;
        this.senderName = senderName;
        this.conversationId = conversationId;
        this.eventId = eventId;
    }

    @Override
    protected String getBody() {
        return new PublishEventRequest(senderId, senderName, content, contentType, contentFormat, eventId, deliveryStatusInfo).toJsonString(getRequestId());
    }

    @Override
    protected String getName() {
        return "SendMessageRequest";
    }

    @Override
    protected ResponseHandler<PublishEventRequest.Response, SendMessageRequest> getResponseHandler() {
        return new ResponseHandler<PublishEventRequest.Response, SendMessageRequest>() {
            @Override
            public String getResponseType() {
                return "ms.PublishEventResponse";
            }

            @Override
            protected PublishEventRequest.Response parseResponse(JSONObject jsonObject) throws JSONException {
                return new PublishEventRequest.Response(jsonObject);
            }


            @Override
            protected void onSocketClosed() {
                super.onSocketClosed();
                Logger.INSTANCE.info(TAG, getRequestId() + ": Request lost (socket closed) for send message request.");
                // The request id is narrowed to int to match how pending messages are keyed; the
                // message is not marked sent on this path.
                controller.dataStore.pendingMessages.remove((int) getRequestId());
            }

            @Override
            protected boolean handleResponse(PublishEventRequest.Response response) {
                // The sequence comes from the server result; for example seq 42 marks this eventId
                // as sent at 42 and moves the dialog's sequence to 42.
                int seq = response.getResult().sequence;
                Logger.INSTANCE.info(TAG, "Got send message response eventId = " + eventId
                    + ", with sequence = " + seq);
                controller.dataStore.markMessageSent(eventId, seq);
                controller.dialogStore.updateSequence(senderId, seq);
                controller.dataStore.pendingMessages.remove((int) getRequestId());
                // Notification comes last, after both stores and the pending list already reflect
                // the send.
                ConversationApi.notifyMessageSent(controller, conversationId);

                return true;
            }
        };
    }
    
    // -------------------- getters/ setters -------------------

    public String getEventId() {
        return this.eventId;
    }

    /**
     * Setters return this so calls can be chained before the request is sent.
     */
    public SendMessageRequest setContentFormat(ContentType contentFormat) {
        this.contentFormat = contentFormat;
        return this;
    }

    public SendMessageRequest setSenderName(String senderName) {
        this.senderName = senderName;
        return this;
    }

    public SendMessageRequest setSenderId(String dialogId) {
        this.senderId = dialogId;
        return this;
    }

    public void setDeliveryStatusInfo(JsonArrayHolder info) {
        // Null is accepted and logged as "null"; the holder is passed as-is into the next body
        // built.
        Logger.INSTANCE.debug(TAG, "setInfo: Adding DeliveryStatusUpdateInfo with metadata: " + (info == null ? "null" : Logger.INSTANCE.formatJson(info.getArray())));
        this.deliveryStatusInfo = info;
    }

    public void setTextContent(String textContent) {
        this.content = new TextMessage(textContent);
    }
}
