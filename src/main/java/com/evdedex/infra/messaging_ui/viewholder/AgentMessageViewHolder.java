package com.evdedex.infra.messaging_ui.viewholder;

import android.view.View;

import com.evdedex.infra.ui.viewholder.TimeViewHolder;

/**
 * A message of the agent (or a system line): its text and its time.
 */
public class AgentMessageViewHolder extends TimeViewHolder {
    public AgentMessageViewHolder(View v) {
        super(v);
    }

    @Override
    public void bindContent() {
        linkifyText(textView);
    }
}
