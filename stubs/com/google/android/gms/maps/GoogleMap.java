/*
 * Stand-in for Google Maps' GoogleMap (see MapView): it keeps what it is given and redraws its view.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    final UiSettings uiSettings = new UiSettings();
    CameraUpdate camera;
    int mapType;
    OnMarkerClickListener markerClickListener;
    private final View view;

    GoogleMap(View view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the position carries over to the marker in this stub, while Google Maps also takes
        // the title, snippet, icon and other options.
        Marker marker = new Marker(options.position);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.invalidate();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setContentDescription(String description) {
        view.setContentDescription(description);
    }
}
