package com.evdedex.infra.configuration;

/**
 * The kinds of setting values FeatureFlags reads.
 */
public enum a {
    Boolean,
    Integer,
    Dimension
}
