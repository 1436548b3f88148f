/*
 * A request task that runs its Runnable at once for a connected brand, or otherwise registers for
 * the socket-ready broadcast and runs it from the broadcast callback. The registration field is
 * the state shared between execute and that callback.
 */
package app.sdk.messaging.model;

import com.evdedex.infra.LocalBroadcastRegistration;
import com.evdedex.infra.RequestTask;
import com.evdedex.infra.log.Logger;

import app.sdk.messaging.connection.SubscriptionStore;

/**
 * Runs a task for a brand once the brand is connected: at once when it is, otherwise when its
 * connection is ready (the socket-ready broadcast).
 */
public class ConnectedTask implements RequestTask {
    private final SubscriptionStore store;
    private final String brandId;
    private final Runnable task;
    private LocalBroadcastRegistration registration;

    public ConnectedTask(SubscriptionStore store, String brandId, Runnable task) {
        this.store = store;
        this.brandId = brandId;
        this.task = task;
    }

    @Override
    public void execute() {
        if (store.isConnected(brandId)) {
            task.run();
            return;
        }
        Logger.INSTANCE.debug("ConnectedTask", "Brand " + brandId + " is not connected; the task waits for its connection");
        // Each execute that finds the brand disconnected builds a new registration into the same
        // field.
        registration = new LocalBroadcastRegistration.Builder().addAction("BROADCAST_KEY_SOCKET_READY_ACTION").build((context, intent) -> {
            // The broadcast is checked against this brand's own state; a socket-ready broadcast
            // while the brand is still disconnected leaves the registration in place to wait for
            // the next one. Unregistering before run means a later broadcast cannot run the task
            // again.
            if (store.isConnected(brandId)) {
                registration.unregister();
                task.run();
            }
        });
    }
}
