package io.flutter.plugin.common;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Flutter's JSONUtil: Java values as the org.json types (null as JSONObject.NULL).
 */
public final class JSONUtil {
    private JSONUtil() {
    }

    public static Object wrap(Object o) {
        if (o == null) {
            return JSONObject.NULL;
        }
        if (o instanceof JSONArray || o instanceof JSONObject || o.equals(JSONObject.NULL)
                || o instanceof String || o instanceof Boolean || o instanceof Number || o instanceof Character) {
            return o instanceof Character ? o.toString() : o;
        }
        try {
            if (o instanceof Collection) {
                JSONArray array = new JSONArray();
                for (Object item : (Collection<?>) o) {
                    array.put(wrap(item));
                }
                return array;
            }
            if (o.getClass().isArray()) {
                JSONArray array = new JSONArray();
                for (int i = 0; i < java.lang.reflect.Array.getLength(o); i++) {
                    array.put(wrap(java.lang.reflect.Array.get(o, i)));
                }
                return array;
            }
            if (o instanceof Map) {
                JSONObject object = new JSONObject();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                    object.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
                }
                return object;
            }
        } catch (JSONException e) {
            return null;
        }
        // Any other object becomes its toString text; Flutter does that only for classes in java
        // packages and returns null for the rest.
        return o.toString();
    }
}
