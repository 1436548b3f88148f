/*
 * Immutable holder of a message event's id, dialog id and text, each set once by the constructor
 * with no checks, so null values reach the app as given.
 */
package app.sdk.messaging.conversation;

/**
 * What the app is told of a message of the conversation that was sent or deleted.
 */
public class ConversationEvent {
    private final String eventId;
    private final String dialogId;
    private final String text;

    public ConversationEvent(String eventId, String dialogId, String text) {
        this.eventId = eventId;
        this.dialogId = dialogId;
        this.text = text;
    }

    public String getEventId() {
        return eventId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getText() {
        return text;
    }
}
