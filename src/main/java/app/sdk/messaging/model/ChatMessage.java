/*
 * Extends the base message with a fixed message type, a changeable delivery state, a row id and a
 * free-form metadata string. The type is final once built, while state, row id and metadata change
 * through setters as the message moves through delivery.
 */
package app.sdk.messaging.model;

import com.evdedex.infra.message.Message;
import com.evdedex.infra.utils.EncryptionVersion;

/**
 * A message row of a conversation: the message with its type, state, row id and metadata.
 */
public class ChatMessage extends Message {

    /** The kind of message. The messages table keeps the ordinal, so new kinds go at the end. */
    public enum MessageType {
        CONSUMER,
        CONSUMER_MASKED,
        CONSUMER_URL,
        CONSUMER_URL_MASKED,
        CONSUMER_IMAGE,
        CONSUMER_IMAGE_MASKED,
        CONSUMER_DOCUMENT,
        CONSUMER_VOICE,
        CONSUMER_FORM,
        AGENT_FORM,
        SYSTEM_MASKED,
        AGENT,
        SYSTEM_RESOLVED,
        /** A file the agent sent (an image or a document). */
        AGENT_IMAGE;

        /**
         * True only for the four *_MASKED kinds; every other kind, such as CONSUMER_DOCUMENT or
         * CONSUMER_VOICE, and a null argument, give false.
         */
        public static boolean isMasked(MessageType type) {
            return type == CONSUMER_MASKED || type == CONSUMER_URL_MASKED || type == CONSUMER_IMAGE_MASKED
                    || type == SYSTEM_MASKED;
        }
    }

    /** Where the message is in its delivery. The messages table keeps the ordinal. */
    public enum MessageState {
        PENDING,
        QUEUED,
        RECEIVED,
        ERROR,
        SUBMITTED,
        ACCEPT,
        READ,
        /** A secure form's invitation the consumer opened, or left. */
        VIEWED,
        ABORTED
    }

    private final MessageType messageType;
    private MessageState messageState;
    /**
     * Stays -1 until setRowId is called, so -1 means no row id has been assigned yet.
     */
    private long rowId = -1;
    private String metadata;

    public ChatMessage(String originatorId, String text, long timestamp, String dialogId, String eventId,
                       MessageType messageType, MessageState messageState, EncryptionVersion encryption) {
        super(originatorId, text, timestamp, dialogId, eventId, encryption);
        this.messageType = messageType;
        this.messageState = messageState;
    }

    /**
     * Delegates to the shorter constructor, then sets the server sequence and content type through
     * the inherited setters, so both constructors set type, state and encryption the same way.
     */
    public ChatMessage(String originatorId, String text, long timestamp, String dialogId, String eventId,
                       MessageType messageType, MessageState messageState, int serverSequence, String contentType,
                       EncryptionVersion encryption) {
        this(originatorId, text, timestamp, dialogId, eventId, messageType, messageState, encryption);
        setServerSequence(serverSequence);
        setContentType(contentType);
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public MessageState getMessageState() {
        return messageState;
    }

    /**
     * Replaces the state in place; there is no check of the order of states, so any state may
     * follow any other.
     */
    public void setMessageState(MessageState messageState) {
        this.messageState = messageState;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }
}
