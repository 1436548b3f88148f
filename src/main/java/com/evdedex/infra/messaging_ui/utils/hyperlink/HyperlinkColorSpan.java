/*
 * URL span that keeps the standard link styling but draws its text in the colour given at
 * construction.
 */
package com.evdedex.infra.messaging_ui.utils.hyperlink;

import android.text.TextPaint;
import android.text.style.URLSpan;

public final class HyperlinkColorSpan extends URLSpan {
    private final int color;

    public HyperlinkColorSpan(String url, int color) {
        super(url);
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        // Runs first so the colour set below overrides the default link colour.
        super.updateDrawState(textPaint);
        textPaint.setColor(this.color);
    }
}
