/*
 * T is the type passed to onSuccess, and E the type passed to onError.
 */
package com.evdedex.infra;

/**
 * Result of an asynchronous call. Both methods do nothing by default, so a caller overrides only
 * what it needs.
 */
public interface ResponseCallback<T, E> {
    default void onSuccess(T result) {
    }

    default void onError(E error) {
    }
}
