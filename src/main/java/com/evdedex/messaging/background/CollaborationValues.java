/*
 * Holds the shared strings that code uses to read and compare a collaboration dialog's metadata,
 * so each value has one spelling. It has only constants and cannot be instantiated.
 */
package com.evdedex.messaging.background;

/**
 * Values of a collaboration (co-browse or call) dialog's metadata: its mode, session states and
 * notification keys.
 */
public final class CollaborationValues {
    /** Co-browse mode. */
    public static final String MODE_COBROWSE = "cobrowse";
    /** Session states: pending, active, and the active state a call is in. */
    public static final String SESSION_STATE_PENDING = "pending";
    public static final String SESSION_STATE_ACTIVE = "active";
    /**
     * This is the same string as SESSION_STATE_ACTIVE, so any state that matches one also matches
     * the other.
     */
    public static final String CALL_SESSION_STATE_ACTIVE = "active";
    /** Notification keys of a live call: invited, accepted, joined. */
    public static final String NOTIFICATION_KEY_INVITED = "invited";
    public static final String NOTIFICATION_KEY_ACCEPTED = "accepted";
    public static final String NOTIFICATION_KEY_JOINED = "joined";

    private CollaborationValues() {
    }
}
