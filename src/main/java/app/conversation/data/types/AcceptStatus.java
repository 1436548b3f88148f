/*
 * Lists the receipt statuses a receiver can send back for a message.
 */
package app.conversation.data.types;

/**
 * What the receiver of a message reports back: accepted, read, or, for forms, viewed, aborted
 * or failed.
 */
public enum AcceptStatus {
    ACCEPT,
    READ,
    ERROR,
    ABORTED,
    VIEWED
}
