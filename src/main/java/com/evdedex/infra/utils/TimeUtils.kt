/*
 * The single place the SDK reads wall-clock time, in milliseconds since the epoch.
 */
package com.evdedex.infra.utils

/**
 * The clock the SDK reads.
 */
object TimeUtils {
    fun getCurrentTimeMillis(): Long = System.currentTimeMillis()
}
