/*
 * Reports whether Patterns.WEB_URL finds a link anywhere in the text; null gives false.
 */
package com.evdedex.infra.utils;

import android.util.Patterns;

/**
 * Text checks.
 */
public final class TextChecks {
    private TextChecks() {
    }

    /** True when the text holds a web URL. */
    public static boolean containsUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text).find();
    }
}
