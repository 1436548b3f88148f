/*
 * getToken and deleteToken answer with tasks that are already complete, where FCM's finish later,
 * and the application is found through ActivityThread by reflection, so callers pass no Context.
 */
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's client, whose tokens come from Google Play services and
 * the push servers that this machine lacks: the token is made and kept on the device (its
 * SharedPreferences), and a new one is handed to the app's messaging service (onNewToken) as FCM
 * does.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    private static Context context() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application", e);
        }
    }

    private static SharedPreferences store() {
        return context().getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    /** The device's token, made on first use. */
    public Task<String> getToken() {
        String token = store().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store().edit().putString("token", token).apply();
            deliver(new Intent().putExtra("token", token));
        }
        return Tasks.forResult(token);
    }

    /** Drops the device's token; the next getToken makes a new one. */
    public Task<Void> deleteToken() {
        store().edit().remove("token").apply();
        return Tasks.forResult(null);
    }

    /** Starts the app's messaging service (the one with the MESSAGING_EVENT filter) with the event. */
    static void deliver(Intent event) {
        Context context = context();
        event.setAction(FirebaseMessagingService.ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(event, 0);
        if (!services.isEmpty()) {
            // Only the first matching service gets the event.
            event.setClassName(context, services.get(0).serviceInfo.name);
            context.startService(event);
        }
    }
}
