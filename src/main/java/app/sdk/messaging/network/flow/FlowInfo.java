package app.sdk.messaging.network.flow;

/**
 * Describes a custom flow a file message is published through instead of the plain publish.
 */
public class FlowInfo {
}
