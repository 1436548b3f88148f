/*
 * Formats slot times and dates with patterns in the context's first configured locale, compares
 * calendar days, and lists weekday names.
 */
package com.evdedex.lpappointmentscheduler.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Date texts of the scheduler, in the context's locale.
 */
object DateFormatter {
    @JvmField
    val instance = this

    /** seconds: epoch seconds, as the slots hold them. */
    fun formatTime(seconds: Long, pattern: String, context: Context): String =
        formatDate(Date(seconds * 1000), pattern, context)

    /**
     * A new SimpleDateFormat on each call, as that class keeps mutable state; it uses the default
     * time zone.
     */
    fun formatDate(date: Date, pattern: String, context: Context): String =
        SimpleDateFormat(pattern, locale(context)).format(date)

    /**
     * Compares year and day of year as each calendar reads them, ignoring the time, so 23:59 of
     * one day and 00:00 of the next count as different days.
     */
    @JvmStatic
    fun isSameDay(first: Calendar, second: Calendar): Boolean =
        first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
            first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)

    /** One-letter names, Sunday first. */
    fun getWeekdayNames(context: Context): List<String> {
        val format = SimpleDateFormat("EEEEE", locale(context))
        val day = Calendar.getInstance()
        // SUNDAY to SATURDAY is 1 to 7, so index 0 holds Sunday's name; the one calendar is moved
        // within its week for each name.
        return (Calendar.SUNDAY..Calendar.SATURDAY).map {
            day.set(Calendar.DAY_OF_WEEK, it)
            format.format(day.time)
        }
    }

    /** The locale's first day of the week, as an offset from Sunday. */
    fun getFirstDayOfWeek(): Int = Calendar.getInstance().firstDayOfWeek - Calendar.SUNDAY

    private fun locale(context: Context): Locale = context.resources.configuration.locales[0]
}
