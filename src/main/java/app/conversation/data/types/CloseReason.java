/*
 * Names the party that closed a conversation or dialog; parse maps a server name to a constant,
 * ignoring case.
 */
package app.conversation.data.types;

/**
 * Who or what closed a conversation or dialog. The database keeps the ordinal.
 */
public enum CloseReason {
    /**
     * DialogHelper stores this ordinal in close_reason, so reordering or inserting constants
     * changes what stored rows mean.
     */
    AGENT,
    CONSUMER,
    SYSTEM,
    TIMEOUT;

    /** The reason of that name, ignoring case, or null for a missing or unknown one. */
    public static CloseReason parse(String name) {
        for (CloseReason reason : values()) {
            // equalsIgnoreCase(null) is false, so a null name falls through to null.
            if (reason.name().equalsIgnoreCase(name)) {
                return reason;
            }
        }
        return null;
    }
}
