/*
 * Checks that a conversation is open and, if so, sends a socket request asking to change its ttr
 * type. If no open conversation is found, it logs a warning and sends nothing.
 */
package app.conversation.command;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.log.Logger;

import app.conversation.data.types.TtrType;
import app.conversation.ConversationStore;
import app.sdk.messaging.network.socket.requests.ChangeTtrRequest;

/**
 * Changes the ttr type for the current conversation
 */

public class ChangeTtrCommand implements RequestTask {
    private static final String TAG = "ChangeConversationTTRCommand";

    /**
     * Looked up at execute time, not at construction, so the open check reflects the store's state
     * when the command runs.
     */
    private final ConversationStore conversationRepo;
    private String brandId;
    private String conversationId;
    private TtrType ttrType;

    public ChangeTtrCommand(ConversationStore conversationRepo, String conversationId, String brandId, TtrType ttrType) {
        this.conversationRepo = conversationRepo;
        this.conversationId = conversationId;
        this.brandId = brandId;
        this.ttrType = ttrType;
    }

    @Override
    public void execute() {
        if (!conversationRepo.isOpen(conversationId)) {
            String logMsg = "No open conversation found. aborting changing ttr type command";
            Logger.INSTANCE.warn(TAG, logMsg);
            return;
        }

        // The dialog id passed to the request is the id stored on the conversation looked up by
        // conversationId.
        String dialogId = conversationRepo.getConversation(conversationId).getConversationId();
        ChangeTtrRequest changeTTRCommand = new ChangeTtrRequest(brandId, dialogId, ttrType, 0);
        com.evdedex.infra.network.socket.SocketManager.getInstance().send(changeTTRCommand);
    }
}
