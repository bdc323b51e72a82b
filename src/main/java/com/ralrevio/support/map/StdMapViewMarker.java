/*
 * Wraps one map marker: its id, the MarkerOptions used to create it and, once placed, the Mapbox
 * Marker itself. Position reads and updates go to the placed marker when there is one and to the
 * options otherwise. A wanted flag lets owners mark a marker as unwanted, after which location
 * updates are refused.
 */
package com.ralrevio.support.map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;

import app.log.Log2;

class StdMapViewMarker {

    @NonNull
    private static final String TAG = "StdMapViewMarker";

    private final @NonNull String id;

    /**
     * The options are kept so the icon and position can be updated before and after the marker
     * is placed on the map.
     */
    private final @NonNull MarkerOptions options;

    /**
     * Null until setMapMarker is called; while null, the options alone hold the position.
     */
    private @Nullable Marker mapMarker = null;

    @NonNull
    private String name; // For logging  

    /**
     * Starts true; once false, updateLocation refuses to change anything.
     */
    private boolean wanted = true;

    StdMapViewMarker(@NonNull String id, @NonNull MarkerOptions options) {
        super();
        this.id = id;
        this.options = options;
        name = "StdMapViewMarker-" + id;
    }

    public @Nullable Icon getIcon() {
        return options.getIcon();
    }

    public @Nullable Marker getMarker() {
        return mapMarker;
    }

    public @NonNull String getId() {
        return id;
    }

    public @NonNull MarkerOptions getOptions() {
        return options;
    }

    /**
     * Prefers the placed marker's position, since that reflects moves made after placement;
     * otherwise falls back to the options.
     */
    @Nullable
    LatLng getPosition() {
        if (mapMarker != null) {
            return mapMarker.getPosition();
        } else {
            return options.getPosition();
        }
    }

    boolean isSamePositionAs(@NonNull StdMapViewMarker other) {
        LatLng latLng = getPosition();
        LatLng latLng1 = other.getPosition();
        // If either position is unknown the markers count as different, even when both are null.
        if (latLng != null && latLng1 != null) {
            return latLng.equals(latLng1);
        }

        return false;
    }

    public boolean isWanted() {
        return wanted;
    }

    public void setIcon(@NonNull Icon icon) {
        options.setIcon(icon);
    }

    /**
     * @param latLng the new position
     * @return true if there is no map marker yet, false otherwise or if the marker is unwanted
     */
    public boolean updateLocation(@NonNull LatLng latLng) {
        if (!wanted) {
            Log2.error(name, "setLocation called on unwanted marker");
            return false;
        }

        // The options are always updated, so they stay in step with the placed marker.
        options.setPosition(latLng);

        // True tells the caller the marker is not on the map yet; a placed marker is moved in
        // place and returns false.
        if (mapMarker == null) {
            return true;
        } else {
            mapMarker.setPosition(latLng);
            return false;
        }
    }

    public void setMapMarker(Marker mapMarker) {
        this.mapMarker = mapMarker;
    }

    public void setWanted(boolean wanted) {
        this.wanted = wanted;
    }

    @Override
    @NonNull
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("StdMapViewMarker");
        sb.append(" [");
        sb.append(id);
        sb.append(" ");
        sb.append(getPosition());
        sb.append("]");

        return sb.toString();
    }
}
