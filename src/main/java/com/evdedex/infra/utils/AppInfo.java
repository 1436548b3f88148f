/*
 * Reads the host app's version name from the package manager, with an empty string as the
 * fallback.
 */
package com.evdedex.infra.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the host app.
 */
public class AppInfo {
    /**
     * The host app's version name, or "" when the package manager does not know it.
     */
    public static String getAppVersion(Context context) {
        try {
            // Flag 0 asks for no extra package details. versionName is null when the manifest
            // declares none, hence the null check.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
