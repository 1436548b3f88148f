package com.evdedex.infra.utils;

/**
 * A consumer message after masking: the text stored and shown (a), the text sent (c), whether
 * something was masked (d), and the system notice stored after a masked message (b).
 */
public class a0 {
    private String text;
    private String sentText;
    private final boolean masked;
    private final String maskNotice;

    public a0(String text, String sentText, boolean masked, String maskNotice) {
        this.text = text;
        this.sentText = sentText;
        this.masked = masked;
        this.maskNotice = maskNotice;
    }

    public String a() {
        return text;
    }

    public String b() {
        return maskNotice;
    }

    public String c() {
        return sentText;
    }

    public boolean d() {
        return masked;
    }

    /** Replaces the stored text. */
    public void e(String text) {
        this.text = text;
    }

    /** Replaces the sent text. */
    public void f(String sentText) {
        this.sentText = sentText;
    }

    @Override
    public String toString() {
        return "{text: " + text + ", masked: " + masked + "}";
    }
}
