/*
 * A process-wide concurrent map from brand id to the last registration string posted.
 * FetchDataCommand reads and writes it, and reset empties it.
 */
package app.core.messaging.commands.tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the push registration keeps between calls: per brand, the registration (consumer, app,
 * token) made in this run, so that the same one is not sent again.
 */
public final class PusherHelper {
    private static final Map<String, String> registrations = new ConcurrentHashMap<>();

    private PusherHelper() {
    }

    static String getRegistration(String brandId) {
        return registrations.get(brandId);
    }

    static void setRegistration(String brandId, String registration) {
        registrations.put(brandId, registration);
    }

    /** Forgets it (the app went to the background). */
    public static void reset() {
        // Clearing the map makes the next registration check fail, so the token is posted again.
        registrations.clear();
    }
}
