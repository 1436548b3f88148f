package com.evdedex.lp_structured_content.view;

import com.evdedex.lp_structured_content.model.content.Action;

import org.json.JSONArray;

import java.util.List;

/**
 * Told of a click on an element or a quick reply that has a click.
 */
public interface ActionCallback {
    /**
     * @param actions  the click's actions in their order (publishText, link, navigate)
     * @param metadata the click's metadata, or null
     */
    void onActionClick(List<Action> actions, JSONArray metadata);
}
