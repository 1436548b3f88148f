/*
 * Fetches the brand's site settings from the service URL stored under "acCdnDomain" as a
 * connection step, applies them and checks the SDK's minimum version. parseConfigurationData reads
 * the JSON array response into the fields below. It then writes the feature flags to preferences
 * and passes the event manager domain and the analytics flag to the shared SDK components. After
 * parsing, any minimum version found is cached for the brand and compared with the running SDK; an
 * older SDK fails the step as VERSION. A certificate pinning failure fails the step, while other
 * request errors let it continue as a success.
 */
package app.conversation.fetch;

import android.text.TextUtils;

import com.evdedex.infra.log.Logger;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.auth.SiteSettingsRequest;
import com.evdedex.infra.utils.SdkVersion;

import app.messaging.ConnectionError;
import app.messaging.ConnectionStep;
import app.messaging.accounts.AccountsController;
import app.messaging.accounts.cache.ConnectionParamsCache;
import app.messaging.model.ConnectionStepTracker;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteSettingsFetcherTask extends SdkTask {

    private static final String TAG = "SiteSettingsFetcherTask";

    /**
     * These flags start as true, and parsing only ever turns them to false. photoSharingEnabled is
     * reset to true at the start of each parse, but the other flags keep a false from an earlier
     * parse on the same instance.
     */
    private boolean photoSharingEnabled = true;
    private boolean audioSharingEnabled = true;
    private boolean analyticsEnabled = true;
    private boolean transcendentMessagesEnabled = true;
    /**
     * Reset to null before each parse, so afterwards it is non-null only when the settings named a
     * minimum version.
     */
    private String minSdkVersion;
    /**
     * Stays null until a parse finds the event manager domain setting; otherwise it keeps any
     * value parsed earlier.
     */
    private String eventManagerDomain;
    private final AccountsController accountsController;

    public SiteSettingsFetcherTask(final AccountsController accountsController) {
        this.accountsController = accountsController;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    /**
     * Returns false on any JSONException, including a missing "id" or "propertyValue" in any
     * element. In that case nothing is written to preferences or the SDK components, though fields
     * set by earlier elements keep their new values. Returns true after storing every flag.
     */
    private boolean parseConfigurationData(final String res) {
        try {
            photoSharingEnabled = true;

            JSONArray configArray = new JSONArray(res);
            // Each element must be an object with an "id". Ids are matched ignoring case, and
            // unknown ids are skipped.
            for (int i = 0; i < configArray.length(); i++) {

                JSONObject conf = configArray.getJSONObject(i);
                //Enable photo sharing:
                String configId = conf.getString("id");
                if (configId.equalsIgnoreCase("messaging.file.sharing.enabled")) {
                    JSONObject propertyValue = conf.getJSONObject("propertyValue");
                    String value = propertyValue.getString("value");
                    // Only the text "false", in any case, disables the feature; any other value
                    // leaves the flag as it was. For example, "FALSE" disables photo sharing,
                    // while "no" keeps it enabled.
                    if (value.equalsIgnoreCase("false")) {
                        photoSharingEnabled = false;
                        Logger.INSTANCE.debug(TAG, "parseConfigurationData: photo sharing is disabled in SiteSettings");
                    }
                    //Check if voice sharing is enabled:
                } else if (configId.equalsIgnoreCase("messaging.audio.sharing.enabled")) {
                    JSONObject propertyValue = conf.getJSONObject("propertyValue");
                    String value = propertyValue.getString("value");
                    if (value.equalsIgnoreCase("false")) {
                        audioSharingEnabled = false;

                        Logger.INSTANCE.debug(TAG, "parseConfigurationData: audio sharing is disabled in SiteSettings");
                    }
                } else if (configId.equalsIgnoreCase("messaging.android.sdk.min.version")) {
                    JSONObject propertyValue = conf.getJSONObject("propertyValue");
                    String value = propertyValue.getString("value");
                    // When this id appears more than once, the last matching element wins.
                    minSdkVersion = value;
                    Logger.INSTANCE.debug(TAG, "onSuccess: minSdkVersion from site-settings: " + minSdkVersion);
                } else if (configId.equalsIgnoreCase("messaging.android.sdk.analytics.enabled")) {
                    JSONObject propertyValue = conf.getJSONObject("propertyValue");
                    String value = propertyValue.getString("value");
                    if (value.equalsIgnoreCase("false")) {
                        analyticsEnabled = false;

                        Logger.INSTANCE.debug(TAG, "parseConfigurationData: sdk analytics is disabled in SiteSettings");
                    }
                } else if (configId.equalsIgnoreCase("messaging.sdk.event.manager.domain")) {
                    JSONObject propertyValue = conf.getJSONObject("propertyValue");
                    String value = propertyValue.getString("value");
                    eventManagerDomain = value;
                } else if (configId.equalsIgnoreCase("le.site.cobrowse.controllerBotPreferredForSystemMessages")) {
                    JSONObject propertyValue = conf.getJSONObject("propertyValue");
                    String value = propertyValue.getString("value");
                    // The stored flag is the inverse of the setting: a value of "false" gives
                    // true, and any other value gives false.
                    transcendentMessagesEnabled = value.equalsIgnoreCase("false");
                    Logger.INSTANCE.debug(TAG, "enableTranscendentMessages: " + transcendentMessagesEnabled);
                }

            }

            Logger.INSTANCE.debug(TAG, "onSuccess: site settings enablePhotoSharing is: " + photoSharingEnabled);

        } catch (JSONException je) {

            Logger.INSTANCE.warn(TAG, "parseConfigurationData: error fetching photo sharing enabled from site settings. Use default (true)", je );
            return false;
        }

        LpPreferences.getInstance().putBoolean("site_settings_photo_sharing_enabled_preference_key", "appLevelPreferences",
                photoSharingEnabled);

        LpPreferences.getInstance().putBoolean("site_settings_voice_sharing_enabled_preference_key", "appLevelPreferences",
                audioSharingEnabled);

        LpPreferences.getInstance().putBoolean("site_settings_sdk_analytics_enabled_preference_key", "appLevelPreferences",
                analyticsEnabled);

        LpPreferences.getInstance().putBoolean("enable_transcendent_messages_preference_key", "appLevelPreferences",
                transcendentMessagesEnabled);

        LpPreferences.getInstance().putString("site_settings_event_manager_domain_preference_key", "appLevelPreferences",
                eventManagerDomain);
        // The domain goes to the event manager as well as to preferences. It is null here when no
        // parse on this instance has found the setting.
        SdkComponents.instance.getEventManager().setDomain(eventManagerDomain);

        SdkComponents.instance.getAnalyticsService().setAnalyticsEnabled(analyticsEnabled);

        return true;
    }

    @Override
    public void execute() {
        Logger.INSTANCE.debug(TAG, "Running site settings check task...");

        ConnectionStepTracker.siteSettingsStarted();

        String siteSettingsDomain = accountsController.getServiceUrl(brandId, "acCdnDomain");

        final List<String> certificatePinningKeys = accountsController.getCertificatePinningKeys(brandId);

        new SiteSettingsRequest(siteSettingsDomain, brandId, certificatePinningKeys, new ResponseCallback<String, Exception>() {

            @Override
            public void onError(Exception exception) {
                if (exception instanceof SSLPeerUnverifiedException) {
                    listener.onFailure(ConnectionStep.INVALID_CERTIFICATE, ConnectionError.INVALID_CERTIFICATE, exception);
                } else {
                    // Don't return an error here; continue without the site settings parameters.
                    listener.onSuccess();
                }
            }

            @Override
            public void onSuccess(String response) {
                if (!TextUtils.isEmpty(response)) {
                    // Cleared before parsing so that a version from an earlier response on this
                    // instance cannot be checked again.
                    minSdkVersion = null;

                    // A false result only logs a warning. The version check below still runs and
                    // may use a version that was read before the parse failed.
                    if (parseConfigurationData(response)) {
                        Logger.INSTANCE.debug(TAG, "onSuccess: Got photo sharing enable value from site settings: " + photoSharingEnabled);
                    } else {
                        Logger.INSTANCE.warn(TAG, "onSuccess: Cannot get photo sharing enable value from site settings. Use default (true)");
                    }

                    if (SiteSettingsFetcherTask.this.minSdkVersion != null) {
                        Logger.INSTANCE.debug(TAG, "onSuccess: Checking SDK version against version from site-settings");
                        ConnectionParamsCache cacheParams = accountsController.getConnectionParamsCache(brandId);
                        // A missing cache only skips storing the version; the version check still
                        // runs.
                        if (cacheParams != null) {
                            cacheParams.setSiteSettingsMinSdkVersion(SiteSettingsFetcherTask.this.minSdkVersion);
                        } else {
                            Logger.INSTANCE.debug(TAG, "onSuccess: did not get connection cache params for brand with id: " + brandId);
                        }

                        // When isAtLeast returns false, the step fails as INVALID_SDK_VERSION and
                        // returns before siteSettingsFinished is recorded.
                        if (!SdkVersion.isAtLeast(SiteSettingsFetcherTask.this.minSdkVersion)) {
                            String err = "Current SDK version is smaller than the one from the server (" + SiteSettingsFetcherTask.this.minSdkVersion + "). SDK will not connect. Please upgrade SDK. ";

                            listener.onFailure(ConnectionStep.VERSION, ConnectionError.INVALID_SDK_VERSION, new Exception(err));
                            return;
                        }
                    } else {
                        Logger.INSTANCE.warn(TAG, "onSuccess: did not get min SDK version from site-settings. Ignore and continue as usual");
                    }

                    ConnectionStepTracker.siteSettingsFinished();
                    listener.onSuccess();
                }
            }
        }).execute();
    }
}
