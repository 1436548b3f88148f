package app.core.messaging.commands.tasks;

/**
 * What the push registration keeps between calls.
 */
public final class PusherHelper {
    private PusherHelper() {
    }

    /** Forgets it (the app went to the background). */
    public static void reset() {
        // TODO flow: reset the push registration state kept in memory.
        throw new UnsupportedOperationException("TODO flow: reset pusher state");
    }
}
