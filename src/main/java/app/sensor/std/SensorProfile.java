package app.sensor.std;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.DeviceInfoKey;
import app.device.api.SpeedSensor;
import app.util2.KeyedMap;
import app.util2.KeyedMapImpl;

/**
 * Represents the best known info about a sensor.
 */
public interface SensorProfile {

    /**
     * A SensorProfile with no known data
     */
    SensorProfile DEFAULT = new SensorProfile() {

        @NonNull
        @Override
        public KeyedMap<DeviceInfoKey, SpeedSensor.BatteryLevel> getBatteryLevels() {
            // A new empty map is returned on every call, so nothing written into it is shared or
            // kept.
            return new KeyedMapImpl<>();
        }

        @NonNull
        @Override
        public SpeedSensor.BatteryLevel getBatteryLevel() {
            // UNKNOWN, and not null, because the method is declared @NonNull.
            return SpeedSensor.BatteryLevel.UNKNOWN;
        }

        @Nullable
        @Override
        public Float getBatteryVoltage() {
            return null;
        }

        @Override
        public int getBatteryPercent() {
            // -1 marks the battery percent as unknown. Callers must not treat it as a real percent.
            return -1;
        }

        @Override
        public int getChannel() {
            // The default profile reports channel 0 and not charging.
            return 0;
        }

        @Override
        public boolean isCharging() {
            return false;
        }
    };

    /**
     * Get the battery level of each battery key
     *
     * @return battery levels by key
     */
    @NonNull
    KeyedMap<DeviceInfoKey, SpeedSensor.BatteryLevel> getBatteryLevels();

    /**
     * Get the battery voltage
     *
     * @return battery voltage in volts, or null when unknown
     */
    @Nullable
    Float getBatteryVoltage();

    /**
     * Get the battery percent
     *
     * @return battery percent, or -1 when unknown
     */
    int getBatteryPercent();

    /**
     * Get the battery level
     *
     * @return battery level, UNKNOWN when not known
     */
    @NonNull
    SpeedSensor.BatteryLevel getBatteryLevel();

    /**
     * Get the channel
     *
     * @return channel
     */
    int getChannel();

    /**
     * @return true if the sensor's battery is charging
     */
    boolean isCharging();

}
