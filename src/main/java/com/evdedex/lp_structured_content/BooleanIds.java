/*
 * Boolean resource ids, in this package's R, that structured content reads to choose its button
 * colours and borders.
 */
package com.evdedex.lp_structured_content;

/**
 * Switches of the content's buttons: default colours over the elements' own, and borders.
 */
public final class BooleanIds {
    public static final int useDefaultColors = R.bool.lp_sc_use_default_colors;
    public static final int showButtonBorder = R.bool.lp_sc_show_button_border;
    public static final int allowElementColors = R.bool.lp_sc_allow_element_colors;
}
