/*
 * Tracks how closely a distance-derived series and a step series move together, and once enough
 * samples are seen, turns changes in the gap between their windowed averages into calibration
 * results. Each addSample call either accumulates distance while pauseState is false, or, when
 * pauseState is null or true, folds the sample into two moving-average windows and into decayed
 * variance and covariance estimates. Time spent in the false state is subtracted from the
 * timestamps fed to the windows. A CalibrationInfo comes back only when one of the two correction
 * terms is non-zero, and the instance lock guards all state.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.MovingAverage;

class CorrelationEstimator {

    /**
     * Samples needed before any correction is produced; also the inverse of the decay rate below.
     */
    private static final int WINDOW_SIZE = 600;

    /**
     * Correlation threshold. Below it no correction is produced, and the next high-correlation
     * sample restarts from a zero change.
     */
    private static final double ALPHA = 0.8;

    /**
     * With a window of 600 this is about 0.00167, so each new squared deviation gets that weight
     * and older ones fade slowly.
     */
    private static final double DECAY_RATE = 1 / (double) WINDOW_SIZE;

    @NonNull
    private final MovingAverage rateWindow = new MovingAverage(1800 * 1000);
    @NonNull
    private final MovingAverage powerWindow = new MovingAverage(1800 * 1000);

    /**
     * True outside the false pauseState. It flips to false on the first sample inside that state,
     * so pausedAt is set once per stretch.
     */
    private boolean first = true;
    /**
     * Distance gained while pauseState was false. It is subtracted from distance so those
     * stretches do not count toward delta.
     */
    private double accumulated = 0.0;
    private double previousDiff = 0.0;
    /**
     * Previous distance; null before the first call, so a first sample in the false state adds
     * nothing.
     */
    private Double lastValue = null;
    private boolean warmed = false;

    private long pausedAt = 0L;
    /**
     * Sum of the sensor-time lengths of all finished false-state stretches, subtracted from both
     * time axes.
     */
    private long pausedTotal = 0L;
    private long lastTime = 0L;
    private long lastSensorTime = 0L;
    private double covariance = 0.;
    private double varDelta = 0.;
    private double varSample = 0.;
    private double meanDelta = 0.;
    private double meanSample = 0.;
    private double lastCorrelation = 1.;
    private long count = 0L;

    @Nullable
    public synchronized CalibrationInfo addSample(
            @Nullable Boolean pauseState,
            long time,
            double steps,
            long sensorTime,
            double timestamp,
            double distance,
            double power
    ) {

        double oldSteps = 0.;
        double oldDistance = 0.;

        if (pauseState != null && !pauseState) {
            // only the distance moved and the time the state began are tracked here
            if (first) {
                pausedAt = sensorTime;
                first = false;
            } else {
                if (lastValue != null) {
                    // Example: a lastValue of 100 and a distance of 103 add 3 to accumulated and
                    // make 3 the correction returned for this call.
                    oldDistance = distance - lastValue;
                    accumulated += oldDistance;
                }
            }
        } else {
            if (!first) {
                // first sample after the state ended
                pausedTotal += sensorTime - pausedAt;
                first = true;
            }

            // A sample whose time matches the last one on either clock is skipped, so duplicates
            // do not weigh on the statistics.
            if (sensorTime != lastSensorTime && time != lastTime) {
                long cadenceTime = time - pausedTotal;
                long powerTime = sensorTime - pausedTotal;
                // Example: a distance of 250 with 40 accumulated gives a delta of 210.
                double delta = distance - accumulated;
                double pos = delta;
                powerWindow.addSample(powerTime, pos);
                rateWindow.addSample(cadenceTime, steps);
                // Means are plain running averages over all counted samples, while variances and
                // covariance decay with DECAY_RATE, so the two use different horizons.
                meanDelta = (count * meanDelta + delta) / (count + 1);
                meanSample = (steps + count * meanSample) / (count + 1);
                varDelta = varDelta * (1 - DECAY_RATE) + DECAY_RATE * Math.pow((delta - meanDelta), 2);
                varSample = varSample * (1 - DECAY_RATE) + DECAY_RATE * Math.pow((steps - meanSample), 2);
                covariance = covariance * (1 - DECAY_RATE) + DECAY_RATE * (delta - meanDelta) * (steps - meanSample);
                // After the first sample both variances are still zero, because each deviation
                // from the just-set mean is zero. The result is NaN, which fails the ALPHA test
                // below.
                double correlation = covariance / (Math.sqrt(varDelta) * Math.sqrt(varSample));
                ++count;

                if (count > WINDOW_SIZE) {
                    double newDiff;
                    if (correlation >= ALPHA) {
                        // correlation is high enough
                        double powerAverage = powerWindow.getAverage(100000.);
                        double rateAverage = rateWindow.getAverage(100000.);
                        // Averages of 10000 or more yield no correction.
                        if (powerAverage < 10000. && rateAverage < 10000.) {
                            double avgDiff = powerAverage - rateAverage;
                            // The first usable sample, and the first one after a low-correlation
                            // sample, only set the baseline; later samples return the change in
                            // the gap. Example: a previousDiff of 3.0 and an avgDiff of 3.5 give a
                            // newDiff of 0.5.
                            if (!warmed || lastCorrelation < ALPHA) {
                                warmed = true;
                                newDiff = 0.;
                            } else {
                                newDiff = avgDiff - previousDiff;
                            }
                            previousDiff = avgDiff;
                        } else {
                            newDiff = 0.;
                        }
                    } else {
                        newDiff = 0.;
                    }
                    lastCorrelation = correlation;
                    oldSteps = newDiff;
                }

                lastSensorTime = sensorTime;
                lastTime = time;
            }
        }

        // Set on every call in either state, so deltas in the false state are measured against the
        // latest distance.
        lastValue = distance;
        // At most one of the two terms is non-zero per call, since each is set in a different
        // branch. Example: a power of 200 with oldSteps of 0.5 returns 199.5.
        if (oldDistance != 0. || oldSteps != 0.) {
            return new CalibrationInfo(power - oldDistance - oldSteps, timestamp);
        } else {
            return null;
        }
    }

}
