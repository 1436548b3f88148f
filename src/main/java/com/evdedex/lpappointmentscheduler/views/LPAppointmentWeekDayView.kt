/*
 * A row of seven weekday titles, built once at construction by inflating the week-day layout into
 * this LinearLayout. Each title comes from DateFormatter's weekday names, shifted by the offset
 * DateFormatter.getFirstDayOfWeek returns and wrapped modulo 7. A child that is not an
 * AppCompatTextView is skipped with a warning.
 */
package com.evdedex.lpappointmentscheduler.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.evdedex.lpappointmentscheduler.AppointmentLayoutIds
import com.evdedex.lpappointmentscheduler.Ids
import com.evdedex.lpappointmentscheduler.LayoutIds
import com.evdedex.lpappointmentscheduler.logging.AppointmentLogger
import com.evdedex.lpappointmentscheduler.util.DateFormatter

class LPAppointmentWeekDayView(
    context: Context,
    attrs: AttributeSet?
) : LinearLayout(context, attrs) {
    init {
        resources.getBoolean(AppointmentLayoutIds.isRtl)
        setupTitles(context, attrs)
    }

    private fun setupTitles(context: Context, attrs: AttributeSet?) {
        val view = LayoutInflater.from(context).inflate(LayoutIds.weekDayLayout, this, true) as LinearLayout
        // The double-bang throws a NullPointerException if the inflated layout has no view with
        // this id.
        val weekDaysLayout: LinearLayout = view.findViewById(Ids.weekDays)!!
        val weekDayNames = DateFormatter.getWeekdayNames(context)
        AppointmentLogger.debug("LPAppointmentWeekDayView", "Setting week day titles (S, M, T....")
        // Expects at least seven children; getChildAt returns null past the last child, which
        // fails the type check and logs a warning instead of crashing.
        for (index in 0..6) {
            val dayView = weekDaysLayout.getChildAt(index)
            if (dayView is AppCompatTextView) {
                // Rotates the names by the first-day offset, e.g. with offset 1, index 0 takes
                // name 1 and index 6 takes (6 + 1) % 7 = 0, wrapping to the first name.
                dayView.text = weekDayNames[(index + DateFormatter.getFirstDayOfWeek()) % 7]
            } else {
                AppointmentLogger.warn("LPAppointmentWeekDayView", "Failed to set week day title.Child element is not of type AppCompatTextView")
            }
        }
    }
}
