/*
 * The three kinds match FeatureFlags' getBoolean, getInt and getDimension; strings have no kind
 * here.
 */
package com.evdedex.infra.configuration;

/**
 * The kinds of setting values FeatureFlags reads.
 */
public enum ValueType {
    Boolean,
    Integer,
    Dimension
}
