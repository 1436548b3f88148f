/*
 * Starts the date picker for a range from now to 90 days ahead, then reads back the chosen start
 * and end, or the cancel, in onActivityResult. The request code ties the result to this request,
 * and the result lands in public fields before it is logged.
 */
package examples;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.evdedex.lpdatepicker.DatePickerActivity;
import com.evdedex.lpdatepicker.DatePickerConfig;

/**
 * Example: an activity asks the date picker for a range within the next 90 days and receives it
 * in epoch seconds, or the cancel, and logs it (tag "Example").
 */
public class DatePickerExample extends Activity {
    /**
     * The request code that marks the picker's answer in onActivityResult.
     */
    static final int PICK_DATES = 1;
    public long startSeconds;
    public long endSeconds;
    public boolean cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long now = System.currentTimeMillis();
        // The limits are in ms while the answer is in seconds. 90L makes the product long, since
        // 90 * 24 * 3600 * 1000 = 7,776,000,000 would overflow int.
        DatePickerConfig config = new DatePickerConfig("range", "When do you travel?", now, now + 90L * 24 * 3600 * 1000, "dd/MM/yyyy");
        startActivityForResult(new Intent(this, DatePickerActivity.class).putExtra("CALENDAR_INIT_INFO", config), PICK_DATES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_DATES) {
            return;
        }
        // Any result other than RESULT_OK, RESULT_CANCELED included, counts as a cancel, and data
        // is read only on RESULT_OK.
        cancelled = resultCode != RESULT_OK;
        if (!cancelled) {
            // A missing extra reads as 0.
            startSeconds = data.getLongExtra("RESULT_START_DATE_IN_SECONDS", 0);
            endSeconds = data.getLongExtra("RESULT_END_DATE_IN_SECONDS", 0);
        }
        Log.i("Example", cancelled ? "cancelled" : "picked start " + startSeconds + ", end " + endSeconds);
    }
}
