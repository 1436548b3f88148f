/*
 * Gates a Runnable on whether the subscription store holds the brand, so callers can queue work
 * for a brand without checking it first.
 */
package app.sdk.messaging.conversation;

import com.evdedex.infra.RequestTask;
import com.evdedex.infra.log.Logger;

import app.sdk.messaging.connection.SubscriptionStore;

/**
 * Runs a task for a brand only when the subscription store knows the brand.
 */
public class BrandAwareTask implements RequestTask {
    private final SubscriptionStore store;
    private final String brandId;
    private final Runnable task;

    public BrandAwareTask(SubscriptionStore store, String brandId, Runnable task) {
        this.store = store;
        this.brandId = brandId;
        this.task = task;
    }

    @Override
    public void execute() {
        // The store is checked when execute runs, not when the task is built; an unknown brand
        // drops the task after one warning, and it is never retried.
        if (store.hasBrand(brandId)) {
            task.run();
        } else {
            Logger.INSTANCE.warn("BrandAwareTask", "Brand " + brandId + " is not initialized; task not run");
        }
    }
}
