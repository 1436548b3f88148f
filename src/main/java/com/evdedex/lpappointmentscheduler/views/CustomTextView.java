/*
 * A text view that, after standard AppCompat construction, hands its XML attributes to the shared
 * applier with the same attribute id list and font index as the button.
 */
package com.evdedex.lpappointmentscheduler.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.evdedex.lpappointmentscheduler.AppointmentAttributeIds;
import com.evdedex.lpappointmentscheduler.util.AttributeApplier;

public final class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must follow super so the base text styling is set first.
        applyCustomAttributes(context, attrs);
    }

    private final void applyCustomAttributes(Context context, AttributeSet attrs) {
        AttributeApplier.instance.applyCustomAttributes(this, context, attrs, AppointmentAttributeIds.attributeIds, AppointmentAttributeIds.customFontIndex);
    }
}
