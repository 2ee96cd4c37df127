/*
 * Stand-in for Google's maps library, written for this project from the calls MapActivity makes
 * (that library is not served from any registry the project reaches). It renders nothing: the map
 * keeps the markers and camera it is given and lists them as text in a plain view.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The map's fragment: its view is a plain TextView listing what the map holds. */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        map.attach(view);
        return view;
    }

    /** Hands the map to the callback later on the main thread, as a map that has to load would. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
