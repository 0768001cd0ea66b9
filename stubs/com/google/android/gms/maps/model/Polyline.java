// Stand-in for Google Maps (play-services-maps): a polyline on a GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;
import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final GoogleMap map;
    private final PolylineOptions options;
    private final List<LatLng> points;

    /** Made by GoogleMap.addPolyline. */
    public Polyline(PolylineOptions options, GoogleMap map) {
        this.options = options;
        this.map = map;
        points = new ArrayList<>(options.getPoints());
    }

    public List<LatLng> getPoints() { return new ArrayList<>(points); }
    /**
     * Width, colour and caps are read from the options on each call, so later changes to those
     * options show here, unlike the library's polyline.
     */
    public float getWidth() { return options.getWidth(); }
    public int getColor() { return options.getColor(); }
    public Cap getStartCap() { return options.getStartCap(); }
    public Cap getEndCap() { return options.getEndCap(); }

    public void remove() {
        map.remove(this);
    }
}
