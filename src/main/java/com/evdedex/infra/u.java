package com.evdedex.infra;

/**
 * Default user names (resource ids).
 */
public final class u {
    public static final int e = R.string.default_consumer_name;
    public static final int f = R.string.default_agent_name;

    private u() {
    }
}
