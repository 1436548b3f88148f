/*
 * An activity that reads a DatePickerConfig from its intent and wires month and year spinners, a
 * calendar view and two buttons to the config's start and end dates. Four listeners share the
 * activity's currentDate, monthList and yearList and keep the spinners and the calendar page in
 * step whichever one the user moves. CalendarListener stores the picked range as epoch seconds and
 * fills the footer, and ConfirmClickListener returns those seconds in the result. A missing or
 * null config ends the activity with RESULT_CANCELED before any view is wired.
 */
package com.evdedex.lpdatepicker

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.evdedex.lpdatepicker.DateHelper.instance as DateHelper
import com.evdedex.lpdatepicker.calendar.views.DateSelectionCallback
import com.evdedex.lpdatepicker.calendar.views.OnPageChangeListener
import com.evdedex.lpdatepicker.databinding.ActivityDatePickerBinding
import com.evdedex.lpdatepicker.style.StyleConfig
import java.util.Calendar

internal class DatePickerActivity : AppCompatActivity() {
    /**
     * The month on screen; it is set in showCalendarInit before any listener is attached, then
     * mutated or replaced by the spinner and page listeners.
     */
    private lateinit var currentDate: Calendar

    /**
     * Backing lists for the two spinner adapters; listeners change them in place and then call
     * notifyDataSetChanged so the spinners redraw.
     */
    private val yearList = mutableListOf<Int>()
    private val monthList = mutableListOf<String>()

    /**
     * Epoch seconds of the chosen range; they stay null until onRangeSelected runs.
     */
    private var startDateSeconds: Long? = null
    private var endDateSeconds: Long? = null

    private lateinit var binding: ActivityDatePickerBinding

