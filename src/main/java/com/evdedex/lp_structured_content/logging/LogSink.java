/*
 * Sends log lines to Android's log at three priorities: debug, error and verbose (used by log).
 * Logger is the one shared instance, which ContentParser uses.
 */
package com.evdedex.lp_structured_content.logging;

import android.util.Log;

/**
 * Where the library's log lines go: Logger writes them to Android's log.
 */
public class LogSink {
    public static final LogSink Logger = new LogSink();

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    public void log(String tag, String message) {
        Log.v(tag, message);
    }
}
