// Stand-in for the Mapbox SDK entry point: no map service is reached, so there is no access token.
package com.mapbox.mapboxsdk;

public final class Mapbox {
    private Mapbox() {
    }

    public static String getAccessToken() {
        return null;
    }
}
