// Stand-in for Mapbox PolylineOptions: points, color and width of a line to add; it holds the line that the map shows.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

public class PolylineOptions {
    private final Polyline polyline = new Polyline();

    public Polyline getPolyline() {
        return polyline;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            polyline.addPoint(point);
        }
        return this;
    }

    public PolylineOptions color(int color) {
        polyline.setColor(color);
        return this;
    }

    public List<LatLng> getPoints() {
        return polyline.getPoints();
    }

    @Override
    public String toString() {
        return "PolylineOptions [" + polyline.getPoints().size() + " points]";
    }
}
