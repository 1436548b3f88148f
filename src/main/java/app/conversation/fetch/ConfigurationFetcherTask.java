/*
 * Fetches a JSON configuration from the brand's CDN domain as a connection step. It stores the
 * photo sharing flag from that configuration and fails the step when the running SDK is older than
 * the minimum version the configuration names. The request uses the brand's certificate pinning
 * keys. A pinning failure fails the step with INVALID_CERTIFICATE, while other request errors and
 * unparsable responses let the connection continue as a success. brandId and listener must be set
 * before execute runs.
 */
package app.conversation.fetch;

import android.text.TextUtils;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.auth.ConfigurationRequest;
import com.evdedex.infra.utils.SdkVersion;

import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;
import app.messaging.accounts.AccountsController;
import app.messaging.model.ConnectionStepTracker;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationFetcherTask extends SdkTask {

    private static final String TAG = "ConfigurationFetcherTask";
    private final AccountsController accountsController;

    public ConfigurationFetcherTask(final AccountsController accountsController) {
        this.accountsController = accountsController;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    /**
     * Photo sharing defaults to enabled when the key is missing or not a boolean. The resulting
     * value is always written to preferences, so a missing key overwrites any earlier stored value
     * with true.
     */
    private void parsePhotoSharingEnabled(JSONObject config) {
        boolean photoSharingEnabled = true;
        try {
            photoSharingEnabled = config.getBoolean("enablePhotoSharing");
            Logger.INSTANCE.debug(TAG, "onSuccess: configuration enablePhotoSharing is: " + photoSharingEnabled);

        } catch (JSONException e) {
            Logger.INSTANCE.warn(TAG, "getPhotoSharingEnabledConfiguration: photo sharing enabled parameter does not exist in configuration json", e );
        }
        LpPreferences.getInstance().putBoolean("kill_switch_photo_sharing_enabled_preference_key", "appLevelPreferences",
                photoSharingEnabled);
    }

    @Override
    public void execute() {
        Logger.INSTANCE.debug(TAG, "Running configuration check task...");

        ConnectionStepTracker.configurationStarted();

        final List<String> certificatePinningKeys = accountsController.getCertificatePinningKeys(brandId);
        final String leCDndomain = accountsController.getServiceUrl(brandId, "leCdnDomain");
        new ConfigurationRequest(leCDndomain, certificatePinningKeys, new ResponseCallback<String, Exception>() {

            @Override
            public void onError(Exception exception) {
                if (exception instanceof SSLPeerUnverifiedException) {
                    listener.onFailure(ConnectionStep.INVALID_CERTIFICATE, ConnectionError.INVALID_CERTIFICATE, exception);
                } else {
                    // Don't return an error here; continue without the configuration parameters.
                    listener.onSuccess();
                }
            }

            @Override
            public void onSuccess(String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {
                        final JSONObject config = new JSONObject(response);
                        // This runs before the version is read, so the photo sharing flag is
                        // stored even when the version key is missing and the catch below ends the
                        // step.
                        parsePhotoSharingEnabled(config);

                        // getString throws JSONException when the key is absent; that lands in the
                        // catch below and ends the step as a success.
                        final String minSdkVersion = config.getString("android_SDK_min_version");

                        Logger.INSTANCE.debug(TAG, "onSuccess: Checking SDK version against version from lp-cdn");
                        // The minimum version is cached for the brand before the check, so it is
                        // kept whether or not the check passes.
                        accountsController.getConnectionParamsCache(brandId).setCdnMinSdkVersion(minSdkVersion);
                        if (SdkVersion.isAtLeast(minSdkVersion)) {
                            Logger.INSTANCE.debug(TAG, "Build version is OK");
                        } else {
                            String err = "Current SDK version is smaller than the one from the server (" + minSdkVersion +
                                    "). SDK will not connect. Please upgrade SDK. ";

                            listener.onFailure(ConnectionStep.VERSION, ConnectionError.INVALID_SDK_VERSION, new Exception(err));
                            // Returning here skips configurationFinished, so the tracker records
                            // the step's start but not its finish.
                            return;
                        }

                        ConnectionStepTracker.configurationFinished();

                        listener.onSuccess();
                    }
                } catch (NullPointerException | JSONException e) {
                    // Don't return an error here; continue without the configuration parameters.
                    listener.onSuccess();
                }
            }
        }).execute();

    }

}
