// Stand-in for Mapbox UiSettings: the gesture and ornament switches of the stand-in map.
package com.mapbox.mapboxsdk.maps;

public class UiSettings {
    private boolean logoEnabled = true;
    private boolean attributionEnabled = true;
    private boolean rotateGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;

    /** Shows or hides the logo. */
    public void setLogoEnabled(boolean enabled) {
        logoEnabled = enabled;
    }

    /** Shows or hides the attribution. */
    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }

    /** Enables rotate gestures. */
    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    /** Enables scroll gestures. */
    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    /** Enables tilt gestures. */
    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    /** Enables zoom gestures. */
    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
