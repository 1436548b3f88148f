/*
 * Immutable pair of a conversation id and its close reason, handed to the app when a conversation
 * starts or closes.
 */
package app.sdk.api.model;

import app.conversation.data.types.CloseReason;

/**
 * What the app is told of a conversation that started or closed.
 */
public class ConversationInfo {
    private final String conversationId;
    private final CloseReason closeReason;

    /**
     * Both values are stored unchecked, so either may be null.
     */
    public ConversationInfo(String conversationId, CloseReason closeReason) {
        this.conversationId = conversationId;
        this.closeReason = closeReason;
    }

    public String getConversationId() {
        return conversationId;
    }

    /** Who closed the conversation; null while it is open. */
    public CloseReason getCloseReason() {
        return closeReason;
    }
}
