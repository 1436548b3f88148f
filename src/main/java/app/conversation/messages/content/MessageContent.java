package app.conversation.messages.content;

import org.json.JSONException;

/**
 * The content of a message event: what is published, and what a received event carries.
 */
public abstract class MessageContent {

    /** The "message" value of the event: a string for text, an object for the other kinds. */
    public abstract Object toJson() throws JSONException;
}
