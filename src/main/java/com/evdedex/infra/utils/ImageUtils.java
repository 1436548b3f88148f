/*
 * Encodes bitmaps as text: PNG compression into memory, then base64.
 */
package com.evdedex.infra.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Images as the messages carry them.
 */
public final class ImageUtils {
    private ImageUtils() {
    }

    /** The bitmap as base64 PNG, without line breaks; empty when there is none. */
    public static String encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 is ignored and the full pixel data, alpha included,
        // is kept.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
