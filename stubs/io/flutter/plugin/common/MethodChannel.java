package io.flutter.c.a;

/**
 * Stand-in for Flutter's MethodChannel: method calls that arrive on the named channel of the
 * messenger are decoded and handed to the handler; what the handler answers through its d_2 goes
 * back encoded as the reply. A handler that throws answers with an error envelope.
 */
public final class j_2 {
    /** Handles the channel's method calls. */
    public interface c {
        void a(i_2 call, d_2 result);
    }

    /** The answer to one method call. */
    public interface d_2 {
        /** Answers with a result. */
        void a(Object result);
    }

    private final b messenger;
    private final String name;
    private final k_2 codec;

    public j_2(b messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        this.codec = StandardMethodCodec.INSTANCE;
    }

    /** Sets the handler of the channel's calls; null removes it. */
    public void e(c handler) {
        messenger.b(name, handler == null ? null : (message, reply) -> {
            try {
                handler.a(codec.a(message), result -> reply.a(codec.c(result)));
            } catch (RuntimeException e) {
                reply.a(codec.d("error", e.getMessage(), null, android.util.Log.getStackTraceString(e)));
            }
        });
    }
}
