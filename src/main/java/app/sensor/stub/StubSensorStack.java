package app.sensor.stub;

import android.content.Context;

import androidx.annotation.h0;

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

    @h0
    private static final String TAG = "StubStack";

    @h0
    private final DeviceConstants.Transport stackType;

    /**
     * stackType is kept only so getDeviceType can report which transport this stub stands in for;
     * context and listener go to the base class.
     */
    public StubSensorStack(@h0 Context context, @h0 DeviceConstants.Transport stackType, @h0 ConnectionListener connectionListener) {
        super(context, connectionListener);
        this.stackType = stackType;
    }

    @h0
    @Override
    public DeviceStatus.HardwareState getCapabilities() {
        return DeviceStatus.HardwareState.HARDWARE_NOT_SUPPORTED;
    }

    @h0
    @Override
    protected String logTag() {
        return TAG;
    }

    @h0
    @Override
    public DeviceConstants.Transport getDeviceType() {
        return stackType;
    }

    /**
     * Both update hooks accept their input and ignore it, so callers can treat this stack like any
     * other transport.
     */
    @Override
    public void updateConnectionStates(
            @h0 Set<DeviceConstants.Transport> usedForTimer,
            @h0 Map<DeviceConstants.Transport, DiscoveryResult.DiscoveryStatus> discoveryStates) {

    }

    @Override
    public void setSupportedSensors(@h0 Set<ConnectionParams> supportedSensors) {

    }

    /**
     * isAvailable and isEnabled both report false, matching HARDWARE_NOT_SUPPORTED from
     * getCapabilities.
     */
    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @h0
    @Override
    public SensorConnection requestSensorConnection(@h0 ConnectionParams params,
                                                    @h0 CruxTrackCfg trackCfg,
                                                    SensorConnection.ConnectionOptions connectionOptions,
                                                    int sharedConnectionHash) {
        // Every request is logged as an error and answered with null, so callers must handle a
        // null connection from this stack.
        Log2.error(TAG, "requestSensorConnection STUB");
        return null;
    }

}
