/*
 * A button element with its label, kind, underline flag and style. Its click actions come from
 * QuickReplyElement. QuickRepliesModel keeps only elements of this class. QuickReplyButton builds
 * quick replies from their label and style.
 */
package com.evdedex.lp_structured_content.model.content.elements.basic;

import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.view.builder.ViewBuilder;

import org.json.JSONObject;

/**
 * A button: {"type": "button", "title" (its label), "buttonType": "button" (the default) or
 * "text", "underlined", "style", "click"}.
 */
public class ButtonElement extends QuickReplyElement {
    private final String label;
    private final String buttonType;
    private final boolean underlined;
    private final BaseElement style;

    public ButtonElement(JSONObject json, QuickReplyElement layout) {
        super(json, layout);
        this.label = json.optString("title");
        // The fallback is used only when the key is absent. {"buttonType": "text"} gives "text",
        // and no key gives "button".
        this.buttonType = json.optString("buttonType", "button");
        this.underlined = json.optBoolean("underlined");
        // Always set: a button without "style" gets an unstyled BaseElement, never null.
        this.style = new BaseElement(json.optJSONObject("style"));
    }

    @Override
    public void render(ViewBuilder builder) {
        builder.visitButton(this);
    }

    public String getLabel() {
        return label;
    }

    public String getButtonType() {
        return buttonType;
    }

    public boolean isUnderlined() {
        return underlined;
    }

    public BaseElement getStyle() {
        return style;
    }
}
