/*
 * Static checks of the current resource configuration and of the system accessibility service.
 */
package com.evdedex.infra.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.accessibility.AccessibilityManager;

/**
 * What the device's display and accessibility settings are.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** A large screen (600dp or wider on its shorter side). */
    public static boolean isTablet(Context context) {
        // The masked size bucket orders small < normal < large < xlarge, so the >= LARGE test is
        // true for both large and xlarge screens.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** An accessibility service (such as a screen reader) is on. */
    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // A missing AccessibilityManager counts as disabled.
        return manager != null && manager.isEnabled();
    }
}
