/*
 * Turns the JSON actions of a click into Action objects and gives the view intent for links and
 * navigations. parseAll keeps only the three known types and keeps their order. A publishText
 * action has no intent, so getIntent returns null for it and its text is sent through getText.
 * QuickReplyElement builds its actions here. ActionCallback hands them on as one list per click.
 */
package com.evdedex.lp_structured_content.model.content;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One action of a click: publishText {"text"} sends the text as the consumer's message, link
 * {"url"} opens the URL, navigate {"latitude", "longitude"} opens a navigation to the place.
 */
public class Action {
    public static final String PUBLISH_TEXT = "publishText";
    public static final String LINK = "link";
    public static final String NAVIGATE = "navigate";

    private final String type;
    private final String text;
    private final String url;
    private final double latitude;
    private final double longitude;

    /**
     * Every field is read whatever the type. A missing string becomes "" and a missing coordinate
     * becomes 0, so a link's text and a navigation's url stay "".
     */
    private Action(JSONObject json) {
        this.type = json.optString("type");
        this.text = json.optString("text");
        this.url = json.optString("url");
        this.latitude = json.optDouble("latitude", 0);
        this.longitude = json.optDouble("longitude", 0);
    }

    /**
     * The actions of the known types, in their order; others are left out.
     */
    public static List<Action> parseAll(JSONArray array) {
        List<Action> actions = new ArrayList<>();
        // A null array gives an empty list. An entry that is not an object gets type "" and is
        // dropped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            String type = json == null ? "" : json.optString("type");
            if (type.equals(PUBLISH_TEXT) || type.equals(LINK) || type.equals(NAVIGATE)) {
                actions.add(new Action(json));
            }
        }
        return actions;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /**
     * The view intent that a link or a navigation opens; null for publishText.
     */
    public Intent getIntent() {
        if (type.equals(LINK)) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        if (type.equals(NAVIGATE)) {
            // With latitude 32.1 and longitude 34.8 this gives "geo:32.1,34.8?q=32.1,34.8".
            // Missing coordinates give "0.0,0.0".
            String place = latitude + "," + longitude;
            return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + place + "?q=" + place));
        }
        return null;
    }
}
