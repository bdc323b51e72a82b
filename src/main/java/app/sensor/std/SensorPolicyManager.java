package app.sensor.std;

import androidx.annotation.NonNull;

import app.ant.queue.DeviceFeatures;

/**
 * Which kinds of sensor the app's feature switches allow.
 */
class SensorPolicyManager {

    @NonNull
    private static final SensorPolicyManager INSTANCE = new SensorPolicyManager();

    @NonNull
    static SensorPolicyManager getInstance() {
        return INSTANCE;
    }

    /**
     * Whether power meters reachable only over Bluetooth LE are held back; feature 23 turns this on.
     */
    boolean isBtlePowerRestricted() {
        return DeviceFeatures.isFeatureEnabled(DeviceFeatures.FeatureKeys.FEATURE_ID_23);
    }
}
