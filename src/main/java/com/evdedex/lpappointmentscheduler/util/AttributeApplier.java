/*
 * A single shared instance that passes a text view's attribute set to ViewUtils.applyCustomFont;
 * the private constructor keeps instance the only one.
 */
package com.evdedex.lpappointmentscheduler.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evdedex.infra.ui.util.ViewUtils;

/**
 * Applies the scheduler views' font attribute (an asset path or a family name).
 */
public final class AttributeApplier {
    public static final AttributeApplier instance = new AttributeApplier();

    private AttributeApplier() {
    }

    /**
     * attributeIds and index select which styleable attribute is read.
     */
    public void applyCustomAttributes(TextView view, Context context, AttributeSet attrs, int[] attributeIds, int index) {
        ViewUtils.applyCustomFont(view, context, attrs, attributeIds, index);
    }
}
