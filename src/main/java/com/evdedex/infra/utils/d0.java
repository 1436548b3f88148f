package com.evdedex.infra.utils;

/**
 * Holds one value that any thread may set (a) and read (b).
 */
public class d0<T> {
    private volatile T value;

    public void a(T value) {
        this.value = value;
    }

    public T b() {
        return value;
    }
}
