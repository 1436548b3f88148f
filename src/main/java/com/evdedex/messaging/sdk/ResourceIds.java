package com.evdedex.messaging.sdk;

/**
 * Holds the drawable ID used as the small icon when EvdeDexSdk shows a push notification.
 */
public final class ResourceIds {
    public static final int resourceId = R.drawable.bp_push_notification_small_icon;

}
