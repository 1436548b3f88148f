/*
 * First session task. It arms the brand's Connection to catch the next conversations notification,
 * then sends a SubscribeExConversationsRequest over the socket. The subscription response only
 * moves the task chain forward; the conversations themselves arrive later through
 * Connection.offerConversations and are picked up by FetchConversationsTask.
 */
package app.sdk.messaging.command.tasks;

import com.evdedex.infra.network.socket.SocketRequestCallback;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.log.Logger;

import app.api.request.SubscribeConversationsRequest;
import app.conversation.fetch.SimpleTask;
import app.conversation.request.SubscribeExConversationsRequest;
import app.messaging.MessagingController;
import app.messaging.ServerRequestType;

/**
 * The first step of a session: subscribes to the consumer's conversations of the brand (open,
 * closed and locked) on its socket. The server's first notification of this subscription, the
 * conversations it has, is kept for FetchConversationsTask.
 */
public class SubscribeConversationsTask extends SimpleTask {
    private static final String TAG = "SubscribeConversationsTask";

    private final MessagingController controller;

    public SubscribeConversationsTask(MessagingController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        Logger.INSTANCE.debug(TAG, "Subscribing to the conversations of brand " + brandId);
        // Armed before the request is sent, so a notification that quickly follows the response is
        // not missed. Arming also drops any list left over from an earlier session.
        controller.connectionHandler.getConnection(brandId).expectConversations();
        SubscribeExConversationsRequest request = new SubscribeExConversationsRequest(controller.connectionHandler, 0,
                brandId, controller.brandManager.getConnectionUrl(brandId), controller.getInvitationFormUrl(brandId));
        request.setCallback(new SocketRequestCallback<SubscribeConversationsRequest.Response>() {
            @Override
            public void onResponse(SubscribeConversationsRequest.Response response) {
                listener.onSuccess();
            }

            @Override
            public void onFailure() {
                // A failure is reported as a SUBSCRIBE request failure with a fixed message.
                listener.onFailure(ServerRequestType.SUBSCRIBE, new Exception(TAG + ": no subscription to the conversations"));
            }
        });
        SocketManager.getInstance().send(request);
    }
}
