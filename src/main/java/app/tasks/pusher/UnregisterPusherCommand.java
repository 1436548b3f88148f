/*
 * Unregisters a brand's device from push notifications. execute() checks the stored registration
 * state and resolves the pusher domain, app id, consumer id and endpoint. unregisterPusher() then
 * sends an UnregisterPusherRequest either at once on a connected network or through an
 * AsyncRunnable. unregisterCallback retries failed immediate requests and, on success, clears the
 * brand's registered flag and stored consumer id. When there is nothing to unregister, the
 * listener, if any, is told of success without a request.
 */
package app.tasks.pusher;

import android.text.TextUtils;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.auth.UnregisterPusherRequest;
import com.evdedex.infra.preferences.PushMessagePreferences;
import com.evdedex.infra.Connectivity;
import com.evdedex.infra.PushType;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.infra.consumer.LpPreferences;

import app.messaging.MessagingController;
import app.sdk.messaging.conversation.AsyncRunnable;

import java.util.List;
import java.util.Objects;

public class UnregisterPusherCommand implements RequestTask {

    private static final String TAG = "UnregisterPusherCommand";
    private static final String IS_PUSHER_REGISTERED_PREFERENCE_KEY = "IS_PUSHER_REGISTERED_PREFERENCE_KEY";
    private static final String CONSUMER_UNREGISTER_PUSHER_PREFERENCE_KEY = "CONSUMER_UNREGISTER_PUSHER_PREFERENCE_KEY";
    private static final String APP_ID_PREFERENCE_KEY = "APP_ID_PREFERENCE_KEY";

    private final MessagingController controller;

    private int retryCount;

    private String brandId;
    private String appId;
    private boolean immediate;
    private String consumerId;
    private PushType pushType;
    private PusherData pusherData;
    private ResponseCallback<Void, Exception> listener;
    private String unregisterUrl;

    /**
     * Used when the consumer id is known. appId is empty, pushType and listener are null and
     * immediate is false, so execute() takes the stored appId and the request runs through
     * AsyncRunnable.
     */
    public UnregisterPusherCommand(MessagingController controller, String brandId, String consumerId) {
        this(controller, brandId, "", null, null, false);
        this.consumerId = consumerId;
    }

    public UnregisterPusherCommand(MessagingController controller, String brandId, String appId, PushType pushType,  ResponseCallback<Void, Exception> listener, boolean immediate) {
        this.controller = controller;
        this.brandId = brandId;
        this.appId = appId;
        this.listener = listener;
        this.immediate = immediate;
        this.pushType = pushType;
        this.retryCount = 0;
    }

    /**
     * Only immediate requests are retried, up to three times. With retryCount at 0, 1 and 2 a
     * failure raises the count and calls unregisterPusher() again, and the failure seen at 3 goes
     * to the listener, so at most four requests are sent. Non-immediate failures go to the
     * listener at once.
     */
    private ResponseCallback<Void, Exception> unregisterCallback = new ResponseCallback<Void, Exception>() {
        @Override
        public void onError(Exception e) {
            if (!immediate || retryCount >= 3) {
                Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000148, "Failed to unregister pusher", e);
                if (listener != null) {
                    listener.onError(e);
                }
            } else {
                retryCount++;
                Logger.INSTANCE.warn(TAG, "Unregister pusher retry #: " + retryCount, e);
                // The retry goes back through unregisterPusher(), so connectivity is checked again
                // and a lost network ends the retries with a "No network available" error.
                unregisterPusher();
            }
        }

