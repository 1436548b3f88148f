/*
 * A map element holding one coordinate pair. Its view is built by the builder's visitMap, and any
 * click comes from QuickReplyElement.
 */
package com.evdedex.lp_structured_content.model.content.elements.basic;

import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.view.builder.ViewBuilder;

import org.json.JSONObject;

/**
 * A map with one marker: {"type": "map", "latitude", "longitude", "click"}.
 */
public class MapElement extends QuickReplyElement {
    private final double latitude;
    private final double longitude;

    public MapElement(JSONObject json, QuickReplyElement layout) {
        super(json, layout);
        // A missing or non-numeric coordinate becomes 0, so a map with no position shows 0,0
        // instead of failing.
        this.latitude = json.optDouble("latitude", 0);
        this.longitude = json.optDouble("longitude", 0);
    }

    @Override
    public void render(ViewBuilder builder) {
        builder.visitMap(this);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
