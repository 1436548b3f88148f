/*
 * Request task that sends a SendMessageRequest through the shared socket manager when executed;
 * the FlowInfo is stored but not read.
 */
package app.sdk.messaging.network.flow;

import com.evdedex.infra.RequestTask;

import app.conversation.request.SendMessageRequest;

/**
 * Publishes a message request through a custom flow. A flow describes nothing more yet
 * (FlowInfo), so the request goes out on its socket as it is, untracked.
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
        // The request is handed to the SocketManager singleton as built, with no sender ids set
        // and no request tracking.
        com.evdedex.infra.network.socket.SocketManager.getInstance().send(request);
    }
}
