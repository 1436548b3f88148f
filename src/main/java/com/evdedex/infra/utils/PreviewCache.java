/*
 * A process-wide singleton that caches PreviewData by key in an LruCache.
 */
package com.evdedex.infra.utils;

import android.util.LruCache;

/**
 * The link previews loaded in this run, by the text they were loaded for.
 */
public final class PreviewCache {
    private static final PreviewCache instance = new PreviewCache();
    /**
     * The default sizeOf counts each entry as 1, so at most 100 previews are kept and the least
     * recently used one is evicted first. LruCache rejects null keys and values.
     */
    private final LruCache<String, PreviewData> previews = new LruCache<>(100);

    private PreviewCache() {
    }

    public static PreviewCache getInstance() {
        return instance;
    }

    public PreviewData get(String key) {
        return previews.get(key);
    }

    public void put(String key, PreviewData data) {
        previews.put(key, data);
    }
}
