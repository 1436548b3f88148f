/*
 * Stand-in for Google Maps' MapsInitializer (see MapView): initialize, which the stand-in's maps
 * do not need, answers success (0).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        // Never fails, unlike the real one.
        return 0;
    }
}
