/*
 * Base for a manager of sensor connections. A SensorConnectionSet holds and looks up the
 * connections, and an adapter forwards the set's callbacks to the ConnectionListener, adding this
 * manager where the listener needs it. Lookups, connection requests, disconnectAll and shutdown
 * delegate to the set. Subclasses supply availability, enablement, supported sensors, transport,
 * hardware state and the log tag.
 */
package app.sensor.connection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;

import app.log.Log2;
import hardware.connector.DeviceConstants.Transport;
import hardware.connector.DeviceStatus.HardwareState;
import app.discovery.DiscoveryCallback;
import app.discovery.DiscoveryResult;
import app.discovery.DiscoveryResult.DiscoveryStatus;
import sensor.connection.SensorConnection;
import sensor.connection.SensorConnection.ConnectionOptions;
import sensor.connection.SensorConnectionSet;
import app.sensor.model.ConnectionParams;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Defines a class that manages all sensors (possibly of a particular type).
 */
public abstract class ConnectionManager {

    public static interface ConnectionListener extends DiscoveryCallback {

        public void onFirmwareUpdateRequired(@NonNull ConnectionManager cm, @NonNull SensorConnection sensor, @NonNull String requiredFwVersion,
                                             @NonNull String currentFwVersion);

        public void onStateChanged(@NonNull DiscoveryCallback dc);

        public void onConfigChanged(@NonNull ConnectionManager cm, @NonNull HardwareState state);

        /**
         * Answers the set's accepts query for a transport.
         */
        public boolean shouldConnect(@NonNull Transport transport);

        /**
         * Answers the set's request call with the discovery callback and transports it passes.
         */
        public @NonNull DiscoveryResult createConnectionRequest(@NonNull DiscoveryCallback dcb, @NonNull Transport... transports);
    }

    protected final @NonNull Context context;

    /**
     * Holds every connection this manager exposes; created in the constructor with this manager's
     * log tag.
     */
    private final @NonNull SensorConnectionSet channelManager;

    /**
     * Firmware-update notices gain this manager as their first argument, events become
     * onStateChanged, and accepts and request map to shouldConnect and createConnectionRequest.
     * The adapter reads listener only when a callback fires, after the constructor has set it.
     */
    private final @NonNull SensorConnectionSet.Callbacks channelListener = new SensorConnectionSet.Callbacks() {

        @Override
        public void onFirmwareUpdateRequired(@NonNull SensorConnection sensor, @NonNull String requiredFwVersion, @NonNull String currentFwVersion) {
            Log2.debugArgs(logTag(), "<< onFirmwareUpdateRequired", currentFwVersion);
            listener.onFirmwareUpdateRequired(ConnectionManager.this, sensor, requiredFwVersion, currentFwVersion);
        }

        @Override
        public void onEvent(@NonNull DiscoveryCallback dc) {
            listener.onStateChanged(dc);
        }

        @Override
        public boolean accepts(@NonNull Transport transport) {
            return listener.shouldConnect(transport);
        }

        @Override
        public @NonNull DiscoveryResult request(@NonNull DiscoveryCallback dcb, @NonNull Transport... transports) {
            return listener.createConnectionRequest(dcb, transports);
        }
    };

    protected final @NonNull ConnectionListener listener;

    /**
     * listener is assigned before the set is created, so callbacks the set issues find it.
     * logTag() is called here, before subclass fields are initialised, so implementations must not
     * depend on those fields.
     */
    public ConnectionManager(@NonNull Context context, @NonNull ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
        this.channelManager = new SensorConnectionSet(context, logTag(), channelListener);
    }

    /**
     * Disconnects through the set but, unlike shutdown, can be extended without a super call.
     */
    public void disconnectAll() {
        Log2.debug(logTag(), "disconnectAll");
        channelManager.disconnectAll();
    }

    protected @NonNull Context getContext() {
        return context;
    }

    /**
     * @return the connection for a particular sensor, null means not found.
     */
    public @Nullable SensorConnection getConnection(@NonNull ConnectionParams sensorInfo) {
        // Returns null when no connection matches the given params.
        return channelManager.findByInfo(sensorInfo);
    }

    /**
     * Looks up by address through the set's findById; returns null when none matches.
     */
    public @Nullable SensorConnection getConnectionByAddress(@NonNull String address) {
        return channelManager.findById(address);
    }

    /**
     * @return all connections.
     */
    public @NonNull Collection<SensorConnection> getConnections() {
        return channelManager.getConnections();
    }

    public abstract boolean isAvailable();

    public abstract boolean isEnabled();

    public abstract void setSupportedSensors(@NonNull Set<ConnectionParams> supportedChannels);

    public abstract void updateConnectionStates(@NonNull Set<Transport> connected, @NonNull Map<Transport, DiscoveryStatus> searching);

    public abstract @NonNull Transport getTransport();

    public abstract @NonNull HardwareState getHardwareState();

    /**
     * @return a connection to a particular sensor.
     */
    @NonNull
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams sensorInfo,
                                                    @NonNull CruxTrackCfg trackCfg,
                                                    @Nullable ConnectionOptions options,
                                                    int requestPriority) {
        Log2.infoArgs(logTag(), "requestSensorConnection", sensorInfo);
        // The set takes priority before options, the reverse of this method's parameter order.
        return channelManager.requestConnection(sensorInfo, trackCfg, requestPriority, options);
    }

    @NonNull
    protected abstract String logTag();

    /**
     * Overrides must call this, since it is what disconnects every connection in the set.
     */
    @CallSuper
    public void shutdown() {
        Log2.debug(logTag(), "shutdown");
        channelManager.disconnectAll();
    }

}
