/*
 * Closes the currently active dialog over the socket, but only when its id matches the id given at
 * construction. When there is no active dialog, or a different dialog is active, it logs an error
 * with a distinct code and sends nothing. The result callback can be attached before or after
 * execute, and either way it reaches the request.
 */
package app.conversation.command;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.ResponseCallback;

import app.conversation.Dialog;
import app.conversation.DialogHelper;
import app.sdk.messaging.network.socket.requests.CloseDialogRequest;

/**
 * Closes the active dialog if its id matches the given dialog id
 */

public class CloseDialogCommand implements RequestTask {
    private static final String TAG = "CloseDialogCommand";

    private final DialogHelper conversationManager;
    private String dialogIdToClose;
    /**
     * Stays null until execute finds a matching active dialog, so a callback set before that is
     * kept in the callback field alone.
     */
    private CloseDialogRequest resolveCommand;
    private ResponseCallback<Integer, Exception> callback;
    private String brandId;

    public CloseDialogCommand(DialogHelper conversationManager, String dialogId, String brandId) {
        this.conversationManager = conversationManager;
        this.brandId = brandId;
        this.dialogIdToClose = dialogId;
    }

    /**
     * Covers both orders: set before execute, it is applied when the request is built; set after,
     * it is forwarded to the request that was already built. Passing null replaces any earlier
     * callback in both places.
     */
    public void setResultCallback(ResponseCallback<Integer, Exception> callback) {
        this.callback = callback;
        if (resolveCommand != null) {
            resolveCommand.setResponseCallback(callback);
        }
    }

    @Override
    public void execute() {
        Dialog dialog = conversationManager.getActiveDialog();

        if (dialog != null) {
            String dialogId = dialog.getDialogId();
            // The match ignores case, so a given id of "abc" closes an active dialog whose id is
            // "ABC".
            if (dialogId.equalsIgnoreCase(dialogIdToClose)) {
                resolveCommand = new CloseDialogRequest(brandId,
                        dialogId,
                        dialog.getConversationId(),
                        "Closed by Consumer");
                resolveCommand.setResponseCallback(callback);
                com.evdedex.infra.network.socket.SocketManager.getInstance().send(resolveCommand);
            } else {
                String errorMessage = "The dialog with this ID (" + dialogIdToClose +") is not an active dialog";
                Logger.INSTANCE.error(TAG, ErrorCode.ERR_000000E3, errorMessage);
            }
        } else {
            String errorMessage = "No open dialog found. Aborting resolve conversation command.";
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_000000E4, errorMessage);
        }
    }
}