    private fun finishCancelled() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun showCalendarInit(config: DatePickerConfig) {
        val dateFormat = config.dateFormat
        binding.tvHeader.text = config.title

        val calendarStart: Calendar = DateHelper.toCalendar(config.startDate)
        val calendarEnd: Calendar = DateHelper.toCalendar(config.endDate)
        // Cloned so that later changes to currentDate never move calendarStart, which the
        // listeners still use as the lower border.
        currentDate = calendarStart.clone() as Calendar
        val monthNames = DateHelper.getMonthNames(this)

        // --- month list
        monthList.addAll(DateHelper.getMonthNamesInRange(calendarStart, calendarEnd, currentDate, this))
        // The adapter wraps monthList itself, so clearing and refilling that list later shows up
        // once notifyDataSetChanged is called.
        val monthAdapter = ArrayAdapter(this, R.layout.spinner_item, monthList)
        binding.spMonth.adapter = monthAdapter
        binding.spMonth.onItemSelectedListener = MonthSelectListener(binding, monthNames, this, config)

        // --- year list
        yearList.addAll(DateHelper.getYearRange(calendarStart, calendarEnd))
        val yearAdapter = ArrayAdapter(this, R.layout.spinner_item, yearList)
        binding.spYear.adapter = yearAdapter
        binding.spYear.onItemSelectedListener = YearSelectListener(binding, calendarStart, calendarEnd, monthAdapter, this, config)

        // --- calendar
        binding.calendarView.setDateRange(calendarStart, calendarEnd)

        // Both setDateRange and setRange receive the same bounds.
        binding.calendarView.setRange(calendarStart, calendarEnd)
        binding.calendarView.setCurrentMonth(calendarStart)
        binding.calendarView.setSelectMode(StyleConfig.SelectionMode.FREE_RANGE)
        // This call replaces the FREE_RANGE mode set just above: only the RANGE type keeps free
        // range, and every other type gets single selection.
        binding.calendarView.setSelectMode(
            when (config.type) {
                DatePickerType.RANGE -> StyleConfig.SelectionMode.FREE_RANGE
                else -> StyleConfig.SelectionMode.SINGLE
            }
        )

        binding.calendarView.setCalendarListener(
            CalendarListener(
                binding,
                calendarStart,
                calendarEnd,
                monthAdapter,
                yearAdapter,
                this,
                config
            )
        )

        // separate listener for page change
        binding.calendarView.setOnPageChangeListener(
            PageChangeListener(
                binding,
                calendarStart,
                calendarEnd,
                monthAdapter,
                yearAdapter,
                this,
                config
            )
        )

        // --- buttons
        binding.btnCancel.setOnClickListener {
            finishCancelled()
        }
        binding.btnConfirm.setOnClickListener(
            ConfirmClickListener(
                binding,
                this,
                config
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDatePickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra cancels; a present extra that reads back as null also cancels, and the
        // return skips showCalendarInit.
        if (!intent.hasExtra("CALENDAR_INIT_INFO")) {
            finishCancelled()
        } else {
            val config: DatePickerConfig? =
                intent.getParcelableExtra("CALENDAR_INIT_INFO")
            if (config == null) {
                finishCancelled()
                return
            }
            showCalendarInit(config)
        }
    }

    /**
     * Listener for month days selection.
     */
    class CalendarListener(
        private val binding: ActivityDatePickerBinding,
        calendarStart: Calendar,
        calendarEnd: Calendar,
        monthAdapter: ArrayAdapter<String>,
        yearAdapter: ArrayAdapter<Int>,
        private val activity: DatePickerActivity,
        private val config: DatePickerConfig
    ) : DateSelectionCallback {
        override fun onDateClicked(startDate: Calendar) {
            //currently do nothing
        }

        /**
         * Fires for a single date as well as a range, since the footer also has a single-date
         * layout.
         */
        override fun onRangeSelected(startDate: Calendar, endDate: Calendar) {

            // display footer
            binding.bottomWrapper.visibility = View.VISIBLE

            // backup start / end dates for later
            activity.startDateSeconds = startDate.timeInMillis / 1000
            // Integer division drops the milliseconds, e.g. 90500 ms becomes 90 s.
            activity.endDateSeconds = endDate.timeInMillis / 1000

            // layout for range / single date
            if (config.type == DatePickerType.RANGE) {
                // range
                binding.tvEndDate.visibility = View.VISIBLE
                // Only range mode shows the end date, its weekday and the arrow; single mode never
                // touches their visibility.
                binding.tvEndDayOfWeek.visibility = View.VISIBLE
                binding.imgArrow.visibility = View.VISIBLE

                // start date
                binding.tvStartDate.text = DateHelper.formatDate(
                    startDate,
                    activity.getString(R.string.lp_datepicker_date_text_format),
                    activity
                )

                binding.tvStartDayOfWeek.text =
                    DateHelper.formatWeekdayName(startDate, activity)

                // end date
                binding.tvEndDate.text = DateHelper.formatDate(
                    endDate, activity.getString(R.string.lp_datepicker_date_text_format), activity
                )
                binding.tvEndDayOfWeek.text =
                    DateHelper.formatWeekdayName(endDate, activity)

            } else {
                // single date
                binding.tvStartDate.gravity = Gravity.CENTER_HORIZONTAL // center date
                // Centring is only applied here, so the start views keep their default gravity in
                // range mode.
                binding.tvStartDayOfWeek.gravity = Gravity.CENTER_HORIZONTAL // center dayOfWeek

                // start date
                binding.tvStartDate.text = DateHelper.formatDate(
                    startDate,
                    activity.getString(R.string.lp_datepicker_date_text_format),
                    activity
                )
                binding.tvStartDayOfWeek.text =
                    DateHelper.formatWeekdayName(startDate, activity)

            }
        }
    }

    /**
     * Listener for month selection.
     */
    class MonthSelectListener(
        private val binding: ActivityDatePickerBinding,
        private val monthNames: List<String>,
        private val activity: DatePickerActivity,
        config: DatePickerConfig
    ) :
        AdapterView.OnItemSelectedListener {
        /**
         * Runs on user picks, on setSelection calls from the other listeners and usually once when
         * the adapter is first attached.
         */
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) { // each spinner has it's own listener
            // set month
            val monthIndex = monthNames.indexOf(activity.monthList[position])
            // The first day exists in every month, so a lenient set(MONTH) never rolls over.
            activity.currentDate.set(Calendar.DAY_OF_MONTH, 1)
            activity.currentDate.set(Calendar.MONTH, monthIndex)
            // Only DAY_OF_MONTH and MONTH change; the year comes from whatever currentDate already
            // holds.
            binding.calendarView.setCurrentMonth(activity.currentDate)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Listener for year selection.
     */
    class YearSelectListener(
        private val binding: ActivityDatePickerBinding,
        private val calendarStart: Calendar,
        private val calendarEnd: Calendar,
        private val monthAdapter: ArrayAdapter<String>,
        private val activity: DatePickerActivity,
        config: DatePickerConfig
    ) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // set year
            activity.currentDate.set(Calendar.YEAR, activity.yearList[position])

            // check for borders
            var borderHit = 0
            if (activity.currentDate.before(calendarStart)) {
                // Replaced with a copy, not the border object itself, so later set calls cannot
                // shift the range bounds.
                activity.currentDate = calendarStart.clone() as Calendar
                borderHit = 1
            } else if (activity.currentDate.after(calendarEnd)) {
                activity.currentDate = calendarEnd.clone() as Calendar
                borderHit = 2
            }

            // re-calculate month list portion
            activity.monthList.clear()
            // Rebuilt because the months that fall in range depend on the year, e.g. only March
            // onward in the first year.
            activity.monthList.addAll(
                DateHelper.getMonthNamesInRange(calendarStart, calendarEnd, activity.currentDate, activity)
            )

            binding.calendarView.setCurrentMonth(activity.currentDate)
            // A clamped date selects the first or last month in the new list; otherwise the
            // current month's name is looked up, and a failed lookup passes -1.
            when (borderHit) {
                1 -> {
                    binding.spMonth.setSelection(0) // first month
                }
                2 -> {
                    binding.spMonth.setSelection(activity.monthList.lastIndex) // last month
                }
                else -> {
                    binding.spMonth.setSelection(
                        activity.monthList.indexOf(
                            DateHelper.formatMonthName(activity.currentDate, activity)
                        )
                    ) // current month
                }
            }

            // Called after setSelection, so the spinner redraws the refilled list with the new
            // selection.
            monthAdapter.notifyDataSetChanged()
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    /**
     * Page change listener.
     */
    class PageChangeListener(
        private val binding: ActivityDatePickerBinding,
        private val calendarStart: Calendar,
        private val calendarEnd: Calendar,
        private val monthAdapter: ArrayAdapter<String>,
        private val yearAdapter: ArrayAdapter<Int>,
        private val activity: DatePickerActivity,
        config: DatePickerConfig
    ) : OnPageChangeListener {
        override fun onPageChanged(calendar: Calendar) {
            // check if year is changing
            val isYearChanged =
                calendar.get(Calendar.YEAR) != activity.currentDate.get(Calendar.YEAR)

            // set new month/year
            activity.currentDate = calendar.clone() as Calendar

            // reset month list if year changed
            if (isYearChanged) {
                activity.monthList.clear()
                activity.monthList.addAll(
                    DateHelper.getMonthNamesInRange(
                        calendarStart,
                        calendarEnd,
                        activity.currentDate,
                        activity
                    )
                )
            }

            // set month/year
            binding.spMonth.setSelection(
                activity.monthList.indexOf(
                    DateHelper.formatMonthName(activity.currentDate, activity)
                )
            )

            monthAdapter.notifyDataSetChanged()
            // Keeps the year spinner on the page's year; the selection can again reach
            // YearSelectListener, whose clamping then leaves an in-range date as it is.
            binding.spYear.setSelection(
                activity.yearList.indexOf(activity.currentDate.get(Calendar.YEAR))
            )
            yearAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Confirm button click listener.
     */
    class ConfirmClickListener(
        private val binding: ActivityDatePickerBinding,
        private val activity: DatePickerActivity,
        config: DatePickerConfig
    ) : View.OnClickListener {
        override
        fun onClick(v: View) {
            // Both ends must exist in the calendar view; otherwise the result is cancelled, even
            // if seconds were stored earlier.
            if (binding.calendarView.getStartDate() != null && binding.calendarView.getEndDate() != null) {
                // The activity's own launch intent is reused as the result, so the original config
                // extra goes back along with the two seconds values.
                activity.intent.putExtra("RESULT_START_DATE_IN_SECONDS", activity.startDateSeconds)
                activity.intent.putExtra("RESULT_END_DATE_IN_SECONDS", activity.endDateSeconds)
                activity.setResult(Activity.RESULT_OK, activity.intent)
            } else {
                activity.setResult(Activity.RESULT_CANCELED)
            }
            // Finishes on either branch, so a confirm tap always closes the picker.
            activity.finish()
        }
    }
}
