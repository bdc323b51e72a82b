package com.ralrevio.crux.derived_data.processors;

import androidx.annotation.Nullable;

/**
 * The core's elevation processor: it smooths the elevation, counts ascent and descent with a
 * hysteresis so that sensor noise does not add up, and gives the grade (from the distance the
 * speed covers) and the vertical speed.
 */
public final class CruxAscentCalc {

    /** A climb or drop counts once the smoothed elevation has moved this far from the last turn. */
    static final double HYSTERESIS_M = 2.0;

    /** Time constant of the elevation smoothing. */
    private static final double SMOOTHING_MS = 4000.0;

    /** Samples further apart restart the smoothing instead of bridging the gap. */
    private static final long MAX_GAP_MS = 60_000;

    private boolean started;
    private long lastTimeMs;
    private double smoothedM;
    private double turnM;
    private double gradeDeg;

    /**
     * @return {grade deg, vertical speed m/s, delta ms, delta ascent m, delta descent m}, or null
     * when the time does not move forward or a value is not a number.
     */
    @Nullable
    public double[] calculate(long timeMs, double elevationM, double speedMps) {
        if (Double.isNaN(elevationM) || Double.isInfinite(elevationM) || Double.isNaN(speedMps)) {
            return null;
        }
        if (!started) {
            started = true;
            lastTimeMs = timeMs;
            smoothedM = elevationM;
            turnM = elevationM;
            return new double[]{0, 0, 0, 0, 0};
        }
        long deltaMs = timeMs - lastTimeMs;
        if (deltaMs <= 0) {
            return null;
        }
        lastTimeMs = timeMs;
        if (deltaMs > MAX_GAP_MS) {
            smoothedM = elevationM;
            turnM = elevationM;
            return new double[]{gradeDeg, 0, deltaMs, 0, 0};
        }

        double alpha = 1.0 - Math.exp(-deltaMs / SMOOTHING_MS);
        double previousM = smoothedM;
        smoothedM += alpha * (elevationM - smoothedM);
        double riseM = smoothedM - previousM;

        double distanceM = Math.max(0, speedMps) * deltaMs / 1000.0;
        if (distanceM > 0.5) {
            gradeDeg = Math.toDegrees(Math.atan2(riseM, distanceM));
        } else if (speedMps <= 0) {
            gradeDeg = 0;
        }
        double vertSpeedMps = riseM * 1000.0 / deltaMs;

        double ascentM = 0;
        double descentM = 0;
        if (smoothedM - turnM >= HYSTERESIS_M) {
            ascentM = smoothedM - turnM;
            turnM = smoothedM;
        } else if (turnM - smoothedM >= HYSTERESIS_M) {
            descentM = turnM - smoothedM;
            turnM = smoothedM;
        }
        return new double[]{gradeDeg, vertSpeedMps, deltaMs, ascentM, descentM};
    }
}
