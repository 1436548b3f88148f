/*
 * Replaces a TextView's typeface with one named by a string attribute from its XML, read through
 * the given styleable ids and index. The value chooses between an asset font file and a system
 * font family. If loading fails, the view keeps its current typeface, so a missing font does not
 * stop the view from being built.
 */
package com.evdedex.lpdatepicker.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.evdedex.lpdatepicker.DateHelper

object FontHelper {
    fun applyCustomFont(textView: TextView, context: Context, attrs: AttributeSet?, attributeIds: IntArray, index: Int) {
        // The default style attribute and resource are both 0, so only attrs and the current theme
        // can supply the value.
        val attributeArray = context.theme.obtainStyledAttributes(attrs, attributeIds, 0, 0)
        // The value is read before recycle(), and the finally block recycles the TypedArray even
        // if getString throws.
        val fontPath = try {
            attributeArray.getString(index)
        } finally {
            attributeArray.recycle()
        }

        // Layout previews and a null or empty attribute keep the existing typeface.
        if (textView.isInEditMode || fontPath.isNullOrEmpty()) {
            return
        }

        try {
            // For example, "fonts/title.ttf" contains a dot and is loaded from assets, while
            // "sans-serif-medium" has none and is created as a family. The locale only affects the
            // lowercasing, not the check.
            val locale = DateHelper.instance.getLocale(context)
            // A path containing a dot is loaded as an asset file. Otherwise it is treated as a
            // system family name.
            val typeface = if (fontPath.lowercase(locale).contains(".")) {
                //custom font from assets
                Typeface.createFromAsset(context.assets, fontPath)
            } else {
                //system font based on name
                Typeface.create(fontPath, textView.typeface.style)
            }
            // Passing the current style keeps bold or italic on the new face.
            textView.setTypeface(typeface, textView.typeface.style)
        } catch (e: Exception) {
            // keep the current typeface if the font cannot be loaded
        }
    }
}
