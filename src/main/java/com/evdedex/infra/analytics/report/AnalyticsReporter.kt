/*
 * Turns SDK API calls into analytics events. Each report method builds an AnalyticsEvent from an
 * LpfCommand and named EventProperty values, then hands it to the shared AnalyticsService through
 * logUserEvent. Most methods first call setBrandId on that service, and reportHandlePush also sets
 * the app context, before the event is logged. reportShowConversation and reportInitialize leave
 * the service's brand ID untouched. reportSdkVersion and reportSetUserProfile are open, so
 * subclasses can override them.
 */
package com.evdedex.infra.analytics.report

import android.content.Context
import com.evdedex.infra.PushType
import com.evdedex.infra.analytics.AnalyticsEvent
import com.evdedex.infra.analytics.AnalyticsService
import com.evdedex.infra.analytics.EventProperty
import com.evdedex.infra.analytics.LpfCommand
import com.evdedex.infra.analytics.ProtocolVersion
import com.evdedex.infra.auth.AuthType

/**
 * Reports SDK events to the analytics service.
 */
open class AnalyticsReporter(
    private val analyticsService: AnalyticsService,
) {

    fun reportShowConversation(
        version: ProtocolVersion,
        authType: AuthType?,
        hasCampaignInfo: Boolean,
        hostControl: Boolean,
        error: String?
    ) {
        // hostControl picks the command: true gives SHOW_CONVERSATION_HOST_CONTROL, false gives
        // SHOW_CONVERSATION_LP_CONTROL.
        val lfpCommand: LpfCommand =
            if (hostControl) LpfCommand.SHOW_CONVERSATION_HOST_CONTROL else LpfCommand.SHOW_CONVERSATION_LP_CONTROL
        // Every property is passed even when authType or error is null; only reportHandlePush
        // drops empty values.
        analyticsService.logUserEvent(
            AnalyticsEvent(
                lfpCommand,
                EventProperty("api_version", version.version),
                EventProperty("auth_type", authType),
                EventProperty("has_campaign_info", hasCampaignInfo),
                EventProperty("error", error)
            )
        )
    }

    open fun reportSdkVersion(brandId: String?, version: String?) {
        // The brand ID is set before the event is logged, not after.
        analyticsService.setBrandId(brandId)
        analyticsService.logUserEvent(
            AnalyticsEvent(LpfCommand.GET_SDK_VERSION, EventProperty("lp_sdk_version", version))
        )
    }

    fun reportHandlePush(
        apiVersion: ProtocolVersion,
        context: Context?,
        brandId: String?,
        isViewOnScreen: Boolean,
        isOutboundPush: Boolean,
        pushKeyName: String?,
        error: String?,
        hasFullMessage: Boolean
    ) {
        // Brand ID and context are set on the service before the event is built and logged.
        analyticsService.setBrandId(brandId)
        analyticsService.setAppContext(context)

        // Four properties are always present; backend_service and error are appended only when
        // non-empty. For example, pushKeyName "" and error null give exactly four properties.
        val properties = mutableListOf<EventProperty>()
        properties.add(EventProperty("is_outbound_campaign_push", isOutboundPush))
        properties.add(EventProperty("api_version", apiVersion.version))
        properties.add(EventProperty("show_notification", isViewOnScreen))
        properties.add(EventProperty("richContent", hasFullMessage))

        // isNullOrEmpty treats an empty string the same as null, so neither adds the property.
        if (pushKeyName.isNullOrEmpty().not()) {
            properties.add(EventProperty("backend_service", pushKeyName))
        }
        if (error.isNullOrEmpty().not()) {
            properties.add(EventProperty("error", error))
        }

        // The spread operator passes the collected list as the event's vararg properties.
        analyticsService.logUserEvent(
            AnalyticsEvent(
                LpfCommand.HANDLE_PUSH,
                * properties.toTypedArray<EventProperty>()
            )
        )
    }

    /**
     * startUpDuration is logged exactly as received, with no unit conversion here.
     */
    fun reportInitialize(apiVersion: ProtocolVersion, startUpDuration: Long, error: String?) {
        analyticsService.logUserEvent(
            AnalyticsEvent(
                LpfCommand.INITIALIZE,
                EventProperty("api_version", apiVersion.version),
                EventProperty("startup_time", startUpDuration),
                EventProperty("error", error)
            )
        )
    }

    fun reportRegisterPusher(
        apiVersion: ProtocolVersion,
        brandId: String?,
        pushType: PushType,
        authType: AuthType?,
        hasNotificationToken: Boolean,
        error: String?
    ) {
        analyticsService.setBrandId(brandId)
        // push_platform takes pushType.platformName rather than the enum value itself.
        analyticsService.logUserEvent(
            AnalyticsEvent(
                LpfCommand.REGISTER_PUSHER,
                EventProperty("api_version", apiVersion.version),
                EventProperty("auth_type", authType),
                EventProperty("push_platform", pushType.platformName),
                EventProperty("has_notification_token", hasNotificationToken),
                EventProperty("error", error)
            )
        )
    }

    /**
     * Only presence flags are logged here, never the profile values themselves.
     */
    open fun reportSetUserProfile(
        apiVersion: ProtocolVersion,
        brandId: String?,
        hasAppInstanceId: Boolean,
        hasFirstName: Boolean,
        hasLastName: Boolean,
        hasPhoneNumber: Boolean,
        error: String?
    ) {
        analyticsService.setBrandId(brandId)
        analyticsService.logUserEvent(
            AnalyticsEvent(
                LpfCommand.SET_USER_PROFILE,
                EventProperty("api_version", apiVersion.version),
                EventProperty("has_app_id", hasAppInstanceId),
                EventProperty("has_first_name", hasFirstName),
                EventProperty("has_last_name", hasLastName),
                EventProperty("has_phone_number", hasPhoneNumber),
                EventProperty("error", error)
            )
        )
    }
}
