/*
 * Re-fetches the brand conversations returned by the conversation store's loadConcurrentAsync.
 * execute() wraps the load in a BrandAwareTask and reports success at once. When the listener is
 * told, the database load and the refreshes may still be running or may not have started.
 */
package app.conversation.fetch;

import com.evdedex.infra.database.DatabaseCommand;
import com.evdedex.infra.log.Logger;

import app.messaging.MessagingController;
import app.sdk.messaging.conversation.BrandAwareTask;
import app.conversation.Conversation;

import java.util.List;

public class RefreshNotUpdatedConversationsTask extends SimpleTask {

    private static final String TAG = "RefreshNotUpdatedConversationsTask";

    private final MessagingController controller;

    public RefreshNotUpdatedConversationsTask(MessagingController controller) {
        this.controller = controller;
    }

    private void refreshConversations(List conversations) {

        // One manager serves every conversation in this result.
        FetchConversationManager fetchConversationManager = new FetchConversationManager(controller);

        // A null or empty result only logs; nothing is fetched.
        if (conversations == null || conversations.size() == 0) {
            Logger.INSTANCE.debug(TAG, "All conversation are up to date.");
        } else {
            for (Conversation conversation : (List<Conversation>) conversations) {
                // Check pending requests
                if (!controller.conversationStore.hasPendingRequests(conversation.getConversationId())) {
                    Logger.INSTANCE.debug(TAG, "refreshing conversation : " + conversation.getConversationId());
                    String convId = conversation.getConversationId();
                    // The request count for the conversation is set to 0 just before
                    // refreshConversation is called for it.
                    controller.conversationStore.setRequests(convId, 0);
                    fetchConversationManager.refreshConversation(conversation);
                } else {
                    Logger.INSTANCE.debug(TAG, "Conversation is already been refreshed: " + conversation.getConversationId());
                }
            }
            Logger.INSTANCE.debug(TAG, "finished refreshing " + conversations.size() + " conversations");
        }
    }

    private void refreshNotUpdated() {

        Logger.INSTANCE.debug(TAG, "run RefreshNotUpdatedConversationsTask");

        DatabaseCommand command = controller.conversationStore.loadConcurrentAsync(brandId);
        // The callback receives a raw List; refreshConversations treats each element as a
        // Conversation while iterating.
        command.setResultCallback((DatabaseCommand.ResultCallback<List>) result -> refreshConversations(result));
        command.execute();
    }

    @Override
    public void execute() {
        new BrandAwareTask(controller.connectionHandler, brandId, this::refreshNotUpdated).execute();
        listener.onSuccess();
    }
}
