/*
 * A singleton, reached through its companion's instance, that forwards public API usage events to
 * UserAnalytics.INSTANCE. Each method reduces rich arguments to simple values before reporting:
 * credentials become their auth type, and a push message becomes its outbound flag, its backend
 * service and whether it has a payload.
 */
package com.evdedex.infra.analytics.events

import android.content.Context
import com.evdedex.infra.PushType
import com.evdedex.infra.analytics.AnalyticsServices.UserAnalytics
import com.evdedex.infra.analytics.ProtocolVersion
import com.evdedex.infra.auth.AuthCredentials
import com.evdedex.infra.message.PushMessage
import com.evdedex.infra.utils.TimeUtils

/**
 * Logs the use of the SDK's public API as analytics events, through the user analytics reporter.
 */
class SdkEventsLogger private constructor() {

    companion object {
        val instance = SdkEventsLogger()
    }

    fun logGetSdkVersion(brandId: String?, version: String?) {
        UserAnalytics.INSTANCE.reportSdkVersion(brandId, version)
    }

    fun logHandlePushMessage(
        version: ProtocolVersion,
        context: Context?,
        brandId: String?,
        isStartApp: Boolean,
        pushMessage: PushMessage?,
        error: String?
    ) {
        // Handles nulls: a null message or appInfo gives outbound false, and a null message gives
        // a null backend service. A null or empty payload gives false for the payload flag.
        UserAnalytics.INSTANCE.reportHandlePush(
            version, context, brandId, isStartApp, pushMessage?.appInfo?.isOutboundCampaign == true,
            pushMessage?.backendService, error, !pushMessage?.payload.isNullOrEmpty()
        )
    }

    fun logInitialize(version: ProtocolVersion, startTimeMillis: Long, error: String?) {
        // Reports elapsed time, not a timestamp: if it started at 1000 and the clock now reads
        // 1250, the duration sent is 250.
        UserAnalytics.INSTANCE.reportInitialize(version, TimeUtils.getCurrentTimeMillis() - startTimeMillis, error)
    }

    fun logRegisterPusher(
        version: ProtocolVersion,
        brandId: String?,
        pushType: PushType,
        credentials: AuthCredentials?,
        hasToken: Boolean,
        error: String?
    ) {
        // Null credentials report a null auth type.
        UserAnalytics.INSTANCE.reportRegisterPusher(version, brandId, pushType, credentials?.authType, hasToken, error)
    }

    fun logSetUserProfile(
        version: ProtocolVersion,
        brandId: String?,
        hasAppInstanceId: Boolean,
        hasFirstName: Boolean,
        hasLastName: Boolean,
        hasPhoneNumber: Boolean,
        error: String?
    ) {
        // Only presence flags for the profile fields are reported, not their values.
        UserAnalytics.INSTANCE.reportSetUserProfile(
            version, brandId, hasAppInstanceId, hasFirstName, hasLastName, hasPhoneNumber, error
        )
    }

    fun logShowConversation(
        version: ProtocolVersion,
        credentials: AuthCredentials?,
        hasCampaignInfo: Boolean,
        hostControl: Boolean,
        error: String?
    ) {
        UserAnalytics.INSTANCE.reportShowConversation(version, credentials?.authType, hasCampaignInfo, hostControl, error)
    }
}
