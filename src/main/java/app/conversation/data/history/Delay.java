package app.conversation.data.history;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class describes the delay of a conversation
 * <p/>
 * <p/>
 */
public class Delay {
    //The timestamp till when the delay lasts.
    public long tillWhen;

    public Delay(JSONObject json) throws JSONException {
        // The type is mandatory, parsing fails without it
        json.getString("type");
        // tillWhen is mandatory; getLong throws JSONException when it is absent or not numeric.
        tillWhen = json.getLong("tillWhen");
    }
}
