/*
 * Drawable resource ids for structured content backgrounds: one each for the border, the drop
 * shadow and the button shape.
 */
package com.evdedex.lp_structured_content;

/**
 * Backgrounds of layouts (border, drop shadow) and buttons (a shape).
 */
public final class DrawableIds {
    public static final int border = R.drawable.lp_sc_border;
    public static final int dropShadow = R.drawable.lp_sc_drop_shadow;
    public static final int buttonBackground = R.drawable.lp_sc_button_background;
}
