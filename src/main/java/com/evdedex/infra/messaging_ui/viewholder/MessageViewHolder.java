package com.evdedex.infra.messaging_ui.viewholder;

import android.view.View;

import com.evdedex.infra.messaging_ui.selection.AbstractSelectionHelper;
import com.evdedex.infra.ui.viewholder.TimeViewHolder;

import app.sdk.messaging.model.ChatMessage;

/**
 * A message bubble of the conversation screen that takes part in the selection of messages: its
 * text with its links, and its time.
 */
public abstract class MessageViewHolder extends TimeViewHolder {
    protected AbstractSelectionHelper selectionHelper;

    public MessageViewHolder(View itemView, ChatMessage.MessageType messageType) {
        super(itemView);
    }

    /**
     * Shows the text (its bold and italic tags applied) with its links; isHistory tells a message
     * read from the stores from one just sent or received.
     */
    public void bindText(String text, boolean isHistory) {
        setHtmlText(text);
        bindContent();
    }

    @Override
    public void bindContent() {
        linkifyText(textView);
    }

    /** The holder is about to show another message: what the last one started stops. */
    public void recycle() {
    }

    public void updateContentDescription() {
        setAccessibilityLabel(getText() + ", " + timeText);
    }

    /** Styles the bubble from the colour resources; a plain bubble keeps its layout's. */
    public void applyStyles() {
    }

    /** A long press on the bubble starts the selection, or adds the message to it. */
    protected boolean handleLongClick() {
        return selectionHelper != null && setLongClickAction(selectionHelper.getLongClickListener(getAdapterPosition(), this, null));
    }
}
