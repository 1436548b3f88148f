/*
 * A builder for a single quick-reply button. It builds a view only from a ButtonElement; any other
 * element leaves getView null. A click goes to the quick-replies callback, not to the action
 * listener, so it does not pass through dispatchClick.
 */
package com.evdedex.lp_structured_content.view.builder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdedex.lp_structured_content.LayoutResIds;
import com.evdedex.lp_structured_content.model.content.elements.basic.ButtonElement;
import com.evdedex.lp_structured_content.view.ActionCallback;
import com.evdedex.lp_structured_content.view.ContentOptions;

/**
 * Builds the button of one quick reply for a row of QuickRepliesControl; a click hands the
 * reply's actions to the quick replies' callback. position and total (the button's place among
 * the replies, from 1) are not read.
 */
public class QuickReplyButton extends ViewBuilder {
    private final LinearLayout row;
    private View view;

    public QuickReplyButton(Context context, LinearLayout row, ContentOptions options, ActionCallback callback,
                            int position, int total, ActionListener listener, ScaleCallback scaleCallback) {
        // callback becomes quickRepliesListener and listener becomes actionListener.
        super(context, options, listener, callback);
        this.row = row;
        this.scaleCallback = scaleCallback;
    }

    @Override
    public void visitButton(ButtonElement element) {
        // The button is inflated against row so it gets row's layout params. It is not attached,
        // so the caller adds getView's result to the row.
        TextView button = (TextView) LayoutInflater.from(context).inflate(LayoutResIds.quickReply, row, false);
        button.setText(element.getLabel());
        // The button flag leaves the background alone, so the style's background colour is not
        // applied here.
        applyTextStyle(button, element.getStyle(), true);
        // No listener is set unless the reply has a click and a callback was given. In those cases
        // a tap does nothing.
        if (element.getActions() != null && quickRepliesListener != null) {
            button.setOnClickListener(clicked -> quickRepliesListener.onActionClick(element.getActions(), element.getMetadata()));
        }
        view = button;
    }

    /**
     * The built button, or null when the element was not a button.
     */
    public View getView() {
        return view;
    }
}
