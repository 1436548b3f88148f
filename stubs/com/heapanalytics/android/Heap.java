package f.b.a;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Heap's analytics client (a hosted service): it keeps what it is told, the app id,
 * the identity, the event and user properties and the tracked events, and logs each call (tag
 * "Heap"). The user id is made when the app id is set, as Heap makes one per installation.
 */
public final class a {
    private static final String TAG = "Heap";
    private static String appId;
    private static String identity;
    private static String userId;
    private static final Map<Object, Object> eventProperties = new HashMap<>();
    private static final Map<Object, Object> userProperties = new HashMap<>();
    private static final List<String> events = new ArrayList<>();

    private a() {
    }

    /** init. */
    public static synchronized void f(Context context, String id) {
        appId = id;
        if (userId == null) {
            userId = UUID.randomUUID().toString();
        }
        Log.i(TAG, "init " + appId + " user " + userId);
    }

    /** identify. */
    public static synchronized void e(String id) {
        identity = id;
        Log.i(TAG, "identify " + identity);
    }

    /** getUserId. */
    public static synchronized String d() {
        Log.i(TAG, "userId " + userId);
        return userId;
    }

    /** track: the event with its properties and the event properties added before. */
    public static synchronized void g(String event, Map<?, ?> properties) {
        Map<Object, Object> all = new HashMap<>(eventProperties);
        if (properties != null) {
            all.putAll(properties);
        }
        events.add(event + " " + all);
        Log.i(TAG, "track " + event + " " + all + " (app " + appId + ", identity " + identity + ")");
    }

    /** addEventProperties. */
    public static synchronized void a(Map<?, ?> properties) {
        eventProperties.putAll(properties);
        Log.i(TAG, "addEventProperties " + eventProperties);
    }

    /** clearEventProperties. */
    public static synchronized void c() {
        eventProperties.clear();
        Log.i(TAG, "clearEventProperties");
    }

    /** addUserProperties. */
    public static synchronized void b(Map<?, ?> properties) {
        userProperties.putAll(properties);
        Log.i(TAG, "addUserProperties " + userProperties);
    }
}
