package app.monitoring.callbacks;

/**
 * ResultCallback interface allows the class invoking an asynchronous method to receive a callback once a result is ready.
 */
public interface ResultCallback<T, E extends Throwable>
{

}
