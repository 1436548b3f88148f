package io.flutter.c.a;

import java.nio.ByteBuffer;

/**
 * Sends binary messages over named channels and registers handlers for incoming ones.
 */
public interface b
{

    /**
     * Handed to a handler for answering one message. The sending a also takes one as its reply
     * listener, or null to ignore the reply.
     */
    interface b_2
    {


        /**
         * Reply with {@code reply}.
         */
        void a(ByteBuffer reply);
    }


    /**
     * Handler for incoming messages on a channel, registered through b or d. Passing null in its
     * place when registering is allowed.
     */
    interface a
    {


        /**
         * Handles the specified message and replies using the specified reply interface.
         *
         * @param message the message, possibly null.
         * @param reply   a {@link b_2} used for submitting a reply.
         */
        void a(ByteBuffer message, b_2 reply);
    }

    interface c
    {
        // Marker interface for the task queue passed to d().
    }

    /**
     * Registers a message {@code handler} on this channel.
     *
     * @param channel the name {@link String} of the channel.
     * @param handler an {@link a} to be invoked on incoming messages, or null.
     */
    void b(String channel, a handler);

    /**
     * Registers a message {@code handler} on this channel, run on the given task queue.
     *
     * @param channel   the name {@link String} of the channel.
     * @param handler   an {@link a} to be invoked on incoming messages, or null.
     * @param taskQueue the queue the handler's tasks are posted to.
     */
    void d(
            String channel, a handler, c taskQueue);

    /**
     * Sends a message without expecting a reply.
     *
     * @param channel the name {@link String} of the channel.
     * @param message the message, possibly null.
     */
    void c(String channel, ByteBuffer message);

    /**
     * Sends a message and registers a listener for receiving the reply.
     *
     * @param channel  the name {@link String} of the channel.
     * @param message  the message, possibly null.
     * @param callback a {@link b_2} callback, or null, if reply is to be ignored.
     */
    void a(String channel, ByteBuffer message, b_2 callback);
}
