/*
 * Carries a decoded error envelope's code and details as public final fields next to the message.
 * Because it is unchecked, it leaves decodeEnvelope without a throws clause.
 */
package io.flutter.plugin.common;

/**
 * Exception thrown when decoding an error envelope.
 */
public class FlutterException extends RuntimeException {

    /** Error code. */
    public final String code;
    /** Additional error details. */
    public final Object details;

    /**
     * Package-private. JSONMethodCodec raises it when a three-element envelope decodes as an error.
     */
    FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
