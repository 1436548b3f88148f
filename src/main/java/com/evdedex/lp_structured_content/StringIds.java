/*
 * String resource ids for structured content: accessibility prefixes for quick replies, text,
 * images and maps, and the title of the map marker.
 */
package com.evdedex.lp_structured_content;

/**
 * Texts of the content: accessibility prefixes and the map marker's title.
 */
public final class StringIds {
    public static final int quickRepliesDescription = R.string.lp_sc_quick_replies_description;
    public static final int mapMarkerTitle = R.string.lp_sc_map_marker_title;
    public static final int textDescription = R.string.lp_sc_text_description;
    public static final int imageDescription = R.string.lp_sc_image_description;
    public static final int mapDescription = R.string.lp_sc_map_description;
}
