/*
 * Encodes method calls as JSON objects with "method" and "args" keys. Results are encoded as JSON
 * arrays whose length marks their kind: one element for success, three for an error, four when a
 * stacktrace is added. JSONMessageCodec does all conversion to and from bytes. Every JSONException
 * surfaces as IllegalArgumentException. decodeEnvelope reads only the one- and three-element forms
 * and rejects any other length as invalid.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link MethodCodec} using JSON method calls and result envelopes.
 */
public final class JSONMethodCodec implements MethodCodec {
    /**
     * Stateless shared instance. The private constructor keeps it the only one.
     */
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private JSONMethodCodec() {
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer methodCall) {
        try {
            // map.get throws JSONException when "method" is missing, and that is reported as
            // invalid JSON. A non-string method falls through to the invalid call error.
            final Object json = JSONMessageCodec.INSTANCE.decodeMessage(methodCall);
            if (json instanceof JSONObject) {
                final JSONObject map = (JSONObject) json;
                final Object method = map.get("method");
                // A missing "args" key and a JSON null both become Java null.
                final Object arguments = unwrapNull(map.opt("args"));
                // For example, {"method":"ping"} decodes to MethodCall("ping", null), while
                // {"method":5} falls through to the invalid call error.
                if (method instanceof String) {
                    return new MethodCall((String) method, arguments);
                }
            }
            // This is also reached when the decoded JSON is not an object, such as an array or a
            // bare string. The message embeds the decoded value.
            throw new IllegalArgumentException("Invalid method call: " + json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        try {
            final JSONObject object = new JSONObject();
            object.put("method", methodCall.method);
            // The arguments go through JSONUtil.wrap before insertion, the same as results and
            // error fields elsewhere in this codec.
            object.put("args", JSONUtil.wrap(methodCall.arguments));
            return JSONMessageCodec.INSTANCE.encodeMessage(object);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        // A success envelope is a one-element array. decodeEnvelope tells it apart from errors by length.
        final JSONArray array = new JSONArray();
        array.put(JSONUtil.wrap(result));
        return JSONMessageCodec.INSTANCE.encodeMessage(array);
    }

    @Override
    public ByteBuffer encodeErrorEnvelopeWithStacktrace(
            String errorCode,
            String errorMessage,
            Object errorDetails,
            String errorStacktrace) {
        final JSONArray array = new JSONArray();
        // The code is put as it is, while message, details and stacktrace go through
        // JSONUtil.wrap. The added stacktrace makes this a four-element array.
        array.put(errorCode);
        array.put(JSONUtil.wrap(errorMessage));
        array.put(JSONUtil.wrap(errorDetails));
        array.put(JSONUtil.wrap(errorStacktrace));
        return JSONMessageCodec.INSTANCE.encodeMessage(array);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(
            String errorCode, String errorMessage, Object errorDetails) {
        // Three-element error envelope [code, message, details], the form that decodeEnvelope turns back into a
        // FlutterException.
        final JSONArray array = new JSONArray();
        array.put(errorCode);
        array.put(JSONUtil.wrap(errorMessage));
        array.put(JSONUtil.wrap(errorDetails));
        return JSONMessageCodec.INSTANCE.encodeMessage(array);
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        try {
            final Object json = JSONMessageCodec.INSTANCE.decodeMessage(envelope);
            if (json instanceof JSONArray) {
                final JSONArray array = (JSONArray) json;
                // [value] means success. A JSON null element decodes to null.
                if (array.length() == 1) {
                    // For example, [42] yields 42 and [null] yields null, so a null result and a
                    // JSON null look the same to the caller.
                    return unwrapNull(array.opt(0));
                }
                if (array.length() == 3) {
                    // A JSON null code comes back as JSONObject.NULL rather than a String, so it
                    // fails the check below and the envelope is reported invalid.
                    final Object code = array.get(0);
                    final Object message = unwrapNull(array.opt(1));
                    final Object details = unwrapNull(array.opt(2));
                    // Counts as an error only with a string code and a string or null message.
                    // Anything else falls through to the invalid envelope exception.
                    if (code instanceof String && (message == null || message instanceof String)) {
                        // For example, ["E1","bad",null] throws with code "E1", message "bad" and
                        // null details. The catch below handles only JSONException, so this
                        // reaches the caller.
                        throw new FlutterException((String) code, (String) message, details);
                    }
                }
            }
            // This is reached for non-arrays, empty arrays, lengths other than 1 and 3, and
            // three-element arrays with a wrongly typed code or message.
            throw new IllegalArgumentException("Invalid envelope: " + json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /**
     * Maps JSONObject.NULL to Java null so callers never see the sentinel.
     */
    Object unwrapNull(Object o) {
        // Compares by identity against the single NULL sentinel; every other value, including a
        // real null, passes through unchanged.
        return (o == JSONObject.NULL ? null : o);
    }
}
