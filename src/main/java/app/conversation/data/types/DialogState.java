/*
 * Maps conversation states to the dialog states that the database stores by ordinal, so the order
 * of the constants must stay fixed. It also parses a state name without regard to case.
 */
package app.conversation.data.types;

/**
 * A dialog's state. The database keeps its ordinal.
 */
public enum DialogState {
    OPEN,
    CLOSE,
    PENDING,
    QUEUED;

    /** The dialog state that goes with a conversation state; LOCKED counts as CLOSE. */
    public static DialogState of(ConversationState state) {
        // A null conversation state gives null rather than a dialog state.
        if (state == null) {
            return null;
        }
        switch (state) {
            case OPEN:
                return OPEN;
            case PENDING:
                return PENDING;
            case QUEUED:
                return QUEUED;
            default:
                return CLOSE;
        }
    }

    /** The state of that name, ignoring case, or null for none. */
    public static DialogState parse(String name) {
        for (DialogState state : values()) {
            if (state.name().equalsIgnoreCase(name)) {
                return state;
            }
        }
        return null;
    }
}
