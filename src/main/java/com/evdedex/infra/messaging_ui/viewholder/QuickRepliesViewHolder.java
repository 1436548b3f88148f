package com.evdedex.infra.messaging_ui.viewholder;

import android.view.View;
import android.view.ViewGroup;

import com.evdedex.infra.ui.viewholder.BaseMessageViewHolder;
import com.evdedex.lp_structured_content.model.content.ContentParser;
import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.view.ContentOptions;
import com.evdedex.lp_structured_content.view.builder.QuickRepliesListener;
import com.evdedex.lp_structured_content.view.builder.ViewBuilderVisitor;

import org.json.JSONObject;

/**
 * The quick replies offered under the last message, as structured content builds them.
 */
public class QuickRepliesViewHolder extends BaseMessageViewHolder {
    public QuickRepliesViewHolder(View v) {
        super(v);
    }

    /** Shows the quick replies of the structured content JSON; a tapped one goes to the listener. */
    public void bindQuickReplies(JSONObject quickReplies, QuickRepliesListener listener) {
        ViewGroup root = (ViewGroup) itemView;
        root.removeAllViews();
        QuickReplyElement element = ContentParser.parse(quickReplies);
        if (element != null) {
            ViewBuilderVisitor visitor = new ViewBuilderVisitor(getContext(), new ContentOptions(), null, listener);
            element.render(visitor);
            if (visitor.getContainer() != null) {
                root.addView(visitor.getContainer());
            }
        }
    }

    @Override
    public void bindContent() {
    }
}
