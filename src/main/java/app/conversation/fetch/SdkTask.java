/*
 * Adds a TaskListener, a task name and a retry flag to BaseTask for connection steps.
 */
package app.conversation.fetch;

public abstract class SdkTask extends BaseTask {

    /**
     * Must be set before execute runs. Tasks call it directly, and only notifyStateChanged checks
     * it for null.
     */
    protected TaskListener listener;

    public TaskListener getListener() {
        return listener;
    }

    public BaseTask setListener(final TaskListener listener) {
        this.listener = listener;
        return this;
    }

    public void notifyStateChanged(boolean connected) {
        if (listener != null) {
            listener.onStateChanged(connected);
        }
    }

    public abstract String getTaskName();

    public boolean shouldRetry() {
        return false;
    }
}
