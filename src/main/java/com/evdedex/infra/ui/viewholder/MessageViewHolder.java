package com.evdedex.infra.ui.viewholder;

import android.view.View;

/**
 * View holder for message display
 */
public abstract class MessageViewHolder extends BaseMessageViewHolder {


    /**
     * Package-private, so only classes in this package can extend it.
     */
    MessageViewHolder(View v) {
        super(v);
    }
}
