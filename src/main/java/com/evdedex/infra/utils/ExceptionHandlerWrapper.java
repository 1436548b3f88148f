/*
 * Wraps an uncaught exception handler in one that first logs the crash, with the thread's name,
 * under the tag EvdeDex. It then passes the crash on to the wrapped handler.
 */
package com.evdedex.infra.utils;

import com.evdedex.infra.log.Logger;

/**
 * Wraps a thread's uncaught exception handler so that a crash is logged before the handler it
 * wraps hears of it.
 */
public final class ExceptionHandlerWrapper {
    private ExceptionHandlerWrapper() {
    }

    public static Thread.UncaughtExceptionHandler wrap(Thread.UncaughtExceptionHandler handler) {
        // An existing Wrapper is returned unchanged, so wrapping repeatedly never logs the same
        // crash twice.
        if (handler instanceof Wrapper) {
            return handler;
        }
        return new Wrapper(handler);
    }

    private static final class Wrapper implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler wrapped;

        Wrapper(Thread.UncaughtExceptionHandler wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Logger.INSTANCE.error("EvdeDex", "Uncaught exception in thread " + thread.getName(), throwable);
            // A null wrapped handler is allowed; the crash is then only logged.
            if (wrapped != null) {
                wrapped.uncaughtException(thread, throwable);
            }
        }
    }
}
