/*
 * Holds the style of a text or a button. Each colour string is parsed once into an ARGB int, or
 * null when it is absent or cannot be parsed, and the bold and italic flags are read as given.
 * ViewBuilder.applyTextStyle reads these values to style a TextView.
 */
package com.evdedex.lp_structured_content.model.content.elements.basic;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * The style of a text or a button ({"color", "backgroundColor", "borderColor": "#RRGGBB",
 * "bold", "italic"}). A colour that is missing or not a colour is null.
 */
public class BaseElement {
    private final Integer color;
    private final Integer backgroundColor;
    private final Integer borderColor;
    private final boolean bold;
    private final boolean italic;

    public BaseElement(JSONObject json) {
        // A missing style object counts as empty, so all colours are null and both flags are
        // false.
        JSONObject style = json == null ? new JSONObject() : json;
        this.color = parseColor(style.optString("color"));
        this.backgroundColor = parseColor(style.optString("backgroundColor"));
        this.borderColor = parseColor(style.optString("borderColor"));
        this.bold = style.optBoolean("bold");
        this.italic = style.optBoolean("italic");
    }

    private static Integer parseColor(String color) {
        try {
            // Color.parseColor throws on text it cannot parse, such as "#12" or "blue-ish". The
            // catch turns that into null, the same as an absent colour.
            return color.isEmpty() ? null : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public Integer getColor() {
        return color;
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public Integer getBorderColor() {
        return borderColor;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }
}
