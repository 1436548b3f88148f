package com.evdedex.messaging.background;

/**
 * Values of a collaboration (co-browse or call) dialog's metadata: its mode, session states and
 * notification keys.
 */
public final class k_2 {
    /** Co-browse mode. */
    public static final String a_4 = "cobrowse";
    /** Session states: pending, active, and the active state a call is in. */
    public static final String b_3 = "pending";
    public static final String c_3 = "active";
    public static final String d = "active";
    /** Notification keys of a live call: invited, accepted, joined. */
    public static final String e = "invited";
    public static final String f_4 = "accepted";
    public static final String g = "joined";

    private k_2() {
    }
}
