/*
 * View ids that structured content code finds in its inflated layouts: the quick reply containers,
 * the button text, image and map views, and the separatedItem root marker.
 */
package com.evdedex.lp_structured_content;

/**
 * View ids of the content's layouts. separatedItem marks the roots of buttons, images and maps,
 * which get a separator before them in a layout.
 */
public final class LayoutIds {
    public static final int quickRepliesScroll = R.id.lp_sc_quick_replies_scroll;
    public static final int quickRepliesLayout = R.id.lp_sc_quick_replies_layout;
    public static final int separatedItem = R.id.lp_sc_separated_item;
    public static final int buttonText = R.id.lp_sc_button_text;
    public static final int image = R.id.lp_sc_image;
    public static final int map = R.id.lp_sc_map;
}
