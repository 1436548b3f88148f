/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package app.sdk.messaging.exception;

/**
 * An upload task could not start: what it needs to upload is missing.
 */
public class UploadTaskException extends Exception {
    public UploadTaskException(String message) {
        super(message);
    }
}
