/*
 * Stand-in for Google's maps library, written for this project from the calls MapActivity makes
 * (that library is not served from any registry the project reaches). It renders nothing: the map
 * keeps the markers and camera it is given and lists them as text in a plain view.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    /** Hues in degrees on the colour wheel. */
    public static final float HUE_GREEN = 120f;
    public static final float HUE_AZURE = 210f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
