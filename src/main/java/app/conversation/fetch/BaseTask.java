/*
 * Abstract base for request tasks, holding the brand id set through setBrandId.
 */
package app.conversation.fetch;

import com.evdedex.infra.RequestTask;

public abstract class BaseTask implements RequestTask {

    protected String brandId;

    BaseTask() {
    }

    public void setBrandId(final String brandId) {
        this.brandId = brandId;
    }
}
