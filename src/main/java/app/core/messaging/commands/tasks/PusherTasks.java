/*
 * A concurrent set of running FetchDataCommands. Each command adds itself in execute and removes
 * itself in finish, and cancelAll sets the cancel flag on all of them.
 */
package app.core.messaging.commands.tasks;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The push registrations under way.
 */
public final class PusherTasks {
    private static final Set<FetchDataCommand> running = ConcurrentHashMap.newKeySet();

    private PusherTasks() {
    }

    static void add(FetchDataCommand command) {
        running.add(command);
    }

    static void remove(FetchDataCommand command) {
        running.remove(command);
    }

    /** Cancels the push registrations under way (the app went to the background). */
    public static void cancelAll() {
        for (FetchDataCommand command : running) {
            command.cancel();
        }
        // Clearing here also drops entries whose finish has not run yet; their later remove finds
        // nothing.
        running.clear();
    }
}
