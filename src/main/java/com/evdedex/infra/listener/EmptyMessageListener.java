/*
 * Listener that ignores everything: both callbacks have empty bodies.
 */
package com.evdedex.infra.listener;

import com.evdedex.infra.messaging.events.Event;

public class EmptyMessageListener implements MessageListener {
    public void onMessage(String message, int type) {
    }

    public void onEvent(Event event) {
    }
}
