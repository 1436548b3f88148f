/*
 * Subscribes to the brand's existing conversations over its socket when the brand has an
 * invitation form URL. It computes the version gap from the connection handler and builds the
 * subscribe request with the brand's connection URL. It sends the request through SocketManager
 * and reports the socket response or failure to the listener. With an empty URL, no request is
 * sent and the listener is not called.
 */
package app.conversation.fetch;

import android.text.TextUtils;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.network.socket.SocketRequestCallback;
import com.evdedex.infra.network.socket.SocketManager;

import app.api.request.SubscribeConversationsRequest;
import app.messaging.MessagingController;
import app.messaging.ServerRequestType;
import app.conversation.request.SubscribeExConversationsRequest;

public class SubscribeExConversationsTask extends SimpleTask {

    private static final String TAG = "SubscribeExConversationsTask";

    protected final MessagingController accountsController;

    public SubscribeExConversationsTask(final MessagingController accountsController) {

        this.accountsController = accountsController;
    }

    @Override
    public void execute() {

        Logger.INSTANCE.info(TAG, "Running SubscribeExConversation task...");

        String invitationFormUrl = accountsController.getInvitationFormUrl(brandId);

        if (!TextUtils.isEmpty(invitationFormUrl)) {
            long latestVersion = accountsController.connectionHandler.getLatestVersion(brandId);
            long savedVersion = accountsController.connectionHandler.getSavedVersion(brandId);
            // The gap is the latest version minus the saved one, or 0 when no latest version is
            // known. For example, latest 15 and saved 10 give 5, and latest 0 gives 0 whatever is
            // saved.
            long diff = latestVersion != 0 ? latestVersion - savedVersion : 0;
            SubscribeExConversationsRequest request = new SubscribeExConversationsRequest(
                    accountsController.connectionHandler,
                    diff,
                    brandId,
                    accountsController.brandManager.getConnectionUrl(brandId),
                    invitationFormUrl);

            request.setCallback(new SocketRequestCallback<SubscribeConversationsRequest.Response>() {

                @Override
                public void onFailure() {
                    // The failure callback carries no cause, so the exception holds only the task
                    // tag.
                    listener.onFailure(ServerRequestType.SUBSCRIBE,
                            new Exception(TAG));
                }

                @Override
                public void onResponse(SubscribeConversationsRequest.Response model) {
                    listener.onSuccess();
                }
            });

            SocketManager.getInstance().send(request);
        }
    }
}
