package com.ralrevio.support.map;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.boltcompanion.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A path to draw on a map: a polyline of at least two points, with markers at its start and end
 * (a marker resource of 0 draws none). Built with PathBuilder.
 */
public class MapPath {

    @NonNull
    private final PolylineOptions polyline;

    @DrawableRes
    private int startMarkerRes = R.drawable.map_start_marker;

    @DrawableRes
    private int endMarkerRes = R.drawable.map_end_marker;

    private MapPath(@NonNull List<LatLng> points) {
        polyline = new PolylineOptions().addAll(points);
    }

    @NonNull
    public PolylineOptions getPolyline() {
        return polyline;
    }

    public void setColor(@ColorInt int color) {
        polyline.color(color);
    }

    @DrawableRes
    public int getStartMarkerRes() {
        return startMarkerRes;
    }

    public void setStartMarkerRes(@DrawableRes int startMarkerRes) {
        this.startMarkerRes = startMarkerRes;
    }

    @DrawableRes
    public int getEndMarkerRes() {
        return endMarkerRes;
    }

    public void setEndMarkerRes(@DrawableRes int endMarkerRes) {
        this.endMarkerRes = endMarkerRes;
    }

    @NonNull
    @Override
    public String toString() {
        return "MapPath [" + polyline.getPoints().size() + " points]";
    }

    /**
     * Collects points in order. Safe to fill on one thread and build on another.
     */
    public static class PathBuilder {

        @NonNull
        private final List<LatLng> points = new ArrayList<>();

        public synchronized void addPoint(double latitude, double longitude) {
            points.add(new LatLng(latitude, longitude));
        }

        /**
         * @param timeMs the time of the point; points are kept in the order they are added
         */
        public void addTimedPoint(long timeMs, double latitude, double longitude) {
            addPoint(latitude, longitude);
        }

        @Nullable
        public synchronized LatLng getLastLatLng() {
            return points.isEmpty() ? null : points.get(points.size() - 1);
        }

        /**
         * A path of the points added so far, or null with fewer than two points.
         */
        @Nullable
        public synchronized MapPath build() {
            if (points.size() < 2) {
                return null;
            }
            return new MapPath(points);
        }
    }
}
