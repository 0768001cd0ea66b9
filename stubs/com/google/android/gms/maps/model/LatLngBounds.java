// Stand-in for Google Maps (play-services-maps): a lat/lng rectangle and its builder.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * Unchecked here; the real constructor throws if south lies above north.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public LatLng getCenter() {
        double east = northeast.longitude >= southwest.longitude ? northeast.longitude : northeast.longitude + 360.0;
        return new LatLng((southwest.latitude + northeast.latitude) / 2.0, (southwest.longitude + east) / 2.0);
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        private double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            // Plain min and max; the real builder may wrap across the antimeridian.
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (south > north) throw new IllegalStateException("no point was included");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
