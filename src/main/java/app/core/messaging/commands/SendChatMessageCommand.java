/*
 * Overrides the step of the base send command that would store a new message, and reuses the
 * failed message's event id instead. Both constructors only add that id, one of them with metadata
 * and one without.
 */
package app.core.messaging.commands;

import com.evdedex.infra.utils.MaskedMessage;

import app.conversation.command.SendMessageCommand;
import app.conversation.data.history.JsonArrayHolder;
import app.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;

/**
 * Sends again a stored message that failed: its row (by its event id) goes back to PENDING and it
 * is published on the active dialog, without a new row.
 */
public class SendChatMessageCommand extends SendMessageCommand {
    private final String resendEventId;

    public SendChatMessageCommand(MessagingController controller, String eventId, String targetId, String brandId, MaskedMessage message) {
        super(controller, targetId, brandId, message);
        this.resendEventId = eventId;
    }

    public SendChatMessageCommand(MessagingController controller, String eventId, String targetId, String brandId, MaskedMessage message,
                                  JsonArrayHolder metadata) {
        super(controller, targetId, brandId, message, metadata);
        this.resendEventId = eventId;
    }

    @Override
    protected void addMessageToDbAndSend(String dialogId, MaskedMessage message) {
        // Setting the inherited eventId first makes the state update and the publish both refer to
        // the stored row rather than to a fresh id.
        eventId = resendEventId;
        session.dataStore.updateMessageState(eventId, ChatMessage.MessageState.PENDING);
        sendMessageIfDialogOpen();
    }
}
