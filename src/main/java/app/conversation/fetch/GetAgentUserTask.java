/*
 * Refreshes the assigned agent's details at most once per connection. Once the connection's
 * agentDetailsUpdated flag is set, it succeeds at once. Otherwise it starts an AgentDetailsTask
 * for the assigned agent of the open active dialog, if there is one, and sets the flag.
 */
package app.conversation.fetch;

import android.text.TextUtils;

import com.evdedex.infra.log.Logger;

import app.messaging.MessagingController;
import app.conversation.Dialog;
import sdk.chat.messaging.network.tasks.AgentDetailsTask;

/**
 * Brings the latest details of the agent assigned to the active dialog.
 */
public class GetAgentUserTask extends SimpleTask {
    private static final String TAG = "GetAgentUserTask";
    private final MessagingController appContext;

    public GetAgentUserTask(MessagingController appContext) {
        this.appContext = appContext;
    }

    @Override
    public void execute() {
        if (appContext.connectionHandler.getConnection(brandId).isAgentDetailsUpdated()) {
            listener.onSuccess();
        } else {
            Logger.INSTANCE.info(TAG, "Running get updated user task...");
            String logMessage;
            Dialog current = appContext.dialogStore.getActiveDialog();
            if (current != null && current.isOpen()) {
                String mainAgentId = current.getAssignedAgentId();
                if (TextUtils.isEmpty(mainAgentId)) {
                    logMessage = "No assigned agent for current conversation";
                } else {
                    AgentDetailsTask agentDetailsTask = new AgentDetailsTask(appContext, current.getTargetId(), mainAgentId, current.getDialogId(), false);
                    // The agent task is started but not awaited; this task completes right after.
                    agentDetailsTask.execute();
                    logMessage = "Bringing assigned agent details...";
                }
            } else {
                logMessage = "No active conversation";
            }
            // Every branch, including no open dialog and no assigned agent, sets the flag and
            // reports success, so the refresh is not tried again while the flag stays set.
            completeTask(logMessage);
        }
    }

    private void completeTask(String log) {
        Logger.INSTANCE.debug(TAG, log);
        appContext.connectionHandler.getConnection(brandId).setAgentDetailsUpdated(true);
        listener.onSuccess();
    }
}
