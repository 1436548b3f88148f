/*
 * Stand-in for Google Maps' MapView (play-services-maps needs Google Play services, which these
 * machines lack). Its map is ready at once and keeps its markers and camera; the view draws a plain placeholder: a pale
 * green field with a red dot for each marker, placed around the camera's target at its zoom.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setColor(Color.rgb(0xD9, 0x30, 0x25));
    }

    /**
     * Does nothing here; the real view needs it.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    /**
     * The callback runs inside this call, before getMapAsync returns; Google Maps calls it later,
     * once the map has loaded.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xCE, 0xEA, 0xD6));
        CameraUpdate camera = map.camera;
        // Pixels per degree at the camera's zoom: the world is 256 dp wide at zoom 0.
        float scale = camera == null ? 0 : (float) (256 * Math.pow(2, camera.zoom) / 360) * getResources().getDisplayMetrics().density;
        for (Marker marker : map.markers) {
            float x = getWidth() / 2f + (camera == null ? 0 : (float) (marker.position.longitude - camera.target.longitude) * scale);
            float y = getHeight() / 2f - (camera == null ? 0 : (float) (marker.position.latitude - camera.target.latitude) * scale);
            canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, markerPaint);
        }
    }
}
