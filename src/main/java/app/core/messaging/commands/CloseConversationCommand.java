/*
 * Looks up the target's conversation in the store. If one is found, it sends a resolve request for
 * that conversation's id through the shared socket manager and hands the result callback to the
 * request. Set the callback before calling execute, because execute reads it at that point.
 */
package app.core.messaging.commands;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.log.Logger;

import app.conversation.Conversation;
import app.conversation.ConversationStore;
import app.conversation.request.ResolveConversationRequest;

/**
 * Closes (resolves) the target's current conversation on the server.
 */
public class CloseConversationCommand implements RequestTask {
    private static final String TAG = "CloseConversationCommand";

    private final ConversationStore conversationStore;
    private final String targetId;
    private final String socketUrl;
    /**
     * Optional; when it is null, the missing-conversation error goes unreported.
     */
    private ResponseCallback<String, Throwable> callback;

    public CloseConversationCommand(ConversationStore conversationStore, String targetId, String socketUrl) {
        this.conversationStore = conversationStore;
        this.targetId = targetId;
        this.socketUrl = socketUrl;
    }

    public void setResultCallback(ResponseCallback<String, Throwable> callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        Conversation conversation = conversationStore.getConversation(targetId);
        // Without a stored conversation there is no id to resolve, so the command logs the
        // problem, reports an error and stops without sending anything.
        if (conversation == null) {
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_000000E4, "No conversation found. Aborting resolve conversation command.");
            if (callback != null) {
                callback.onError(new Exception("No conversation for " + targetId));
            }
            return;
        }
        ResolveConversationRequest request = new ResolveConversationRequest(socketUrl, conversation.getConversationId());
        request.setListener(callback);
        SocketManager.getInstance().send(request);
    }
}
