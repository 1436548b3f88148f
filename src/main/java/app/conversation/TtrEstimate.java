/*
 * Splits a millisecond duration into whole days, hours and minutes and carries the three numbers
 * through an Android Parcel. The parcel holds them as three ints in the order days, hours,
 * minutes, and CREATOR reads them back in that same order.
 */
package app.conversation;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A time to respond told in whole days, hours and minutes, as the TTR notice shows it.
 */
public class TtrEstimate implements Parcelable {
    public final int days;
    public final int hours;
    public final int minutes;

    /** The time of that many ms, its seconds left out. */
    public TtrEstimate(long millis) {
        // Example: 90061000 ms gives 1 day; the remainder 3661000 gives 1 hour; and 90061000 %
        // 3600000 = 61000 gives 1 minute. The last 1000 ms are dropped. A negative input gives
        // negative parts, since Java's remainder keeps the dividend's sign.
        this((int) (millis / 86400000L), (int) (millis % 86400000L / 3600000L), (int) (millis % 3600000L / 60000L));
    }

    private TtrEstimate(int days, int hours, int minutes) {
        this.days = days;
        this.hours = hours;
        this.minutes = minutes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(days);
        dest.writeInt(hours);
        dest.writeInt(minutes);
    }

    public static final Creator<TtrEstimate> CREATOR = new Creator<TtrEstimate>() {
        @Override
        public TtrEstimate createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads match the write order of
            // days, hours, minutes.
            return new TtrEstimate(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public TtrEstimate[] newArray(int size) {
            return new TtrEstimate[size];
        }
    };
}
