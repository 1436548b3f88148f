/*
 * The caller's side of built content. It takes element clicks through ActionCallback, loads
 * images, and is told of carousel scrolling and of quick replies being shown. Only loadImage has
 * to serve every image, because onImageLoaded falls back to it.
 */
package com.evdedex.lp_structured_content.view.builder;

import android.widget.ImageView;

import com.evdedex.lp_structured_content.view.ActionCallback;

/**
 * The caller's side of built content: clicks on its elements, the images to load, carousel
 * scrolling, and quick replies being shown.
 */
public interface ActionListener extends ActionCallback {
    /**
     * Loads url into the image view of an image in a carousel page.
     */
    void loadImage(ImageView imageView, String url);

    /**
     * Loads url into the image view of an image outside carousels; the same as loadImage unless
     * the caller tells them apart.
     */
    default void onImageLoaded(ImageView imageView, String url) {
        loadImage(imageView, url);
    }

    /**
     * Reports how far the carousel has moved between pages.
     */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onQuickRepliesShown();
}
