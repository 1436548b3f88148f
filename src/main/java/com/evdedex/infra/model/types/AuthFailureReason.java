/*
 * The kinds of login failure that an AuthError reports as its reason.
 */
package com.evdedex.infra.model.types;

/**
 * Why a login failed.
 */
public enum AuthFailureReason {
    CLIENT,
    AUTH_INVALID,
    USER_EXPIRED,
    INVALID_CERTIFICATE,
    NETWORK,
    IDP_FAILURE,
    TOKEN_EXPIRED,
    UNKNOWN
}
