/*
 * Engagement result callback that also reports an error code with an optional exception.
 */
package app.monitoring.callbacks;

public interface EngagementCallback extends ResultCallback<Object, Exception>
{

    void onError(EngagementError error, Exception exception);
}
