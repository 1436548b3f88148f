/*
 * Wraps one JSONArray and returns the same reference it was given.
 */
package app.conversation.data.history;

import org.json.JSONArray;

/**
 * Holder that holds a JSONArray.
 */
public class JsonArrayHolder {

    private JSONArray array;

    public JsonArrayHolder(JSONArray array) {
        this.array = array;
    }

    public JSONArray getArray() {
        return array;
    }
}
