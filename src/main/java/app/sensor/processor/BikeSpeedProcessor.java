/*
 * Derives bike speed and ridden distance from wheel-revolution samples and, when auto-calibration
 * is on, learns the wheel circumference from GPS. Each onUpdate first runs calibration, which can
 * store a new averaged circumference in StdCfgManager, and then polls the workout source.
 * checkNewRateData reads that stored circumference to turn wheel rpm into speed and
 * wheel-revolution deltas into a running distance, and hands both to the smoothing base class.
 * Smoothed speed is published under the generic and bike speed types, and the last per-second
 * value serves as the zone value.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.averaging.RunningStats;
import app.log.PrefixLogger;
import app.units.Speed;
import app.units.TimePeriod;
import app.device.api.WorkoutControl;
import app.device.api.WorkoutControl.WorkoutSample;
import app.sensor.model.DeviceType;
import app.config2.StdCfgManager;
import app.fit.session.DataResults.TimedValue;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;

public class BikeSpeedProcessor extends ZoneProcessor {

    @NonNull
    private static final String TAG = "StdSpeedProcessorBike";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    @NonNull
    private static final CruxDefn DISTANCE_DEFN = CruxDefn.overWorkout(CruxDataType.DISTANCE_GPS, CruxAvgType.ACCUM);

    @NonNull
    private static final CruxDefn SPEED_DEFN = CruxDefn.current(CruxDataType.SPEED_GPS);

    /**
     * Minimum GPS distance, in meters, that must pass since the calibration anchor before a
     * circumference is worked out.
     */
    private static final int MIN_DISTANCE_M = 200;

    /**
     * Upper bound, in meters, for an accepted computed circumference; results above it are logged
     * and discarded.
     */
    private static final double MAX_WHEEL_CIRC_M = 2.75;

    @NonNull
    private final WorkoutControl source;

    @Nullable
    private WorkoutSample lastSample;

    /**
     * Anchor of the current calibration span; null until the rider is moving, and cleared whenever
     * they stop or GPS speed drops too low.
     */
    @Nullable
    private CalibrationSample calibration;

    /**
     * Average of every accepted circumference over this processor's lifetime; the average, not the
     * latest value, is what gets stored.
     */
    @NonNull
    private RunningStats wheelSizeAvg = new RunningStats();

    /**
     * Distance worked out from wheel revolutions since construction, in meters.
     */
    private double totalDistanceM;

    public interface SpeedProcessorConfig extends SmoothedProcessor.ConnectableProcessorHost {

        @NonNull
        DeviceType getUpgradeSource();

        boolean isMoving();

    }

    public BikeSpeedProcessor(@NonNull SpeedProcessorConfig config, @NonNull WorkoutControl workout) {
        super(config);
        source = workout;
        totalDistanceM = 0;

        // Reads any sample already present; later samples arrive only through onUpdate polling,
        // since no listener is registered.
        checkNewRateData();
    }

    /**
     * Update wheel circumference with new calibration info provided by GPS.
     */
    private void checkCalibrate() {
        final boolean isMoving = getHost().isMoving();
        final long currentTimeMs = TimePeriod.upTimeMs();

        final TimedValue gpsSpeedTv = StdApp.resolveDefn(SPEED_DEFN).asFresh(false);
        final TimedValue gpsDistanceTv = StdApp.resolveDefn(DISTANCE_DEFN).asFresh(false);
        final WorkoutSample workoutSample = source.getSample();

        if (gpsSpeedTv == null || gpsDistanceTv == null || workoutSample == null) {
            LOG.verbose("checkCalibrate gps speed or distance not known, do not proceed");
            return;
        }

        final double gpsSpeedMps = gpsSpeedTv.getValue();
        final double totalGpsDistanceM = gpsDistanceTv.getValue();
        final double totalWheelRevs = workoutSample.getValueB();

        // Stopping, or moving under 0.5 m/s by GPS, discards the anchor so that the next span
        // starts fresh instead of stretching across the pause.
        if (!isMoving || gpsSpeedMps < 0.5) {
            LOG.verbose("checkCalibrate workout paused or user not moving, reset calibration process");
            calibration = null;
            return;
        }

        if (calibration == null) {
            // Start new calibration process
            calibration = new CalibrationSample(currentTimeMs, totalGpsDistanceM, totalWheelRevs);
            return;
        }

        final double deltaDistanceM = totalGpsDistanceM - calibration.distanceGpsM;
        final double deltaRevs = totalWheelRevs - calibration.wheelRevs;

        // Example: an anchor at 1000 m and 500 revs and a current reading of 1220 m and 600 revs
        // give 220 m over 100 revs, a 2.2 m circumference, which is inside the range and is
        // averaged in.
        if (deltaDistanceM > MIN_DISTANCE_M) {

            if (deltaRevs > 0) {

                final double calculatedWheelSizeM = deltaDistanceM / deltaRevs;

                if (calculatedWheelSizeM >= 0 && calculatedWheelSizeM <= MAX_WHEEL_CIRC_M) {
                    wheelSizeAvg.add2(currentTimeMs, calculatedWheelSizeM);
                    final double avgWheelCircumferenceM = wheelSizeAvg.getAverage();
                    StdCfgManager.getInstance().setWheelCircumference(null, getSensorId(), avgWheelCircumferenceM, null);
                    LOG.verbose("checkCalibrate wheelCircM", calculatedWheelSizeM, "using avgWheelSizeM", avgWheelCircumferenceM);
                } else {
                    LOG.verbose("checkCalibrate out of range wheelCircM", calculatedWheelSizeM);
                }

                // The anchor moves only after a full span with some wheel rotation, so each
                // accepted value covers more than MIN_DISTANCE_M of GPS distance; with no rotation
                // the old anchor stays and the span keeps growing.
                calibration = new CalibrationSample(currentTimeMs, totalGpsDistanceM, totalWheelRevs);
            }
        }
    }

    private void checkNewRateData() {
        final WorkoutSample workoutSample = source.getSample();
        if (workoutSample == null) {
            return;
        }
        // Skips samples not newer than the last one used, so repeated polls of the same sample add
        // no distance.
        if (lastSample != null && workoutSample.getTimeMs() <= lastSample.getTimeMs()) {
            return;
        }

        final long sampleTimeMs = workoutSample.getTimeMs();

        final SpeedProcessorConfig config = getHost();
        // Read on every sample, so a circumference just stored by checkCalibrate applies at once.
        final double wheelCircumference = StdCfgManager.getInstance().getWheelCircumference(null, getSensorId(), config.getUpgradeSource());
        final Speed speed = Speed.fromScaled(workoutSample.getAngularSpeed().getRpm(), wheelCircumference);
        final double speedMps = speed.getValue();

        final double wheelRevs = workoutSample.getValueB();
        final double deltaDistanceM;

        if (lastSample != null) {
            final double lastWheelRevs = lastSample.getValueB();
            double deltaWheelRevs = wheelRevs - lastWheelRevs;
            // A drop in the revolution count, such as a counter reset, would give negative
            // distance, so it counts as zero.
            if (deltaWheelRevs < 0) {
                LOG.error("checkNewRateData negative deltaWheelRevs", deltaWheelRevs, lastWheelRevs, wheelRevs);
                deltaWheelRevs = 0;
            }
            deltaDistanceM = deltaWheelRevs * wheelCircumference;
        } else {
            // The first sample only sets the baseline for later revolution deltas.
            deltaDistanceM = 0;
        }

        totalDistanceM += deltaDistanceM;

        final long sampleCounter = workoutSample.getCounter();

        onSample(sampleTimeMs, speedMps, totalDistanceM, sampleCounter);
        lastSample = workoutSample;
    }

    @Override
    public void onUpdate(long currentTimeMs) {
        super.onUpdate(currentTimeMs);

        // Calibration runs before the data poll so that this same update already uses any newly
        // stored circumference.
        final boolean isAutoCalibrate = StdCfgManager.getInstance().isWheelCircAutoCal(null, getSensorId());
        if (isAutoCalibrate) {
            checkCalibrate();
        }

        checkNewRateData();
    }

    @Override
    protected void onSmoothed(long dataTimeMs, long startTimeMs, long sampleCounter, float valueMin, float valueTot) {

        reportAccum(CruxDataType.SPEED, dataTimeMs, startTimeMs, sampleCounter, valueMin, valueTot);
        reportAccum(CruxDataType.SPEED_BIKE, dataTimeMs, startTimeMs, sampleCounter, valueMin, valueTot);

    }

    @Override
    protected int getWarmupCount() {
        return 30000;
    }

    @Override
    protected boolean handlesDataType(@NonNull CruxDataType cruxDataType) {
        return cruxDataType == CruxDataType.SPEED || cruxDataType == CruxDataType.SPEED_BIKE;
    }

    @Override
    @Nullable
    public Double getZoneValue() {
        // Uses the smoothed per-second speed held by the base class rather than the raw sample.
        return getLastPerSecond();
    }

    @NonNull
    @Override
    protected SpeedProcessorConfig getHost() {
        return (SpeedProcessorConfig) super.getHost();
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    /**
     * Snapshot of GPS distance and wheel revolutions taken at the start of a calibration span;
     * differences against it give the span's distance and revolutions.
     */
    private static class CalibrationSample {

        final long timeMs;

        final double distanceGpsM;

        final double wheelRevs;

        public CalibrationSample(long timeMs, double distanceGpsM, double wheelRevs) {
            this.timeMs = timeMs;
            this.distanceGpsM = distanceGpsM;
            this.wheelRevs = wheelRevs;
        }

    }

}
