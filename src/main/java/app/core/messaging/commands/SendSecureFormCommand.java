/*
 * Replaces the base form command's store-and-send step. The stored row's event id is reused, the
 * row's state is set back to PENDING, and the message is sent only while the dialog is open.
 */
package app.core.messaging.commands;

import com.evdedex.infra.utils.MaskedMessage;

import app.conversation.InvitationState;
import app.conversation.command.SendFormCommand;
import app.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;

/**
 * Sends again a secure form submission that failed, under the event id of its stored message.
 */
public class SendSecureFormCommand extends SendFormCommand {
    private final String resendEventId;

    public SendSecureFormCommand(InvitationState invitationState, String eventId, MaskedMessage message, MessagingController controller) {
        super(invitationState, message, controller);
        this.resendEventId = eventId;
    }

    @Override
    protected void addMessageToDbAndSend(String dialogId, MaskedMessage message) {
        // Reassigning eventId before the update keeps the row and the published event tied to the
        // same id.
        eventId = resendEventId;
        session.dataStore.updateMessageState(eventId, ChatMessage.MessageState.PENDING);
        sendMessageIfDialogOpen();
    }
}
