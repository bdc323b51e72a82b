package app.sensor.processor;

import android.location.Location;

import app.averaging.MovingAverage;
import app.units.Pressure;

/**
 * Returns a smoothed altitude and air pressure only after about 55 s of closely spaced, plausible
 * fixes; otherwise null. Every filter uses a 60 s window.
 */
class GradeEstimator {

    @androidx.annotation.Nullable
    private Location lastLocation;

    @androidx.annotation.NonNull
    private final MovingAverage altitudeFilter = new MovingAverage(60 * 1000);
    @androidx.annotation.NonNull
    private final MovingAverage speedFilter = new MovingAverage(60 * 1000);
    @androidx.annotation.NonNull
    private final MovingAverage slopeFilter = new MovingAverage(60 * 1000);
    @androidx.annotation.NonNull
    private final MovingAverage powerFilter = new MovingAverage(60 * 1000);
    @androidx.annotation.NonNull
    private final MovingAverage accuracyFilter = new MovingAverage(60 * 1000);

    private boolean locked = false; // Set once an estimate has been produced
    private double lastAccuracy = 30.0; // Elevation estimate is locked to a specific accuracy

    // =============================================================================================

    /**
     * @return a CalibrationInfo (with altitude AND airPressure) if grade is successfully estimated otherwise null
     */
    @androidx.annotation.Nullable
    public CalibrationInfo estimate(@androidx.annotation.NonNull Location location, double airPressureHectopascals) {
        synchronized (this) {
            // The first fix only primes lastLocation.
            if (lastLocation == null) {
                lastLocation = location;
                return null;
            }

            long newTimeMs = location.getTime();
            long timeDeltaMs = newTimeMs - lastLocation.getTime(); // ms
            double timeDeltaS = timeDeltaMs / 1000.0; // seconds
            double distanceDeltaM = location.distanceTo(lastLocation); // m

            // Named slope but holds ground speed derived from position, in m/s.
            double slope = distanceDeltaM / timeDeltaS;

            lastLocation = location;

            // After a gap over 5 s all filters are cleared. The current fix is still added below
            // and starts the new window.
            if (timeDeltaS > 5) {
                // This is a long delay from the last data point so the data we have is very old
                // and we might have crossed into a different location - better to start over
                altitudeFilter.clear();
                speedFilter.clear();
                slopeFilter.clear();
                powerFilter.clear();
                accuracyFilter.clear();
                lastLocation = null;
            } else if (timeDeltaS == 0) {
                return null;
            } else if (timeDeltaS < 0) {
                return null;
            }

            altitudeFilter.addSample(newTimeMs, location.getAltitude());
            speedFilter.addSample(newTimeMs, location.getSpeed());
            slopeFilter.addSample(newTimeMs, slope);
            accuracyFilter.addSample(newTimeMs, location.getAccuracy());
            powerFilter.addSample(newTimeMs, airPressureHectopascals);

            double dataSpanS = altitudeFilter.getSpan() / 1000.0; // seconds
            // The window must cover at least 55 of its 60 s.
            if (dataSpanS < 55) {
                // Not enough data samples to give good stats
                return null;
            }

            double altitudeMax = altitudeFilter.getMax(100000);
            double altitudeMin = altitudeFilter.getMin(100000);
            double altitudeAvg = altitudeFilter.getAverage(100000);
            double altitudeDelta = altitudeMax - altitudeMin;

            if (altitudeMax > 10000.0 || altitudeMin > 10000.0 || altitudeAvg > 10000.0) {
                return null;
            }

            double speedAvg = speedFilter.getAverage(-1); // m/s
            if (speedAvg < 0) {
                return null;
            }

            double slopeAvg = slopeFilter.getAverage(-1); // m/s
            if (slopeAvg < 0) {
                return null;
            }

            double accuracyAvg = accuracyFilter.getAverage(-1); // m // smaller is more accurate
            if (accuracyAvg < 0) {
                return null;
            }

            double powerAvg = powerFilter.getAverage(-1); // hPa
            if (powerAvg < 0) {
                return null;
            }

            // Example: 5 m/s over 60 s gives 300 m. distanceAlt must then fall between 210 and 390
            // m, or the result is rejected.
            double distance = speedAvg * dataSpanS; // m
            double distanceAlt = slopeAvg * dataSpanS; // m

            // Once locked, only fixes at least as accurate as the last accepted estimate produce a
            // new one.
            if (locked && accuracyAvg > lastAccuracy) {
                return null; // Locked altitude - we won't get a more accurate GPS measurement
            }

            if (altitudeMax - altitudeMin > 50) {
                return null; // This person is flying around. The altitude is very unreliable
            }

            // A 30% cap: over 300 m an altitude spread above 90 m is rejected. The 50 m check
            // above already applies first.
            if (distance > 10 || altitudeDelta > 10) {
                if (altitudeDelta > 0.30 * distance) {
                    return null; // Attached to a plane?
                }
            }

            if (distance > 10 || distanceAlt > 10) {
                if (distanceAlt < 0.70 * distance || distanceAlt > distance * 1.3) {
                    return null; // We are missing significant amounts of data
                }
            }

            // Note: altitude from Android is in meters

            // Note: airPressure from Android is in hPa

            double airPressure = Pressure.hectopascalsToPascals(powerAvg);

            locked = true;
            lastAccuracy = accuracyAvg;

            return new CalibrationInfo(altitudeAvg, airPressure);
        }
    }

    // ===========================================================================================

    public synchronized boolean isLocked() {
        return locked;
    }

}
