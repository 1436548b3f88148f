/*
 * Fans each log call out to every registered sink, tagged with its android.util.Log priority; with
 * no sinks a message goes nowhere. instance lets Java callers reach the object as a field.
 */
package com.evdedex.lpappointmentscheduler.logging

import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The scheduler's logger: it hands each message to the sinks that logging was enabled with, and
 * drops it when there are none.
 */
object AppointmentLogger {
    @JvmField
    val instance = this

    /**
     * A copy-on-write set: a sink added twice is kept once, and sinks may be added or removed
     * while a message is being handed out.
     */
    private val sinks = CopyOnWriteArraySet<AppointmentLogMessage>()

    fun addSink(sink: AppointmentLogMessage) {
        sinks.add(sink)
    }

    fun removeSink(sink: AppointmentLogMessage) {
        sinks.remove(sink)
    }

    fun debug(tag: String, message: String) = log(Log.DEBUG, tag, message)

    fun info(tag: String, message: String) = log(Log.INFO, tag, message)

    fun warn(tag: String, message: String) = log(Log.WARN, tag, message)

    fun error(tag: String, message: String) = log(Log.ERROR, tag, message)

    private fun log(priority: Int, tag: String, message: String) = sinks.forEach { it.log(priority, tag, message) }
}
