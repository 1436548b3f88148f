/*
 * Base of every structured-content element. It reads the fields that every kind shares: type,
 * tooltip, accessibility text and the click's actions and metadata. It also keeps a link to the
 * holding element. Subclasses read their own fields and implement render by calling the builder's
 * matching visit method. The edge flags are public and mutable. A builder sets them through
 * setEdges before it styles the element's view.
 */
package com.evdedex.lp_structured_content.model.content.elements;

import com.evdedex.lp_structured_content.model.content.Action;
import com.evdedex.lp_structured_content.view.builder.ViewBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * An element of structured content, made from its JSON object ({"type", "tooltip",
 * "contentDescription", "click": {"actions": [..], "metadata": [..]}}). render hands it to the
 * builder's visit method for its kind. The edge flags tell which sides of the element lie on the
 * edge of the layout that holds it; they shape its corners and margins.
 */
public abstract class QuickReplyElement {
    /**
     * Public and false until setEdges runs, so an element that nobody places counts as having no
     * edges.
     */
    public boolean left;
    public boolean top;
    public boolean right;
    public boolean bottom;
    private final String type;
    private final QuickReplyElement layout;
    private final String title;
    private final String contentDescription;
    private final List<Action> actions;
    private final JSONArray metadata;

    /**
     * A click object without "actions" gives an empty list, not null. Builders test for null, so
     * such an element still gets a click listener. A missing "click" leaves both actions and
     * metadata null.
     */
    protected QuickReplyElement(JSONObject json, QuickReplyElement layout) {
        this.type = json.optString("type");
        this.layout = layout;
        this.title = json.optString("tooltip");
        this.contentDescription = json.optString("contentDescription");
        JSONObject click = json.optJSONObject("click");
        this.actions = click == null ? null : Action.parseAll(click.optJSONArray("actions"));
        this.metadata = click == null ? null : click.optJSONArray("metadata");
    }

    public abstract void render(ViewBuilder builder);

    /**
     * The parameters come in the order right, top, left, bottom. That differs from the order of
     * the fields, so callers must keep to it.
     */
    public void setEdges(boolean right, boolean top, boolean left, boolean bottom) {
        this.right = right;
        this.top = top;
        this.left = left;
        this.bottom = bottom;
    }

    public String getType() {
        return type;
    }

    /**
     * The element that holds this one (a layout, a carousel or quick replies), or null for the root.
     */
    public QuickReplyElement getLayout() {
        return layout;
    }

    public String getTitle() {
        return title;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    /**
     * The actions of a click in their order, or null when the element has no click.
     */
    public List<Action> getActions() {
        return actions;
    }

    public JSONArray getMetadata() {
        return metadata;
    }
}
