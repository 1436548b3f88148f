/*
 * A carousel element: a row of pages with a spacing in dp between them, one page per child
 * element. The children are parsed here with the carousel as their holder. computePageMargin turns
 * the spacing into pixels.
 */
package com.evdedex.lp_structured_content.model.content.elements.complex;

import com.evdedex.lp_structured_content.model.content.ContentParser;
import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.view.builder.ViewBuilder;

import org.json.JSONObject;

import java.util.List;

/**
 * A carousel, one page per element: {"type": "carousel", "spacing" (dp between pages), "elements"}.
 */
public class CarouselElement extends QuickReplyElement {
    private final int spacing;
    private final List<QuickReplyElement> items;

    public CarouselElement(JSONObject json, QuickReplyElement layout) {
        super(json, layout);
        this.spacing = json.optInt("spacing");
        // A missing "elements" array gives an empty list, and a missing "spacing" gives 0.
        // Children of unknown type are dropped.
        this.items = ContentParser.parseAll(json.optJSONArray("elements"), this);
    }

    @Override
    public void render(ViewBuilder builder) {
        builder.visitCarousel(this);
    }

    public int getSpacing() {
        return spacing;
    }

    public List<QuickReplyElement> getItems() {
        return items;
    }
}
