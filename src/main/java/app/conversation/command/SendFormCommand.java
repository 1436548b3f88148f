/*
 * Sends a form submission as a chat message. The row is stored PENDING with type CONSUMER_FORM,
 * and the request carries the form ID and name copied from the InvitationState.
 */
package app.conversation.command;

import app.messaging.MessagingController;
import app.conversation.InvitationState;
import app.sdk.messaging.model.ChatMessage;
import app.conversation.request.SendFormSubmissionMessageRequest;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.infra.utils.EncryptionVersion;

public class SendFormCommand extends SendMessageCommand {

    private String formName;
    private String formId;

    /**
     * Form name and ID are read once here, so later changes to invitationState don't reach this
     * command.
     */
    public SendFormCommand(InvitationState invitationState, MaskedMessage message, MessagingController controller) {
        super(controller, invitationState.getConversationId(), invitationState.getConversationId(), message);
        this.brandId = invitationState.getConversationId();
        this.conversationId = invitationState.getConversationId();
        this.message = message;
        formName = invitationState.getFormName();
        formId = invitationState.getFormId();
    }

    @Override
    protected ChatMessage buildChatMessage(String dialogId, MaskedMessage message)
    {
        // The originator is whatever consumerId holds when the row is built. Unlike file messages,
        // the row starts PENDING, not QUEUED.
        return new ChatMessage(this.consumerId,
                message.getText(),
                System.currentTimeMillis(),
                dialogId,
                super.eventId,
                ChatMessage.MessageType.CONSUMER_FORM,
                ChatMessage.MessageState.PENDING,
                EncryptionVersion.NONE);
    }

    @Override
    protected SendFormSubmissionMessageRequest createMessage(MessagingController controller, String brandId, String conversationId, String eventId, String consumerId, String visitorName) {
        // Unlike the other send commands, this request also carries formId and formName.
        return new SendFormSubmissionMessageRequest(controller, brandId, conversationId, eventId, consumerId, visitorName, this.formId, this.formName);
    }
}
