/*
 * Turns crank power readings and optional bike-side sensors into published bike power, left/right,
 * torque, pedal and percent-of-FTP values. The crank power sensor pushes states through a
 * listener, and each strictly newer state goes to the inherited onSample accumulator. On every
 * onSmoothed call the processor looks up host components by capability type and feeds the
 * left/right balance and torque moving averagers. Then, when POWER_BIKE is enabled, it publishes
 * the smoothed power and the side, pedal and torque values. create answers on-demand requests by
 * reading those components or averagers again and hands any other type to the superclass, while a
 * session START clears both averagers.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.averaging.MultiWindowAverager;
import app.config2.StdCfgManager;
import app.device.api.Capability;
import app.device.api.Capability.CapabilityType;
import app.device.api.CrankPowerSensor;
import app.device.api.CrankPowerSensor.CrankPowerListener;
import app.device.api.CrankPowerSensor.CrankPowerState;
import app.device.api.DistanceSensor;
import app.device.api.DistanceSensor.DistanceState;
import app.device.api.Drivetrain;
import app.device.api.Drivetrain.DrivetrainState;
import app.device.api.EffortSensor;
import app.device.api.EffortSensor.EffortState;
import app.device.api.SlopeSensor;
import app.device.api.SlopeSensor.SlopeState;
import app.device.api.WheelSensor;
import app.device.api.WheelSensor.WheelState;
import app.sensor.processor.DataTypeUtil;
import app.fit.session.PowerMetricsTracker;
import app.fit.session.WorkoutId;
import app.fit.session.StdSessionManager;
import app.fit.session.DataResults;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

import static app.device.api.Capability.CapabilityType.*;
import static com.ralrevio.crux.track.CruxAvgType.AVG;
import static com.ralrevio.crux.track.CruxDataType.*;
import static com.ralrevio.crux.track.CruxDefn.instant;

/**
 * Handles BIKE POWER DataTypes.
 */
public class BikePowerProcessor extends AccumulatingPowerProcessor {

    @NonNull
    private static final String TAG = "StdPowerProcessorBike";

    /**
     * Instant definitions for POWER_BIKE and POWER_03S to POWER_30S, used by create as the power
     * inputs of the matching percent-of-FTP types.
     */
    @NonNull
    private static final CruxDefn defnPowerBike = instant(POWER_BIKE);

    @NonNull
    private static final CruxDefn defnPower03s = instant(POWER_03S);

    @NonNull
    private static final CruxDefn defnPower05s = instant(POWER_05S);

    @NonNull
    private static final CruxDefn defnPower20s = instant(POWER_20S);

    @NonNull
    private static final CruxDefn defnPower30s = instant(POWER_30S);

    /**
     * Moving averages of the left balance percent, fed by onSmoothed only while power is above
     * zero and read by the POWER_BIKE_LR_BALANCE window cases of create.
     */
    @NonNull
    private final MultiWindowAverager powerAverager = DataTypeUtil.createSampler(PowerMetricsTracker.lrBalanceTypes);

    // Only the avg avgTypes are used
    @NonNull
    private final MultiWindowAverager torqueAverager = MultiWindowAverager.ofSeconds(3, 5, 20, 30);

    /**
     * The crank power sensor whose states are accumulated; the listener is registered on this same
     * object.
     */
    @NonNull
    private final CrankPowerSensor powerSource;
    
    /**
     * Last state passed to onSample; null until the first one, then used to drop states whose
     * timestamp is not later.
     */
    @Nullable
    private CrankPowerState lastSample;

    public BikePowerProcessor(@NonNull BikeSensorHost host, @NonNull CrankPowerSensor power) {
        super(host);

        powerSource = power;
        // Consumes any state already present before the listener exists, so a reading available at
        // construction is not left waiting for the next callback.
        consumeLatestSample();
        power.addCrankPowerListener(new CrankPowerListener() {
            @Override
            public void onState(@NonNull CrankPowerState state) {
                // The passed state is ignored and the sensor is read again, so the timestamp check
                // in consumeLatestSample decides whether the callback counts.
                consumeLatestSample();
            }
        });
    }

