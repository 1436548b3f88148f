/*
 * Resource ids for structured content sizes: an element margin, row spacing, the four corner radii
 * of a rounded shape, two scales and one fraction.
 */
package com.evdedex.lp_structured_content;

/**
 * Sizes of the content: dimens, two float scales (a share of the screen's width) and the
 * carousel's page width (a fraction).
 */
public final class ContentDimenIds {
    public static final int buttonBorderWidth = R.dimen.lp_sc_button_border_width;
    public static final int elementMargin = R.dimen.lp_sc_element_margin;
    public static final int bottomLeftRadius = R.dimen.lp_sc_bottom_left_radius;
    public static final int topLeftRadius = R.dimen.lp_sc_top_left_radius;
    public static final int topRightRadius = R.dimen.lp_sc_top_right_radius;
    public static final int bottomRightRadius = R.dimen.lp_sc_bottom_right_radius;
    public static final int rowSpacing = R.dimen.lp_sc_row_spacing;
    /**
     * These two are plain numbers kept in dimen resources, so they are read as floats rather than
     * as pixel sizes.
     */
    public static final int containerScale = R.dimen.lp_sc_container_scale;
    public static final int wideContentScale = R.dimen.lp_sc_wide_content_scale;
    /**
     * A fraction resource is read with Resources.getFraction, which multiplies the stored fraction
     * by the base values passed in.
     */
    public static final int pageWidthFraction = R.fraction.lp_sc_page_width;
}
