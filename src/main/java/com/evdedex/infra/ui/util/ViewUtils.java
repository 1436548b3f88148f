/*
 * Static helpers for text and image views. They apply a font named in XML attributes, detect a few
 * bold and italic tags, count emoji in very short text, and spin an image without end.
 */
package com.evdedex.infra.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdedex.infra.log.Logger;

public class ViewUtils {

    public static final String TAG = ViewUtils.class.getSimpleName();

    private static final String[] HTML_TAGS = { "<b>", "</b>", "<i>", "</i>" };

    /**
     * Reads the font name from the attribute at fontNameStyleableResId, using the view's XML
     * attributes resolved against the context theme.
     */
    public static void applyCustomFont(TextView view, Context context, AttributeSet attrs, int[] styleableAttrs, int fontNameStyleableResId) {

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, styleableAttrs, 0, 0);
        String text;
        try {
            text = typedArray.getString(fontNameStyleableResId);
        } finally {
            // The TypedArray is recycled in finally, so it is released even when reading the
            // attribute throws.
            typedArray.recycle();
        }

        // Skip applying the font while the view is shown in the layout editor.
        if (!view.isInEditMode()) {
            // Check if there is a font name in text.
            if (!TextUtils.isEmpty(text)) {
                try {
                    Typeface font;
                    String fontName = text.toLowerCase();
                    // A name containing a dot is treated as a path in the app assets, for example
                    // fonts/a.ttf. Otherwise it is looked up as a family name that keeps the
                    // view's current style.
                    if (fontName.contains(".")) {
                        font = Typeface.createFromAsset(context.getAssets(), text);
                    } else {
                        font = Typeface.create(text, view.getTypeface().getStyle());
                    }
                    // Any failure is logged and leaves the typeface as it was. Failures include a
                    // missing asset or a view with no typeface.
                    view.setTypeface(font, view.getTypeface().getStyle());
                } catch (Exception e) {
                    Logger.INSTANCE.error(TAG, "applyCustomFont: Error setting custom font: " + text, e);
                }
            }
        }
    }

    /**
     * Simple verification if a text contains any HTML tags.
     *
     * @param text to check
     * @return true if the text is contains HTML tags, otherwise false
     */
    public static boolean containsHtmlTag(String text) {
        // Only the four literal tags in HTML_TAGS are found, so a tag such as <u> or <b class> is
        // not. A null text throws.
        for (String tag : HTML_TAGS) {
            if (text.contains(tag)) {
                // HTML tag found
                return true;
            }
        }
        return false;
    }

    /**
     * Count the emojis in the given text.
     * @param text The text to check.
     * @return The number of emojis in the given text or 0 if it contains no emojis.
     */
    public static int countEmoji(String text) {
        final int length = text.length();
        int count = 0;
        // Counting runs only if the whole text is emoji and shorter than five UTF-16 chars, for
        // example at most two surrogate-pair emoji. Any other text gives 0.
        if (isEmoji(text) && length < 5) {
            for (int i = 0; i < length; i++) {
                // A char that matches on its own counts as one emoji. Otherwise a surrogate pair
                // counts as one and its second half is skipped. A char that does neither, such as
                // a U+FE0F selector, adds nothing. Example: two pair emoji, length 4, give 2.
                if (isEmoji("" + text.charAt(i))) {
                    count++;
                } else if (i < length - 1 && Character.isSurrogatePair(text.charAt(i), text.charAt(i + 1))) {
                    count++;
                    i++;
                }
            }
        }
        return count;
    }

    private static boolean isEmoji(String text) {
        // String.matches needs the whole string to match, so this is true only when the text is
        // one or more items from these ranges.
        return text.matches("(?:[\uD83C\uDF00-\uD83D\uDDFF]|[\uD83E\uDD00-\uD83E\uDDFF]|[\uD83D\uDE00-\uD83D\uDE4F]" +
                "|[\uD83D\uDE80-\uD83D\uDEFF]|[\u2600-\u26FF]\uFE0F?|[\u2700-\u27BF]\uFE0F?|\u24C2\uFE0F?" +
                "|[\uD83C\uDDE6-\uD83C\uDDFF]{1,2}|[\uD83C\uDD70\uD83C\uDD71\uD83C\uDD7E\uD83C\uDD7F\uD83C\uDD8E\uD83C\uDD91-\uD83C\uDD9A]\uFE0F?" +
                "|[#*0-9]\uFE0F?\u20E3|[\u2194-\u2199\u21A9-\u21AA]\uFE0F?|[\u2B05-\u2B07\u2B1B\u2B1C\u2B50\u2B55]\uFE0F?" +
                "|[\u2934\u2935]\uFE0F?|[\u3030\u303D]\uFE0F?|[\u3297\u3299]\uFE0F?|[\uD83C\uDE01\uD83C\uDE02\uD83C\uDE1A\uD83C\uDE2F\uD83C\uDE32-\uD83C\uDE3A\uD83C\uDE50\uD83C\uDE51]\uFE0F?" +
                "|[\u203C\u2049]\uFE0F?|[\u25AA\u25AB\u25B6\u25C0\u25FB-\u25FE]\uFE0F?|[\u00A9\u00AE]\uFE0F?|[\u2122\u2139]\uFE0F?" +
                "|\uD83C\uDC04\uFE0F?|\uD83C\uDCCF\uFE0F?|[\u231A\u231B\u2328\u23CF\u23E9-\u23F3\u23F8-\u23FA]\uFE0F?)+");
    }

    public static void startSpinning(ImageView view, int resourceId) {
        // Rotates from 0 to 360 degrees about the view's center, once per second, at constant
        // speed and with infinite repeats. Fill-after keeps the last frame if the animation is
        // stopped.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setFillEnabled(true);
        rotate.setFillAfter(true);
        rotate.setDuration(1000);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        // The image is set before the animation starts. The spin lasts until the caller clears the
        // view's animation.
        view.setImageResource(resourceId);
        view.startAnimation(rotate);
    }

}
