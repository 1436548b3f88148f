/*
 * Wraps a Runnable as a request task; execute hands it to SdkTasks.execute, so running the request
 * only schedules the runnable.
 */
package app.sdk.messaging.conversation;

import com.evdedex.infra.RequestTask;

/**
 * Runs a task on the SDK's background thread.
 */
public class AsyncRunnable implements RequestTask {
    private final Runnable task;

    public AsyncRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void execute() {
        com.evdedex.infra.utils.SdkTasks.execute(task);
    }
}
