/*
 * Stand-in for Google Maps' GoogleMap (see MapView), under its caller's short names: u = setMapType,
 * k = getUiSettings, b = addMarker, n = moveCamera, F = setOnMarkerClickListener,
 * q = setContentDescription. It keeps what it is given and redraws its view.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.l;
import com.google.android.gms.maps.model.m;

import java.util.ArrayList;
import java.util.List;

public class c {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(l marker);
    }

    final List<l> markers = new ArrayList<>();
    final UiSettings uiSettings = new UiSettings();
    CameraUpdate camera;
    int mapType;
    OnMarkerClickListener markerClickListener;
    private final View view;

    c(View view) {
        this.view = view;
    }

    public void u(int mapType) {
        this.mapType = mapType;
    }

    public UiSettings k() {
        return uiSettings;
    }

    public l b(m options) {
        l marker = new l(options.position);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void n(CameraUpdate update) {
        camera = update;
        view.invalidate();
    }

    public void F(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void q(String description) {
        view.setContentDescription(description);
    }
}
