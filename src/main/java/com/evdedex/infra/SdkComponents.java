package com.evdedex.infra;

import android.content.Context;

import com.evdedex.infra.analytics.AnalyticsService;
import com.evdedex.infra.loggos.Loggos;

/**
 * Process-wide holder of what the SDK's parts share, starting with the application context.
 */
public class SdkComponents {
    public static final SdkComponents instance = new SdkComponents();

    private Context applicationContext;
    private Loggos loggos;
    private AnalyticsService analyticsService;

    private SdkComponents() {
    }

    public void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public synchronized Loggos getLoggos() {
        if (loggos == null) {
            loggos = new Loggos();
        }
        return loggos;
    }

    public synchronized AnalyticsService getAnalyticsService() {
        if (analyticsService == null) {
            analyticsService = new AnalyticsService();
        }
        return analyticsService;
    }
}
