package sdk.chat.messaging.network.tasks;

import app.conversation.command.DialogCommand;
import app.messaging.MessagingController;

/**
 * Queries the messages of a closed conversation's dialog from the history service (INCA).
 */
public class IncaQueryTask extends DialogCommand {

    public IncaQueryTask(MessagingController session, String brandId, String conversationId, String dialogId, boolean isPersistent) {
        super(session, brandId, conversationId, dialogId, isPersistent);
    }

    @Override
    public void execute() {
        // TODO flow: get the dialog's messages from the history service, store them and report to callback.
        throw new UnsupportedOperationException("TODO flow: query history messages");
    }
}
