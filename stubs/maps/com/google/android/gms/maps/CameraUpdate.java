/*
 * Stand-in for Google's maps library, written for this project from the calls MapActivity makes
 * (that library is not served from any registry the project reaches). It renders nothing: the map
 * keeps the markers and camera it is given and lists them as text in a plain view.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a point, to a zoom level or to fit bounds with a padding in pixels. */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
