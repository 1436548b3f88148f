/*
 * Stand-in for Google Maps' MarkerOptions (see com.google.android.gms.maps.MapView).
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {
    public LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
