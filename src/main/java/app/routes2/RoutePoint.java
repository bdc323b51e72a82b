/*
 * Stores a route point as a GeoLocation plus a flag recording whether its elevation is real, and
 * keeps an optional fallback altitude separately. The altitude getters read the elevation only
 * when the flag is set, so a location built without elevation never reports one. withAltitude
 * replaces the location in place and sets the flag.
 */
package app.routes2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.GeoLocation;

public class RoutePoint {

    @NonNull
    private GeoLocation location;
    /**
     * False means the location's elevation must not be read as an altitude.
     */
    private boolean hasAltitude;
    /**
     * Stays null until it is set, and only getFallbackAltitudeOr reads it.
     */
    private Double fallbackAltitude;


    public RoutePoint(double latitude, double longitude) {
        this.location = new GeoLocation(latitude, longitude);
        this.hasAltitude = false;
    }

    /**
     * Returns the given default when no altitude was supplied; for example, getAltitudeOr(0) on a
     * point built from latitude and longitude alone gives 0.
     */
    public double getAltitudeOr(double altOr) {
        return hasAltitude ? location.getElevation() : altOr;
    }

    @Nullable
    public Double getAltitude() {
        return hasAltitude ? Double.valueOf(location.getElevation()) : null;
    }

    @NonNull
    public GeoLocation getLocation() {
        return location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public void setFallbackAltitude(double fallbackAltitude) {
        this.fallbackAltitude = fallbackAltitude;
    }

    /**
     * When no fallback is set, the int default is returned, widened to double.
     */
    public double getFallbackAltitudeOr(int defaultAltitudeFromUserMassProfile) {
        return fallbackAltitude != null ? fallbackAltitude : defaultAltitudeFromUserMassProfile;
    }

    /**
     * Changes this point rather than making a copy, and returns the same instance so calls can be
     * chained.
     */
    @NonNull
    public RoutePoint withAltitude(double altitude) {
        location = new GeoLocation(location.getLatitude(), location.getLongitude(), altitude);
        hasAltitude = true;
        return this;
    }

    public RoutePoint(double latitude, double longitude, @Nullable Double altitude) {
        if (altitude != null) {
            this.location = new GeoLocation(latitude, longitude, altitude);
            this.hasAltitude = true;
        } else {
            this.location = new GeoLocation(latitude, longitude);
        }
    }

    public RoutePoint(double latitude, double longitude, @Nullable Double altitude, @Nullable Double fallbackAltitude) {
        if (altitude != null) {
            this.location = new GeoLocation(latitude, longitude, altitude);
            this.hasAltitude = true;
        } else {
            this.location = new GeoLocation(latitude, longitude);
        }
        this.fallbackAltitude = fallbackAltitude;
    }

    /**
     * The flag is taken as given, so it must agree with whether the location carries an elevation.
     */
    public RoutePoint(@NonNull GeoLocation location, boolean hasAltitude) {
        this.location = location;
        this.hasAltitude = hasAltitude;
    }
}
