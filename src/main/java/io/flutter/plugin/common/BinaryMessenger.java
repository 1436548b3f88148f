/*
 * Defines the binary channel contract. A sender pushes a ByteBuffer under a channel name,
 * optionally with a BinaryReply that receives the answer. A receiver registers one
 * BinaryMessageHandler per channel, and the handler gets each message together with a BinaryReply
 * to answer through. The three-argument setMessageHandler also names the TaskQueue the handler's
 * work is posted to.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Sends binary messages over named channels and registers handlers for incoming ones.
 */
public interface BinaryMessenger
{

    /**
     * Handed to a handler for answering one message. The sending send also takes one as its reply
     * listener, or null to ignore the reply.
     */
    interface BinaryReply
    {


        /**
         * Reply with {@code reply}.
         */
        void reply(ByteBuffer reply);
    }


    /**
     * Handler for incoming messages on a channel, registered through setMessageHandler. Passing null in its
     * place when registering is allowed.
     */
    interface BinaryMessageHandler
    {


        /**
         * Handles the specified message and replies using the specified reply interface.
         *
         * @param message the message, possibly null.
         * @param reply   a {@link BinaryReply} used for submitting a reply.
         */
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    /**
     * It declares no methods, so its only role is to be handed back into the three-argument
     * setMessageHandler.
     */
    interface TaskQueue
    {
        // Marker interface for the task queue passed to setMessageHandler().
    }

    /**
     * Registers a message {@code handler} on this channel.
     *
     * @param channel the name {@link String} of the channel.
     * @param handler an {@link BinaryMessageHandler} to be invoked on incoming messages, or null.
     */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /**
     * Registers a message {@code handler} on this channel, run on the given task queue.
     *
     * @param channel   the name {@link String} of the channel.
     * @param handler   an {@link BinaryMessageHandler} to be invoked on incoming messages, or null.
     * @param taskQueue the queue the handler's tasks are posted to.
     */
    void setMessageHandler(
            String channel, BinaryMessageHandler handler, TaskQueue taskQueue);

    /**
     * Sends a message without expecting a reply.
     *
     * @param channel the name {@link String} of the channel.
     * @param message the message, possibly null.
     */
    void send(String channel, ByteBuffer message);

    /**
     * Sends a message and registers a listener for receiving the reply.
     *
     * @param channel  the name {@link String} of the channel.
     * @param message  the message, possibly null.
     * @param callback a {@link BinaryReply} callback, or null, if reply is to be ignored.
     */
    void send(String channel, ByteBuffer message, BinaryReply callback);
}
