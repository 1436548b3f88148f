/*
 * Queries a dialog's messages through the session's dialog store and reports the outcome to an
 * optional callback. It relies on dialogId, isPersistent, session and callback, which are held by
 * the DialogCommand superclass.
 */
package app.conversation.fetch;

import com.evdedex.infra.ResponseCallback;

import app.conversation.command.DialogCommand;
import app.messaging.MessagingController;
import app.messaging.ServerRequestType;
import app.conversation.Dialog;

import java.util.ArrayList;

public class QueryMessagesTask extends DialogCommand {

    public QueryMessagesTask(final MessagingController accountsController,
                             final String brandId,
                             final String dialogId,
                             final String conversationId,
                             final boolean isPersistent) {
        super(accountsController, brandId, dialogId, conversationId, isPersistent);
    }

    @Override
    public void execute() {
        session.dialogStore.queryMessages(dialogId, new ArrayList<>(), true, isPersistent,
                new ResponseCallback<Dialog, Exception>() {

                    @Override
                    public void onError(Exception error) {
                        // callback may be null, so both outcomes check it before reporting
                        // anything.
                        if (callback != null) {
                            // The original error is not passed on; the callback always receives a
                            // new exception with the fixed message "unexpected QueryMessages"
                            // under QUERY_MESSAGES.
                            callback.onFailure(ServerRequestType.QUERY_MESSAGES,
                                    new Exception("unexpected QueryMessages"));
                        }
                    }

                    @Override
                    public void onSuccess(Dialog model) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                });
    }
}
