/*
 * Callback contract for receiving typed text messages and Event objects.
 */
package com.evdedex.infra.listener;

import com.evdedex.infra.messaging.events.Event;

public interface MessageListener {

    void onMessage(String message, int type);

    void onEvent(Event event);
}
