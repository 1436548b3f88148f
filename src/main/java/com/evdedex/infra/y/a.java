package com.evdedex.infra.y;

/**
 * The kinds of setting values FeatureFlags reads.
 */
public enum a {
    Boolean,
    Integer,
    Dimension
}
