/*
 * Java callers reach this singleton through INSTANCE. Every method forwards to android.util.Log at
 * the matching level, and the ErrorCode overloads put the code's text in front of the message.
 * describe, formatJson and mask only build strings for log lines and log nothing themselves.
 */
package com.evdedex.infra.log

import android.util.Log
import com.evdedex.infra.errors.ErrorCode

/**
 * The SDK's log: every line goes to logcat under its tag; errors carry their ErrorCode.
 */
object Logger {

    fun verbose(tag: String, message: String) {
        Log.v(tag, message)
    }

    @JvmOverloads
    fun debug(tag: String, message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    @JvmOverloads
    fun warn(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    /**
     * Code E and message m log the line "E: m", where E is the ErrorCode's toString.
     */
    fun warn(tag: String, errorCode: ErrorCode, message: String) {
        Log.w(tag, "$errorCode: $message")
    }

    fun error(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }

    @JvmOverloads
    fun error(tag: String, errorCode: ErrorCode, message: String, throwable: Throwable? = null) {
        Log.e(tag, "$errorCode: $message", throwable)
    }

    /**
     * A log-safe description of an object: its class, with its text masked.
     */
    fun describe(value: Any?): String = if (value == null) "null" else value.javaClass.simpleName + "(" + mask(value) + ")"

    /**
     * JSON laid out for reading in a log; any other value as its text.
     */
    fun formatJson(value: Any?): String = when (value) {
        is org.json.JSONObject -> value.toString(2)
        is org.json.JSONArray -> value.toString(2)
        is String -> try {
            // A string that is not a JSON object, including a JSON array, is returned unchanged
            // rather than reformatted.
            org.json.JSONObject(value).toString(2)
        } catch (e: org.json.JSONException) {
            value
        }
        else -> value.toString()
    }

    /**
     * Hides personal data in a log line, keeping only whether a value was there.
     */
    fun mask(value: Any?): String = if (value == null) "null" else "********"
}
