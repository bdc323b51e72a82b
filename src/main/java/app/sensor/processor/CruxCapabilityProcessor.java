/*
 * Turns value and sample callbacks from a TrackControl into a cache of the latest value and time
 * per data type. It reports each update through the base processor and feeds it to a
 * PowerMetricsProcessor. The listener registered in the constructor writes the cache under the
 * cache's own lock, and create reads it under the same lock. When the cache holds no value and
 * time pair for a type, create asks the power metrics instead. Setting changes and workout-state
 * changes are forwarded into TrackControl, and a session START resets the power metrics.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.SettingKey;
import app.config2.StdCfgManager;
import app.device.api.TrackControl;
import app.device.api.TrackControl.DefnResolver;
import app.device.api.TrackControl.TrackListener;
import app.device.api.TrackControl.TrackSample;
import app.device.api.TrackControl.TrackSampleValue;
import app.device.api.TrackControl.TrackValue;
import app.fit.session.StdSessionManager.SessionEvent;
import app.fit.session.WorkoutId;
import app.log.Log2;
import app.sensor.model.DeviceType;
import app.fit.session.DataResults;
import hardware.connector.DeviceConstants;

import com.ralrevio.crux.sensor.CruxTrackCfgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnValue;
import com.ralrevio.crux.track.CruxWorkoutState;
import com.ralrevio.crux.track.CruxWorkoutStateEventType;
import com.ralrevio.support.managers.StdApp;

import java.util.EnumMap;
import java.util.Map;

public class CruxCapabilityProcessor extends BaseProcessor {

    private static final String TAG = "StdCruxCapabilityProcessor";

    /**
     * The connector device type is what onInstantData checks to decide whether a non-positive
     * sample refreshes the cached time.
     */
    public interface CruxCapabilityHost extends BaseProcessor.ProcessorHost {

        @NonNull
        DeviceType getDeviceType();

        @NonNull
        DeviceConstants.DeviceType getConnectorDeviceType();
    }

    // Latest values and their times; also the lock for both maps
    @NonNull
    private final CapabilityCache cache = new CapabilityCache();

    /**
     * Gets work from onValue and samples from onInstantData. It is reset at every session START,
     * and create asks it only for types the cache cannot answer.
     */
    private final PowerMetricsProcessor powerMetrics = new PowerMetricsProcessor();

    @NonNull
    private final TrackControl trackControl;

    public CruxCapabilityProcessor(@NonNull CruxCapabilityHost host, @NonNull final TrackControl trackControl) {
        super(host);

        this.trackControl = trackControl;

        trackControl.addListener(new TrackListener() {
            @Override
            public void onValue(@NonNull TrackValue trackValue) {
                // getTimeMs is the report time, while getDeltaMs is passed to addWork and as both
                // timestamp arguments of reportRate.
                final long now = trackValue.getTimeMs();

                final CruxDataType cdt = trackValue.getDataType();
                final double value = trackValue.getDoubleValue();
                final long valueTimestamp = trackValue.getDeltaMs();
                powerMetrics.addWork(cdt, valueTimestamp, value);
                reportRate(cdt, now, valueTimestamp, valueTimestamp, value);
            }

            @Override
            public void onSample(@NonNull TrackSampleValue trackSampleValue) {
                // Instant data first, so the cache and value report are updated before the rate
                // report.
                onInstantData(trackSampleValue);
                onValue(trackSampleValue);
            }

            @Override
            public void onInstantData(@NonNull TrackSample trackSample) {
                final long now = trackSample.getTimeMs();

                final CruxDataType cdt = trackSample.getValueDataType();
                final double sample = trackSample.getValue();

                // For speed/cadence sensors a non-positive sample does not refresh the time
                final boolean fresh = !(isBikeSpeedOrCadence(getHost().getConnectorDeviceType()) && !(sample > 0));
                // Values and times are written under one lock, so create never reads a map while
                // it is half updated.
                synchronized (cache) {
                    if (fresh) {
                        cache.times.put(cdt, now);
                    }
                    cache.values.put(cdt, sample);
                    // Only POWER_BIKE has extra handling; other types stop after the two map
                    // writes.
                    switch (cdt) {
                        case POWER_BIKE: {
                            double bikeWeight = StdCfgManager.getInstance().getWeightKg();
                            // Example: a 200 W sample at 80 kg stores 2.5 as POWER_TO_WEIGHT. Its
                            // time is refreshed even when the freshness rule skipped the
                            // POWER_BIKE time. With a weight of 0 or less, any earlier
                            // POWER_TO_WEIGHT entry stays in the cache.
                            if (bikeWeight > 0) {
                                // With a known weight, POWER_BIKE also records a POWER_TO_WEIGHT value
                                cache.times.put(CruxDataType.POWER_TO_WEIGHT, now);
                                cache.values.put(CruxDataType.POWER_TO_WEIGHT, sample / bikeWeight);
                            }
                            break;
                        }
                    }
                }
                // Power metrics and the value report run after the lock is released, so they
                // cannot block readers in create.
                powerMetrics.recordSample(now, cdt, sample);
                reportValue(cdt, now, sample);
            }
        });

        trackControl.setResolver(new DefnResolver() {
            @NonNull
            @Override
            public CruxDefnValue resolve(@NonNull CruxDefn cruxDefn) {
                // Each definition TrackControl asks about is resolved by StdApp and converted to a
                // track value.
                return StdApp.resolveDefn(cruxDefn).toCruxValue();
            }
        });
    }

    /**
     * True only for the three bike speed and cadence connector types; every other type gives
     * false.
     */
    public static boolean isBikeSpeedOrCadence(@NonNull DeviceConstants.DeviceType deviceType) {
        return (deviceType == DeviceConstants.DeviceType.BIKE_SPEED ||
                deviceType == DeviceConstants.DeviceType.BIKE_CADENCE ||
                deviceType == DeviceConstants.DeviceType.BIKE_SPEED_CADENCE);
    }

    @Override
    public void onSessionChanged(@NonNull SettingKey key) {
        // Each listed key reports its track config code as changed; other keys cause no call.
        switch (key) {
            case CRANK_LENGTH_M:
                trackControl.onSensorCfgChanged(CruxTrackCfgType.CRANK_LENGTH_M);
                break;
            case WHEEL_CIRC_MM:
                trackControl.onSensorCfgChanged(CruxTrackCfgType.WHEEL_CIRC_M);
                break;
            case WHEEL_CIRC_AUTO_CAL:
                trackControl.onSensorCfgChanged(CruxTrackCfgType.WHEEL_CIRC_AUTO);
                break;
            case ODOMETER_M:
                trackControl.onSensorCfgChanged(CruxTrackCfgType.ODOMETER_M);
                break;
            case CHARGE_COUNT:
                trackControl.onSensorCfgChanged(CruxTrackCfgType.CHARGE_COUNT);
                break;
            case FRONT_GEAR_CFG:
                trackControl.onSensorCfgChanged(CruxTrackCfgType.FRONT_BIKE_GEAR_CFG);
                break;
            case REAR_GEAR_CFG:
                trackControl.onSensorCfgChanged(CruxTrackCfgType.REAR_BIKE_GEAR_CFG);
                break;
        }
    }

    @Override
    public void onDataReceived(@NonNull WorkoutId workoutId, @NonNull SessionEvent event) {
        // Only START is handled, so accumulated power metrics restart with each session; other
        // events are ignored.
        switch (event) {
            case START:
                Log2.verbose(TAG, "onSessionEvent", workoutId, event);
                powerMetrics.reset();
                break;
        }
    }

    @Override
    public void onSensorData(int oldState, int newState, int event) {
        Log2.verbose(TAG, "onWorkoutStateChanged", CruxWorkoutState.toString(oldState), "to", CruxWorkoutState.toString(newState), CruxWorkoutStateEventType.toString(event));
        // The state codes are passed on unchanged; they are turned into strings only for the log.
        trackControl.onWorkoutStateChanged(oldState, newState, event);
    }

    @NonNull
    @Override
    protected CruxCapabilityHost getHost() {
        return (CruxCapabilityHost) super.getHost();
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        final CruxDataType cdt = defn.getCruxDataType();

        // A fresh result needs both a time and a value. A value whose time was never set falls
        // through to powerMetrics, which may also return null.
        synchronized (cache) {
            final Long time = cache.times.get(cdt);
            final Double value = cache.values.get(cdt);

            if ((time != null) && (value != null)) {
                return DataResults.createFresh(defn, time, value);
            }
        }

        return powerMetrics.getValue(defn);
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    /**
     * EnumMaps have no locking of their own, so every access goes through synchronized blocks on
     * this holder.
     */
    private static class CapabilityCache {
        @NonNull
        final Map<CruxDataType, Double> values = new EnumMap<>(CruxDataType.class);
        @NonNull
        final Map<CruxDataType, Long> times = new EnumMap<>(CruxDataType.class);
    }
}
