/*
 * The two roles a user can take in a conversation: consumer or agent.
 */
package app.sdk.api.model.types.user;

/**
 * Who a user is in a conversation. The database keeps the ordinal.
 */
public enum UserType {
    CONSUMER,
    AGENT
}
