/*
 * Lists conversation states and converts them from a stored ordinal or from a server name.
 */
package app.conversation.data.types;

/**
 * A conversation's state. The database keeps its ordinal.
 */
public enum ConversationState {
    OPEN,
    CLOSE,
    LOCKED,
    PENDING,
    QUEUED;

    /** The state with that ordinal, or null for none. */
    public static ConversationState fromValue(int value) {
        // Example: 1 gives CLOSE, while -1 or 5 gives null, so a stored -1 reads back as no state.
        return value >= 0 && value < values().length ? values()[value] : null;
    }

    /** The state of that name, ignoring case, or null for none. */
    public static ConversationState parse(String name) {
        for (ConversationState state : values()) {
            // equalsIgnoreCase(null) is false, so a null name gives null.
            if (state.name().equalsIgnoreCase(name)) {
                return state;
            }
        }
        return null;
    }
}
