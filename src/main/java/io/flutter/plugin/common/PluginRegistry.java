package io.flutter.c.a;

/**
 * Registry through which listeners for activity events are added.
 */
@Deprecated
public interface n {
    /**
     * Registers an activity result listener.
     *
     * @param listener the {@link l} to be invoked on activity results.
     * @return this registry.
     */
    n c(l listener);

    /**
     * Registers a listener of type {@link o}.
     *
     * @param listener the listener to add.
     * @return this registry.
     */
    n d(
            o listener);
}
