// Stand-in for Mapbox Marker: a marker placed on the stand-in map.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    private LatLng position;
    private Icon icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    /** Moves the marker. */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return "Marker [position[" + position + "]]";
    }
}
