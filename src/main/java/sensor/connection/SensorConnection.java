package sensor.connection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.discovery.DiscoveryCallback;
import app.discovery.DiscoveryResult;
import app.device.api.Capability;
import app.device.api.Capability.CapabilityType;
import app.sensor.model.DeviceType;
import app.sensor.model.ConnectionParams;
import app.sensors.connector.device.driver.BaseDevice;
import hardware.connector.DeviceConstants;
import hardware.connector.DeviceConstants.Transport;
import hardware.connector.DeviceStatus;
import hardware.connector.DeviceStatus.BtleError;
import hardware.connector.DeviceStatus.ConnectionState;

import java.util.Collection;

/**
 * Represents a connection to a single physical sensor.
 */
public interface SensorConnection {

    /**
     * Owner-side hooks. SensorConnectionImpl calls them directly on the thread that reports the
     * device event, not through the main looper.
     */
    interface ConnectionCallbacks {
        /**
         * Relayed from the device's onMessage without filtering.
         */
        void onFirmwareUpdateRequired(@NonNull SensorConnection connection,
                @NonNull String key, @NonNull String newFwVersion);

        void onEvent(@NonNull DiscoveryCallback event);

        /**
         * Answers the device's supports query.
         */
        boolean accepts(@NonNull DeviceConstants.Transport type);

        /**
         * Serves the device's createSession request.
         */
        @NonNull
        DiscoveryResult request(@NonNull DiscoveryCallback c,
                @NonNull DeviceConstants.Transport... transports);

        /**
         * Called only when the state differs from the last one recorded. It can run before
         * listeners see the same state.
         */
        void onStateChanged(@NonNull SensorConnection connection,
                @NonNull DeviceStatus.ConnectionState newState);

        /**
         * Called by disconnect after the device has been told to disconnect.
         */
        void onDisconnectRequested(@NonNull SensorConnection connection);
    }

    /**
     * Listener for sensor specific events.
     */
    interface ConnectionOptions {

        /**
         * Delivered on the main looper. After a disconnected state, all listeners are cleared and
         * must be added again.
         */
        void onConnectionStateChanged(@NonNull SensorConnection connection,
                @NonNull ConnectionState newState);

        /**
         * Delivered on the main looper. Listeners are not cleared afterwards.
         */
        void onDeviceError(@NonNull SensorConnection connection, @NonNull BtleError btleError);

        /**
         * A new capability was found on the sensor
         */
        void onCapabilityDetected(@NonNull SensorConnection connection,
                @NonNull CapabilityType capability);
    }

    /**
     * @return the name of the sensor.
     */
    @NonNull
    String getName();

    /**
     * @return the identifier for the sensor.
     */
    @NonNull
    String getId();

    /**
     * @return the information required to connect to this sensor
     */
    @NonNull
    ConnectionParams getInfo();

    /**
     * @return the device type of the sensor.
     */
    @NonNull
    DeviceType getDeviceType();

    /**
     * @return the transport of the sensor.
     */
    @NonNull
    Transport getTransport();

    /**
     * @return true if the sensor is connected.
     */
    boolean isConnected();

    /**
     * Return the current connection state of the sensor.
     *
     * @return connection state
     */
    @NonNull
    ConnectionState getState();

    /**
     * Disconnect from the sensor.
     *
     * Will call the onDisconnectRequested on callbacks.
     */
    void disconnect();

    /**
     * @return the signal strength (rssi) reported by the device.
     */
    int getRssi();

    /**
     * @return a collection of the capabilities stored for the sensor.
     */
    @NonNull
    Collection<CapabilityType> getCapabilities();

    /**
     * @return a collection of the capabilities reported by the device.
     */
    @NonNull
    Collection<CapabilityType> getAvailableCapabilities();

    /**
     * @return a collection of the capabilities reported by the device.
     */
    @NonNull
    Collection<CapabilityType> getCapabilityList();

    /**
     * @param type capability type to retrieve
     * @return sensor specific instance of a capability.
     */
    @Nullable
    Capability findCapability(@NonNull CapabilityType type);

    /**
     * @return a collection of the capabilities stored for the sensor.
     */
    @NonNull
    Collection<CapabilityType> getAllCapabilities();

    /**
     * Listeners are kept in a set, so adding the same listener twice keeps only one copy.
     */
    void addListener(@NonNull ConnectionOptions l);

    /**
     * Removing a listener that was not added has no effect.
     */
    void removeListener(@NonNull ConnectionOptions l);

    @NonNull
    Context getContext();

    /**
     * @return the underlying device.
     */
    @NonNull
    BaseDevice getDevice();
}
