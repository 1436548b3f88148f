/*
 * Stand-in for Google Maps' Marker (see com.google.android.gms.maps.MapView): o = setTitle.
 */
package com.google.android.gms.maps.model;

public class l {
    public final LatLng position;
    public String title;

    public l(LatLng position) {
        this.position = position;
    }

    public void o(String title) {
        this.title = title;
    }
}
