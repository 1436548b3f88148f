package app.conversation.request;

import app.messaging.MessagingController;
import app.conversation.data.history.ContentType;
import app.api.request.PublishEventRequest;
import app.conversation.messages.content.FormSubmission;
import app.conversation.messages.content.MessageContent;

/**
 * Builds its body only from its own fields, so the parent's sender, format and delivery-info
 * setters do not change what is sent.
 */
public class SendFormSubmissionMessageRequest extends SendMessageRequest {

    protected MessageContent content2;
    private PublishEventRequest.EventType contentType2 = PublishEventRequest.EventType.ContentEvent;
    private ContentType messageFormat = ContentType.forms_secure_submission;
    private String fieldValue;
    private String fieldName;
    private final String conversationId2;
    private String senderId2;
    private String senderName2;

    public SendFormSubmissionMessageRequest(MessagingController controller, String eventId, String conversationId, String baseUrl, String dialogId, String senderName, String fieldName, String fieldValue) {
        super(controller, eventId, conversationId, baseUrl, dialogId, senderName);
        this.senderId2 = dialogId;
        this.senderName2 = senderName;
        // Holds the event id. getBody passes it in the same position where the parent passes
        // eventId.
        this.conversationId2 = eventId;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.content2 = new FormSubmission(fieldName, fieldValue);
    }

    @Override
    protected String getBody() {
        // Delivery status info is always sent as null here.
        return new PublishEventRequest(senderId2, senderName2, content2, contentType2, messageFormat, conversationId2, null).toJsonString(getRequestId());
    }

    @Override
    protected String getName() {
        return "SendFormSubmissionMessageRequest";
    }

    @Override
    public void setTextContent(String textContent) {
        this.content2 = new FormSubmission(fieldName, fieldValue);
    }

}
