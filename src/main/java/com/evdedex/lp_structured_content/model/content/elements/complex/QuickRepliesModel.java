/*
 * Quick replies: a row-based group of buttons. Children that are not buttons are removed after
 * parsing, and the number of buttons per row is worked out from what remains.
 */
package com.evdedex.lp_structured_content.model.content.elements.complex;

import com.evdedex.lp_structured_content.model.content.ContentParser;
import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.ButtonElement;
import com.evdedex.lp_structured_content.view.builder.ViewBuilder;

import org.json.JSONObject;

import java.util.List;

/**
 * Quick replies: {"type": "quickReplies", "itemsPerRow", "replies": [buttons]}. Replies that are
 * not buttons are left out; without itemsPerRow all replies share one row.
 */
public class QuickRepliesModel extends QuickReplyElement {
    private final int buttonsPerRow;
    private final List<QuickReplyElement> elements;

    public QuickRepliesModel(JSONObject json, QuickReplyElement layout) {
        super(json, layout);
        this.elements = ContentParser.parseAll(json.optJSONArray("replies"), this);
        // Runs before buttonsPerRow is worked out, so the default counts only buttons.
        elements.removeIf(element -> !(element instanceof ButtonElement));
        // For 5 buttons and no itemsPerRow, the result is 5, all on one row. With itemsPerRow 2 it
        // is 2. With no buttons, or itemsPerRow 0 or negative, Math.max makes it 1.
        this.buttonsPerRow = Math.max(1, json.optInt("itemsPerRow", elements.size()));
    }

    @Override
    public void render(ViewBuilder builder) {
        builder.visitQuickReplies(this);
    }

    public int getButtonsPerRow() {
        return buttonsPerRow;
    }

    public List<QuickReplyElement> getElements() {
        return elements;
    }
}
