/*
 * Wraps one local broadcast receiver together with its intent filter. The Builder collects actions
 * into a filter, and build wraps the caller's Receiver and registers it right away. Registration
 * uses the LocalBroadcastManager of the SdkComponents application context, so SdkComponents must
 * be initialized first. A synchronized registered flag makes register and unregister idempotent:
 * repeated calls never register the receiver twice or unregister one that is not registered.
 */
package com.evdedex.infra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A receiver of the SDK's local broadcasts for some actions. build registers it; register and
 * unregister may then be called any number of times.
 */
public class LocalBroadcastRegistration {

    /** Called for each broadcast of one of the actions, on the main thread. */
    public interface Receiver {
        void onReceive(Context context, Intent intent);
    }

    private final IntentFilter filter;
    private final BroadcastReceiver receiver;
    /**
     * Guarded by this object's lock in all three methods that touch it.
     */
    private boolean registered;

    private LocalBroadcastRegistration(IntentFilter filter, final Receiver receiver) {
        this.filter = filter;
        // One wrapper per registration, reused by register and unregister, since
        // LocalBroadcastManager matches receivers by instance.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(context, intent);
            }
        };
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    public synchronized void register() {
        if (!registered) {
            LocalBroadcastManager.getInstance(SdkComponents.instance.getApplicationContext()).registerReceiver(receiver, filter);
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered) {
            LocalBroadcastManager.getInstance(SdkComponents.instance.getApplicationContext()).unregisterReceiver(receiver);
            registered = false;
        }
    }

    public static class Builder {
        /**
         * Each Builder owns one filter, and the registration it builds keeps using that filter.
         */
        private final IntentFilter filter = new IntentFilter();

        public Builder addAction(String action) {
            filter.addAction(action);
            return this;
        }

        /** Builds the registration and registers it. */
        public LocalBroadcastRegistration build(Receiver receiver) {
            LocalBroadcastRegistration registration = new LocalBroadcastRegistration(filter, receiver);
            registration.register();
            return registration;
        }
    }
}
