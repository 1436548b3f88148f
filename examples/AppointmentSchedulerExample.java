/*
 * Shows the appointment scheduler fragment in an activity over three slots built for tomorrow and
 * the day after, and acts as the fragment's listener. onCreate builds the slot JSON and turns it
 * into init info through the factory. It then adds the fragment to a container made in code. After
 * that the activity hears the confirmation, the close and image loads. The confirmed slot and the
 * closed flag stay in public fields, and onClose uses the fragment field set in onCreate to remove
 * it.
 */
package examples;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.evdedex.lpappointmentscheduler.AppointmentSchedulerFactory;
import com.evdedex.lpappointmentscheduler.AppointmentSchedulerFragment;
import com.evdedex.lpappointmentscheduler.AppointmentSchedulerListener;
import com.evdedex.lpappointmentscheduler.model.AppointmentInfo;
import com.evdedex.lpappointmentscheduler.model.AppointmentItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Example: an activity shows the appointment scheduler over a slot list (times in epoch seconds)
 * and receives the slot the user confirms, then the close, and logs each (tag "Example").
 */
public class AppointmentSchedulerExample extends FragmentActivity implements AppointmentSchedulerListener {
    public AppointmentItem confirmed;
    public boolean closed;
    private AppointmentSchedulerFragment scheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any view is made, so the container and
        // the fragment's views inflate under it.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // A fragment transaction needs the container's id; generateViewId gives one that does not
        // clash with resource ids.
        container.setId(View.generateViewId());
        setContentView(container);

        // Tomorrow at 9:00:00 local time; the milliseconds stay as they were now, and the division
        // below drops them.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        // Epoch seconds of that 9:00, plus one hour and one day in seconds (3600 and 86400), from
        // which every slot time is built.
        long nine = tomorrow.getTimeInMillis() / 1000, hour = 3600, day = 24 * hour;
        // Slot a runs from 9:00 to 9:30 (nine, nine + 1800), and slot b from 10:00 to 10:30 (nine
        // + 3600, nine + 5400, as hour * 3 / 2 is 5400). Slot c starts at 14:00 the day after
        // (nine + 86400 + 18000) and has no end. The five arguments fill the %d places in that
        // order.
        String slots = """
                {"type": "scheduleSlotList", "title": "Book a visit", "slots": [
                  {"id": "a", "title": "Consultation", "description": "30 minutes", "start": %d, "end": %d},
                  {"id": "b", "title": "Consultation", "imageUrl": "https://example.com/b.png", "start": %d, "end": %d},
                  {"id": "c", "title": "Follow-up", "start": %d}]}"""
                .formatted(nine, nine + hour / 2, nine + hour, nine + hour * 3 / 2, nine + day + 5 * hour);
        try {
            // The activity passes itself both as the context and as the listener for the
            // confirmation, the close and image loads.
            AppointmentInfo info = AppointmentSchedulerFactory.Companion.create(this, new JSONObject(slots), this);
            Bundle arguments = new Bundle();
            // The fragment receives the info as a parcelable argument under this key.
            arguments.putParcelable("LPAppointmentInitInfo", info);
            scheduler = new AppointmentSchedulerFragment();
            scheduler.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(container.getId(), scheduler).commit();
        } catch (JSONException e) {
            // The slot text is fixed in code, so a parse failure stops onCreate with an unchecked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onAppointmentConfirmed(AppointmentItem item) {
        // Kept so that onClose can tell a close after a confirmation from a plain close.
        confirmed = item;
        Log.i("Example", "confirmed slot " + item.getId() + " " + item.getTitle() + ", start " + item.getStartTime() + ", end " + item.getEndTime());
    }

    @Override
    public void onClose() {
        closed = true;
        // A close that follows a confirmation is not logged again, since the confirmation already
        // was.
        if (confirmed == null) {
            Log.i("Example", "closed");
        }
        // commit schedules the removal rather than running it before onClose returns.
        getSupportFragmentManager().beginTransaction().remove(scheduler).commit();
    }

    @Override
    public void loadImage(ImageView imageView, String url) {
        // An app loads url with its image library; this example shows a built-in icon.
        imageView.setImageResource(android.R.drawable.ic_menu_my_calendar);
    }
}
