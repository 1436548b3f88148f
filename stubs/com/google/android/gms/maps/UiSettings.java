/*
 * Stand-in for Google Maps' UiSettings (see MapView).
 */
package com.google.android.gms.maps;

public class UiSettings {
    boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        // Only stored; nothing shows.
        mapToolbarEnabled = enabled;
    }
}
