/*
 * Stand-in for Google Maps' CameraUpdateFactory (see MapView): d = newLatLngZoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class b {
    private b() {
    }

    public static CameraUpdate d(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
