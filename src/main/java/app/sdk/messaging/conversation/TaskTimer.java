/*
 * Measures named connection steps with one static map from task name to start time in
 * milliseconds: a start call records the time and the matching stop call removes it and logs the
 * difference.
 */
package app.sdk.messaging.conversation;

import com.evdedex.infra.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Times the connection tasks (IDP, LPTag, opening the socket, removing older files) for the log.
 */
public final class TaskTimer {
    private static final String TAG = "TaskTimer";
    /**
     * A ConcurrentHashMap, so steps can be started and stopped from different threads; at most one
     * start time is kept per name.
     */
    private static final Map<String, Long> starts = new ConcurrentHashMap<>();

    private TaskTimer() {
    }

    private static void start(String task) {
        starts.put(task, System.currentTimeMillis());
    }

    /**
     * remove makes each start pair with one stop: starting at 1000 and stopping at 1250 logs "Idp
     * took 250 ms", and a second stop, or a stop without a start, finds null and logs nothing.
     * Starting a name twice keeps only the later time.
     */
    private static void stop(String task) {
        Long start = starts.remove(task);
        if (start != null) {
            Logger.INSTANCE.debug(TAG, task + " took " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    public static void startIdp() {
        start("Idp");
    }

    public static void stopIdp() {
        stop("Idp");
    }

    public static void startLptag() {
        start("Lptag");
    }

    public static void stopLptag() {
        stop("Lptag");
    }

    public static void startOpenSocket() {
        start("OpenSocket");
    }

    public static void startRemoveOlder() {
        start("RemoveOlder");
    }

    public static void stopRemoveOlder() {
        stop("RemoveOlder");
    }
}
