package com.evdedex.infra.messaging_ui.viewholder;

import android.text.method.LinkMovementMethod;
import android.view.View;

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
        List<LinkParser> links = HyperlinkUtils.INSTANCE.parseHyperlinks(getText());
        if (links.isEmpty()) {
            linkifyText(textView);
        } else {
            textView.setText(HyperlinkUtils.INSTANCE.applyHyperlinks(getText(), links, textView.getLinkTextColors().getDefaultColor()));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
