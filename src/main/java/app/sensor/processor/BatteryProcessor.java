package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorStatus;
import com.ralrevio.crux.track.CruxDefn;

import app.device.api.CadenceSensor;
import app.device.api.DeviceInfoKey;
import app.device.api.SpeedSensor;
import app.bolt.transfer.BoltSensorManager;
import app.discovery.DiscoveryResult;
import broadcast.BroadcastSender;
import app.fit.session.DataResults;
import app.sensor.std.SensorProfile;
import app.util2.KeyedMap;
import app.util2.KeyedMapImpl;
import app.receiver.ReceiverController;
import app.log.Log2;

/**
 * Battery state for one sensor, merged from up to three sources. Speed data gives the level, flag
 * map, offset and count. Cadence data is the fallback for battery percent. A bolt session gives battery percent
 * first, plus the charging flag. Each constructor or attach call sets one source, and the
 * others stay null until attached.
 */
public class BatteryProcessor extends BaseProcessor implements SensorProfile {
    @NonNull
    private static final String TAG = "StdBatteryProcessor";

    /**
     * Returned by getBatteryLevels while no speed data is held. It is static and public, so any change
     * to it is seen by every processor.
     */
    @NonNull
    public static final KeyedMapImpl<DeviceInfoKey, SpeedSensor.BatteryLevel> defaultSource = new KeyedMapImpl<>();
    /**
     * Latches after the first low-battery broadcast so it goes out once per processor. Nothing in
     * this class sets it back to false.
     */
    private boolean lowBatteryNotified = false;
    @Nullable
    private SpeedSensor.SpeedData batterySource;
    @Nullable
    private CadenceSensor.CadenceData batteryPercentSource;
    @Nullable
    private BoltSensorManager.SensorSession boltBattery;

    @NonNull
    private final SpeedSensor.SpeedListener batteryListener = new SpeedSensor.SpeedListener() {
        @Override
        public void onSpeedData(@NonNull SpeedSensor.SpeedData battery) {
            Context context = getContext();
            BatteryBroadcaster.broadcastChanged(context, getSensorId());
            batterySource = battery;
            // This runs after batterySource is replaced, so isLow reads the level just received.
            if (!lowBatteryNotified && getBatteryLevel().isLow()) {
                BatteryBroadcaster.broadcastLowBattery(context, getSensorId());
                lowBatteryNotified = true;
            }
        }
    };
    @NonNull
    private final CadenceSensor.CadenceListener batteryPercentListener = new CadenceSensor.CadenceListener() {
        @Override
        public void onCadenceData(@NonNull CadenceSensor.CadenceData batteryPercent) {
            Context context = getContext();
            BatteryBroadcaster.broadcastChanged(context, getSensorId());
            batteryPercentSource = batteryPercent;
            // getBatteryLevel reads the speed data, not the cadence data, so this check reflects the
            // last speed data held.
            if (!lowBatteryNotified && getBatteryLevel().isLow()) {
                BatteryBroadcaster.broadcastLowBattery(context, getSensorId());
                lowBatteryNotified = true;
            }
        }
    };
    @NonNull
    private final BoltSensorManager.SensorListener boltListener = new BoltSensorManager.SensorListener() {
        @Override
        public void onSensorPaired(@NonNull CruxBoltSensorId id, @NonNull BoltSensorManager.LookupResult result) {
        }

        @Override
        public void onSensorData(@NonNull DiscoveryResult result) {
        }

        @Override
        public void onStatusUpdate(@NonNull CruxBoltSensorStatus status) {
        }

        @Override
        public void onSensorUnpaired(@NonNull CruxBoltSensorId id, @NonNull BoltSensorManager.LookupResult result) {
        }

        @Override
        public void onScanStopped() {
        }

        @Override
        public void onSensorRequestResult(@NonNull BoltSensorManager.SensorType sensorType, boolean closed,
                @NonNull BoltSensorManager.BoltResult reason) {
        }

        // This is the only bolt callback with behaviour. It keeps the active connection's session,
        // which getBatteryPercent and isCharging then read.
        @Override
        public void onSensorConnected(@NonNull BoltSensorManager.SensorConnection sensor) {
            Log2.verbose(TAG, "<< BoltSensor onSensorManagerStatus", sensor);
            Context context = getContext();
            boltBattery = sensor.getBatteryData();
            BatteryBroadcaster.broadcastChanged(context, getSensorId());
        }

        @Override
        public void onSensorStatusChanged(@NonNull CruxBoltSensorStatus status) {
        }
    };

    public BatteryProcessor(@NonNull ProcessorHost host, @NonNull SpeedSensor source) {
        super(host);
        source.addSpeedListener(batteryListener);
        batterySource = source.getSpeedInfo();
        // An already-low level at construction is reported here once. The cadence and bolt
        // constructors make no such check.
        if (getBatteryLevel().isLow()) {
            BatteryBroadcaster.broadcastLowBattery(getContext(), getSensorId());
            lowBatteryNotified = true;
        }
    }

