package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Flutter's plugin registry: the listener types of activity events and the registrar that adds them.
 */
public interface PluginRegistry {

    /**
     * Registry through which listeners for activity events are added.
     */
    @Deprecated
    interface Registrar {
        /**
         * Registers an activity result listener.
         *
         * @param listener the {@link ActivityResultListener} to be invoked on activity results.
         * @return this registry.
         */
        Registrar addActivityResultListener(ActivityResultListener listener);

        /**
         * Registers a listener of type {@link RequestPermissionsResultListener}.
         *
         * @param listener the listener to add.
         * @return this registry.
         */
        Registrar addRequestPermissionsResultListener(
                RequestPermissionsResultListener listener);
    }

    /**
     * Receives results from a started Android {@link android.app.Activity}.
     */
    interface ActivityResultListener {

        /**
         * Callback receiving an activity result.
         *
         * @param requestCode The request code originally supplied to
         * startActivityForResult.
         * @param resultCode The integer result code returned by the child activity.
         * @param data An Intent, which can return result data to the caller.
         * @return {@code true} if the activity result is considered as handled.
         */
        boolean onActivityResult(int requestCode, int resultCode, Intent data);

    }

    /**
     * Receives new intents delivered to the current {@link android.app.Activity}.
     */
    interface NewIntentListener {

        /**
         * Callback receiving a new intent.
         *
         * @param intent The new intent.
         * @return {@code true} if the intent was handled.
         */
        boolean onNewIntent(Intent intent);
    }

    /**
     * Stand-in for the registrar's listener of permission results, without its callback: nothing in
     * the app registers one.
     */
    interface RequestPermissionsResultListener {
    }
}
