package io.flutter.c.a;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Stand-in for Flutter's JSONMessageCodec: a message is the UTF-8 text of a JSON value.
 */
public final class e_2 {
    public static final e_2 a = new e_2();

    private e_2() {
    }

    /** Encodes a value (wrapped by g_2) as JSON text; null stays null. */
    public ByteBuffer a(Object message) {
        if (message == null) {
            return null;
        }
        Object wrapped = g_2.a(message);
        String text = wrapped instanceof String ? org.json.JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        return buffer;
    }

    /** Decodes JSON text into a JSONObject, JSONArray, String, number, boolean or JSONObject.NULL. */
    public Object b(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        message.rewind();
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        try {
            JSONTokener tokener = new JSONTokener(new String(bytes, StandardCharsets.UTF_8));
            Object value = tokener.nextValue();
            if (tokener.more()) {
                throw new IllegalArgumentException("Invalid JSON");
            }
            return value;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }
}
