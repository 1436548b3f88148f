package app.core.messaging.commands.tasks;

/**
 * The push registration tasks waiting to run.
 */
public final class PusherTasks {
    private PusherTasks() {
    }

    /** Drops the waiting push registration tasks (the app went to the background). */
    public static void cancelAll() {
        // TODO flow: cancel the push registrations waiting for a connection.
        throw new UnsupportedOperationException("TODO flow: cancel pusher tasks");
    }
}
