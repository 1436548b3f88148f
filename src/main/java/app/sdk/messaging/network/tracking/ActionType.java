/*
 * An enum with a single constant, PUBLISH, the only kind tracked.
 */
package app.sdk.messaging.network.tracking;

/**
 * The kinds of message requests the data store tracks until they are answered.
 */
public enum ActionType {
    PUBLISH
}
