/*
 * An image element that stores only its url. Loading the url is left to the action listener's
 * loadImage or onImageLoaded.
 */
package com.evdedex.lp_structured_content.model.content.elements.basic;

import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.view.builder.ViewBuilder;

import org.json.JSONObject;

/**
 * An image: {"type": "image", "url", "click"}.
 */
public class ImageElement extends QuickReplyElement {
    private final String url;

    public ImageElement(JSONObject json, QuickReplyElement layout) {
        super(json, layout);
        // A missing url is "", which is what the image loader receives.
        this.url = json.optString("url");
    }

    @Override
    public void render(ViewBuilder builder) {
        builder.visitImage(this);
    }

    public String getUrl() {
        return url;
    }
}
