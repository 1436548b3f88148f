/*
 * Binds a consumer's message bubble. Its links are made tappable the same way as agent messages.
 * After setTimestamp has written the time, the delivery state is appended to that time line.
 */
package com.evdedex.infra.messaging_ui.viewholder;

import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.R;
import com.evdedex.infra.ui.viewholder.StatusViewHolder;

import app.sdk.messaging.model.ChatMessage;

/**
 * A message of the consumer: its text, and its time with where it is in its delivery.
 */
public class ConsumerMessageViewHolder extends StatusViewHolder {
    public ConsumerMessageViewHolder(View v) {
        super(v);
    }

    @Override
    public void bindContent() {
        AgentMessageViewHolder.takeLinkTaps(textView, linkifyText(textView));
    }

    /** Shows the message's state after its time (setTimestamp first). */
    public void setState(ChatMessage.MessageState state) {
        showState(statusView, state);
    }

    /** Shows a consumer's message's state after the time that the view shows. */
    public static void showState(TextView time, ChatMessage.MessageState state) {
        // The state's ordinal indexes the lp_message_states array, so the array must stay in the
        // enum's order; for example, ordinal 2 takes the entry at index 2.
        String label = time.getResources().getStringArray(R.array.lp_message_states)[state.ordinal()];
        // This appends to whatever the view shows, so the time must be freshly set before each
        // call.
        time.setText(time.getText() + " · " + label);
    }
}
