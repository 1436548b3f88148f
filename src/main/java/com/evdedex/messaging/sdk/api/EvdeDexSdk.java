package com.evdedex.messaging.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.InitEvdeDexProperties;
import com.evdedex.infra.PushType;
import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.SdkComponents;
import com.evdedex.infra.analytics.ProtocolVersion;
import com.evdedex.infra.analytics.events.SdkEventsLogger;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.callbacks.InitCallback;
import com.evdedex.infra.errors.ErrorCode;
import com.evdedex.infra.events.EventType;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.message.PushMessage;
import com.evdedex.infra.messaging_ui.MessagingUiInitData;
import com.evdedex.infra.messaging_ui.MessagingUiManager;
import com.evdedex.infra.messaging_ui.notification.NotificationController;
import com.evdedex.infra.messaging_ui.uicomponents.PushMessageParser;
import com.evdedex.infra.utils.ExceptionHandlerWrapper;
import com.evdedex.infra.utils.SdkVersion;
import com.evdedex.infra.utils.TimeUtils;
import com.evdedex.messaging.sdk.ResourceIds;
import com.evdedex.messaging.sdk.api.model.ConsumerProfile;

import app.messaging.MessagingManager;
import app.sdk.messaging.utils.EnvironmentDetails;
import app.monitoring.MonitoringSdk;

import java.util.Map;

/**
 * This class represents the EvdeDex SDK.
 * <p>
 * 1. To use it, fill in {@link InitEvdeDexProperties} and call {@link EvdeDexSdk#initialize(Context, InitEvdeDexProperties)}
 * <p>
 * 2. Push messages are handled by {@link EvdeDexSdk#handlePushMessage(Context, Map, String, boolean)}
 * <p>
 * 3. To show the Conversation Activity, use {@link EvdeDexSdk#showConversation(Activity, AuthCredentials, ConversationViewParams)}
 * <p>
 * 4. To register for push messages, use {@link EvdeDexSdk#registerLPPusher(String, String, String, AuthCredentials, ResponseCallback)}
 */
public class EvdeDexSdk {
    /**
     * Set on the first successful initialize. It is refilled from the UI module's init data by
     * isInitialized when empty. Public calls that take no brand ID use this value.
     */
    private static String brandId;
    private static final SdkEventsLogger eventLogger = SdkEventsLogger.Companion.getInstance();

    /**
     * Return EvdeDex SDK Version Name
     *
     * @return SDK Version Name String.
     */
    @SuppressWarnings("SameReturnValue")
    public static String getSDKVersion() {
        Logger.INSTANCE.info("EvdeDex", "Getting SDK Version Name");
        // The version is a literal; the event is logged with the cached brand ID, which is null
        // before initialize.
        eventLogger.logGetSdkVersion(brandId, SdkVersion.SDK_VERSION);
        return SdkVersion.SDK_VERSION;
    }

    /**
     * Parses a push message and shows a notification for it.
     *
     * @param context    The current context.
     * @param messageMap RemoteMessage data map.
     * @param brandId    Brand ID String.
     * @param isStartApp Passed on to the notification.
     * @return The EvdeDex PushMessage packet{@link PushMessage}, or null.
     */
    public static PushMessage handlePushMessage(final Context context, final Map<String, String> messageMap, final String brandId, final boolean isStartApp) {
        Logger.INSTANCE.info("EvdeDex", "Handling a new Push Message");
        // A null or empty brand ID logs an error, records the event, and returns null without
        // parsing or notifying.
        if (TextUtils.isEmpty(brandId)) {
            Logger.INSTANCE.error("EvdeDex", ErrorCode.ERR_00000126, "No Brand ID! Ignoring push message.");
            eventLogger.logHandlePushMessage(ProtocolVersion.VERSION_2, context, brandId, isStartApp, null, "No Brand ID! Ignoring push message.");
            return null;
        }

        // The app's process may have started for this push alone: the push cache needs the context.
        SdkComponents.instance.init(context);
        PushMessage pushMessage = PushMessageParser.parse(brandId, context, messageMap);
        // The parser may return null; then no notification is shown, but the event is still logged
        // and null is returned.
        if (pushMessage != null) {
            NotificationController.instance.showNotification(context, brandId, pushMessage, isStartApp, ResourceIds.resourceId);
            SdkComponents.instance.getEventManager().logEvent(brandId, pushMessage.getSubject(), true, EventType.DELIVERY, null, null, context);
        }

        eventLogger.logHandlePushMessage(ProtocolVersion.VERSION_2, context, brandId, isStartApp, pushMessage, null);
        return pushMessage;
    }

