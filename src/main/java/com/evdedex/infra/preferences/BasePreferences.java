/*
 * Gives event caches access to a LogPreferences instance of their own. After setup hands it the
 * application context, each set of event strings is stored, read or removed under the key that
 * buildKey makes from a brand id and a type.
 */
package com.evdedex.infra.preferences;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the event caches: sets of strings kept per brand and type in the log preferences.
 */
public class BasePreferences {
    private final LogPreferences logPreferences = new LogPreferences();

    protected void setup(Context applicationContext) {
        logPreferences.initialize(applicationContext);
    }

    protected String buildKey(String brandId, String type) {
        return logPreferences.createKey(brandId, type);
    }

    protected Set<String> loadEvents(String key) {
        return logPreferences.getLogs(key);
    }

    protected void saveEvents(String key, HashSet<String> events) {
        logPreferences.saveLogs(key, events);
    }

    protected void removeEvents(String key) {
        logPreferences.removeLogs(key);
    }
}
