/*
 * Holds the calendar's colors, sizes and selection settings. The constructor reads the fixed
 * values once from the library's resources and keeps them final. Row height, day color, today
 * highlighting, selection mode and typeface can be changed later through the setters. Each getter
 * returns its field as it is now, so a view that reads the style after a setter sees the new
 * value.
 */
package com.evdedex.lpdatepicker.style;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdedex.lpdatepicker.DateHelper;
import com.evdedex.lpdatepicker.R;

import java.util.Calendar;

/**
 * The calendar's look and selection mode, from the date picker's resources.
 */
public final class CalendarStyle implements StyleConfig {
    private final int selectedDayColor;
    private final int selectedBackgroundColor;
    private final int rangeColor;
    private final int titleColor;
    private final int weekdayColor;
    private final float strokeWidth;
    private final float textSize;
    private final int cellPadding;
    private final int firstDayOfWeek;
    /**
     * These fields are not final because the setters can replace them after construction. The
     * final fields above are fixed once the constructor has run.
     */
    private int rowHeight;
    private int dayColor;
    /**
     * By default today is highlighted and any range may be chosen (FREE_RANGE). No typeface is
     * set, so getTypeface gives null until setTypeface is called.
     */
    private boolean todayHighlighted = true;
    private SelectionMode selectionMode = SelectionMode.FREE_RANGE;
    private Typeface typeface;

    public CalendarStyle(Context context) {
        Resources resources = context.getResources();
        // Colors are read with no theme, so only the resource values count and theme attributes
        // cannot change them.
        selectedDayColor = resources.getColor(R.color.lp_datepicker_selected_day, null);
        selectedBackgroundColor = resources.getColor(R.color.lp_datepicker_selected_background, null);
        rangeColor = resources.getColor(R.color.lp_datepicker_range, null);
        titleColor = resources.getColor(R.color.lp_datepicker_title, null);
        weekdayColor = resources.getColor(R.color.lp_datepicker_weekday, null);
        dayColor = resources.getColor(R.color.lp_datepicker_day, null);
        // getDimension keeps fractional pixels for drawing strokes and text. getDimensionPixelSize
        // rounds to whole pixels for layout sizes such as padding and row height.
        strokeWidth = resources.getDimension(R.dimen.lp_datepicker_stroke_width);
        textSize = resources.getDimension(R.dimen.lp_datepicker_text_size);
        cellPadding = resources.getDimensionPixelSize(R.dimen.lp_datepicker_cell_padding);
        rowHeight = resources.getDimensionPixelSize(R.dimen.lp_datepicker_row_height);
        // The first day of the week comes from the locale DateHelper gives, not the default
        // locale. For example, it is Calendar.SUNDAY (1) for a US locale and Calendar.MONDAY (2)
        // for a German one.
        firstDayOfWeek = Calendar.getInstance(DateHelper.instance.getLocale(context)).getFirstDayOfWeek();
    }

    @Override
    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    @Override
    public int getRowHeight() {
        return rowHeight;
    }

    @Override
    public void setSelectionMode(@NonNull SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    @Override
    public int getSelectedDayColor() {
        return selectedDayColor;
    }

    @Override
    public int getSelectedBackgroundColor() {
        return selectedBackgroundColor;
    }

    @Override
    public int getRangeColor() {
        return rangeColor;
    }

    @Override
    public int getTitleColor() {
        return titleColor;
    }

    @Override
    public int getDayColor() {
        return dayColor;
    }

    @Override
    public int getWeekdayColor() {
        return weekdayColor;
    }

    @Override
    public float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    @Override
    public float getTextSize() {
        return textSize;
    }

    @NonNull
    @Override
    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    @Override
    public void setTodayHighlighted(boolean highlighted) {
        todayHighlighted = highlighted;
    }

    @Override
    public boolean isTodayHighlighted() {
        return todayHighlighted;
    }

    @Override
    public void setDayColor(int dayColor) {
        this.dayColor = dayColor;
    }

    @Override
    public void setTypeface(@Nullable Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public int getCellPadding() {
        return cellPadding;
    }

    @Nullable
    @Override
    public Typeface getTypeface() {
        return typeface;
    }
}
