/*
 * Carries one message through masking. Both texts can be replaced later, while the masked flag and
 * the notice are fixed at construction.
 */
package com.evdedex.infra.utils;

/**
 * A consumer message after masking: the text stored and shown, the text sent, whether something
 * was masked, and the system notice stored after a masked message.
 */
public class MaskedMessage {
    private String text;
    private String sentText;
    private final boolean masked;
    private final String maskNotice;

    public MaskedMessage(String text, String sentText, boolean masked, String maskNotice) {
        this.text = text;
        this.sentText = sentText;
        this.masked = masked;
        this.maskNotice = maskNotice;
    }

    public String getText() {
        return text;
    }

    public String getMaskNotice() {
        return maskNotice;
    }

    public String getSentText() {
        return sentText;
    }

    public boolean isMasked() {
        return masked;
    }

    /** Replaces the stored text. */
    public void setText(String text) {
        // Neither setter touches masked or maskNotice, so those still describe the state at
        // construction.
        this.text = text;
    }

    /** Replaces the sent text. */
    public void setSentText(String sentText) {
        this.sentText = sentText;
    }

    @Override
    public String toString() {
        // Prints only text and masked; the sent text and the notice are left out.
        return "{text: " + text + ", masked: " + masked + "}";
    }
}
