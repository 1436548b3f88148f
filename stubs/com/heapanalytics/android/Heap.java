/*
 * All state is static and lasts only for the process, so each run makes a new user id, and events
 * are logged and stored but never sent.
 */
package com.heapanalytics.android;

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
public final class Heap {
    private static final String TAG = "Heap";
    private static String appId;
    private static String identity;
    private static String userId;
    private static final Map<Object, Object> eventProperties = new HashMap<>();
    private static final Map<Object, Object> userProperties = new HashMap<>();
    private static final List<String> events = new ArrayList<>();

    private Heap() {
    }

    public static synchronized void init(Context context, String id) {
        appId = id;
        if (userId == null) {
            userId = UUID.randomUUID().toString();
        }
        Log.i(TAG, "init " + appId + " user " + userId);
    }

    public static synchronized void identify(String id) {
        identity = id;
        Log.i(TAG, "identify " + identity);
    }

    public static synchronized String getUserId() {
        Log.i(TAG, "userId " + userId);
        return userId;
    }

    /** Tracks the event with its properties and the event properties added before. */
    public static synchronized void track(String event, Map<?, ?> properties) {
        Map<Object, Object> all = new HashMap<>(eventProperties);
        if (properties != null) {
            all.putAll(properties);
        }
        events.add(event + " " + all);
        Log.i(TAG, "track " + event + " " + all + " (app " + appId + ", identity " + identity + ")");
    }

    public static synchronized void addEventProperties(Map<?, ?> properties) {
        eventProperties.putAll(properties);
        Log.i(TAG, "addEventProperties " + eventProperties);
    }

    public static synchronized void clearEventProperties() {
        eventProperties.clear();
        Log.i(TAG, "clearEventProperties");
    }

    public static synchronized void addUserProperties(Map<?, ?> properties) {
        userProperties.putAll(properties);
        Log.i(TAG, "addUserProperties " + userProperties);
    }
}
