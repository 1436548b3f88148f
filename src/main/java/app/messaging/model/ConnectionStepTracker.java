/*
 * Times connection steps with static start times keyed by step name. A started call stores the
 * clock and logs; the matching finished call removes that time and logs the elapsed milliseconds.
 * The public methods are fixed step names passed to these two helpers.
 */
package app.messaging.model;

import com.evdedex.infra.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs when each step of a brand's connection starts and finishes, and how long it took.
 */
public final class ConnectionStepTracker {
    private static final String TAG = "ConnectionStepTracker";
    /**
     * Shared by all brands and threads: one start time is held per step name, and a second start
     * replaces the first.
     */
    private static final Map<String, Long> starts = new ConcurrentHashMap<>();

    private ConnectionStepTracker() {
    }

    static void started(String step) {
        starts.put(step, System.currentTimeMillis());
        Logger.INSTANCE.debug(TAG, step + " started");
    }

    static void finished(String step) {
        Long start = starts.remove(step);
        // A finish with no start, or a second finish, logs no duration because remove then gives
        // null.
        Logger.INSTANCE.debug(TAG, step + " finished" + (start != null ? " in " + (System.currentTimeMillis() - start) + " ms" : ""));
    }

    public static void csdsStarted() {
        started("csds");
    }

    public static void csdsFinished() {
        finished("csds");
    }

    public static void closeConnectionStarted() {
        started("closeConnection");
    }

    public static void closeConnectionFinished() {
        finished("closeConnection");
    }

    public static void configurationDataStarted() {
        started("configurationData");
    }

    public static void configurationDataFinished() {
        finished("configurationData");
    }

    public static void configurationStarted() {
        started("configuration");
    }

    public static void configurationFinished() {
        finished("configuration");
    }

    public static void databaseStarted() {
        started("database");
    }

    public static void databaseFinished() {
        finished("database");
    }

    public static void siteSettingsStarted() {
        started("siteSettings");
    }

    public static void siteSettingsFinished() {
        finished("siteSettings");
    }
}
