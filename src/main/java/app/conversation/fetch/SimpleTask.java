/*
 * Task base whose listener reports only success, or failure with a request type.
 */
package app.conversation.fetch;

public abstract class SimpleTask extends BaseTask {
    protected SimpleTaskListener listener;

    public void setListener(final SimpleTaskListener listener) {
        this.listener = listener;
    }


}
