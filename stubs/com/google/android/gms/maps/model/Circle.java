// Stand-in for Google Maps (play-services-maps): a circle on a GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Circle {
    private final GoogleMap map;
    /**
     * Reads live from its options, so changing them later alters this circle, unlike the real one.
     */
    private final CircleOptions options;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options, GoogleMap map) {
        this.options = options;
        this.map = map;
    }

    public LatLng getCenter() { return options.getCenter(); }
    public double getRadius() { return options.getRadius(); }
    public float getStrokeWidth() { return options.getStrokeWidth(); }
    public int getStrokeColor() { return options.getStrokeColor(); }
    public int getFillColor() { return options.getFillColor(); }

    public void remove() {
        map.remove(this);
    }
}
