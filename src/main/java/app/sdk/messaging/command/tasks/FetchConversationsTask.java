package app.sdk.messaging.command.tasks;

import app.conversation.fetch.SimpleTask;
import app.messaging.MessagingController;

/**
 * A session step: brings the brand's conversations and hands them to
 * FetchConversationManager.updateConversations.
 */
public class FetchConversationsTask extends SimpleTask {
    private final MessagingController controller;

    public FetchConversationsTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        // TODO flow: collect the brand's conversations (UMS notification, INCA history) and call updateConversations.
        throw new UnsupportedOperationException("TODO flow: fetch conversations");
    }
}
