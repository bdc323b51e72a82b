/*
 * Immutable copy of one navigator state's figures, built by CrumbNavigator.getSnapshot under its
 * state lock so that all fields describe the same moment.
 */
package app.routes2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.Distance;
import app.units.TimeInstant;

/**
 * Snapshot of the current state of a navigator.
 */
public class NavigatorSnapshot {

    @NonNull
    private final TimeInstant time;

    /**
     * Holds the state's distance figure: the distance to the start before the route begins, and
     * the along-route position once on it.
     */
    @NonNull
    private final Distance location;

    private final int index;

    private final double latitude;

    private final double longitude;

    /**
     * The state's toString, such as NEAR or ON_APPROACH.
     */
    private final String name;

    /**
     * Null unless the snapshot was taken in the VERY_NEAR state after it handled a fix closer than
     * 250 m.
     */
    @Nullable
    private final Boolean movingTowardsStart;

    @NonNull
    private final CrumbNavigator.Proximity proximity;

    NavigatorSnapshot(String name, @Nullable Boolean movingTowardsStart, @NonNull TimeInstant time, @NonNull Distance location, int index, double latitude, double longitude, @NonNull CrumbNavigator.Proximity proximity) {
        this.name = name;
        this.time = time;
        this.location = location;
        this.index = index;
        this.latitude = latitude;
        this.longitude = longitude;
        this.movingTowardsStart = movingTowardsStart;
        this.proximity = proximity;
    }

    @NonNull
    public Distance getLocation() {
        return location;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getIndex() {
        return index;
    }

    @NonNull
    public CrumbNavigator.Proximity getProximity() {
        return proximity;
    }

    public boolean isFar() {
        return proximity.isFar();
    }

    /**
     * True for both the VERY_NEAR and the ON_APPROACH states, which share this proximity.
     */
    public boolean isVeryNear() {
        return proximity.isVeryNear();
    }

    @Nullable
    public String getName() {
        return name;
    }

    @NonNull
    public TimeInstant getTime() {
        return time;
    }

    @Nullable
    public Boolean getMovingTowardsStart() {
        return movingTowardsStart;
    }
}
