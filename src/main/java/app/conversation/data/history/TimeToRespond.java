/*
 * Reads a TTR type and its seconds from JSON; missing keys become an empty string and 0 instead of
 * throwing.
 */
package app.conversation.data.history;

import org.json.JSONObject;

/**
 * How soon the consumer asked to be answered: the TTR type and its value in seconds.
 */
public class TimeToRespond {
    public String type;
    public long seconds;

    public TimeToRespond(JSONObject json) {
        type = json.optString("ttrType");
        seconds = json.optLong("value");
    }
}
