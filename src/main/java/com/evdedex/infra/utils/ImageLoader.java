/*
 * Lazily builds one shared Picasso instance. The method is synchronized so that concurrent first
 * calls build only one.
 */
package com.evdedex.infra.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The SDK's image loader: one Picasso for the app.
 */
public final class ImageLoader {
    private static Picasso picasso;

    private ImageLoader() {
    }

    public static synchronized Picasso with(Context context) {
        if (picasso == null) {
            // Only the first caller's context is used, through its application context, so no
            // Activity is kept alive.
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picasso;
    }
}
