package com.evdedex.infra.messaging.events;

/**
 * An event handed to a MessageListener.
 */
public class Event {
}
