/*
 * Holds the integer resource id for the maps' zoom level.
 */
package com.evdedex.lp_structured_content;

/**
 * The maps' zoom level.
 */
public final class IntegerIds {
    public static final int mapZoom = R.integer.lp_sc_map_zoom;
}
