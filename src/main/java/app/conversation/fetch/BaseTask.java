package app.conversation.fetch;

import com.evdedex.infra.b;

/**
 * Holds the brand id, which subclasses read in execute. Set it before running the task.
 */
public abstract class BaseTask implements b {

    protected String brandId;

    BaseTask() {
    }

    public void setBrandId(final String brandId) {
        this.brandId = brandId;
    }
}
