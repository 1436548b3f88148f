package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Flutter's StandardMethodCodec, the codec of a MethodChannel made without one: values
 * are written in binary with a type byte each (null, booleans, int, long, double, String, List,
 * Map), so that lists arrive as ArrayList and maps as HashMap. A call is its method name and its
 * arguments; a result envelope is 0 and the value, an error envelope 1, code, message, details.
 */
public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    /**
     * Flutter's codec also has types for big integers and typed arrays; they are missing here, so
     * a byte[] or int[] value throws.
     */
    private static final int NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 6, STRING = 7, LIST = 12, MAP = 13;

    private StandardMethodCodec() {
    }

    private interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    private static ByteBuffer encode(Writer writer) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // DataOutputStream writes big-endian with no padding, whereas Flutter uses the
            // platform's byte order and aligns each double to eight bytes.
            writer.write(new DataOutputStream(bytes));
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size());
            buffer.put(bytes.toByteArray());
            return buffer;
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static DataInputStream reader(ByteBuffer buffer) {
        buffer.rewind();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return new DataInputStream(new java.io.ByteArrayInputStream(bytes));
    }

    static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof Boolean) {
            out.writeByte((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            out.writeByte(INT);
            out.writeInt(((Number) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Number) {
            out.writeByte(DOUBLE);
            out.writeDouble(((Number) value).doubleValue());
        } else if (value instanceof CharSequence) {
            out.writeByte(STRING);
            byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
            // Sizes always take four bytes here; Flutter writes a size below 254 in one byte.
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof List) {
            out.writeByte(LIST);
            out.writeInt(((List<?>) value).size());
            for (Object item : (List<?>) value) {
                writeValue(out, item);
            }
        } else if (value instanceof Map) {
            out.writeByte(MAP);
            out.writeInt(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeValue(out, entry.getKey());
                writeValue(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
    }

    static Object readValue(DataInputStream in) throws IOException {
        int type = in.readByte();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return in.readInt();
            case LONG:
                return in.readLong();
            case DOUBLE:
                return in.readDouble();
            case STRING: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            }
            case LIST: {
                int size = in.readInt();
                List<Object> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    list.add(readValue(in));
                }
                return list;
            }
            case MAP: {
                int size = in.readInt();
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < size; i++) {
                    map.put(readValue(in), readValue(in));
                }
                return map;
            }
            default:
                throw new IllegalArgumentException("Message corrupted: type " + type);
        }
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer buffer) {
        try {
            DataInputStream in = reader(buffer);
            Object method = readValue(in);
            Object arguments = readValue(in);
            if (method instanceof String && in.available() == 0) {
                return new MethodCall((String) method, arguments);
            }
            throw new IllegalArgumentException("Method call corrupted");
        } catch (IOException e) {
            throw new IllegalArgumentException("Method call corrupted", e);
        }
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        return encode(out -> {
            writeValue(out, methodCall.method);
            writeValue(out, methodCall.arguments);
        });
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(out -> {
            out.writeByte(0);
            writeValue(out, result);
        });
    }

    @Override
    public ByteBuffer encodeErrorEnvelopeWithStacktrace(String errorCode, String errorMessage, Object errorDetails, String errorStacktrace) {
        return encode(out -> {
            out.writeByte(1);
            writeValue(out, errorCode);
            writeValue(out, errorMessage);
            writeValue(out, errorDetails);
            writeValue(out, errorStacktrace);
        });
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return encodeErrorEnvelopeWithStacktrace(errorCode, errorMessage, errorDetails, null);
    }

    @Override
    public Object decodeEnvelope(ByteBuffer buffer) {
        try {
            DataInputStream in = reader(buffer);
            int flag = in.readByte();
            // Trailing bytes after a result are accepted here, whereas Flutter calls such an
            // envelope corrupted.
            if (flag == 0) {
                return readValue(in);
            }
            if (flag == 1) {
                Object code = readValue(in);
                Object message = readValue(in);
                Object details = readValue(in);
                throw new FlutterException((String) code, (String) message, details);
            }
            throw new IllegalArgumentException("Envelope corrupted");
        } catch (IOException e) {
            throw new IllegalArgumentException("Envelope corrupted", e);
        }
    }
}
