/*
 * Fetches one agent's details for a dialog through ConversationApi each time execute is called.
 * The task only holds the values given to its constructor and passes the agent id as a one-element
 * array with the AGENT role.
 */
package sdk.chat.messaging.network.tasks;

import com.evdedex.infra.RequestTask;

import app.conversation.ConversationApi;
import app.conversation.data.history.Participants.ParticipantRole;
import app.messaging.MessagingController;

/**
 * Brings the details of a dialog's agent and stores them (the users store then broadcasts
 * BROADCAST_AGENT_CHANGED).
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
        // Each run creates a new ConversationApi, so nothing is reused between executions.
        new ConversationApi(controller).fetchAgentDetails(targetId, new String[]{agentId}, ParticipantRole.AGENT, dialogId, updateUi, false);
    }
}
