/*
 * Static helpers that resolve colour and dimension resource ids against a view's context. They
 * apply the results as text, link, border or fill colours, changing a GradientDrawable background
 * in place when the view has one.
 */
package com.evdedex.infra.ui.util.style;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Applies colour and size resources to views.
 */
public final class ViewStyler {
    private ViewStyler() {
    }

    public static void setTextColor(TextView view, int colorRes) {
        // colorRes must be a resource id; a raw colour value fails the lookup with
        // Resources.NotFoundException.
        view.setTextColor(ContextCompat.getColor(view.getContext(), colorRes));
    }

    public static void setLinkTextColor(TextView view, int colorRes) {
        view.setLinkTextColor(ContextCompat.getColor(view.getContext(), colorRes));
    }

    /** The view's shape background gets a border of the colour and width; other backgrounds stay. */
    public static void setStroke(View view, int colorRes, int widthRes) {
        Drawable background = view.getBackground();
        // mutate() gives this view its own drawable state. Without it, changing the stroke or fill
        // would also change every other view inflated from the same drawable resource.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setStroke(view.getResources().getDimensionPixelSize(widthRes),
                    ContextCompat.getColor(view.getContext(), colorRes));
        }
    }

    /** A shape background keeps its shape and border and takes the colour; any other is replaced by it. */
    public static void setBackgroundColor(View view, int colorRes) {
        // The colour is resolved before the background check, so both branches apply the same
        // value.
        int color = ContextCompat.getColor(view.getContext(), colorRes);
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else {
            view.setBackgroundColor(color);
        }
    }
}
