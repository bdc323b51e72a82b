/*
 * Holds one immutable location fix: a time in milliseconds, latitude and longitude in degrees, and
 * optional bearing, altitude and horizontal and vertical accuracy. Each optional value is a boxed
 * field where null means unknown. The static factories leave every optional value null, and the
 * *Or accessors replace a null with the caller's default. toCruxLocation and fromCruxLocation
 * convert to and from CruxLocation, carrying only some of the fields.
 */
package app.geo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.location.CruxLocation;

public class LocationSample {

    private final long timeMs;
    private final double latDeg;
    private final double lonDeg;
    /**
     * Boxed types let null mean the value was not reported, which is different from a real zero.
     */
    @Nullable private final Float bearing;
    @Nullable private final Double altitude;
    @Nullable private final Float horAcc;
    @Nullable private final Float vertAcc;

    public LocationSample(long timeMs, double latDeg, double lonDeg, @Nullable Float bearing, @Nullable Double altitude, @Nullable Float horAcc, @Nullable Float vertAcc) {
        this.timeMs = timeMs;
        this.latDeg = latDeg;
        this.lonDeg = lonDeg;
        this.bearing = bearing;
        this.altitude = altitude;
        this.horAcc = horAcc;
        this.vertAcc = vertAcc;
    }

    @NonNull
    public static LocationSample fromCruxLocation(@NonNull CruxLocation cruxLocation) {
        // Only the time, latitude and longitude are copied, so every optional field of the result
        // is null.
        long timeMs = cruxLocation.getAbsTimeMs(0L);
        double latDeg = cruxLocation.getLatDeg();
        double lonDeg = cruxLocation.getLonDeg();
        return LocationSample.of(timeMs, latDeg, lonDeg);
    }

    @NonNull
    public static LocationSample of(long timeMs, double latDeg, double lonDeg) {
        return new LocationSample(timeMs, latDeg, lonDeg, null, null, null, null);
    }

    @NonNull
    public static LocationSample withBearing(long timeMs, double latDeg, double lonDeg, @Nullable Float bearingDeg) {
        return new LocationSample(timeMs, latDeg, lonDeg, bearingDeg, null, null, null);
    }

    @NonNull
    public CruxLocation toCruxLocation() {
        CruxLocation cruxLocation = new CruxLocation(latDeg, lonDeg);
        // Integer division drops the sub-second part, so 1500 ms becomes 1 s. Bearing is not
        // passed on; altitude and the accuracies are set only when present.
        cruxLocation.setAbsTimeSec(timeMs/1000);
        if (altitude != null) {
            cruxLocation.setAltitudeM(altitude);
        }
        if (horAcc != null) {
            cruxLocation.setHorAccM(horAcc);
        }
        if (vertAcc != null) {
            cruxLocation.setVertAccM(vertAcc);
        }
        return cruxLocation;
    }

    public double altitudeOr(double defaultValue) {
        return (altitude != null) ? altitude : defaultValue;
    }

    @Nullable
    public Double getAltitude() {
        return altitude;
    }

    public float bearingOr(float defaultValue) {
        return (bearing != null) ? bearing : defaultValue;
    }

    @Nullable
    public Float getBearing() {
        return bearing;
    }
    
    @Nullable
    public Float getHorAcc() {
        return horAcc;
    }

    public double getLatDeg() {
        return latDeg;
    }

    public double getLonDeg() {
        return lonDeg;
    }

    public long getTimeMs() {
        return timeMs;
    }
    
    public double getTimeSec() {
        // Dividing by a double keeps the fraction, so 1500 ms gives 1.5 s.
        return timeMs / 1000d;
    }

    @Nullable
    public Float getVertAcc() {
        return vertAcc;
    }
    
    @NonNull @Override public String toString() {
        // Prints only the time and position; the optional fields are left out.
        return "StdLocation [" + timeMs + " lat=" + latDeg + " lon=" + lonDeg + "]";
    }
}
