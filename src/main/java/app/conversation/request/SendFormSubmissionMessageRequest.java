/*
 * Publishes a secure form submission holding one field name and value, reusing the parent's
 * response handling but building its own body. The sender id, sender name and event id are copied
 * into this class's own fields at construction, so later calls to the parent's setSenderId or
 * setSenderName do not change what getBody sends.
 */
package app.conversation.request;

import app.messaging.MessagingController;
import app.conversation.data.history.ContentType;
import app.api.request.PublishEventRequest;
import app.conversation.messages.content.FormSubmission;
import app.conversation.messages.content.MessageContent;

public class SendFormSubmissionMessageRequest extends SendMessageRequest {

    protected MessageContent submissionContent;
    private PublishEventRequest.EventType contentType = PublishEventRequest.EventType.ContentEvent;
    private ContentType messageFormat = ContentType.forms_secure_submission;
    private String fieldValue;
    private String fieldName;
    private final String eventId;
    private String senderId;
    private String senderName;

    public SendFormSubmissionMessageRequest(MessagingController controller, String eventId, String conversationId, String baseUrl, String dialogId, String senderName, String fieldName, String fieldValue) {
        super(controller, eventId, conversationId, baseUrl, dialogId, senderName);
        this.senderId = dialogId;
        this.senderName = senderName;
        this.eventId = eventId;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.submissionContent = new FormSubmission(fieldName, fieldValue);
    }

    @Override
    protected String getBody() {
        // Delivery status info is always sent as null for a form submission.
        return new PublishEventRequest(senderId, senderName, submissionContent, contentType, messageFormat, eventId, null).toJsonString(getRequestId());
    }

    @Override
    protected String getName() {
        return "SendFormSubmissionMessageRequest";
    }

    @Override
    public void setTextContent(String textContent) {
        // The argument is ignored; the content is rebuilt from the stored field name and value, so
        // text cannot replace the submission.
        this.submissionContent = new FormSubmission(fieldName, fieldValue);
    }

}
