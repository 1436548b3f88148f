/*
 * A single eager instance shared across the process. init stores the application context. The full
 * init also keeps the init request, marks the SDK initialized and calls back, and initWithKeys
 * binds the consumer, analytics and event components to one brand. Loggos, analytics, the event
 * manager and the main-thread handler are created on first get, under the instance lock, so each
 * is made only once.
 */
package com.evdedex.infra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdedex.infra.analytics.AnalyticsService;
import com.evdedex.infra.callbacks.InitListener;
import com.evdedex.infra.consumer.ConsumerManager;
import com.evdedex.infra.consumer.LpPreferences;
import com.evdedex.infra.events.EventManager;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.loggos.Loggos;

/**
 * Process-wide holder of what the SDK's parts share, starting with the application context.
 */
public class SdkComponents {
    public static final SdkComponents instance = new SdkComponents();

    private Context applicationContext;
    private Loggos loggos;
    private AnalyticsService analyticsService;
    private EventManager eventManager;
    private Handler mainHandler;
    private ConsumerManager consumerManager;
    private InitRequest initRequest;
    /**
     * Volatile so that isInitialized, which takes no lock, sees the value set by init on another
     * thread.
     */
    private volatile boolean initialized;

    private SdkComponents() {
    }

    public void init(Context context) {
        // Keeps the application context, never the passed context itself, so an Activity given
        // here is not held.
        applicationContext = context.getApplicationContext();
    }

    /**
     * The full initialization: keeps the request it was started with and reports success to the
     * callback once the components can be used.
     */
    public void init(Context context, InitRequest request, InitListener callback) {
        init(context);
        initRequest = request;
        // Set before the callback runs, so code in onInitialized already sees isInitialized true;
        // the callback runs on the calling thread.
        initialized = true;
        callback.onInitialized();
    }

    /**
     * Binds the components to a brand and app: the consumer manager is the brand's, analytics and
     * the event manager report for them, the event manager with the consumer's token.
     */
    public synchronized void initWithKeys(Context context, String brandId, String appId) {
        init(context);
        // Created before the event manager is told to observe it. Each call makes a new
        // ConsumerManager for the given brand, replacing the previous one.
        consumerManager = new ConsumerManager(applicationContext, brandId);
        getAnalyticsService().init(applicationContext, brandId, appId);
        getEventManager().init(applicationContext, brandId, appId);
        getEventManager().observeConsumer(consumerManager);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The request the SDK was initialized with, or null before init. */
    public InitRequest getInitRequest() {
        return initRequest;
    }

    /**
     * Drops what the components keep for the consumer after the brand's session was cleared. The
     * components keep nothing of the old consumer: the consumer manager already holds the new one
     * (the swap happens in its login), and analytics and logs are not per consumer.
     */
    public void reset() {
        Logger.INSTANCE.debug("SdkComponents", "Session cleared; the consumer manager holds the new consumer");
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Bound to the main looper, so work posted through it runs on the main thread.
     */
    public synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /** Runs the task on the main thread: at once when called there, else posted to it. */
    public void runOnMainThread(Runnable task) {
        // On the main thread the task runs synchronously before this returns; elsewhere it is
        // queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            getMainHandler().post(task);
        }
    }

    public synchronized ConsumerManager getConsumerManager() {
        return consumerManager;
    }

    public LpPreferences getPreferences() {
        // Always the LpPreferences singleton, which is not created or kept here.
        return LpPreferences.getInstance();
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

    public synchronized EventManager getEventManager() {
        if (eventManager == null) {
            eventManager = new EventManager();
        }
        return eventManager;
    }
}
