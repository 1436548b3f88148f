/*
 * Opens the brand's messaging socket. It gathers the connection URL, pinning keys, jwt and encoded
 * client properties from the accounts controller and hands them to SocketManager.connect. The task
 * never calls its listener itself; it gives the listener to the brand's subscription beforehand.
 */
package app.conversation.fetch;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.SocketConnectionParams;
import com.evdedex.infra.network.socket.SocketManager;

import app.messaging.accounts.AccountsController;
import app.sdk.messaging.connection.ClientPropertiesEncoder;
import app.sdk.messaging.connection.SubscriptionStore;
import app.sdk.messaging.conversation.TaskTimer;

import java.util.List;

public class OpenSocketTask extends SdkTask {

    private static final String TAG = "OpenSocketTask";

    private final AccountsController repository;
    private final SubscriptionStore subscriptionStore;

    public OpenSocketTask(AccountsController repository, SubscriptionStore subscriptionStore) {
        this.repository = repository;
        this.subscriptionStore = subscriptionStore;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public boolean shouldRetry() {
        return true;
    }

    @Override
    public void execute() {

        TaskTimer.startOpenSocket();

        String url = repository.getConnectionUrl(brandId);
        List<String> servers = repository.getCertificatePinningKeys(brandId);
        String jwt = repository.getJwt(brandId);
        ClientPropertiesEncoder encoder = repository.getEncoder();

        Logger.INSTANCE.debug(TAG, "Running open socket task. url = " + url);

        // Set before connect(), so the listener is on the subscription before any connection
        // attempt starts.
        subscriptionStore.getSubscription(brandId).setListener(listener);

        SocketConnectionParams params = new SocketConnectionParams(url, 30000, servers);
        // The header value is the word jwt, a space and the token; for example, token abc gives
        // "jwt abc".
        params.addHeader("Authorization", String.format(("jwt %1$s"), jwt));
        params.addHeader("Client-Properties", encoder.encode(repository.getClientProperties(brandId)));
        // Headers carry the jwt, so they are masked in the log
        Logger.INSTANCE.debug(TAG, "execute: connectionParams headers: " + Logger.INSTANCE.mask(params.getHeaders()));

        SocketManager.getInstance().connect(params);
    }
}
