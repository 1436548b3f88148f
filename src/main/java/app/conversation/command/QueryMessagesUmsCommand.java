/*
 * Asks for a dialog's messages from a given sequence onward and reports completion through a
 * one-shot local broadcast. setCallback registers a receiver for the completion action of this
 * dialog id, and execute starts the subscription through the notification helper. The receiver
 * should be registered before execute, so that a completion broadcast sent during the subscription
 * is not missed.
 */
package app.conversation.command;

import android.content.Context;
import android.content.Intent;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.LocalBroadcastRegistration;

import app.messaging.MessagingController;
import app.messaging.ServerRequestType;
import app.conversation.fetch.SimpleTaskListener;
import app.conversation.fetch.SubscriptionManager;

public class QueryMessagesUmsCommand extends DialogCommand {
    private static final String TAG = "QueryMessagesUMSCommand";

    private int sequence;
    private LocalBroadcastRegistration receiver;

    public QueryMessagesUmsCommand(MessagingController session,
                                   String brandId,
                                   String conversationId,
                                   String dialogId,
                                   int sequence,
                                   boolean isPersistent) {
        super(session, brandId, conversationId, dialogId, isPersistent);
        this.sequence = sequence;
    }

    /**
     * Unregisters first, so only the first completion broadcast reaches the callback. A missing
     * success extra counts as false and goes to onFailure.
     */
    private void onMessageEvent(Context context, Intent intent) {
        receiver.unregister();
        Logger.INSTANCE.debug(TAG, "Got Message Event notification for dialog id: " + dialogId +
                " conversation ID: " + conversationId + ". Sending callback finished successfully");
        if (intent.getBooleanExtra(SubscriptionManager.Companion.getSuccessKey(), false)) {
            callback.onSuccess();
        } else {
            callback.onFailure(ServerRequestType.QUERY_MESSAGES, new Exception(intent.getStringExtra(SubscriptionManager.Companion.getErrorMessageKey())));
        }
    }

    @Override
    public void setCallback(SimpleTaskListener callback) {
        super.setCallback(callback);
        // The receiver is built once, for the action name made of the completed-event key followed
        // by this dialog id. Later calls re-register that same receiver.
        if (receiver == null) {
            LocalBroadcastRegistration.Builder receiverBuilder = new LocalBroadcastRegistration.Builder();
            receiverBuilder.addAction(SubscriptionManager.Companion.getCompletedEventKey() + dialogId);
            receiver = receiverBuilder.build((ctx, intent) -> onMessageEvent(ctx, intent));
        }
        receiver.register();
    }

    @Override
    public void execute() {
        String ummMsg = "Sending query messages from sequence " + sequence;
        Logger.INSTANCE.debug(TAG, ummMsg);
        session.getNotificationHelper().subscribe(session, brandId, conversationId, dialogId, sequence, isPersistent);
    }
}
