/*
 * A checked exception that carries only a message, for an event that cannot be read.
 */
package app.conversation.exceptions;

/**
 * An event in a server message could not be read.
 */
public class EventException extends Exception {
    public EventException(String message) {
        super(message);
    }
}
