package com.evdedex.infra;

import android.content.Context;

/**
 * Process-wide holder of what the SDK's parts share, starting with the application context.
 */
public class SdkComponents {
    public static final SdkComponents instance = new SdkComponents();

    private Context applicationContext;

    private SdkComponents() {
    }

    public void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
