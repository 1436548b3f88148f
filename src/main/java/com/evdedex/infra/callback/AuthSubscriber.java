/*
 * AuthListener answers a single login, whereas a subscriber is told of each transition, with the
 * states and consumers on both sides.
 */
package com.evdedex.infra.callback;

import com.evdedex.infra.consumer.ConsumerManager;
import com.evdedex.infra.message.Consumer;

/**
 * Hears every change of a brand's auth state, with the consumer before and after it.
 */
public interface AuthSubscriber {
    void onAuthStateChanged(ConsumerManager.AuthState oldState, ConsumerManager.AuthState newState,
                            Consumer oldConsumer, Consumer newConsumer);
}
