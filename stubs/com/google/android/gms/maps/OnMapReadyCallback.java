/*
 * Stand-in for Google Maps' map-ready callback (see MapView): handed the map at once.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
