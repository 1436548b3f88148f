/*
 * Owns a Cache for each instance and encodes upload bytes as single-line base64.
 */
package com.evdedex.infra.utils;

import android.util.Base64;

/**
 * The messaging settings store: how file bytes are encoded for upload, and the brand's cached
 * settings.
 */
public class SettingsStore {
    private final Cache cache = new Cache();

    public Cache getCache() {
        return cache;
    }

    /** The bytes as base64 text, without line breaks. */
    public String encode(byte[] bytes) {
        // Base64.DEFAULT would insert a line break every 76 characters; NO_WRAP keeps the output
        // on one line.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** The settings cached while the app is in the foreground. */
    public static class Cache {
        /** Drops what was cached when the app goes to the background: nothing is cached yet. */
        public void clear() {
        }
    }
}
