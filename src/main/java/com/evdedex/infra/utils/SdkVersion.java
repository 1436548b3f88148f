/*
 * Compares the built-in SDK_VERSION with a required version, part by part.
 */
package com.evdedex.infra.utils;

/**
 * Checks of this SDK's version.
 */
public final class SdkVersion {
    public static final String SDK_VERSION = "5.8.0";

    private SdkVersion() {
    }

    /** True when this SDK's version is at least minVersion ("x.y.z"); a missing part counts as 0. */
    public static boolean isAtLeast(String minVersion) {
        String[] current = SDK_VERSION.split("\\.");
        String[] minimum = minVersion.trim().split("\\.");
        // Parts compare as numbers. Against "5.7.9", 8 > 7 gives true. Against "5.10", 8 < 10
        // gives false. "5.8" pads to 5.8.0, ties on every part and gives true.
        for (int i = 0; i < Math.max(current.length, minimum.length); i++) {
            int have = part(current, i);
            int need = part(minimum, i);
            if (have != need) {
                return have > need;
            }
        }
        return true;
    }

    private static int part(String[] parts, int index) {
        try {
            // A part that is not a number also counts as 0.
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
