/*
 * Holds one process-wide instance that starts the messaging core and keeps what the conversation
 * screen connects with. initialize stores the init data and asks MessagingManager to init with a
 * ConsumerRequest of app id, SDK version and brand id. When the core calls onInitialized, the
 * SDK's strings are loaded, the initialized flag is set and the host's init callback hears of
 * success. showConversation stores the credentials and view parameters under this object's lock
 * before it starts ConversationActivity. ConversationFragment reads them back through the
 * synchronized getters when it comes to the foreground.
 */
package com.evdedex.infra.messaging_ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.InitEvdeDexProperties;
import com.evdedex.infra.auth.AuthCredentials;
import com.evdedex.infra.callbacks.InitCallback;
import com.evdedex.infra.log.Logger;

import app.messaging.ConsumerRequest;
import app.messaging.MessagingManager;

/**
 * The conversation UI: it initializes the messaging core for the host's brand and app, and opens
 * the conversation screen with the credentials and view parameters it is shown with.
 */
public final class MessagingUiManager {
    private static final MessagingUiManager instance = new MessagingUiManager();

    /**
     * Volatile so that a reader on any thread sees the latest write; initialized stays false until
     * the core reports it is ready.
     */
    private volatile MessagingUiInitData initData;
    private volatile boolean initialized;
    /**
     * Defaults until showConversation replaces them; both fields are read and written only under
     * this object's lock.
     */
    private AuthCredentials credentials = new AuthCredentials();
    private ConversationViewParams viewParams = new ConversationViewParams(false);

    private MessagingUiManager() {
    }

    public static MessagingUiManager getInstance() {
        return instance;
    }

    /**
     * Initializes the messaging core; once it is ready, the properties' callback hears of the
     * success.
     */
    public void initialize(Context context, MessagingUiInitData data) {
        initData = data;
        final InitEvdeDexProperties properties = data.getProperties();
        ConsumerRequest request = new ConsumerRequest(properties.getAppId(), data.getSdkVersion(), properties.getBrandId(), null);
        MessagingManager.getInstance().init(context, request, new com.evdedex.infra.callbacks.InitListener() {
            @Override
            public InitCallback getInitCallback() {
                return properties.getInitCallback();
            }

            @Override
            public void onInitialized() {
                // The strings load before the flag is set, so a true result from isInitialized
                // means they were loaded.
                MessagingManager.getInstance().getSdk().loadStrings(context);
                initialized = true;
                Logger.INSTANCE.debug("MessagingUi", "Initialized for brand " + properties.getBrandId());
                properties.getInitCallback().onInitSucceed();
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public MessagingUiInitData getInitData() {
        return initData;
    }

    /** The credentials the conversation screen connects with. */
    public synchronized AuthCredentials getCredentials() {
        return credentials;
    }

    public synchronized ConversationViewParams getViewParams() {
        return viewParams;
    }

    /** Opens the conversation screen of the brand over the activity. */
    public boolean showConversation(Activity activity, String brandId, AuthCredentials credentials, ConversationViewParams params) {
        synchronized (this) {
            // A null argument becomes an empty AuthCredentials, so getCredentials never returns
            // null; params are kept as given, null included.
            this.credentials = credentials != null ? credentials : new AuthCredentials();
            this.viewParams = params;
        }
        // Only the brand id travels in the intent. The activity is started outside the lock, and
        // the method always returns true.
        activity.startActivity(new Intent(activity, ConversationActivity.class).putExtra(ConversationActivity.EXTRA_BRAND_ID, brandId));
        return true;
    }
}
