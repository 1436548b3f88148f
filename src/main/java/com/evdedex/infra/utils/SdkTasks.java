/*
 * A static front for one shared TaskExecutor. Tasks run in submission order on its single daemon
 * thread, and no drain callback is set.
 */
package com.evdedex.infra.utils;

/**
 * Runs tasks in order on the SDK's background thread.
 */
public final class SdkTasks {
    private static final TaskExecutor executor = new TaskExecutor("SdkTasks", null);

    private SdkTasks() {
    }

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
