/*
 * Formats a log block: a title line, then indented lines for the app id, the package name, the
 * Android release with its API level, and the device maker and model.
 */
package app.sdk.messaging.utils;

import android.content.Context;
import android.os.Build;

/**
 * The environment the SDK runs in, as text for the log.
 */
public final class EnvironmentDetails {
    private EnvironmentDetails() {
    }

    public static String getDetails(Context context, String title, String appId) {
        // The text ends after the model, with no trailing newline.
        return title + ":\n"
                + "  app id: " + appId + "\n"
                + "  package: " + context.getPackageName() + "\n"
                + "  Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
                + "  device: " + Build.MANUFACTURER + " " + Build.MODEL;
    }
}
