/*
 * Wraps an action and optional extras in an Intent and sends it through LocalBroadcastManager.
 * Only receivers registered in this process receive it.
 */
package com.evdedex.infra.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evdedex.infra.SdkComponents;

/**
 * Sends the SDK's local broadcasts.
 */
public final class LocalBroadcast {
    private LocalBroadcast() {
    }

    public static void send(String action) {
        send(action, null);
    }

    public static void send(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Uses the application context held by SdkComponents.instance, which must be set before
        // any send.
        LocalBroadcastManager.getInstance(SdkComponents.instance.getApplicationContext()).sendBroadcast(intent);
    }
}
