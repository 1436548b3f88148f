package io.flutter.c.a;

/**
 * Exception thrown when decoding an error envelope.
 */
public class d_2 extends RuntimeException {

    /** Error code. */
    public final String g;
    /** Additional error details. */
    public final Object h;

    /**
     * Package-private. f_2 raises it when a three-element envelope decodes as an error.
     */
    d_2(String code, String message, Object details) {
        super(message);
        this.g = code;
        this.h = details;
    }
}
