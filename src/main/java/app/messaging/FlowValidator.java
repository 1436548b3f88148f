package app.messaging;

import com.evdedex.infra.message.ChatState;

/**
 * Checks connectivity per message type and sends chat state, returning a FlowFailure.
 */
public interface FlowValidator
{
    boolean isConnected(String msgType);

    FlowFailure sendMessageWithCallback(String dialogId, String consumerId, ChatState request);
}
