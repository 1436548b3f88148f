/*
 * A checked exception that carries only a message, for a conversation that cannot be read.
 */
package app.conversation.exceptions;

/**
 * A conversation in a server message could not be read.
 */
public class ConversationException extends Exception {
    public ConversationException(String message) {
        super(message);
    }
}
