/*
 * Builds the element tree of structured content by reading each JSON object's "type" and calling
 * the matching element constructor. The layout, carousel and quick-reply constructors call
 * parseAll on their children and pass themselves as the holder. That recursion links every element
 * to its parent through getLayout. Objects of an unknown type are logged and dropped, so they
 * never reach the tree, and neither do entries that are not objects.
 */
package com.evdedex.lp_structured_content.model.content;

import com.evdedex.lp_structured_content.logging.LogSink;
import com.evdedex.lp_structured_content.model.content.elements.QuickReplyElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.ButtonElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.ImageElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.MapElement;
import com.evdedex.lp_structured_content.model.content.elements.basic.TextElement;
import com.evdedex.lp_structured_content.model.content.elements.complex.CarouselElement;
import com.evdedex.lp_structured_content.model.content.elements.complex.LayoutElement;
import com.evdedex.lp_structured_content.model.content.elements.complex.QuickRepliesModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the element tree of structured content (a RichContentEvent's "content", or its
 * "quickReplies") from its JSON.
 */
public final class ContentParser {
    private ContentParser() {
    }

    /**
     * The element of the object's type, or null for an unknown type.
     */
    public static QuickReplyElement parse(JSONObject json) {
        // Passing null as the holder makes the element a root: its getLayout returns null.
        return parse(json, null);
    }

    public static QuickReplyElement parse(JSONObject json, QuickReplyElement layout) {
        String type = json.optString("type");
        // "vertical" and "horizontal" share LayoutElement. It tells the two apart by reading
        // "type" itself.
        switch (type) {
            case "text":
                return new TextElement(json, layout);
            case "button":
                return new ButtonElement(json, layout);
            case "image":
                return new ImageElement(json, layout);
            case "map":
                return new MapElement(json, layout);
            case "vertical":
            case "horizontal":
                return new LayoutElement(json, layout);
            case "carousel":
                return new CarouselElement(json, layout);
            case "quickReplies":
                return new QuickRepliesModel(json, layout);
            default:
                // Returning null lets parseAll skip the element. A direct call to parse must
                // handle null itself.
                LogSink.Logger.error("ContentParser", "Unknown element type: " + type);
                return null;
        }
    }

    /**
     * The elements of the array that are objects of a known type, in their order.
     */
    public static List<QuickReplyElement> parseAll(JSONArray array, QuickReplyElement layout) {
        List<QuickReplyElement> elements = new ArrayList<>();
        // A null or missing array gives an empty list. Entries that are not objects are skipped
        // silently, while unknown types are skipped after being logged.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Each child gets the same holder, so all siblings share one parent.
            QuickReplyElement element = json == null ? null : parse(json, layout);
            if (element != null) {
                elements.add(element);
            }
        }
        return elements;
    }
}
