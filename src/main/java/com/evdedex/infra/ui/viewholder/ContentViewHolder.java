/*
 * Abstract message view holder that adds nothing beyond MessageViewHolder's constructor.
 */
package com.evdedex.infra.ui.viewholder;

import android.view.View;

public abstract class ContentViewHolder extends MessageViewHolder {
    public ContentViewHolder(View v) {
        super(v);
    }
}
