// Stand-in for Mapbox Position: a longitude/latitude pair.
package com.mapbox.services.commons.models;

public class Position {
    private final double longitude;
    private final double latitude;

    private Position(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /** A position from longitude and latitude. */
    public static Position fromCoordinates(double longitude, double latitude) {
        return new Position(longitude, latitude);
    }

    @Override
    public String toString() {
        return "Position [longitude=" + longitude + ", latitude=" + latitude + "]";
    }
}