    /**
     * Initializes the SDK by receiving {@link InitEvdeDexProperties}.
     *
     * @param context    The current context.
     * @param properties Initialization properties that holds listener and keys.
     */
    public static void initialize(Context context, InitEvdeDexProperties properties) {
        initializeInternal(context, properties, ProtocolVersion.VERSION_2);
    }

    private static void initializeInternal(Context context, InitEvdeDexProperties properties, ProtocolVersion protocolVersion) {
        // Runs before the properties are validated, so MessagingManager receives the brand and app
        // IDs even when initialization later reports failure.
        initMessaging(context.getApplicationContext(), properties);

        // LP logging
        long startTime = TimeUtils.INSTANCE.getCurrentTimeMillis();
        Context appContext = context.getApplicationContext();
        Logger.INSTANCE.info("EvdeDex", "=== Initializing EvdeDex SDK ===");
        Logger.INSTANCE.info("EvdeDex", EnvironmentDetails.getDetails(appContext, "EvdeDex Environment Details", properties.getAppId()));

        // Wrap the current thread's uncaught exception handler
        Thread.currentThread().setUncaughtExceptionHandler(ExceptionHandlerWrapper.wrap(Thread.currentThread().getUncaughtExceptionHandler()));

        // New listener
        final InitCallback callback = properties.getInitCallback();

        // This wrapper is stored back into properties, so whoever calls the properties' callback
        // goes through the event logging first.
        properties.setInitCallback(new InitCallback() {
            @Override
            public void onInitSucceed() {
                Logger.INSTANCE.debug("EvdeDex", "onInitSucceed: lp_messaging_sdk module version = 5.8.0");

                // Monitoring initialization
                if (properties.isMonitoringEnabled()) {
                    if (!MonitoringSdk.INSTANCE.isInitialized()) {
                        Logger.INSTANCE.debug("EvdeDex", "initialize: initializing monitoring");

                        String monitoringBrandId = brandId;
                        // Success, or the failure, is reported once monitoring has answered.
                        MonitoringSdk.INSTANCE.initialize(appContext, monitoringBrandId, properties.getMonitoringParams().getAppInstallationId(), new InitCallback() {
                            @Override
                            public void onInitSucceed() {
                                eventLogger.logInitialize(protocolVersion, startTime, null);
                                callback.onInitSucceed();
                            }

                            @Override
                            public void onInitFailed(Exception error) {
                                eventLogger.logInitialize(protocolVersion, startTime, error.toString());
                                callback.onInitFailed(error);
                            }
                        });
                        return;
                    } else {
                        // Monitoring was set up earlier, so success is reported at once.
                        Logger.INSTANCE.debug("EvdeDex", "initialize: Monitoring already initialized. Return success");
                        eventLogger.logInitialize(protocolVersion, startTime, null);
                        callback.onInitSucceed();
                        return;
                    }
                }

                // Reached when monitoring is disabled.
                eventLogger.logInitialize(protocolVersion, startTime, null);
                callback.onInitSucceed();
            }

            @Override
            public void onInitFailed(Exception error) {
                // The error must be non-null, since its text is logged before forwarding.
                eventLogger.logInitialize(protocolVersion, startTime, error.toString());
                callback.onInitFailed(error);
            }
        });

        // Invalid properties are reported to the original callback directly, not through the
        // wrapper, so the init event is logged only once here.
        if (!InitEvdeDexProperties.isValid(properties)) {
            if (callback != null) {
                callback.onInitFailed(new Exception("InitEvdeDexProperties not valid or missing parameters."));
            }
            Logger.INSTANCE.warn("EvdeDex", "Invalid InitEvdeDexProperties!");
            eventLogger.logInitialize(protocolVersion, startTime, "InitEvdeDexProperties not valid or missing parameters.");
            return;
        }

        // On first init, success arrives later through the wrapped callback. If already
        // initialized, success is reported at once. The cached brand ID is kept even when
        // properties name another brand.
        if (!isInitialized()) {
            // Set before the UI module is initialized, so the getSDKVersion call below logs with
            // this brand ID.
            brandId = properties.getBrandId();
            MessagingUiManager.getInstance().initialize(appContext, new MessagingUiInitData(properties, getSDKVersion(), properties.getInterfaceVersion()));
        } else {
            eventLogger.logInitialize(protocolVersion, startTime, null);
            callback.onInitSucceed();
        }
    }

