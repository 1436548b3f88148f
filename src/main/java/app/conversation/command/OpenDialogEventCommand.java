/*
 * Sends an open-dialog event over the socket for the active dialog, only when that dialog is in
 * the OPEN state. In any other case nothing is sent and nothing is logged. The request carries the
 * stored conversation id, the dialog's own ids and the chat state given at construction.
 */
package app.conversation.command;

import com.evdedex.infra.RequestTask;

import app.conversation.data.types.DialogState;
import app.conversation.Dialog;
import app.conversation.DialogHelper;
import app.sdk.messaging.network.socket.requests.OpenDialogEventRequest;

/**
 * Sends an open dialog event for the active dialog when it is open
 */
public class OpenDialogEventCommand implements RequestTask {
    private final DialogHelper conversationManager;
    private String conversationId;
    private com.evdedex.infra.message.ChatState listener;

    public OpenDialogEventCommand(DialogHelper conversationManager, String conversationId, com.evdedex.infra.message.ChatState listener) {
        this.conversationManager = conversationManager;
        this.conversationId = conversationId;
        this.listener = listener;
    }

    @Override
    public void execute() {
        Dialog dialog = conversationManager.getActiveDialog();
        if (dialog != null && dialog.getState() == DialogState.OPEN) {
            // The first argument is this command's conversationId, while the third is the
            // conversation id held on the dialog itself.
            OpenDialogEventRequest openDialogEventParams = new OpenDialogEventRequest(conversationId,
                    dialog.getDialogId(),
                    dialog.getConversationId(),
                    listener);
            com.evdedex.infra.network.socket.SocketManager.getInstance().send(openDialogEventParams);
        }
    }
}
