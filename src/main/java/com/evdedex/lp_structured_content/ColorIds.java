/*
 * Colour resource ids for structured content. Each field holds an id that must be resolved against
 * a context, not a colour value.
 */
package com.evdedex.lp_structured_content;

/**
 * Colours of the content's buttons, borders and element backgrounds.
 */
public final class ColorIds {
    public static final int defaultButtonBorder = R.color.lp_sc_default_button_border;
    public static final int defaultButtonBackground = R.color.lp_sc_default_button_background;
    public static final int border = R.color.lp_sc_border;
    public static final int elementBackground = R.color.lp_sc_element_background;
}