    public BatteryProcessor(@NonNull ProcessorHost host, @NonNull CadenceSensor source) {
        super(host);
        source.addCadenceListener(batteryPercentListener);
        batteryPercentSource = source.getCadenceData();
    }

    public BatteryProcessor(@NonNull ProcessorHost host, @NonNull BoltSensorManager source) {
        super(host);
        source.addListener(boltListener);
        BoltSensorManager.SensorConnection bolt = source.getActiveSensor();
        if (bolt != null) {
            boltBattery = bolt.getBatteryData();
        }
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn key) {
        return null;
    }

    @NonNull
    @Override
    public KeyedMap<DeviceInfoKey, SpeedSensor.BatteryLevel> getBatteryLevels() {
        // Reading the field once keeps the null check and the use on the same object while
        // callbacks replace it.
        SpeedSensor.SpeedData battery = batterySource;
        if (battery != null) {
            return battery.getLevels();
        }
        return defaultSource;
    }

    public void attachBattery(@NonNull SpeedSensor battery) {
        battery.addSpeedListener(batteryListener);
        batterySource = battery.getSpeedInfo();
    }

    public void attachBatteryPercent(@NonNull CadenceSensor batteryPercent) {
        batteryPercent.addCadenceListener(batteryPercentListener);
        batteryPercentSource = batteryPercent.getCadenceData();
    }

    public void attachBolt(@NonNull BoltSensorManager boltManager) {
        boltManager.addListener(boltListener);
        BoltSensorManager.SensorConnection bolt = boltManager.getActiveSensor();
        if (bolt != null) {
            boltBattery = bolt.getBatteryData();
        }
    }

    @Nullable
    @Override
    public Float getBatteryVoltage() {
        SpeedSensor.SpeedData battery = batterySource;
        if (battery == null) {
            return null;
        }

        return battery.getMaxVoltage();
    }

    /**
     * Priority is the bolt session value when it is within 0..100, then the battery percent
     * capability's value, then -1. For example, a session value of 150 falls through to that
     * capability, and with none the result is -1.
     */
    @Override
    public int getBatteryPercent() {
        BoltSensorManager.SensorSession bolt = boltBattery;
        if (bolt != null) {
            int percent = bolt.getBatteryPercent();
            // only a value within 0..100 is taken from the bolt sensor
            if (percent >= 0 && percent <= 100) {
                return percent;
            }
        }

        CadenceSensor.CadenceData batteryPercent = batteryPercentSource;
        if (batteryPercent != null) {
            return batteryPercent.getBatteryPercent();
        }

        // -1 means no source supplied a battery percent.
        return -1;
    }

    @NonNull
    @Override
    public SpeedSensor.BatteryLevel getBatteryLevel() {
        SpeedSensor.SpeedData battery = batterySource;
        if (battery == null) {
            // UNKNOWN is returned until speed data is held.
            return SpeedSensor.BatteryLevel.UNKNOWN;
        }

        return battery.getWorstLevel();
    }

    @Override
    public int getChannel() {
        SpeedSensor.SpeedData battery = batterySource;
        if (battery == null) {
            // 0 is returned until speed data is held.
            return 0;
        }

        return battery.getCount();
    }

    @Override
    public boolean isCharging() {
        BoltSensorManager.SensorSession bolt = boltBattery;
        if (bolt == null) {
            // Only the bolt session decides this. Speed and cadence sources do not count as
            // charging.
            return false;
        }

        return bolt.isCharging();
    }

    /**
     * Actions are prefixed with TAG, and each carries only the sensor id. Subclasses override
     * onLowBattery and onChanged, which do nothing by default.
     */
    public static class BatteryBroadcaster extends BroadcastSender {
        private static final String ACTION_PREFIX = TAG + ".";
        private static final String ACTION_LOW_BATT = ACTION_PREFIX + "LOW_BATT";
        private static final String ACTION_CHANGED = ACTION_PREFIX + "CHANGED";

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(ACTION_LOW_BATT)) {
                // The senders below write the sensor id with createIntIntent, and it is read back
                // from index 0.
                onLowBattery(ReceiverController.readInts(intent)[0]);
            } else if (action.equals(ACTION_CHANGED)) {
                onChanged(ReceiverController.readInts(intent)[0]);
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_LOW_BATT);
            filter.addAction(ACTION_CHANGED);
        }

        private static void broadcastChanged(@NonNull Context context, int sensorId) {
            sendIntent(context, ReceiverController.createIntIntent(ACTION_CHANGED, sensorId));
        }

        private static void broadcastLowBattery(@NonNull Context context, int sensorId) {
            sendIntent(context, ReceiverController.createIntIntent(ACTION_LOW_BATT, sensorId));
        }
        
        protected void onLowBattery(int sensorId) {
        }

        protected void onChanged(int sensorId) {
        }
    }
}
