/*
 * Binds an agent's message bubble. When HyperlinkUtils finds markdown-style links in the text, the
 * text is replaced by their titles, linked and drawn in the view's default link color. Otherwise
 * linkifyText from the base holder finds plain phone, web and e-mail links. Either way
 * takeLinkTaps routes link taps, and ConsumerMessageViewHolder reuses that method.
 */
package com.evdedex.infra.messaging_ui.viewholder;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.messaging_ui.utils.hyperlink.HyperlinkUtils;
import com.evdedex.infra.messaging_ui.utils.hyperlink.LinkParser;
import com.evdedex.infra.ui.viewholder.TimeViewHolder;

import java.util.List;

/**
 * A message of the agent (or a system line): its text and its time.
 */
public class AgentMessageViewHolder extends TimeViewHolder {
    public AgentMessageViewHolder(View v) {
        super(v);
    }

    /**
     * Markdown links (#md#[title](url)#/md#) show as their titles, linked to their URLs; in other
     * texts, phone numbers, web and e-mail addresses are linked.
     */
    @Override
    public void bindContent() {
        // An empty list means no markdown link was found, so the plain-link path runs instead.
        List<LinkParser> links = HyperlinkUtils.INSTANCE.parseHyperlinks(getText());
        if (links.isEmpty()) {
            // linkifyText reports whether it made any link; with none, the view keeps its own
            // click handling.
            takeLinkTaps(textView, linkifyText(textView));
        } else {
            textView.setText(HyperlinkUtils.INSTANCE.applyHyperlinks(getText(), links, textView.getLinkTextColors().getDefaultColor()));
            takeLinkTaps(textView, true);
        }
    }

    /**
     * A text with links takes taps on them (a tel:, mailto: or web link opens its app); the rest of
     * its touches go to the bubble, whose taps and long presses select it.
     */
    public static void takeLinkTaps(TextView text, boolean links) {
        if (links) {
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setClickable(false);
            text.setLongClickable(false);
        }
    }
}
