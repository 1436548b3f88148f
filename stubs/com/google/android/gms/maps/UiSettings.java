/*
 * Stand-in for Google Maps' UiSettings (see MapView): j = setMapToolbarEnabled.
 */
package com.google.android.gms.maps;

public class UiSettings {
    boolean mapToolbarEnabled = true;

    public void j(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
