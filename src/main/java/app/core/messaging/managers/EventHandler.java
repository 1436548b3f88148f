/*
 * Holds the MessagingController given at construction and exposes no members of its own.
 */
package app.core.messaging.managers;

import app.messaging.MessagingController;

/**
 * Handles the messaging events of the controller's brands.
 */
public class EventHandler {
    private final MessagingController controller;

    public EventHandler(MessagingController controller) {
        this.controller = controller;
    }
}
