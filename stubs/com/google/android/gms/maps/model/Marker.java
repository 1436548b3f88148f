/*
 * Stand-in for Google Maps' Marker (see com.google.android.gms.maps.MapView).
 */
package com.google.android.gms.maps.model;

public class Marker {
    public final LatLng position;
    public String title;

    public Marker(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
