/*
 * An immutable value describing one failed login: why it failed, the exception behind it, and the
 * HTTP status if there was one. toString puts all three on one line for logs.
 */
package com.evdedex.infra.model.errors;

import com.evdedex.infra.model.types.AuthFailureReason;

/**
 * A failed login: the reason, the exception behind it and the HTTP status when there was one.
 */
public class AuthError {
    private final AuthFailureReason reason;
    private final Exception exception;
    /**
     * Boxed, so a failure without any HTTP response can carry no code.
     */
    private final Integer httpCode;

    public AuthError(AuthFailureReason reason, Exception exception, Integer httpCode) {
        this.reason = reason;
        this.exception = exception;
        this.httpCode = httpCode;
    }

    public AuthFailureReason getReason() {
        return reason;
    }

    public Exception getException() {
        return exception;
    }

    public Integer getHttpCode() {
        return httpCode;
    }

    @Override
    public String toString() {
        return "AuthError(reason=" + reason + ", httpCode=" + httpCode + ", exception=" + exception + ")";
    }
}
