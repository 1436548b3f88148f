/*
 * Names the two kinds of dialog and parses a name into one; a null name matches nothing and so
 * yields MAIN.
 */
package app.conversation.data.types;

/**
 * The main dialog of a conversation, or the survey that follows it.
 */
public enum DialogType {
    MAIN,
    POST_SURVEY;

    /** The type of that name, ignoring case; MAIN for a missing or unknown one. */
    public static DialogType parse(String name) {
        for (DialogType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return MAIN;
    }
}
