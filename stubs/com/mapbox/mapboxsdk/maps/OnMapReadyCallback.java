// Stand-in for Mapbox OnMapReadyCallback: told when the stand-in map is ready.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
