package app.sdk.messaging.command.tasks;

import app.conversation.fetch.SimpleTask;
import app.messaging.MessagingController;

/**
 * The first step of a session: subscribes to the brand's open conversations on its socket.
 */
public class SubscribeConversationsTask extends SimpleTask {
    private final MessagingController controller;

    public SubscribeConversationsTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        // TODO flow: subscribe to the brand's conversations (cqm.SubscribeExConversations) and report to listener.
        throw new UnsupportedOperationException("TODO flow: subscribe to conversations");
    }
}