    /**
     * Feeds the sensor's current state to onSample at most once per timestamp.
     */
    private void consumeLatestSample() {
        CrankPowerState ps = powerSource.getCrankPowerState();
        if (ps == null) return;  // No new sample

        // Equal or older timestamps are skipped: with lastSample at 1000 ms, a state stamped 1000
        // ms is ignored and one stamped 1250 ms is consumed.
        if (lastSample != null && ps.getTimeMs() <= lastSample.getTimeMs()) {
            return; // No new sample
        }

        onSample(ps.getTimeMs(), ps.getAveragePower(), ps.getEnergyJoules(), ps.getDuration());

        // Set only after onSample, so a null or stale state never moves the reference time.
        lastSample = ps;
    }

    @Nullable
    private DrivetrainState findTorqueSample() {
        // The cast assumes the BikeTorque component implements Drivetrain, otherwise it throws
        // ClassCastException; null comes back when no such component is attached.
        Drivetrain torque = (Drivetrain) ((BikeSensorHost)getHost()).getComponent(BikeTorque);
        if (torque != null) {
            return torque.getDrivetrainState();
        }
        return null;
    }

    /**
     * Host that looks up an attached sensor by capability type and returns null when none is
     * present; every lookup in this class casts getHost() to this type.
     */
    public interface BikeSensorHost extends SmoothedProcessor.ConnectableProcessorHost {
        @Nullable
        Capability getComponent(@NonNull CapabilityType type);
    }

    /**
     * Combines the current crank power with side data, preferring the BikePedalPowerContribution
     * effort sensor and falling back to the BikePedalPowerBalance sensor; returns null when
     * neither has a state.
     */
    @Nullable
    private BikePowerSample buildBikeSample() {
        BikeSensorHost host = (BikeSensorHost)getHost();

        CrankPowerSensor powerMeter = (CrankPowerSensor) host.getComponent(BikePower);
        // Stays 0 without a power meter or its state, which callers treat as no pedalling:
        // averaging is skipped and create reports waiting.
        float power = 0;
        if (powerMeter != null) {
            CrankPowerState state = powerMeter.getCrankPowerState();
            if (state != null)
                power = (float) state.getPower().getValue();
        }
        
        EffortSensor drivingForce = (EffortSensor) host.getComponent(BikePedalPowerContribution);
        if (drivingForce != null) {
            EffortState pefs = drivingForce.getEffortState();
            if (pefs != null) {
                float rightPercent = pefs.getAverageEffort();
                float rightPower = (float) pefs.getPowerAtStart().getValue();

                float leftPercent = pefs.getPeakEffort();
                float leftPower = (float) pefs.getPowerAtEnd().getValue();

                return new BikePowerSample(pefs.getTimeMs(), power, rightPower, rightPercent, leftPower, leftPercent);
            }
        }

        DistanceSensor lrBalance = (DistanceSensor) host.getComponent(BikePedalPowerBalance);
        if (lrBalance != null) {
            DistanceState state = lrBalance.getDistanceState();
            if (state != null) {
                float leftPercent = state.getPedalPowerBalancePercent();
                // Only the balance is known here, so the three-value constructor marks the other
                // fields as unknown.
                return new BikePowerSample(state.getTimeMs(), power, leftPercent);
            }
        }

        return null;
    }
    
    /**
     * Builds a percent-of-FTP result from what create returns for powerDefn: null when that is
     * unavailable, waiting when it has no value, otherwise fresh with the power's own timestamp.
     */
    @Nullable
    private DataResults buildPercentFtp(@NonNull CruxDefn defn, @NonNull CruxDefn powerDefn) {
        DataResults powerSv = create(powerDefn);
        if (powerSv == null) return null;
        if (powerSv.hasValue() == false) return DataResults.createWaiting(defn);
        
        double powerValue = powerSv.getValue();
        long timeMs = powerSv.getTimeMs();
        
        // FTP is read from the configuration on every call rather than cached here.
        double effectiveFtp = StdCfgManager.getInstance().getPowerFtp();
        // For example, 250 W with an FTP of 200 gives 250 / 200 * 100 = 125.
        return DataResults.createFresh(defn, timeMs, powerValue / effectiveFtp * 100);
    }

