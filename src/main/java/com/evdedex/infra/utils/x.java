package com.evdedex.infra.utils;

import android.util.Patterns;

/**
 * Text checks.
 */
public final class x {
    private x() {
    }

    /** True when the text holds a web URL. */
    public static boolean b(String text) {
        return text != null && Patterns.WEB_URL.matcher(text).find();
    }
}
