// Stand-in for Mapbox MarkerOptions: position, title and icon of a marker to add.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerOptions {
    private LatLng position;
    private Icon icon;
    private String title;
    private String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** Sets the position. */
    public MarkerOptions d(LatLng position) {
        return position(position);
    }

    /** Sets the position. */
    public void g(LatLng position) {
        this.position = position;
    }

    /** The position. */
    public LatLng m() {
        return position;
    }

    /** Sets the icon. */
    public MarkerOptions c(Icon icon) {
        this.icon = icon;
        return this;
    }

    /** Sets the icon. */
    public void f(Icon icon) {
        this.icon = icon;
    }

    /** The icon. */
    public Icon l() {
        return icon;
    }

    /** Sets the title. */
    public MarkerOptions i(String title) {
        this.title = title;
        return this;
    }

    /** Sets the snippet. */
    public MarkerOptions k(String snippet) {
        this.snippet = snippet;
        return this;
    }

    @Override
    public String toString() {
        return "MarkerOptions [position=" + position + ", title=" + title + "]";
    }
}
