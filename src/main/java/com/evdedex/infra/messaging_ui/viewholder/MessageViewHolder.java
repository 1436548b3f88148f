/*
 * Base holder for bubbles whose content goes beyond plain text. bindText first sets the HTML text,
 * then lets bindContent work on it (here it linkifies), then rebuilds the accessibility label. The
 * label must come last because it reads textView's final text. A long press goes through the
 * selection helper only when one is set.
 */
package com.evdedex.infra.messaging_ui.viewholder;

import android.os.Bundle;
import android.view.View;

import com.evdedex.infra.message.Message;
import com.evdedex.infra.messaging_ui.selection.AbstractSelectionHelper;
import com.evdedex.infra.ui.viewholder.TimeViewHolder;

import app.sdk.messaging.model.ChatMessage;

/**
 * A bubble of the conversation screen whose content is more than its text (a link, a file, a form
 * line): its text, its time (timeView), its accessibility description and the selection of
 * messages it takes part in. The hooks that keep a bubble's state or style do nothing here.
 */
public abstract class MessageViewHolder extends TimeViewHolder {
    /** Who sent the message, for its description; none when unknown. */
    protected String senderName;
    protected AbstractSelectionHelper selectionHelper;

    public MessageViewHolder(View itemView, ChatMessage.MessageType viewType) {
        super(itemView);
    }

    /** Shows the message's text (its HTML tags applied, its links made). */
    public void bindText(String text, boolean isHistory) {
        // A null text is shown as an empty one.
        setHtmlText(text != null ? text : "");
        bindContent();
        updateContentDescription();
    }

    @Override
    public void bindContent() {
        linkifyText(textView);
    }

    /** The list view type of the message. */
    protected int getViewType(Message message, ChatMessage.MessageType viewType) {
        // The view type is just the message type's ordinal; the message itself does not change it
        // here.
        return viewType.ordinal();
    }

    /** Shows again the state a bubble kept. */
    public void restoreState(Bundle savedInstanceState, Message message) {
    }

    /** The bubble leaves the screen to be reused. */
    public void recycle() {
    }

    public void updateContentDescription() {
        // Joins the shown text and the time, for example "Hello, 10:42".
        setAccessibilityLabel(textView.getText() + ", " + timeText);
    }

    public void applyStyles() {
    }

    /** A long press on the bubble starts the selection, or adds the message to it. */
    protected boolean handleLongClick() {
        return selectionHelper != null && setLongClickAction(selectionHelper.getLongClickListener(getAdapterPosition(), this, null));
    }
}
