package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's MethodChannel: method calls that arrive on the named channel of the
 * messenger are decoded and handed to the handler; what the handler answers through its Result goes
 * back encoded as the reply. A handler that throws answers with an error envelope.
 */
public final class MethodChannel {
    /** Handles the channel's method calls. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one method call. */
    public interface Result {
        /** Answers with a result. */
        void success(Object result);
    }

    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        this.codec = StandardMethodCodec.INSTANCE;
    }

    /** Sets the handler of the channel's calls; null removes it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            try {
                // This Result offers only success, whereas Flutter's also has error and
                // notImplemented.
                handler.onMethodCall(codec.decodeMethodCall(message), result -> reply.reply(codec.encodeSuccessEnvelope(result)));
            } catch (RuntimeException e) {
                reply.reply(codec.encodeErrorEnvelopeWithStacktrace("error", e.getMessage(), null, android.util.Log.getStackTraceString(e)));
            }
        });
    }
}
