package com.evdedex.infra.analytics;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.loggos.LoggosUploader;
import com.evdedex.infra.utils.AppInfo;
import com.evdedex.infra.utils.DeviceUtils;
import com.evdedex.infra.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * This class is responsible for collecting and sending analytics data to Loggos.
 */

public class AnalyticsService {

    private static final String TAG = "AnalyticsService";

    private static final String SDK_VERSION = "5.8.0";

    /**
     * Application Id - identifies the application reporting the data.
     */
    private String appId = "";

    /**
     * User Properties - user properties to be reported to loggos.
     */
    private HashMap<String, Object> userProperties = new HashMap<>();
    /**
     * Cached events - hold local events logged by the user to report to loggos.
     */
    private LinkedBlockingQueue<AnalyticsEvent> cachedEvents = new LinkedBlockingQueue<>();

    /**
     * Brand ID.
     */
    private String brandId;
    /**
     * indicates if analytics is enabled. if disabled, reporting and sending to loggos will not occur.
     */
    private boolean analyticsEnabled = true;

    /**
     * Application context.
     */
    private Context appContext;

    private String sessionId = "";

    private boolean uploadInProgress;
    private int loggosRetryCount;

    public final void init(Context applicationContext, String brandId, String appId) {
        this.appContext = applicationContext;
        this.brandId = brandId;
        this.appId = appId;
        setUserProperties();
    }

    private String getAppId() {
        // appId is reloaded from preferences, keyed by brandId, only when it is empty and a brand
        // id is known. The value read is kept for later calls.
        if (appId.length() == 0 && brandId.length() > 0) {
            Logger.INSTANCE.debug(TAG, "getBrandAppId: Missing appId, trying to get it from shared preference.");

            // Seems like app id was lost from memory. Let's try to get it from shared pref.
            appId = LpPreferences.getInstance().getString("APP_ID_PREFERENCE_KEY", brandId, "");
        }
        return appId;
    }