    private static void initMessaging(Context context, InitEvdeDexProperties properties) {
        MessagingManager.getInstance().initWithKeys(context, properties.getBrandId(), properties.getAppId());
    }

    /**
     * Informs that EvdeDex SDK is initialized
     *
     * @return true if EvdeDex SDK is initialized, false otherwise.
     */
    private static boolean isInitialized() {
        // True only when the UI module is initialized and a brand ID is known. It fills the cached
        // brand ID from the UI module when that ID is missing here.
        boolean isInitialized = MessagingUiManager.getInstance().isInitialized();
        boolean brandEmpty = TextUtils.isEmpty(brandId);

        // Take the brand ID from the UI module when it is missing here
        if (isInitialized && brandEmpty) {
            brandId = MessagingUiManager.getInstance().getInitData().getBrandId();
        }

        Logger.INSTANCE.debug("EvdeDex", "isInitialized = " + isInitialized);
        return isInitialized && !TextUtils.isEmpty(brandId);
    }

    /**
     * Registers the current app to receive push messages from EvdeDex.
     *
     * @param brandId   The brandId used when initializing the SDK.
     * @param appId     The app ID.
     * @param pushToken The push service token (FCM SDK token).
     * @deprecated Use unified method {@link #registerLPPusher(String, String, String, AuthCredentials, ResponseCallback)} instead
     */
    @Deprecated
    public static void registerLPPusher(String brandId, String appId, String pushToken) {
        Logger.INSTANCE.info("EvdeDex", "Registering for Push Notifications");
        Logger.INSTANCE.error("EvdeDex", ErrorCode.ERR_0000011D, "Using DEPRECATED method registerLPPusher(String, String, String). " +
                "Use registerLPPusher(String, String, String, LPAuthenticationParams, ICallback) instead.");

        // The brandId parameter shadows the cached field, so registration and logging use the
        // caller's value.
        if (!isInitialized()) {
            Logger.INSTANCE.error("EvdeDex", ErrorCode.ERR_0000011E, "SDK is not initialized. Cancelling registration.");
            eventLogger.logRegisterPusher(ProtocolVersion.VERSION_1, brandId, PushType.FCM, null, !TextUtils.isEmpty(pushToken), "SDK is not initialized. Cancelling registration.");
            return;
        }

        // No authentication and no callback are passed on this older path.
        MessagingManager.getInstance().getSdk().fetchDataFromServer(brandId, appId, pushToken, PushType.FCM, null, null);
        eventLogger.logRegisterPusher(ProtocolVersion.VERSION_1, brandId, PushType.FCM, null, !TextUtils.isEmpty(pushToken), null);
    }

