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
    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** The position. */
    public LatLng getPosition() {
        return position;
    }

    /** Sets the icon. */
    public MarkerOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }

    /** Sets the icon. */
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    /** The icon. */
    public Icon getIcon() {
        return icon;
    }

    /** Sets the title. */
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /** Sets the snippet. */
    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    @Override
    public String toString() {
        return "MarkerOptions [position=" + position + ", title=" + title + "]";
    }
}