    private String getOrCreateSessionId() {
        // There is one id per service instance. Later calls, including the rebuild after user
        // properties are cleared, reuse the same UUID.
        if (sessionId.length() == 0) {
            // create session id only if not already created
            this.sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    private void initLoggosAndRetry(boolean clearEventLog) {
        // Initializes the Loggos client from the domain stored for this brand and retries the
        // upload. Each retry counts toward the limit of 4 checked in onFailure. With no stored
        // domain nothing is sent.
        String loggosDomain = LpPreferences.getInstance().getString("loggos", brandId, null);
        if (!TextUtils.isEmpty(loggosDomain)) {
            // Initialize Loggos Client.
            SdkComponents.instance.getLoggos().initialize(loggosDomain, brandId, new ArrayList<String>());
            loggosRetryCount++;
            sendAnalyticsDataToLoggos(clearEventLog);
        } else {
            Logger.INSTANCE.debug(TAG, "initLoggosAndRetry: Loggos domain not found. Cannot send analytics report.");
        }
    }

    /**
     * map user properties.
     */
    private void setUserProperties() {
        // All values are gathered in one try. A failure part way leaves the earlier entries in the
        // map and is only logged.
        try {
            userProperties.put("hostAppName", getAppId());
            userProperties.put("hostAppVersion", AppInfo.getAppVersion(appContext));
            userProperties.put("sdkVersion", SDK_VERSION);
            userProperties.put("accountID", brandId);
            userProperties.put("deviceApi", Build.VERSION.SDK_INT);
            userProperties.put("language", Locale.getDefault().toString());
            userProperties.put("region", Locale.getDefault().getCountry());
            userProperties.put("geoip.timezone", TimeZone.getDefault().getID());
            userProperties.put("deviceFamily", Build.MANUFACTURER);
            userProperties.put("deviceModel", Build.MODEL);
            userProperties.put("deviceOS", DeviceUtils.INSTANCE.getOsName());
            userProperties.put("deviceOSVersion", Build.VERSION.RELEASE);
            userProperties.put("sessionId", getOrCreateSessionId());
        } catch (Exception e) {
            Logger.INSTANCE.error(TAG, "setUserProperties: Exception while mapping user properties.", e);
        }
    }

    private boolean isImmediateEvent(Object lpfCommand) {
        // These commands skip the batch threshold and trigger an upload as soon as they are
        // logged.
        return (lpfCommand == LpfCommand.LOGOUT ||
                lpfCommand == LpfCommand.HANDLE_PUSH);
    }

    /**
     * Log a user event. Log to userEvento @AnalyticsService to send to loggos.
     *
     * @param analyticsEvent - the event
     */
    public void logUserEvent(AnalyticsEvent analyticsEvent) {
        try {
            if (!analyticsEnabled || analyticsEvent == null) {
                Logger.INSTANCE.debug(TAG, "logUserEvent: Analytics is disabled. Do not log event.");
                return;
            }

            if (brandId == null) {
                Logger.INSTANCE.debug(TAG, "logUserEvent: We don't have brandId yet. Use empty");
                // The empty brand id keeps the accountID property from being null.
                brandId = "";
            }

            // Default properties first, followed by the event's own properties.
            EventProperty[] defaultEventProperties = new EventProperty[]{new EventProperty("event_time", TimeUtils.INSTANCE.getCurrentTimeMillis()), new EventProperty("accountID", brandId)};
            EventProperty[] userEventProperties = analyticsEvent.getEventProperties();
            // The default properties go first and the event's own follow. For example, 2 defaults
            // and 3 event properties give 5 entries, with the event's at indexes 2 to 4.
            EventProperty[] newEventProperties = Arrays.copyOf(defaultEventProperties, defaultEventProperties.length + userEventProperties.length);
            System.arraycopy(userEventProperties, 0, newEventProperties, defaultEventProperties.length, userEventProperties.length);

            // Add the event into cachedEvents which will be reported to loggos.
            Logger.INSTANCE.debug(TAG, "logUserEvent: Adding user event " + analyticsEvent.getEventName() + " into the " + "list.");
            // A new event is queued, so the caller's event is left unchanged. An upload starts
            // once 10 events are cached; a successful upload removes the events it sent.
            cachedEvents.add(new AnalyticsEvent(analyticsEvent.getEventName(), Arrays.copyOf(newEventProperties, newEventProperties.length)));
            Logger.INSTANCE.debug(TAG, "logUserEvent: Total events cached: " + cachedEvents.size());
            // check if we have enough events to upload or the event is one of the immediate events
            if (cachedEvents.size() >= 10 || isImmediateEvent(analyticsEvent.getEventName())) {
                // if event is immediate, trigger sending analytics data immediately
                sendAnalyticsDataToLoggos(false);
            }
        } catch (Exception e) {
            Logger.INSTANCE.error(TAG, "logUserEvent: Failed to log user event: ", e);
        }
    }

    public final void sendAnalyticsDataToLoggos(boolean clearEvents) {
        // setUserProperties is called again here because a successful upload with clearEvents
        // empties the map.
        if (userProperties.isEmpty()) {
            // make sure user properties set and not empty
            setUserProperties();
        }
        // && binds before ||, so the last test is "both maps empty". An upload already in progress
        // makes this call return without sending.
        if (!analyticsEnabled || uploadInProgress || userProperties.isEmpty() && cachedEvents.isEmpty()) {
            return;
        }
        // uploadInProgress is reset only inside the two callbacks. Until one of them runs, every
        // later send returns at once.
        uploadInProgress = true;
        // The upload sends the first events queued now, at most 10; a success removes these alone.
        final LinkedBlockingQueue<AnalyticsEvent> uploadedEvents = new LinkedBlockingQueue<>(10);
        for (AnalyticsEvent event : cachedEvents) {
            if (!uploadedEvents.offer(event)) {
                break;
            }
        }
        SdkComponents.instance.getLoggos().uploadAnalytics(userProperties, uploadedEvents,
                new LoggosUploader.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        Logger.INSTANCE.info(TAG, "sendAnalyticsDataToLoggos: onSuccess: Uploaded report to Loggos for " +
                                "session: " + sessionId);
                        uploadInProgress = false;
                        loggosRetryCount = 0;
                        // on success flush the sent events from que and clear user data
                        if (clearEvents) {
                            // Clearing userProperties makes the next send rebuild them through
                            // setUserProperties.
                            userProperties.clear();
                            cachedEvents.removeAll(uploadedEvents);
                        } else {
                            // flush the sent events
                            int flushTenEvents = uploadedEvents.size();
                            // Only the first queued events, those sent, are removed. Events beyond
                            // them, including any added during the upload, stay for the next send.
                            while (cachedEvents.size() > 0 && flushTenEvents > 0) {
                                cachedEvents.poll();
                                flushTenEvents--;
                            }
                        }
                    }

                    @Override
                    public void onFailure(List<? extends JSONObject> list, Throwable e) {
                        Logger.INSTANCE.error(TAG, "sendAnalyticsDataToLoggos: onError: Failed to upload report", e);
                        uploadInProgress = false;
                        // Retries happen only for the "Loggos is not initialized." message, and
                        // only while the count is below 4. Any other error, or reaching the limit,
                        // resets the count and leaves the events queued.
                        if ("Loggos is not initialized.".equals(e != null ? e.getMessage() : null) && loggosRetryCount < 4) {
                            AnalyticsService.this.initLoggosAndRetry(clearEvents);
                        } else {
                            loggosRetryCount = 0;
                        }
                    }
                }
        );
    }

    public final void setAppContext(Context context) {
        // A null context is ignored, so the previous one is kept.
        if (context != null) {
            this.appContext = context;
        }
    }

    public final void setBrandId(String brandId) {
        // A null or empty brand id is ignored, so the previous one is kept.
        if (brandId != null && brandId.length() > 0) {
            this.brandId = brandId;
        }
    }

    public final void setAnalyticsEnabled(boolean analyticsEnabled) {
        // Disabling stops both logging and uploads. Events already queued stay in the cache.
        this.analyticsEnabled = analyticsEnabled;
    }
}
