package com.ralrevio.boltcompanion.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.sensor.std.SensorProfile;
import app.device.api.DeviceInfoKey;
import app.device.api.SpeedSensor;
import app.util2.KeyedMap;
import app.util2.KeyedMapImpl;

/**
 * Presents a device's battery level and charging flag, read from stored config by address, through
 * the SensorProfile interface.
 */
public class BoltDeviceAdapter implements SensorProfile {

    private final @NonNull String deviceAddress;

    public BoltDeviceAdapter(@NonNull String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    @Override
    public @NonNull KeyedMap<DeviceInfoKey, SpeedSensor.BatteryLevel> getBatteryLevels() {
        // Returns a new empty map on each call.
        return new KeyedMapImpl<>();
    }

    @Override
    public int getBatteryPercent() {
        int b = BoltCfgManager.getInstance2().getBoltBattery(deviceAddress);
        // Values outside 0 to 100 are reported as -1.
        return (b >= 0 && b <= 100) ? b : -1;
    }

    @Override
    public @NonNull SpeedSensor.BatteryLevel getBatteryLevel() {
        return SpeedSensor.BatteryLevel.UNKNOWN;
    }

    @Override
    public boolean isCharging() {
        int batteryStatus = BoltConfigManager.getInstance6().getBoltBatteryStatus(deviceAddress);
        // Only status 1 counts as charging; any other status reads as not charging.
        return batteryStatus == 1;
    }

    @Override
    public @Nullable Float getBatteryVoltage() {
        return null;
    }

    @Override
    public int getChannel() {
        return 1;
    }
}
