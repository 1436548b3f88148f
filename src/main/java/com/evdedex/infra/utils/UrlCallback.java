/*
 * Receives link preview progress: PreviewLoader calls onLoadStart, then onPreviewLoaded, then
 * onLoadEnd.
 */
package com.evdedex.infra.utils;

/**
 * Hears of a link preview's loading, on the main thread.
 */
public interface UrlCallback {
    /** The page's preview, or an empty one with isError when the page could not be read. */
    void onPreviewLoaded(PreviewData data, boolean isError);

    void onLoadStart();

    void onLoadEnd();
}
