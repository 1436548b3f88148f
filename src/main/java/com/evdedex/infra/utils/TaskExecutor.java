/*
 * Wraps a single-thread executor and records its daemon thread. It counts submitted but unfinished
 * tasks so that it can run onQueueDrained when that count falls to zero.
 */
package com.evdedex.infra.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks one at a time, in order, on its own named thread. Each time the queue runs empty,
 * onQueueDrained runs on that thread.
 */
public class TaskExecutor {
    private final ExecutorService executor;
    private final Runnable onQueueDrained;
    private final AtomicInteger pending = new AtomicInteger();
    private volatile Thread thread;

    public TaskExecutor(String name, Runnable onQueueDrained) {
        this.onQueueDrained = onQueueDrained;
        // The factory runs whenever the executor starts a worker: on the first execute, or after a
        // throwing task ends the old one. thread therefore names the latest worker and is null
        // before the first task.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread newThread = new Thread(runnable, name);
            newThread.setDaemon(true);
            thread = newThread;
            return newThread;
        });
    }

    public boolean isExecutorThread() {
        return Thread.currentThread() == thread;
    }

    public void execute(Runnable runnable) {
        // Counting before submitting means three quick submissions go 3, 2, 1, 0, so
        // onQueueDrained fires once, after the last.
        pending.incrementAndGet();
        executor.execute(() -> {
            try {
                runnable.run();
            } finally {
                // This sits in finally, so a task that throws still counts as finished.
                if (pending.decrementAndGet() == 0 && onQueueDrained != null) {
                    onQueueDrained.run();
                }
            }
        });
    }

    /**
     * Drops the queued tasks and stops the thread; a task that is running is interrupted.
     */
    public void killAll() {
        executor.shutdownNow();
    }
}
