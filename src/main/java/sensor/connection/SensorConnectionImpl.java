/*
 * Wraps one BaseDevice, which the constructor builds through DeviceFactory and connects at once.
 * Device events arrive on deviceListener. It records the latest connection state, passes firmware,
 * discovery and transport queries straight to the owning ConnectionCallbacks, and posts state,
 * error and capability events to the ConnectionOptions listeners on the main looper. Name, id,
 * transport and both capability views are read through the device's ConnectionParams on each call
 * rather than cached.
 */
package sensor.connection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.discovery.DiscoveryCallback;
import app.discovery.DiscoveryResult;
import app.device.api.Capability;
import app.device.api.Capability.CapabilityType;
import app.env.NamedHandler;
import app.log.PrefixLogger;
import app.sensor.model.CapabilityStore;
import app.sensor.model.DeviceType;
import app.sensor.model.ConnectionParams;
import app.sensors.connector.device.driver.BaseDevice;
import app.sensors.connector.device.driver.BaseDevice.DeviceListener;
import app.sensors.connector.device.driver.DeviceFactory;
import hardware.connector.DeviceConstants;
import hardware.connector.DeviceConstants.Transport;
import hardware.connector.DeviceStatus;
import hardware.connector.DeviceStatus.BtleError;
import hardware.connector.DeviceStatus.ConnectionState;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public final class SensorConnectionImpl implements SensorConnection {

    /**
     * Used only to post listener notifications onto the main looper, so listeners always run there
     * whatever thread the device reports on.
     */
    @NonNull
    private final NamedHandler logger = app.env.NamedHandler
            .createOnMainLooper("SensorConnectionImplem");

    /**
     * Holds the last state seen from the device and doubles as the lock for comparing and updating
     * it. getState and isConnected ask the device directly instead of reading this holder.
     */
    private static class StateHolder {
        DeviceStatus.ConnectionState state = DeviceStatus.ConnectionState.DISCONNECTED;
    }

    @NonNull
    private final PrefixLogger connectionLog;

    @NonNull
    private final Context context;

    @NonNull
    private final ConnectionCallbacks callbacks;

    /**
     * Posted runnables iterate over a snapshot, so add or remove calls from other threads do not
     * disturb a delivery in progress. Adding the same listener twice has no effect.
     */
    @NonNull
    private final CopyOnWriteArraySet<ConnectionOptions> listeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final BaseDevice device;

    @NonNull
    private final StateHolder state = new StateHolder();

    @NonNull
    private final DeviceListener deviceListener = new DeviceListener() {

        @Override
        public void onStateChanged(@NonNull BaseDevice sensor,
                @NonNull ConnectionState newState) {

            connectionLog.debug("<< BaseDevice onDeviceConnectionStateChanged", sensor, newState);

            // Compare and set under the lock, so a repeated report of the same state is dropped
            // and only one caller treats a transition as new.
            boolean stateChanged = false;

            synchronized (state) {
                if (state.state != newState) {
                    connectionLog.debug("onDeviceConnectionStateChanged from", state.state, "to",
                            newState);
                    state.state = newState;
                    stateChanged = true;
                }
            }

            if (!stateChanged) {
                return;
            }

            // Listeners hear about the change later on the main looper, while
            // callbacks.onStateChanged below runs immediately on the reporting thread. The owner
            // can therefore act before any listener is told.
            logger.post(new Runnable() {
                public void run() {
                    for (ConnectionOptions listener : listeners) {
                        listener.onConnectionStateChanged(SensorConnectionImpl.this, newState);
                    }

                    // Clearing happens after the loop, so every listener still receives the
                    // disconnected state. Anyone interested in a later reconnect must register
                    // again.
                    if (newState.isDisconnected()) {
                        connectionLog.verbose(
                                "onDeviceConnectionStateChanged disconnected, clearing listeners");
                        listeners.clear();
                    }

                }
            });

            // When the owner is a SensorConnectionSet, a DISCONNECTING or DISCONNECTED state
            // removes this connection from that set.
            callbacks.onStateChanged(SensorConnectionImpl.this, newState);
        }

        @Override
        public void onMessage(@NonNull BaseDevice sensor,
                @NonNull String key, @NonNull String newFwVersion) {
            connectionLog
                    .debug("<< BaseDevice onFirmwareUpdateRequired", key, newFwVersion);
            callbacks.onFirmwareUpdateRequired(SensorConnectionImpl.this, key,
                    newFwVersion);
        }

        @Override
        public void onEvent(@NonNull DiscoveryCallback event) {
            callbacks.onEvent(event);
        }

        @Override
        public boolean supports(@NonNull DeviceConstants.Transport type) {
            return callbacks.accepts(type);
        }

        @Override
        @NonNull
        public DiscoveryResult createSession(@NonNull DiscoveryCallback c,
                @NonNull DeviceConstants.Transport... transports) {
            return callbacks.request(c, transports);
        }

        @Override
        public void onNotify(@NonNull BaseDevice sensor,
                                             @NonNull final BtleError error) {

            connectionLog.warn("<< BaseDevice onDeviceError", error);

            logger.post(new Runnable() {
                public void run() {
                    for (ConnectionOptions listener : listeners) {
                        listener.onDeviceError(SensorConnectionImpl.this, error);
                    }
                }
            });
        }

        @Override
        public void onCapabilityChanged(BaseDevice sensor,
                                    @NonNull final CapabilityType capability) {

            connectionLog.debug("<< BaseDevice onNewCapabilityDetected", capability);

            // The capability is persisted only when the stored list lacks it. Listeners are
            // notified in both cases.
            final ConnectionParams info = getInfo();
            if (!info.getCapabilities(context).contains(capability)) {
                CapabilityStore.storeCapability(context, info, capability);
            }

            logger.post(new Runnable() {
                public void run() {
                    for (ConnectionOptions listener : listeners) {
                        listener.onCapabilityDetected(SensorConnectionImpl.this, capability);
                    }
                }
            });
        }

    };

    /**
     * The listener is registered before the device exists so it can hear the first state changes.
     * deviceListener is a field initializer and is already set when it is handed to the factory.
     */
    public SensorConnectionImpl(@NonNull Context context,
            @NonNull ConnectionParams sensorInfo,
            @NonNull CruxTrackCfg supportedFeatures,
            int firmwareVersion,
            @NonNull ConnectionCallbacks callbacks,
            @Nullable ConnectionOptions listener) {
        this.connectionLog = new PrefixLogger("SensorConnectionImplem " + sensorInfo.getDeviceName());

        this.context = context;
        this.callbacks = callbacks;
        if (listener != null) {
            this.addListener(listener);
        }

        connectionLog.verbose("<<Construct>> Creating device", sensorInfo);
        device = DeviceFactory.createDevice(context, sensorInfo, supportedFeatures,
                firmwareVersion, deviceListener);

        // Connecting starts inside the constructor, so a newly built instance is already
        // attempting to connect.
        device.connect();
    }

    @NonNull
    @Override
    public DeviceType getDeviceType() {
        return getDevice().getConnection();
    }

    @NonNull
    @Override
    public Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public ConnectionState getState() {
        return getDevice().getConnectionState();
    }

    @Override
    public Capability findCapability(@NonNull CapabilityType type) {
        // get the instantiated device helper from the device
        return getDevice().findHelper(type);
    }

    /**
     * The device is disconnected first and the owner is told afterwards. A SensorConnectionSet
     * owner drops this connection from its set at that point, even if the device also reports the
     * state change.
     */
    @Override
    public void disconnect() {
        connectionLog.info("disconnect");
        this.device.disconnect();
        callbacks.onDisconnectRequested(this);
    }

    @Override
    public int getRssi() {
        return getDevice().getConnectedValue();
    }

    @NonNull
    @Override
    public BaseDevice getDevice() {
        return device;
    }

    /**
     * Capabilities saved for this sensor through the context, as written by onCapabilityChanged;
     * getAllCapabilities returns the same collection.
     */
    @NonNull
    @Override
    public Collection<CapabilityType> getCapabilities() {
        return getInfo().getCapabilities(context);
    }

    @NonNull
    @Override
    public String getId() {
        return getInfo().getId();
    }

    /**
     * Capabilities the device itself reports; getCapabilityList returns the same collection.
     */
    @NonNull
    @Override
    public Collection<CapabilityType> getAvailableCapabilities() {
        return getDevice().getCapabilities();
    }

    @Override
    public void addListener(@NonNull ConnectionOptions l) {
        this.listeners.add(l);
    }

    @Override
    public boolean isConnected() {
        return getDevice().getConnectionState() == ConnectionState.CONNECTED;
    }

    @NonNull
    @Override
    public Collection<CapabilityType> getCapabilityList() {
        return getAvailableCapabilities();
    }

    @NonNull
    @Override
    public Transport getTransport() {
        return getInfo().getNetworkType();
    }

    @NonNull
    @Override
    public ConnectionParams getInfo() {
        return getDevice().getParams();
    }

    @Override
    public void removeListener(@NonNull ConnectionOptions l) {
        listeners.remove(l);
    }

    @NonNull
    @Override
    public Collection<CapabilityType> getAllCapabilities() {
        return getCapabilities();
    }

    @NonNull
    @Override
    public String getName() {
        return getInfo().getDeviceName();
    }

    @Override
    public String toString() {
        return "SensorConnection [name=" + getName() + "]";
    }

    /**
     * Renames the underlying device. connectionLog keeps the name it was given at construction.
     */
    public void interrupt(@NonNull String nameOverride) {
        connectionLog.verbose("interrupt", nameOverride);
        device.setDeviceName(nameOverride);
    }
}
