package com.evdedex.lpappointmentscheduler.logging;

/**
 * Receives the scheduler's log messages once it is given to
 * AppointmentSchedulerFactory.Companion.enableLogging.
 */
public interface AppointmentLogMessage {
    /**
     * @param priority android.util.Log.DEBUG, INFO, WARN or ERROR
     */
    void log(int priority, String tag, String message);
}
