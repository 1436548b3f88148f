package io.flutter.embedding.engine.dart;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.c.a.b;

/**
 * Stand-in for Flutter's DartExecutor and its messenger. There is no Dart code here: whoever plays
 * the Dart side sends its messages with a(channel, message, reply), which reaches the handler that
 * the app registered on the channel, and hears the handler's reply. A message on a channel without
 * a handler gets a null reply, as in Flutter.
 */
public final class DartExecutor implements b {
    private final Map<String, a> handlers = new ConcurrentHashMap<>();

    /** The binary messenger of the executor (getBinaryMessenger). */
    public b k() {
        return this;
    }

    @Override
    public void b(String channel, a handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void d(String channel, a handler, c taskQueue) {
        b(channel, handler);
    }

    @Override
    public void c(String channel, ByteBuffer message) {
        a(channel, message, null);
    }

    @Override
    public void a(String channel, ByteBuffer message, b_2 callback) {
        a handler = handlers.get(channel);
        if (handler == null) {
            if (callback != null) {
                callback.a(null);
            }
            return;
        }
        handler.a(message, reply -> {
            if (callback != null) {
                callback.a(reply);
            }
        });
    }
}
