/*
 * Runs as a chain of asynchronous steps, and each step starts the next from its own callback, so
 * the order is fixed. execute fetches service domains only when no pusher domain is known.
 * authenticate logs in only when there is no consumer. register posts the device token, and finish
 * reports the outcome and drops the command from PusherTasks. A registration string built from
 * consumer id, app id and token is compared with the one remembered for the brand and with a
 * stored flag, so an unchanged registration is not posted again.
 */
package app.core.messaging.commands.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.evdedex.infra.PushType;
import com.evdedex.infra.RequestTask;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.CsdsRequest;
import com.evdedex.infra.callback.AuthListener;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.Consumer;
import com.evdedex.infra.model.errors.AuthError;
import com.evdedex.infra.network.http.RequestDispatcher;
import com.evdedex.infra.network.http.body.JsonRequestBody;
import com.evdedex.infra.network.http.request.PostHttpRequest;
import com.evdedex.infra.preferences.PushMessagePreferences;
import com.evdedex.infra.utils.SdkVersion;

import app.messaging.MessagingController;
import app.messaging.accounts.AccountsController;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device's push token for the brand's consumer with the push service. What the
 * brand lacks is fetched first: its service domains (CSDS) and its consumer (IDP login with the
 * given credentials, else the brand's).
 */
public class FetchDataCommand implements RequestTask {
    private static final String TAG = "FetchDataCommand";
    private static final String IS_PUSHER_REGISTERED_PREFERENCE_KEY = "IS_PUSHER_REGISTERED_PREFERENCE_KEY";
    private static final String APP_ID_PREFERENCE_KEY = "APP_ID_PREFERENCE_KEY";

    private final MessagingController controller;
    private final String brandId;
    private final String appId;
    private final String pushToken;
    private final PushType pushType;
    private final AuthCredentials credentials;
    private final ResponseCallback<Void, Exception> callback;
    /**
     * Set by cancel and read inside callbacks that may run on other threads; volatile makes the
     * write visible to them.
     */
    private volatile boolean cancelled;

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
        // Registered first so that cancelAll can reach it; every outcome handled here ends in
        // finish, which removes it again.
        PusherTasks.add(this);
        AccountsController accounts = controller.brandManager;
        // A known pusher domain means the CSDS domains are already in place, so the lookup is
        // skipped.
        if (!TextUtils.isEmpty(accounts.getServiceUrl(brandId, "pusher"))) {
            authenticate();
            return;
        }
        Context context = SdkComponents.instance.getApplicationContext();
        // Brand ids that start with "qa" or "le" use the QA CSDS host. For example, "qa123" picks
        // csds_domain_qa and "12345" picks the regular one.
        String csdsHost = context.getString(brandId.startsWith("qa") || brandId.startsWith("le")
                ? com.evdedex.infra.R.string.csds_domain_qa : com.evdedex.infra.R.string.csds_domain);
        new CsdsRequest(csdsHost, brandId, accounts.getCertificatePinningKeys(brandId), new ResponseCallback<HashMap<String, String>, Exception>() {
            @Override
            public void onSuccess(HashMap<String, String> domains) {
                // The domains are stored before authenticating, because the later steps read the
                // idp and pusher URLs from them.
                accounts.updateCsdsDomains(brandId, domains);
                authenticate();
            }

            @Override
            public void onError(Exception error) {
                finish(error);
            }
        }).execute();
    }

    /** Stops the registration before its next step; the callback hears that it was cancelled. */
    void cancel() {
        cancelled = true;
    }

    private void authenticate() {
        Consumer consumer = SdkComponents.instance.getConsumerManager().getConsumer();
        // When the command is cancelled, register is entered even with a null consumer. register
        // checks the flag first and finishes with the cancellation error before it touches the
        // consumer.
        if (consumer != null || cancelled) {
            register(consumer);
            return;
        }
        AccountsController accounts = controller.brandManager;
        // Credentials passed in take precedence over the brand's stored ones.
        SdkComponents.instance.getConsumerManager().login(credentials != null ? credentials : accounts.getCredentials(brandId),
                accounts.getServiceUrl(brandId, "idp"), SdkVersion.SDK_VERSION, accounts.getCertificatePinningKeys(brandId), appId, new AuthListener() {
                    @Override
                    public void onLoggedIn(Consumer consumer) {
                        register(consumer);
                    }

                    @Override
                    public void onConsumerSwap(Consumer oldConsumer, Consumer newConsumer) {
                        // After a consumer swap, the new consumer is the one that gets registered.
                        register(newConsumer);
                    }

                    @Override
                    public void onAuthFailed(AuthError error) {
                        finish(new Exception("Push registration: login failed: " + error, error.getException()));
                    }
                });
    }

    private void register(Consumer consumer) {
        if (cancelled) {
            finish(new Exception("Push registration cancelled"));
            return;
        }
        // For example, consumer "c1", app "a1" and token "t1" give "c1/a1/t1"; a change to any one
        // of the three forces a new registration.
        String registration = consumer.getConsumerId() + "/" + appId + "/" + pushToken;
        // Both the in-memory registration and the stored flag must match. After PusherHelper.reset
        // the map is empty, so the post is sent again even when the flag is set.
        if (registration.equals(PusherHelper.getRegistration(brandId))
                && LpPreferences.getInstance().getBoolean(IS_PUSHER_REGISTERED_PREFERENCE_KEY, brandId, false)) {
            Logger.INSTANCE.debug(TAG, "register: already registered for brand " + brandId);
            finish(null);
            return;
        }
        // The pusher domain comes from the CSDS domains that were fetched or already known for the
        // brand.
        PostHttpRequest request = new PostHttpRequest(String.format("https://%s/api/account/%s/device/register?v=2.0",
                controller.brandManager.getServiceUrl(brandId, "pusher"), brandId));
        try {
            request.setBody(new JsonRequestBody(new JSONObject().put("appId", appId).put("deviceToken", pushToken)
                    .put("platform", pushType.getPlatformName())));
        } catch (JSONException e) {
            // If the body cannot be built, the command ends with that error instead of sending.
            finish(e);
            return;
        }
        request.addHeader("authorization", "bearer " + consumer.getLpToken());
        request.setCertificates(controller.brandManager.getCertificatePinningKeys(brandId));
        request.setCallback(new ResponseCallback<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                // The flag and the in-memory registration are written only on success, so a failed
                // post is tried again the next time.
                LpPreferences.getInstance().putBoolean(IS_PUSHER_REGISTERED_PREFERENCE_KEY, brandId, true);
                LpPreferences.getInstance().putString(APP_ID_PREFERENCE_KEY, brandId, appId);
                PushMessagePreferences.INSTANCE.initialize(SdkComponents.instance.getApplicationContext());
                PushMessagePreferences.INSTANCE.setPushType(pushType.getPlatformName());
                // Records the consumer id for the brand unless one is already set.
                controller.userRepository.setConsumerIdIfAbsent(brandId, consumer.getConsumerId());
                PusherHelper.setRegistration(brandId, registration);
                finish(null);
            }

            @Override
            public void onError(Exception error) {
                finish(error);
            }
        });
        RequestDispatcher.dispatch(request);
    }

    /** Reports the outcome once: success with no error. */
    private void finish(Exception error) {
        PusherTasks.remove(this);
        if (error != null) {
            Logger.INSTANCE.warn(TAG, "Push registration for brand " + brandId + " failed", error);
        }
        // Without a callback, the outcome is only logged.
        if (callback == null) {
            return;
        }
        if (error == null) {
            callback.onSuccess(null);
        } else {
            callback.onError(error);
        }
    }
}
