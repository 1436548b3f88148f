/*
 * Stores a login mode as an integer in preferences and reads it back through valueOf.
 */
package com.evdedex.infra.auth

/**
 * How a consumer logs in: anonymously, with the host app's code or JWT, or by signing up.
 * The value is what the preferences keep.
 */
enum class AuthType(val value: Int) {
    UN_AUTH(0),
    AUTH(1),
    SIGN_UP(2);

    companion object {
        /**
         * valueOf searches the entries in order, so valueOf(1) gives AUTH, while a number with no
         * entry, such as 7, gives SIGN_UP.
         */
        @JvmStatic
        fun valueOf(value: Int): AuthType = entries.firstOrNull { it.value == value } ?: SIGN_UP
    }
}
