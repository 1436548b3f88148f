/*
 * Stored ints map to versions by position: 0 is NONE and 1 is VERSION_1.
 */
package com.evdedex.infra.utils;

/**
 * How a stored value was encrypted; the ordinal is what the database keeps.
 */
public enum EncryptionVersion {
    NONE,
    VERSION_1;

    public static EncryptionVersion fromInt(int value) {
        // Any other int throws ArrayIndexOutOfBoundsException.
        return values()[value];
    }
}
