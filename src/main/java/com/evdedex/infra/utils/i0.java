package com.evdedex.infra.utils;

/**
 * Runs tasks in order on the SDK's background thread.
 */
public final class i0 {
    private static final TaskExecutor executor = new TaskExecutor("SdkTasks", null);

    private i0() {
    }

    public static void a(Runnable task) {
        executor.execute(task);
    }
}
