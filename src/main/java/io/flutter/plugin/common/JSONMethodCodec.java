package io.flutter.c.a;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link k_2} using JSON method calls and result envelopes.
 */
public final class f_2 implements k_2 {
    /**
     * Stateless shared instance. The private constructor keeps it the only one.
     */
    public static final f_2 a = new f_2();

    private f_2() {
    }

    @Override
    public i_2 a(ByteBuffer methodCall) {
        try {
            // map.get throws JSONException when "method" is missing, and that is reported as
            // invalid JSON. A non-string method falls through to the invalid call error.
            final Object json = e_2.a.b(methodCall);
            if (json instanceof JSONObject) {
                final JSONObject map = (JSONObject) json;
                final Object method = map.get("method");
                // A missing "args" key and a JSON null both become Java null.
                final Object arguments = g(map.opt("args"));
                if (method instanceof String) {
                    return new i_2((String) method, arguments);
                }
            }
            throw new IllegalArgumentException("Invalid method call: " + json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public ByteBuffer b(i_2 methodCall) {
        try {
            final JSONObject object = new JSONObject();
            object.put("method", methodCall.a);
            object.put("args", g_2.a(methodCall.b));
            return e_2.a.a(object);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public ByteBuffer c(Object result) {
        // A success envelope is a one-element array. f tells it apart from errors by length.
        final JSONArray array = new JSONArray();
        array.put(g_2.a(result));
        return e_2.a.a(array);
    }

    @Override
    public ByteBuffer d(
            String errorCode,
            String errorMessage,
            Object errorDetails,
            String errorStacktrace) {
        final JSONArray array = new JSONArray();
        array.put(errorCode);
        array.put(g_2.a(errorMessage));
        array.put(g_2.a(errorDetails));
        array.put(g_2.a(errorStacktrace));
        return e_2.a.a(array);
    }

    @Override
    public ByteBuffer e(
            String errorCode, String errorMessage, Object errorDetails) {
        // Three-element error envelope [code, message, details], the form that f turns back into a
        // d_2.
        final JSONArray array = new JSONArray();
        array.put(errorCode);
        array.put(g_2.a(errorMessage));
        array.put(g_2.a(errorDetails));
        return e_2.a.a(array);
    }

    @Override
    public Object f(ByteBuffer envelope) {
        try {
            final Object json = e_2.a.b(envelope);
            if (json instanceof JSONArray) {
                final JSONArray array = (JSONArray) json;
                // [value] means success. A JSON null element decodes to null.
                if (array.length() == 1) {
                    return g(array.opt(0));
                }
                if (array.length() == 3) {
                    final Object code = array.get(0);
                    final Object message = g(array.opt(1));
                    final Object details = g(array.opt(2));
                    // Counts as an error only with a string code and a string or null message.
                    // Anything else falls through to the invalid envelope exception.
                    if (code instanceof String && (message == null || message instanceof String)) {
                        throw new d_2((String) code, (String) message, details);
                    }
                }
            }
            throw new IllegalArgumentException("Invalid envelope: " + json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    /**
     * Maps JSONObject.NULL to Java null so callers never see the sentinel.
     */
    Object g(Object o) {
        return (o == JSONObject.NULL ? null : o);
    }
}
