// Stand-in for Mapbox Polyline: a line of points placed on the stand-in map.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private List<LatLng> points = new ArrayList<>();
    private int color = 0xFF000000;
    private float width = 10f;

    Polyline() {
    }

    /** The points; changes show after setPoints. */
    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    void addPoint(LatLng point) {
        points.add(point);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "Polyline [" + points.size() + " points]";
    }
}
