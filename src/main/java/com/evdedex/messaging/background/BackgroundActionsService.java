package com.evdedex.messaging.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs file uploads (action 1), downloads (2) and re-uploads (3) in a service, from the extras
 * MessagingController puts on the intent.
 */
public class BackgroundActionsService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // TODO files: run the action of "extra_action_type" with the "service_extra_*" extras, as the in-process n does.
        throw new UnsupportedOperationException("TODO files: background file action");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
