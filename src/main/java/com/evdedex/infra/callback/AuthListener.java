/*
 * A login ends in one of these three calls, and onConsumerSwap hands over both the previous and
 * the new consumer.
 */
package com.evdedex.infra.callback;

import com.evdedex.infra.message.Consumer;
import com.evdedex.infra.model.errors.AuthError;

/**
 * The outcome of one login: the consumer, a change of consumer, or the failure.
 */
public interface AuthListener {
    void onLoggedIn(Consumer consumer);

    void onConsumerSwap(Consumer oldConsumer, Consumer newConsumer);

    void onAuthFailed(AuthError error);
}
