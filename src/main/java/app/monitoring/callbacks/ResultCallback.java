package app.monitoring.callbacks;

/**
 * ResultCallback interface allows the class invoking an asynchronous method to receive a callback once a result is ready.
 */
public interface ResultCallback<T, E extends Throwable>
{

    /**
     * Called with the result once it is ready. Does nothing by default.
     */
    default void onSuccess(T result)
    {
    }
}
