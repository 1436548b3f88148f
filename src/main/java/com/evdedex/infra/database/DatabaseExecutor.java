/*
 * Runs database work on one lazily created TaskExecutor named "DataBase"; a call made from that
 * executor's own thread runs inline instead of being queued.
 */
package com.evdedex.infra.database;

import com.evdedex.infra.ResponseCallback;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.utils.TaskExecutor;

public class DatabaseExecutor {
    private static TaskExecutor executorService;
    private static ResponseCallback<Void, Exception> shutdownCallback;

    public static void execute(final Runnable runnable) {
        init();

        // Running inline on the executor thread lets a queued command start further commands
        // without queueing them again.
        if (!executorService.isExecutorThread()) {
            executorService.execute(runnable);

        } else {
            runnable.run();
        }
    }

    private static void shutdown(ResponseCallback<Void, Exception> callback) {
        executorService.killAll();
        executorService = null;
        Logger.INSTANCE.debug("DataBaseExecutor", "kill all finished");
        callback.onSuccess(null);
    }

    private static synchronized void init() {
        if (executorService == null) {
            shutdownCallback = null;
            // The lambda given to TaskExecutor calls shutdown only when shutdownCallback is set;
            // shutdown nulls executorService, so the next execute() builds a new executor.
            executorService = new TaskExecutor("DataBase", () -> {
                if (shutdownCallback != null) {
                    shutdown(shutdownCallback);
                    shutdownCallback = null;
                }
            });
        }
    }

}
