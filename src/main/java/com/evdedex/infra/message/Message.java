/*
 * The constructor stores the text encrypted with the given EncryptionVersion, and every other
 * field is stored as given. Getting the plain text back needs Encryption.decrypt with the same
 * version. Under EncryptionVersion.NONE, or for a null or empty text, the stored text equals the
 * input. The setters change single fields and run no checks.
 */
package com.evdedex.infra.message;

import com.evdedex.infra.encryption.Encryption;
import com.evdedex.infra.utils.EncryptionVersion;

import org.jetbrains.annotations.NotNull;

/**
 * Defaults until set: contentType "text/plain", serverSequence -1, deliveryTime 0, and null
 * messageId.
 */
public class Message {

    private String originatorId;
    private String text;
    private String contentType = "text/plain";
    private String messageId;
    private String dialogId;
    private String eventId;
    private long deliveryTime;
    private long timestamp;
    private int serverSequence = -1;

    /**
     * The text is encrypted here with the given version, and getText returns the stored encrypted
     * form.
     */
    public Message(String orig, String text, long timestamp, String dialogId, String eventId, @NotNull EncryptionVersion encryption) {
        this.originatorId = orig;
        // If sealing fails, Encryption.encrypt returns null, so the message then holds a null
        // text.
        this.text = Encryption.encrypt(encryption, text);
        this.timestamp = timestamp;
        this.dialogId = dialogId;
        this.eventId = eventId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getEventId() {
        return eventId;
    }

    public long getDeliveryTime() {
        return deliveryTime;
    }


    /**
     * The stored form is Base64 of the IV and sealed bytes under VERSION_1, and the plain text
     * under NONE.
     */
    public String getText() {
        return text;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getOriginatorId() {
        return originatorId;
    }


    public int getServerSequence() {
        return serverSequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * Unlike the constructor, setText stores its argument unchanged and does not encrypt it.
     */
    public void setText(String text) {
        // To keep the sealed form, pass text already run through Encryption.encrypt, because
        // Encryption.decrypt gives null for text that was not sealed.
        this.text = text;
    }

    public void setDeliveryTime(long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setServerSequence(int serverSequence) {
        this.serverSequence = serverSequence;
    }

    @Override
    public String toString() {
        // Prints the stored text as held, which is encrypted when it came through the constructor.
        return String.format("Message %s\nDialog id %s\nTimeStamp %s\nEventId %s\nServerSequence %s\nOriginatorId %s", text, dialogId, timestamp, eventId, serverSequence, originatorId);
    }
}
