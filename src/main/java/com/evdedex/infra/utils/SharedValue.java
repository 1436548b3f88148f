/*
 * The volatile field makes each set visible to later gets on other threads. The value starts as
 * null.
 */
package com.evdedex.infra.utils;

/**
 * Holds one value that any thread may set and read.
 */
public class SharedValue<T> {
    private volatile T value;

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
