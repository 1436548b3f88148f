/*
 * Loads the brand's stored user and conversation state as a connection step, running the work
 * through DatabaseExecutor. loadDatabase refreshes the consumer id, sets the current message store
 * and loads the last conversation. When a last conversation exists, it broadcasts a user change
 * for that conversation's assigned agent, then records the step as finished and reports success.
 */
package app.conversation.fetch;

import com.evdedex.infra.database.DatabaseExecutor;
import com.evdedex.infra.log.Logger;

import app.messaging.model.ConnectionStepTracker;
import app.conversation.ConversationStore;
import app.conversation.Dialog;
import app.conversation.DialogHelper;
import app.conversation.UserRepository;

public class DataBaseTask extends SdkTask {

    private final UserRepository accountStore;
    private final ConversationStore messageStore;
    private final DialogHelper conversationStore;
    private static final String TAG = "DataBaseTask";

    public DataBaseTask(final UserRepository accountStore, final ConversationStore messageStore, final DialogHelper conversationStore) {
        this.accountStore = accountStore;
        this.messageStore = messageStore;
        this.conversationStore = conversationStore;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void execute() {
        Logger.INSTANCE.debug(TAG, "Running Database loading task...");

        ConnectionStepTracker.databaseStarted();

        // The loading runs inside a call to DatabaseExecutor.execute, and the listener is called from there.
        DatabaseExecutor.execute(this::loadDatabase);
    }

    private void loadDatabase() {
        accountStore.refreshConsumerId(brandId);

        messageStore.setCurrentAsync(brandId);

        // The last conversation must be loaded here before getLastConversation reads it below.
        // When that read returns null, the broadcast is skipped.
        conversationStore.loadLastConversation(brandId);

        final Dialog lastConversation = conversationStore.getLastConversation();
        if (lastConversation != null) {
            accountStore.broadcastUserChanged(lastConversation.getAssignedAgentId());
        }

        ConnectionStepTracker.databaseFinished();

        listener.onSuccess();
    }
}
