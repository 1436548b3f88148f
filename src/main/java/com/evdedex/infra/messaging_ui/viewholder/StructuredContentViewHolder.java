/*
 * Renders structured-content JSON into the lp_content container. The JSON is parsed into an
 * element tree, the tree renders itself through a ViewBuilderVisitor, and the built container
 * replaces the old views. The last bound string is remembered, so binding the same content again
 * keeps the views already built.
 */
package com.evdedex.infra.messaging_ui.viewholder;

import android.view.View;
import android.view.ViewGroup;

import com.evdedex.infra.R;
import com.evdedex.infra.ui.viewholder.ContentViewHolder;
import com.evdedex.lp_structured_content.model.content.ContentParser;
import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.view.ContentOptions;
import com.evdedex.lp_structured_content.view.builder.ActionListener;
import com.evdedex.lp_structured_content.view.builder.ViewBuilderVisitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An agent's structured content, or the quick replies under the last message, as the
 * structured-content library builds them; their clicks go to the listener.
 */
public class StructuredContentViewHolder extends ContentViewHolder {
    private final ViewGroup content;
    private String boundJson;

    public StructuredContentViewHolder(View v) {
        super(v);
        content = v.findViewById(R.id.lp_content);
    }

    /**
     * Left empty because content arrives only through bind, which needs both the JSON and the
     * listener.
     */
    @Override
    public void bindContent() {
    }

    /** Builds the content of the JSON, unless it is shown already; content that cannot be read shows nothing. */
    public void bind(String json, ActionListener listener) {
        // json must not be null; a string equal to the last bound one returns at once.
        if (json.equals(boundJson)) {
            return;
        }
        // The string is recorded and the old views cleared before parsing. Content that cannot be
        // read therefore stays empty, and a retry with the same string does nothing.
        boundJson = json;
        content.removeAllViews();
        try {
            QuickReplyElement root = ContentParser.parse(new JSONObject(json));
            if (root != null) {
                ViewBuilderVisitor builder = new ViewBuilderVisitor(itemView.getContext(), new ContentOptions(), listener, listener::onActionClick);
                root.render(builder);
                if (builder.getContainer() != null) {
                    content.addView(builder.getContainer());
                }
            }
        } catch (JSONException e) {
            com.evdedex.infra.log.Logger.INSTANCE.warn("StructuredContentViewHolder", "Content that cannot be read", e);
        }
    }
}
