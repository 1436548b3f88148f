package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * A codec for method calls and enveloped results.
 */
public interface MethodCodec {
    /** Decodes a method call from binary data.
     * @param buffer Binary data representing an encoded method call.
     * @return The method call encoded in the binary representation.
     * @throws IllegalArgumentException if the buffer is not a valid encoding.
     */
    MethodCall decodeMethodCall(ByteBuffer buffer);

    /** Encodes a method call into binary data.
     * @param methodCall The method call to encode.
     * @return A {@link ByteBuffer} containing the encoding.
     */
    ByteBuffer encodeMethodCall(MethodCall methodCall);

    /** Encodes a successful result into binary data.
     * @param result The result to encode.
     * @return A {@link ByteBuffer} containing the envelope encoding.
     */
    ByteBuffer encodeSuccessEnvelope(Object result);

    /** Encodes an error result into binary data.
     * @param errorCode An error code.
     * @param errorMessage An error message.
     * @param errorDetails Error details.
     * @param errorStacktrace A stacktrace for the error.
     * @return A {@link ByteBuffer} containing the envelope encoding.
     */
    ByteBuffer encodeErrorEnvelopeWithStacktrace(
            String errorCode,
            String errorMessage,
            Object errorDetails,
            String errorStacktrace);

    /** Encodes an error result into binary data, without a stacktrace. */
    ByteBuffer encodeErrorEnvelope(
            String errorCode, String errorMessage, Object errorDetails);

    /** Decodes an enveloped result from binary data.
     * @param buffer A {@link ByteBuffer} containing the envelope encoding.
     * @return The result value for a successful outcome.
     * @throws IllegalArgumentException if the buffer is not a valid envelope encoding.
     */
    Object decodeEnvelope(ByteBuffer buffer);
}
