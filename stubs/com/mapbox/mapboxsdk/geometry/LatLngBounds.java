// Stand-in for Mapbox LatLngBounds: the box between a north/south latitude and an east/west longitude.
package com.mapbox.mapboxsdk.geometry;

/**
 * Orders edges with min and max, so from(10, 5, 20, 0) gives north 20, south 10, east 5, west 0,
 * and the center averages them.
 */
public class LatLngBounds {
    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(Math.max(latNorth, latSouth), Math.max(lonEast, lonWest),
                Math.min(latNorth, latSouth), Math.min(lonEast, lonWest));
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public LatLng getCenter() {
        return new LatLng((latNorth + latSouth) / 2, (lonEast + lonWest) / 2);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds b = (LatLngBounds) o;
        return latNorth == b.latNorth && lonEast == b.lonEast && latSouth == b.latSouth && lonWest == b.lonWest;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(latNorth, lonEast, latSouth, lonWest);
    }

    @Override
    public String toString() {
        return "N:" + latNorth + "; E:" + lonEast + "; S:" + latSouth + "; W:" + lonWest;
    }
}
