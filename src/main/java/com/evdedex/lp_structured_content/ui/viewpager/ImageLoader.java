/*
 * The single callback through which a caller loads an image by url.
 */
package com.evdedex.lp_structured_content.ui.viewpager;

import android.widget.ImageView;

/**
 * Loads the image at url into an image view.
 */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url);
}
