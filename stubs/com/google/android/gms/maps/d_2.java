/*
 * Stand-in for Google Maps' MapsInitializer (see MapView): a = initialize, which the stand-in's
 * maps do not need; it answers success (0).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class d_2 {
    private d_2() {
    }

    public static int a(Context context) {
        return 0;
    }
}
