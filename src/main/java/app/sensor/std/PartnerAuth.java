package app.sensor.std;

import androidx.annotation.NonNull;

import app.sensor.model.ConnectionParamsSet;

import java.util.HashSet;
import java.util.Set;

/**
 * The sensors this app has paired: a sensor is added when new connection params merge into it.
 */
class PartnerAuth {

    @NonNull
    private static final PartnerAuth INSTANCE = new PartnerAuth();

    @NonNull
    private final Set<String> deviceIds = new HashSet<>();

    @NonNull
    static PartnerAuth getInstance() {
        return INSTANCE;
    }

    synchronized void addDevice(@NonNull ConnectionParamsSet device) {
        deviceIds.add(device.getId());
    }

    synchronized boolean isRegistered(@NonNull StdSensor sensor) {
        return deviceIds.contains(sensor.getDeviceParams().getId());
    }
}
