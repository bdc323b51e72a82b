/*
 * Acts as a ConnectionManager for a transport whose hardware cannot be used. It reports
 * HARDWARE_NOT_SUPPORTED and says it is neither available nor enabled. It keeps no state beyond
 * the transport given at construction, which getTransport returns. Connection-state and
 * supported-sensor updates are ignored. A connection request logs an error and yields null instead
 * of a connection.
 */
package app.sensor.stub;

import android.content.Context;

import androidx.annotation.NonNull;

import app.discovery.DiscoveryResult;
import app.log.Log2;
import app.sensor.connection.ConnectionManager;
import app.sensor.model.ConnectionParams;

import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus;
import sensor.connection.SensorConnection;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Map;
import java.util.Set;

/**
 * Connection stack used where the hardware is not supported.
 */
public class StubSensorStack extends ConnectionManager {

    @NonNull
    private static final String TAG = "StubStack";

    @NonNull
    private final DeviceConstants.Transport stackType;

    /**
     * stackType is kept only so getTransport can report which transport this stub stands in for;
     * context and listener go to the base class.
     */
    public StubSensorStack(@NonNull Context context, @NonNull DeviceConstants.Transport stackType, @NonNull ConnectionListener connectionListener) {
        super(context, connectionListener);
        this.stackType = stackType;
    }

    @NonNull
    @Override
    public DeviceStatus.HardwareState getHardwareState() {
        return DeviceStatus.HardwareState.HARDWARE_NOT_SUPPORTED;
    }

    @NonNull
    @Override
    protected String logTag() {
        return TAG;
    }

    @NonNull
    @Override
    public DeviceConstants.Transport getTransport() {
        return stackType;
    }

    /**
     * No state is kept, so the timer and discovery information passed in is dropped.
     */
    @Override
    public void updateConnectionStates(
            @NonNull Set<DeviceConstants.Transport> usedForTimer,
            @NonNull Map<DeviceConstants.Transport, DiscoveryResult.DiscoveryStatus> discoveryStates) {

    }

    /**
     * The set is discarded; the stub supports no sensors regardless of what is passed.
     */
    @Override
    public void setSupportedSensors(@NonNull Set<ConnectionParams> supportedSensors) {

    }

    /**
     * isAvailable and isEnabled both report false, matching HARDWARE_NOT_SUPPORTED from
     * getHardwareState.
     */
    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @NonNull
    @Override
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams params,
                                                    @NonNull CruxTrackCfg trackCfg,
                                                    SensorConnection.ConnectionOptions connectionOptions,
                                                    int sharedConnectionHash) {
        // Each request logs at error level and then hands back null, so no sensor is ever
        // connected through this stack whatever the params, track config or options.
        Log2.error(TAG, "requestSensorConnection STUB");
        return null;
    }

}
