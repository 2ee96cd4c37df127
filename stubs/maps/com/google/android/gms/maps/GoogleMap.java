/*
 * Stand-in for Google's maps library, written for this project from the calls MapActivity makes
 * (that library is not served from any registry the project reaches). It renders nothing: the map
 * keeps the markers and camera it is given and lists them as text in a plain view.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Keeps markers and camera and lists them, one line each, in the fragment's view. A long press on
 * that view presses the point at the camera's target (the last point the camera was moved to).
 */
public class GoogleMap {

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final ArrayList<MarkerOptions> markers = new ArrayList<>();
    private LatLng target;
    private float zoom = 2;
    private LatLngBounds bounds;
    private int padding;
    private boolean myLocationEnabled;
    private OnMapLongClickListener longClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private TextView view;

    void attach(TextView view) {
        this.view = view;
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (longClickListener == null || target == null) return false;
                longClickListener.onMapLongClick(target);
                return true;
            }
        });
        render();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        render();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        render();
    }

    public void clear() {
        markers.clear();
        render();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
        bounds = update.bounds != null ? update.bounds : update.target != null ? null : bounds;
        padding = update.padding;
        render();
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    private void render() {
        if (view == null) return;
        StringBuilder sb = new StringBuilder("camera: ");
        sb.append(bounds != null ? bounds + " padding " + padding : target + " zoom " + zoom);
        if (myLocationEnabled) sb.append("\nmy location");
        for (MarkerOptions m : markers) sb.append("\nmarker: ").append(m);
        view.setText(sb.toString());
    }
}
