/*
 * Runs the SDK's removeOlderFiles for the conversation id fixed at construction, timed by
 * TaskTimer, and reports success right after the call returns.
 */
package app.conversation.fetch;

import app.messaging.MessagingManager;
import app.sdk.messaging.conversation.TaskTimer;

public class RemoveOlderImagesTask extends SdkTask {
    private static final String TAG = "RemoveOlderImagesTask";

    private String conversationId;

    public RemoveOlderImagesTask(String conversationId) {
        this.conversationId = conversationId;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void execute() {

        TaskTimer.startRemoveOlder();

        MessagingManager.getInstance().getSdk().removeOlderFiles(conversationId);
        TaskTimer.stopRemoveOlder();
        listener.onSuccess();
    }
}
