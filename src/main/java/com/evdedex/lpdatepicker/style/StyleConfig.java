/*
 * Declares the visual and behavioural settings a date picker reads: sizes, colors, text styling,
 * the first day of the week and the selection mode. Only five settings have setters here, so
 * callers holding this type can change nothing else. As in DateRangeSelector, a constant field
 * ties initialization of a nested holder class to the interface.
 */
package com.evdedex.lpdatepicker.style;

import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface StyleConfig {

    void setRowHeight(int rowHeight);

    int getRowHeight();

    void setSelectionMode(@NonNull SelectionMode selectionMode);

    int getSelectedDayColor();

    int getSelectedBackgroundColor();

    int getRangeColor();

    int getTitleColor();

    int getDayColor();

    int getWeekdayColor();

    float getStrokeWidth();

    int getFirstDayOfWeek();

    float getTextSize();

    @NonNull
    SelectionMode getSelectionMode();

    void setTodayHighlighted(boolean highlighted);

    boolean isTodayHighlighted();

    void setDayColor(int dayColor);

    void setTypeface(@Nullable Typeface typeface);

    int getCellPadding();

    @Nullable
    Typeface getTypeface();

    enum SelectionMode {
        FREE_RANGE,
        SINGLE,
        FIXED_RANGE
    }

    @SuppressWarnings("UnusedAssignment")
    boolean initialized = initialize();

    // Reading INSTANCE makes the holder class initialize together with the interface.
    @SuppressWarnings({"SameReturnValue", "WeakerAccess"})
    static boolean initialize() {
        Instance instance = Instance.INSTANCE;
        return true;
    }

    /**
     * With a private constructor and the static INSTANCE, exactly one object of this class is
     * created, when the class initializes.
     */
    final class Instance {

        static final Instance INSTANCE = new Instance();

        private Instance() { }

    }
}
