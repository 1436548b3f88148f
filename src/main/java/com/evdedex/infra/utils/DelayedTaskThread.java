/*
 * Starts a dedicated HandlerThread at construction and posts delayed work to its looper, so tasks
 * run one after another on that thread.
 */
package com.evdedex.infra.utils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named thread that runs tasks after a delay.
 */
public class DelayedTaskThread {
    private final Handler handler;

    public DelayedTaskThread(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        // getLooper waits until the started thread has prepared its looper, so start must come
        // first.
        handler = new Handler(thread.getLooper());
    }

    /** Runs the task on this thread after delayMillis. */
    public void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }
}
