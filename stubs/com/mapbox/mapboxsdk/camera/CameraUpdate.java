// Stand-in for Mapbox CameraUpdate: a camera move to a point (and zoom) or to fit a box.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class CameraUpdate {
    private final LatLng target;
    private final Double zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Double zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The new camera target: the point, or the middle of the box. */
    public LatLng getTarget() {
        return bounds != null ? bounds.getCenter() : target;
    }

    /** The new zoom, or null to keep the current one. */
    public Double getZoom() {
        return zoom;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public int getPadding() {
        return padding;
    }
}
