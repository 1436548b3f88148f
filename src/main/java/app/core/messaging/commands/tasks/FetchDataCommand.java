package app.core.messaging.commands.tasks;

import com.evdedex.infra.PushType;
import com.evdedex.infra.RequestTask;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.auth.AuthCredentials;

import app.messaging.MessagingController;

/**
 * Registers the device's push token for the brand's consumer with the push service.
 */
public class FetchDataCommand implements RequestTask {
    private final MessagingController controller;
    private final String brandId;
    private final String appId;
    private final String pushToken;
    private final PushType pushType;
    private final AuthCredentials credentials;
    private final ResponseCallback<Void, Exception> callback;

    public FetchDataCommand(MessagingController controller, String brandId, String appId, String pushToken, PushType pushType,
                            AuthCredentials credentials, ResponseCallback<Void, Exception> callback) {
        this.controller = controller;
        this.brandId = brandId;
        this.appId = appId;
        this.pushToken = pushToken;
        this.pushType = pushType;
        this.credentials = credentials;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // TODO flow: once the consumer is known (IDP), POST https://{pusher}/api/account/{brand}/device/register with
        // the consumer, app id, token and push type; store IS_PUSHER_REGISTERED/APP_ID prefs; report to callback.
        throw new UnsupportedOperationException("TODO flow: register the push token");
    }
}