    /**
     * Snapshot of total and per-side power; -1 marks a field the source did not supply, and create
     * returns null for such a field.
     */
    private static class BikePowerSample {

        final long timestampMs;

        final float power;

        final float leftPower;

        final float leftPercent;

        final float rightPower;

        final float rightPercent;

        /** Constructor with power and percentage for each side. */
        public BikePowerSample(long timestampMs, float power, float leftPower, float leftPercent, float rightPower, float rightPercent) {
            this.timestampMs = timestampMs;

            this.leftPower = leftPower;
            this.leftPercent = leftPercent;
            this.rightPower = rightPower;
            this.rightPercent = rightPercent;
            this.power = power;
        }

        /** Constructor when only the left/right balance is known. */
        public BikePowerSample(long timestampMs, float power, float leftPercent) {
            this.timestampMs = timestampMs;

            this.leftPower = -1;
            this.leftPercent = leftPercent;
            this.rightPower = -1;
            this.rightPercent = -1;

            this.power = power;
        }
    }

    @Nullable
    private WheelState findPedalSmoothnessSample() {
        WheelSensor pedalSmoothness = (WheelSensor) ((BikeSensorHost)getHost()).getComponent(BikePedalSmoothness);
        if (pedalSmoothness != null) {
            return pedalSmoothness.getWheelState();
        }
        return null;
    }


    @Nullable
    private SlopeState findTorqueEffectivenessSample() {
        SlopeSensor torqueEffectiveness = (SlopeSensor) ((BikeSensorHost)getHost()).getComponent(BikeTorqueEffectiveness);
        if (torqueEffectiveness != null) {
            return torqueEffectiveness.getState();
        }
        return null;
    }

