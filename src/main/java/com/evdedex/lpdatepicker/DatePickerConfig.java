/*
 * Immutable settings for a date picker, passed between Android components as a Parcelable. The
 * public constructor normalizes the type string and end date; writeToParcel and the private Parcel
 * constructor must handle the same five values in the same order: type ordinal, title, start, end,
 * format.
 */
package com.evdedex.lpdatepicker;

import android.os.Parcel;
import android.os.Parcelable;

public final class DatePickerConfig implements Parcelable {

    private final DatePickerType type;
    private final String title;
    private final long startDate;
    private final long endDate;
    // 150 years of 365 days, in milliseconds
    private final long defaultSpanMillis = 4730400000000L;
    private final String dateFormat;

    /**
     * type must be non-null since equals is called on it; an end before the start is replaced by
     * the default span, so start 1000 with end 0 gives end 1000 plus defaultSpanMillis.
     */
    public DatePickerConfig(String type, String title, long startDate, long endDate, String dateFormat) {
        // only "range" selects a range picker, anything else a single date
        this.type = type.equals("range") ?
                DatePickerType.RANGE : DatePickerType.SINGLE;
        this.title = title;
        this.startDate = startDate;
        if (endDate < startDate) {
            this.endDate = startDate + defaultSpanMillis;
        } else {
            this.endDate = endDate;
        }
        this.dateFormat = dateFormat;
    }

    private DatePickerConfig(Parcel parcel) {
        // Relies on enum ordinal order, so reordering DatePickerType changes which type a stored
        // ordinal maps back to.
        type = DatePickerType.values()[parcel.readInt()];
        String title = parcel.readString();
        // A missing title becomes empty, while a missing format throws below.
        this.title = title == null ? "" : title;
        startDate = parcel.readLong();
        endDate = parcel.readLong();
        String dateFormat = parcel.readString();
        if (dateFormat == null) {
            throw new NullPointerException();
        }
        this.dateFormat = dateFormat;
    }

    public final String getDateFormat() {
        return dateFormat;
    }

    public final long getEndDate() {
        return endDate;
    }

    public final long getStartDate() {
        return startDate;
    }

    public final String getTitle() {
        return title;
    }

    public final DatePickerType getType() {
        return type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(type.ordinal());
        parcel.writeString(title);
        parcel.writeLong(startDate);
        parcel.writeLong(endDate);
        parcel.writeString(dateFormat);
    }

    public static final Creator CREATOR = new Creator();

    public static final class Creator implements Parcelable.Creator<DatePickerConfig> {
        @Override
        public DatePickerConfig createFromParcel(Parcel parcel) {
            return new DatePickerConfig(parcel);
        }

        @Override
        public DatePickerConfig[] newArray(int size) {
            return new DatePickerConfig[size];
        }
    }
}
