/*
 * A vertical or horizontal layout element. It reads its direction from "type", along with a style
 * name, a spacing flag, a list of weights and its children, which are parsed with the layout as
 * their holder. The builder's visitLayout uses these values to arrange the children.
 */
package com.evdedex.lp_structured_content.model.content.elements.complex;

import com.evdedex.lp_structured_content.model.content.ContentParser;
import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.view.builder.ViewBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical or horizontal layout: {"type": "vertical" | "horizontal", "elements", "style": ""
 * (the default), "border", "borderLess" or "dropShadow", "spacing": separated and rounded
 * children, "weights": one number per child}.
 */
public class LayoutElement extends QuickReplyElement {
    private final boolean horizontal;
    private final String style;
    private final boolean spacing;
    private final List<Integer> weights = new ArrayList<>();
    private final List<QuickReplyElement> elements;

    public LayoutElement(JSONObject json, QuickReplyElement layout) {
        super(json, layout);
        // Any type other than "horizontal" counts as vertical. ContentParser only sends "vertical"
        // or "horizontal" here.
        this.horizontal = "horizontal".equals(json.optString("type"));
        this.style = json.optString("style");
        this.spacing = json.optBoolean("spacing");
        JSONArray weightsJson = json.optJSONArray("weights");
        // Weights keep the array's positions, and an entry that is not a number becomes 0. A
        // missing array leaves the list empty.
        for (int i = 0; weightsJson != null && i < weightsJson.length(); i++) {
            weights.add(weightsJson.optInt(i));
        }
        // Children of unknown type are dropped here but weights are not, so the two lists can
        // differ in length.
        this.elements = ContentParser.parseAll(json.optJSONArray("elements"), this);
    }

    @Override
    public void render(ViewBuilder builder) {
        builder.visitLayout(this);
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    public String getStyle() {
        return style;
    }

    public boolean hasSpacing() {
        return spacing;
    }

    public List<Integer> getWeights() {
        return weights;
    }

    public List<QuickReplyElement> getElements() {
        return elements;
    }
}
