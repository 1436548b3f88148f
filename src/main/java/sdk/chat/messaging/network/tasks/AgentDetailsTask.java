package sdk.chat.messaging.network.tasks;

import com.evdedex.infra.RequestTask;

import app.messaging.MessagingController;

/**
 * Brings the details of a dialog's agent and stores them.
 */
public class AgentDetailsTask implements RequestTask {
    private final MessagingController controller;
    private final String targetId;
    private final String agentId;
    private final String dialogId;
    private final boolean updateUi;

    public AgentDetailsTask(MessagingController controller, String targetId, String agentId, String dialogId, boolean updateUi) {
        this.controller = controller;
        this.targetId = targetId;
        this.agentId = agentId;
        this.dialogId = dialogId;
        this.updateUi = updateUi;
    }

    @Override
    public void execute() {
        // TODO stores: fetch the agent's profile (ConversationApi.fetchAgentDetails) and broadcast BROADCAST_AGENT_CHANGED.
        throw new UnsupportedOperationException("TODO stores: agent details");
    }
}
