/*
 * Closes out one brand's pending state in one pass. It marks the stored pending messages failed
 * through a BrandAwareTask built on the subscription store, then closes the pending conversations
 * and dialogs, then reports success. brandId and listener are inherited from SimpleTask.
 */
package app.conversation.fetch;

import com.evdedex.infra.log.Logger;

import app.sdk.messaging.connection.SubscriptionStore;
import app.sdk.messaging.conversation.BrandAwareTask;
import app.conversation.ConversationStore;
import app.conversation.DialogHelper;
import app.core.messaging.data.DataStore;

public class HandlePendingMessagesTask extends SimpleTask {

    private static final String TAG = "HandlePendingMessagesTask";

    private DialogHelper eventStore;
    private DataStore pendingMessageStore;
    private ConversationStore messageStore;
    private SubscriptionStore pendingRequests;

    public HandlePendingMessagesTask(DataStore pendingMessageStore,
                                     ConversationStore controller,
                                     DialogHelper eventStore,
                                     SubscriptionStore pendingRequests) {
        this.pendingMessageStore = pendingMessageStore;
        this.messageStore = controller;
        this.eventStore = eventStore;
        this.pendingRequests = pendingRequests;
    }

    private void markPendingFailed() {
        pendingMessageStore.markFailed(brandId);
    }

    @Override
    public void execute() {

        Logger.INSTANCE.debug(TAG, "Running mark all pending messages as failed task...");

        // Success is reported as soon as this call returns, with no check on whether
        // BrandAwareTask ran markPendingFailed.
        new BrandAwareTask(pendingRequests, brandId, this::markPendingFailed).execute();
        messageStore.closePending(brandId);
        eventStore.markClosed(brandId);
        listener.onSuccess();
    }
}