    /**
     * Registers the current app to receive push messages from EvdeDex.
     *
     * @param brandId          The brandId used when initializing the SDK.
     * @param appId            The app ID.
     * @param pushToken        The push service token (FCM SDK token).
     * @param authParams       Authentication params.
     * @param responseCallback Result callback.
     */
    public static void registerLPPusher(String brandId, String appId, String pushToken, AuthCredentials authParams,
                                        ResponseCallback<Void, Exception> responseCallback) {
        Logger.INSTANCE.info("EvdeDex", "Registering for Push Notifications");

        if (!isInitialized()) {
            Logger.INSTANCE.error("EvdeDex", ErrorCode.ERR_0000011F, "SDK is not initialized. Cancelling registration.");
            eventLogger.logRegisterPusher(ProtocolVersion.VERSION_2, brandId, PushType.FCM, authParams, !TextUtils.isEmpty(pushToken), "SDK is not initialized. Cancelling registration.");
            return;
        }

        // The caller's brand ID is used here, not the cached one from initialize.
        MessagingManager.getInstance().getSdk().fetchDataFromServer(brandId, appId, pushToken, PushType.FCM, authParams, responseCallback);
        eventLogger.logRegisterPusher(ProtocolVersion.VERSION_2, brandId, PushType.FCM, authParams, !TextUtils.isEmpty(pushToken), null);
    }

    /**
     * Sets the consumer's user profile.
     *
     * @param consumerProfile User profile details.
     */
    public static void setUserProfile(ConsumerProfile consumerProfile) {
        Logger.INSTANCE.info("EvdeDex", "Setting the User's Profile");
        setUserProfileInternal(consumerProfile, ProtocolVersion.VERSION_2, false);
    }

    private static void setUserProfileInternal(final ConsumerProfile consumerProfile, ProtocolVersion protocolVersion, boolean ignorePrivateData) {
        // The consumer profile must be non-null, since its getters are read on both the failure
        // and success paths.
        if (!isInitialized()) {
            Logger.INSTANCE.error("EvdeDex", ErrorCode.ERR_00000130, "SDK is not initialized. Rejecting User Profile.");
            // Only whether each field is present is logged, never the values.
            eventLogger.logSetUserProfile(protocolVersion, brandId, ignorePrivateData, !TextUtils.isEmpty(consumerProfile.getFirstName()), !TextUtils.isEmpty(consumerProfile.getLastName()), !TextUtils.isEmpty(consumerProfile.getPhoneNumber()), "SDK is not initialized. Rejecting User Profile.");
            return;
        }

        // ignorePrivateData is only logged and does not change what is sent.
        MessagingManager.getInstance().getSdk().sendRating(brandId, consumerProfile.toUserProfile());
        eventLogger.logSetUserProfile(protocolVersion, brandId, ignorePrivateData, !TextUtils.isEmpty(consumerProfile.getFirstName()), !TextUtils.isEmpty(consumerProfile.getLastName()), !TextUtils.isEmpty(consumerProfile.getPhoneNumber()), null);
    }

    /**
     * Opens the Conversation Activity invoking from the passed <code>activity</code>.
     *
     * @param activity    Current activity.
     * @param credentials Authentication parameters.
     * @param params      Conversation view parameters.
     * @return Status boolean value whether the Conversation Activity is shown or not.
     */
    public static boolean showConversation(Activity activity, AuthCredentials credentials, ConversationViewParams params) {
        return showConversationInternal(activity, credentials, params, ProtocolVersion.VERSION_3);
    }

    private static boolean showConversationInternal(Activity activity, AuthCredentials credentials, ConversationViewParams params, ProtocolVersion protocolVersion) {
        Logger.INSTANCE.info("EvdeDex", "Showing Conversation Activity");

        // The params must be non-null, because getFilter is read on both paths.
        if (!isInitialized()) {
            Logger.INSTANCE.error("EvdeDex", ErrorCode.ERR_00000115, "SDK is not initialized. Not showing Conversation Activity.");
            eventLogger.logShowConversation(protocolVersion, credentials, params.getFilter() != null, false, "SDK is not initialized. Not showing Conversation Activity.");
            return false;
        }

        eventLogger.logShowConversation(protocolVersion, credentials, params.getFilter() != null, false, null);
        // The cached brand ID from initialize is used; no brand is taken from the caller.
        return MessagingUiManager.getInstance().showConversation(activity, brandId, credentials, params);
    }
}
