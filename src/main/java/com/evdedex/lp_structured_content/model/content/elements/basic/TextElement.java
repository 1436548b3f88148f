/*
 * A text element holding its string and style. The builder's visitText shows the string and
 * applies the style through applyTextStyle.
 */
package com.evdedex.lp_structured_content.model.content.elements.basic;

import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.view.builder.ViewBuilder;

import org.json.JSONObject;

/**
 * A text: {"type": "text", "text", "style"}.
 */
public class TextElement extends QuickReplyElement {
    private final String text;
    private final BaseElement style;

    public TextElement(JSONObject json, QuickReplyElement layout) {
        super(json, layout);
        this.text = json.optString("text");
        // Always set, even with no "style" key, so callers never need a null check.
        this.style = new BaseElement(json.optJSONObject("style"));
    }

    @Override
    public void render(ViewBuilder builder) {
        builder.visitText(this);
    }

    public String getText() {
        return text;
    }

    public BaseElement getStyle() {
        return style;
    }
}
