/*
 * Stand-in for Google Maps' LatLng (see com.google.android.gms.maps.MapView).
 */
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Not clamped or wrapped, unlike Google's.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
