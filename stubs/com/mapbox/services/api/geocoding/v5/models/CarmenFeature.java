// Stand-in for Mapbox CarmenFeature: one geocoding result (name, address and center).
package com.mapbox.services.api.geocoding.v5.models;

public class CarmenFeature {
    private final String text;
    private final String placeName;
    private final String address;
    private final double[] center;

    public CarmenFeature(String text, String placeName, String address, double[] center) {
        this.text = text;
        this.placeName = placeName;
        this.address = address;
        this.center = center;
    }

    public String getText() {
        return text;
    }

    public String getPlaceName() {
        return placeName;
    }

    public String getAddress() {
        return address;
    }

    /** Longitude then latitude. */
    public double[] getCenter() {
        return center;
    }

    @Override
    public String toString() {
        return placeName;
    }
}
