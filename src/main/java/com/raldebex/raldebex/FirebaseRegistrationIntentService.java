/*
 * Fetches the current Firebase push token on the IntentService worker thread. It then hands the
 * token, with the app's package name and unauthenticated credentials, to the SDK's pusher
 * registration.
 */
package com.raldebex.raldebex;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.auth.AuthType;
import com.evdedex.messaging.sdk.api.EvdeDexSdk;

/**
 * Registers the device's current push token with the SDK, as MainActivity does once the SDK is
 * initialized; FcmListenerService starts it when the token changes.
 */
public class FirebaseRegistrationIntentService extends IntentService {
    private static final String TAG = FirebaseRegistrationIntentService.class.getSimpleName();

    public FirebaseRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token;
        try {
            // Tasks.await blocks, which works here because onHandleIntent runs off the main
            // thread. Any failure, including an interrupt, is logged and skips registration for
            // this intent only.
            token = Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (Exception e) {
            Log.w(TAG, "getToken failed", e);
            return;
        }
        EvdeDexSdk.registerLPPusher("YOUR_BRAND_ID", getPackageName(), token, new AuthCredentials(AuthType.UN_AUTH),
                new ResponseCallback<Void, Exception>() {
                });
    }
}
