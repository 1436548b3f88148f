/*
 * Reports whether the active network is connected, using the application context from
 * SdkComponents.
 */
package com.evdedex.infra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection.
 */
public final class Connectivity {
    private Connectivity() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        Context context = SdkComponents.instance.getApplicationContext();
        // Returns false before SdkComponents has a context, when there is no connectivity service,
        // or when there is no active network.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
