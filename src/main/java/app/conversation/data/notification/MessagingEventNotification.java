/*
 * Parses a messaging event notification into a list of change events. Events that fail with
 * EventException are skipped, so one bad event does not drop the batch. Companion supplies the
 * socket handler and the notification's type name.
 */
package app.conversation.data.notification;

import app.conversation.data.ApiResponse;
import app.conversation.exceptions.EventException;
import app.messaging.MessagingController;
import app.messaging.socket.handlers.MessagingEventHandler;

import com.evdedex.infra.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessagingEventNotification extends ApiResponse<ArrayList<ChangeEvent>> {

    public static final Companion Companion = new Companion();

    public MessagingEventNotification(JSONObject json) throws JSONException {
        super(json);
        // body and changes are both mandatory: without either, the constructor throws
        // JSONException, as it does for a change entry that is not an object.
        JSONArray trs = json.getJSONObject("body").getJSONArray("changes");
        events = new ArrayList<>(trs.length());
        for (int i = 0, len = trs.length(); i < len; ++i) {
            try {
                events.add(new ChangeEvent(trs.getJSONObject(i)));
            } catch (EventException ee) {
                Logger.INSTANCE.warn("MessagingEventNotification", "Bad message : ", ee);
            }
        }
    }

    public ArrayList<ChangeEvent> getEvents() {
        return events;
    }

    private ArrayList<ChangeEvent> events;


    public static final class Companion {
        private Companion() {}

        public MessagingEventHandler create(MessagingController messaging) {
            return new MessagingEventHandler(messaging);
        }

        /**
         * Returns the fixed type name of this notification.
         */
        public String getType() {
            return "ms.MessagingEventNotification";
        }
    }
}
