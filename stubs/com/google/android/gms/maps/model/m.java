/*
 * Stand-in for Google Maps' MarkerOptions (see com.google.android.gms.maps.MapView): x = position.
 */
package com.google.android.gms.maps.model;

public class m {
    public LatLng position;

    public m x(LatLng position) {
        this.position = position;
        return this;
    }
}