    /**
     * Only delegates, because new crank power states arrive through the listener registered in the
     * constructor and nothing needs polling.
     */
    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);
    }

    /**
     * Every event reaches the superclass first; the switch adds the averager reset only for START.
     */
    @Override
    public void onDataReceived(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent event) {
        super.onDataReceived(workoutId, event);
        // A new session starts the moving averages over
        switch (event) {
            case START:
                powerAverager.clear();
                torqueAverager.clear();
                break;
            default:
                break;
        }
    }

    /**
     * Adds bike-specific work to the inherited smoothing step: it feeds the balance and torque
     * averagers, then publishes power and each side metric that has a usable value.
     */
    @Override
    protected void onSmoothed(long timeMs, long elapsedTimeMs, long movingTimeMs, float powerValue, float distanceM) {
        super.onSmoothed(timeMs, elapsedTimeMs, movingTimeMs, powerValue, distanceM);

        BikePowerSample bikeSample = buildBikeSample();

        // Balance is averaged only while power is positive, so samples taken at zero power never
        // enter the average.
        if (bikeSample != null && bikeSample.power > 0)
            powerAverager.addSample(timeMs, bikeSample.leftPercent);

        // TORQUE
        float torqueNm = -1;
        // torqueNm stays -1 without a torque component, and the averager is fed only real
        // readings.
        DrivetrainState torqueSample = findTorqueSample();
        if (torqueSample != null) {
            torqueNm = (float) torqueSample.getTorqueNm();
            torqueAverager.addSample(timeMs, torqueNm);
        }

        // The averagers above are updated even when POWER_BIKE is disabled; only the publishing
        // below is skipped.
        if (isEnabled(POWER_BIKE) == false) return;

        // POWER
        publishAccum(POWER_BIKE, timeMs, elapsedTimeMs, movingTimeMs, powerValue, distanceM);

        // Side values are published only while power is positive, matching create, which reports
        // waiting in that case.
        if (bikeSample != null && bikeSample.power > 0) {

            publishValue(POWER_BIKE_LR_BALANCE, timeMs, bikeSample.leftPercent);

            // Samples from the balance-only constructor have rightPercent -1 and skip this branch,
            // so they publish only the balance.
            if (bikeSample.rightPercent >= 0) {
                publishValue(POWER_BIKE_LEFT_PERC, timeMs, bikeSample.leftPercent);
                publishValue(POWER_BIKE_LEFT, timeMs, bikeSample.leftPower);
                publishValue(POWER_BIKE_RIGHT_PERC, timeMs, bikeSample.rightPercent);
                publishValue(POWER_BIKE_RIGHT, timeMs, bikeSample.rightPower);
            }
        }

        WheelState pedalSmoothnessSample = findPedalSmoothnessSample();
        if (pedalSmoothnessSample != null) {

            float combined = pedalSmoothnessSample.getCombinedPercent();
            float left = pedalSmoothnessSample.getLeftPercent();
            float right = pedalSmoothnessSample.getRightPercent();

            // A negative percentage means the sensor has no value for that field, so it is not
            // published.
            if (combined >= 0) publishValue(POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, timeMs, combined);
            if (left >= 0) publishValue(POWER_BIKE_PEDAL_SMOOTHNESS_LEFT, timeMs, left);
            if (right >= 0) publishValue(POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT, timeMs, right);

        }


        SlopeState torqueEffectivenessSample = findTorqueEffectivenessSample();
        if (torqueEffectivenessSample != null) {
            float left = torqueEffectivenessSample.getLeftPercent();
            float right = torqueEffectivenessSample.getRightPercent();
            if (left >= 0) publishValue(POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, timeMs, left);
            if (right >= 0) publishValue(POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT, timeMs, right);
        }

        // Published as it stands, including -1 when no torque component is present.
        publishValue(TORQUE_BIKE, timeMs, torqueNm);

        // One pass per torque window type; getIfReady falls back to -1 here, and negative averages
        // are not published.
        for (CruxDataType dataType : PowerMetricsTracker.torqueTypes) {
            float avg = (float) torqueAverager.getIfReady(CruxAvgType.AVG, dataType.getMaPeriodMs(), -1);
            if (avg >=0) publishValue(dataType, timeMs, avg);
        }
    }

    @Override
    protected boolean handlesDataType(@NonNull CruxDataType cruxDataType) {
        // Only POWER and POWER_BIKE are reported as handled, although create serves many more bike
        // types.
        return cruxDataType == CruxDataType.POWER || cruxDataType == CruxDataType.POWER_BIKE;
    }

    /**
     * The instant cases read the sensors again instead of reusing onSmoothed's values; null means
     * the source is absent, waiting means it is present without a usable value.
     */
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        CruxDataType dataType = defn.getCruxDataType();

        switch (dataType) {

            case TORQUE_BIKE: {
                DrivetrainState torqueSample = findTorqueSample();

                if (torqueSample == null) return null;

                return DataResults.createFresh(defn, torqueSample.getTimeMs(), torqueSample.getTorqueNm());
            }

            case POWER_BIKE_LR_BALANCE: {
                BikePowerSample sample = buildBikeSample();

                // A negative field means the sample did not supply it, so the type is unavailable;
                // zero power gives waiting instead.
                if (sample == null || sample.leftPercent < 0)
                    return null;

                if (sample.power <= 0) return DataResults.createWaiting(defn);

                return DataResults.createFresh(defn, sample.timestampMs, sample.leftPercent);
            }

            case POWER_BIKE_LEFT: {
                BikePowerSample sample = buildBikeSample();

                if (sample == null || sample.leftPower < 0)
                    return null;

                if (sample.power <= 0) return DataResults.createWaiting(defn);

                return DataResults.createFresh(defn, sample.timestampMs, sample.leftPower);
            }

            case POWER_BIKE_RIGHT: {
                BikePowerSample sample = buildBikeSample();

                if (sample == null || sample.rightPower < 0)
                    return null;

                if (sample.power <= 0) return DataResults.createWaiting(defn);

                return DataResults.createFresh(defn, sample.timestampMs, sample.rightPower);
            }

            case POWER_BIKE_LEFT_PERC: {
                BikePowerSample sample = buildBikeSample();

                if (sample == null || sample.leftPercent < 0)
                    return null;

                if (sample.power <= 0) return DataResults.createWaiting(defn);

                return DataResults.createFresh(defn, sample.timestampMs, sample.leftPercent);
            }

            case POWER_BIKE_RIGHT_PERC: {
                BikePowerSample sample = buildBikeSample();

                if (sample == null || sample.rightPercent < 0)
                    return null;

                if (sample.power <= 0) return DataResults.createWaiting(defn);

                return DataResults.createFresh(defn, sample.timestampMs, sample.rightPercent);
            }

            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
            {
                // getMaPeriodMs selects which window is read; a negative timestamp or the -1
                // fallback both give null.
                long timestamp = powerAverager.getLastTime();
                float powerLrBalance = (float) powerAverager.get(AVG, dataType.getMaPeriodMs(), -1);

                if (timestamp < 0 || powerLrBalance < 0) return null;

                return DataResults.createFresh(defn, timestamp, powerLrBalance);
            }

            case TORQUE_BIKE_03S:
            case TORQUE_BIKE_05S:
            case TORQUE_BIKE_20S:
            case TORQUE_BIKE_30S:
            {
                // Same lookup for torque; unlike onSmoothed, this uses get rather than getIfReady.
                long timestamp = torqueAverager.getLastTime();
                float avg = (float) torqueAverager.get(AVG, dataType.getMaPeriodMs(), -1);

                if (timestamp < 0 || avg < 0) return null;

                return DataResults.createFresh(defn, timestamp, avg);
            }

            // Each percent-of-FTP type scales its matching power definition, and those definitions
            // reach super.create through the default path of this switch.
            case POWER_BIKE_PERCENT_FTP:
                return buildPercentFtp(defn, defnPowerBike);

            case POWER_BIKE_03S_PERCENT_FTP:
                return buildPercentFtp(defn, defnPower03s);

            case POWER_BIKE_05S_PERCENT_FTP:
                return buildPercentFtp(defn, defnPower05s);

            case POWER_BIKE_20S_PERCENT_FTP:
                return buildPercentFtp(defn, defnPower20s);

            case POWER_BIKE_30S_PERCENT_FTP:
                return buildPercentFtp(defn, defnPower30s);

            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED: {
                WheelState wheelSpeedSample = findPedalSmoothnessSample();

                // Combined and per-side smoothness exclude each other: this type needs isCombined
                // true, the LEFT and RIGHT types need it false, and the mismatched cases return
                // null.
                if (wheelSpeedSample == null || wheelSpeedSample.isCombined() == false)
                    return null;

                float combined = wheelSpeedSample.getCombinedPercent();

                if (combined < 0)
                    return DataResults.createWaiting(defn);

                return DataResults.createFresh(defn, wheelSpeedSample.getTimeMs(), combined);
            }

            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT: {
                WheelState wheelSpeedSample = findPedalSmoothnessSample();

                if (wheelSpeedSample == null || wheelSpeedSample.isCombined())
                    return null;

                float left = wheelSpeedSample.getLeftPercent();

                if (left < 0)
                    return DataResults.createWaiting(defn);

                return DataResults.createFresh(defn, wheelSpeedSample.getTimeMs(), left);
            }

            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT: {
                WheelState wheelSpeedSample = findPedalSmoothnessSample();

                if (wheelSpeedSample == null || wheelSpeedSample.isCombined())
                    return null;

                float right = wheelSpeedSample.getRightPercent();

                if (right < 0)
                    return DataResults.createWaiting(defn);

                return DataResults.createFresh(defn, wheelSpeedSample.getTimeMs(), right);
            }

            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT: {
                SlopeState slopeSample = findTorqueEffectivenessSample();

                // Torque effectiveness has no combined mode; a negative side value gives waiting.
                if (slopeSample == null)
                    return null;

                float left = slopeSample.getLeftPercent();

                if (left < 0)
                    return DataResults.createWaiting(defn);

                return DataResults.createFresh(defn, slopeSample.getTimeMs(), left);
            }

            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT: {
                SlopeState slopeSample = findTorqueEffectivenessSample();

                if (slopeSample == null)
                    return null;

                float right = slopeSample.getRightPercent();

                if (right < 0)
                    return DataResults.createWaiting(defn);

                return DataResults.createFresh(defn, slopeSample.getTimeMs(), right);
            }

        }

        // Every type not matched above, including POWER_BIKE itself, falls through to the
        // superclass.
        return super.create(defn);
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }
    
}
