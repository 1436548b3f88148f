/*
 * A frame layout that inflates one day cell and shows the day-of-month number of the
 * AppointmentDay passed to setDate. setActive swaps the cell background, and equals and hashCode
 * compare views by their stored calendar day. setDate must run before equals or hashCode, because
 * both read the lateinit currentDay.
 */
package com.evdedex.lpappointmentscheduler.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.evdedex.lpappointmentscheduler.AppointmentDrawableIds
import com.evdedex.lpappointmentscheduler.Colors
import com.evdedex.lpappointmentscheduler.databinding.LpAppointmentWeekDayLayoutBinding
import com.evdedex.lpappointmentscheduler.model.AppointmentDay
import com.evdedex.lpappointmentscheduler.util.DateFormatter
import java.util.Calendar

class LPAppointmentDateView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val dayText: AppCompatTextView
    /**
     * Assigned only in setDate; reading it earlier throws UninitializedPropertyAccessException, so
     * equals and hashCode fail on a view with no date.
     */
    private lateinit var currentDay: AppointmentDay

    init {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val binding = LpAppointmentWeekDayLayoutBinding.inflate(layoutInflater, this, true)
        dayText = binding.dayOfMonthText
    }

    fun resetTextColor() {
        // Colors.defaultText is treated as a color resource id and resolved against this view's
        // context.
        dayText.setTextColor(ContextCompat.getColor(context, Colors.defaultText))
    }

    override fun equals(other: Any?): Boolean {
        other?.let {
            // Matches on the exact runtime class, so a subclass instance is never equal to this
            // view, and neither is null.
            if (it::class == LPAppointmentDateView::class) {
                return DateFormatter.isSameDay(currentDay.calendar, (it as LPAppointmentDateView).currentDay.calendar)
            }
        }
        return false
    }


    /**
     * Mixes year and day of year, e.g. year 2024, day 60 gives 31 * 2024 + 60 = 62804.
     */
    override fun hashCode(): Int = 31 * currentDay.calendar.get(Calendar.YEAR) + currentDay.calendar.get(Calendar.DAY_OF_YEAR)

    fun setActive(active: Boolean) {
        // Passing null removes the background entirely instead of restoring a default one.
        dayText.background = if (active) context.getDrawable(AppointmentDrawableIds.activeDayBackground) else null
    }

    fun setClickListener(listener: OnClickListener) {
        dayText.setOnClickListener(listener)
    }

    fun setDate(day: AppointmentDay) {
        currentDay = day
        dayText.text = day.calendar.get(Calendar.DAY_OF_MONTH).toString()
    }
}
