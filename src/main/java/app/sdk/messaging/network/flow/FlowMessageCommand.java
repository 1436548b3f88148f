package app.sdk.messaging.network.flow;

import com.evdedex.infra.RequestTask;

import app.conversation.request.SendMessageRequest;

/**
 * Publishes a message request through a custom flow.
 */
public class FlowMessageCommand implements RequestTask {
    private final FlowInfo flowInfo;
    private final SendMessageRequest request;

    public FlowMessageCommand(FlowInfo flowInfo, SendMessageRequest request) {
        this.flowInfo = flowInfo;
        this.request = request;
    }

    @Override
    public void execute() {
        // TODO files: publish the request through the custom flow described by flowInfo.
        throw new UnsupportedOperationException("TODO files: custom flow publish");
    }
}
