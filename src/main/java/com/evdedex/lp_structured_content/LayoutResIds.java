/*
 * Layout resource ids that structured content inflates. There is one per element type (carousel,
 * horizontal and vertical containers, quick replies and their items, text, button, image and map),
 * plus two separators.
 */
package com.evdedex.lp_structured_content;

/**
 * The layouts of the content's views.
 */
public final class LayoutResIds {
    public static final int carousel = R.layout.lp_sc_carousel;
    public static final int horizontalLayout = R.layout.lp_sc_horizontal_layout;
    public static final int verticalLayout = R.layout.lp_sc_vertical_layout;
    public static final int quickReplies = R.layout.lp_sc_quick_replies;
    public static final int quickReply = R.layout.lp_sc_quick_reply;
    public static final int text = R.layout.lp_sc_text;
    public static final int button = R.layout.lp_sc_button;
    public static final int image = R.layout.lp_sc_image;
    public static final int map = R.layout.lp_sc_map;
    public static final int rowSeparator = R.layout.lp_sc_row_separator;
    public static final int columnSeparator = R.layout.lp_sc_column_separator;
}