        @Override
        public void onSuccess(Void result) {
            LpPreferences.getInstance().putBoolean(IS_PUSHER_REGISTERED_PREFERENCE_KEY, brandId, false);
            LpPreferences.getInstance().remove(CONSUMER_UNREGISTER_PUSHER_PREFERENCE_KEY, brandId);
            if (listener != null) {
                listener.onSuccess(result);
            }
        }
    };

    private void doUnregister(String domain, List tokens) {
        Logger.INSTANCE.debug(TAG, "run: Unregister push for consumerId: " + Logger.INSTANCE.mask(consumerId));
        UnregisterPusherRequest unregisterRequest = new UnregisterPusherRequest(unregisterUrl, consumerId, appId, domain, pusherData.getAuthType(), tokens);
        unregisterRequest.setPushType(pushType);
        unregisterRequest.setCallback(unregisterCallback);
        unregisterRequest.execute();
    }

    private void completeWithSuccess() {
        if (listener != null){
            listener.onSuccess(null);
        }
    }

    private void unregisterPusher() {
        // Tokens and domain are read before branching, so the async path uses the values current
        // at this call.
        final List tokens = pusherData.getTokens();
        final String domain = PushMessagePreferences.INSTANCE.getPushType();

        if (immediate) {
            Logger.INSTANCE.debug(TAG, "run: Unregister push immediately");

            if (Connectivity.isConnected()) {
                UnregisterPusherRequest unregisterRequest = new UnregisterPusherRequest(unregisterUrl, consumerId, appId, domain, pusherData.getAuthType(), tokens);
                unregisterRequest.setPushType(pushType);
                unregisterRequest.setCallback(unregisterCallback);
                unregisterRequest.execute();
            } else if (listener != null) {
                listener.onError(new Exception("No network available"));
            }
        } else {
            // This path has no connectivity check; the request is built inside the AsyncRunnable.
            new AsyncRunnable(() -> doUnregister(domain, tokens)).execute();
        }
    }

    @Override
    public void execute() {

        pusherData = new PusherData(brandId, controller);

        // Unregisters only when the brand is flagged as registered and a push type is stored, and
        // not when pushType is NONE with an AUTH auth type. Any other case completes with success
        // and sends no request.
        if ((LpPreferences.getInstance().getBoolean(IS_PUSHER_REGISTERED_PREFERENCE_KEY, brandId, false)
                && !TextUtils.isEmpty(PushMessagePreferences.INSTANCE.getPushType()))
                && !(pushType == PushType.NONE && Objects.equals(pusherData.getAuthType(), AuthType.AUTH.name()))) {

            Logger.INSTANCE.info(TAG, "execute unregister for brandId " + brandId);

            // Get the pusherDomain
            String pusherDomain = pusherData.getPusherDomain();

            if (TextUtils.isEmpty(pusherDomain)) {
                Logger.INSTANCE.warn(TAG, "pusherDomain does not exists. Quit unregister push");
                completeWithSuccess();
                return;
            }

            // Saving the appId in the else branch is what lets a later run built with the
            // three-argument constructor read it back.
            if (TextUtils.isEmpty(appId) && !TextUtils.isEmpty(consumerId)) {
                // Read the stored appId and store this consumerId
                appId = LpPreferences.getInstance().getString(APP_ID_PREFERENCE_KEY, brandId, "");
                LpPreferences.getInstance().putString(CONSUMER_UNREGISTER_PUSHER_PREFERENCE_KEY, brandId, consumerId);
            } else {
                LpPreferences.getInstance().putString(APP_ID_PREFERENCE_KEY, brandId, appId);
            }

            // Choose the unregister endpoint version
            boolean isLegacy = immediate && controller.brandManager.getAccount(brandId) != null && controller.brandManager.getAccount(brandId).isLegacy();
            // The legacy endpoint needs immediate mode and a legacy account. Any other case,
            // including a missing account, uses the endpoint with the v=2.0 query.
            unregisterUrl = isLegacy ? String.format("https://%s/api/account/%s/device/unregister", pusherDomain, brandId) : String.format("https://%s/api/account/%s/device/unregister?v=2.0", pusherDomain, brandId);

            // A consumerId given at construction wins; pusherData's value is only a fallback.
            if (TextUtils.isEmpty(consumerId)) {
                consumerId = pusherData.getConsumerId();
            }

            if (TextUtils.isEmpty(consumerId)) {
                Logger.INSTANCE.warn(TAG, "onResult: Cannot get consumerId. Quit unregister push");
                // Only immediate runs report success here; a non-immediate run with a listener
                // returns without calling it.
                if (listener != null && immediate) {
                    listener.onSuccess(null);
                }
                return;
            }

            unregisterPusher();

        } else {
            completeWithSuccess();
        }
    }

}
