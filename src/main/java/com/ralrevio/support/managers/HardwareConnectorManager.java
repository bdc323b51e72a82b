/*
 * Wraps one HardwareConnector and turns its discovery, sensor-connection and hardware-state
 * callbacks into app-wide broadcasts. Callers use the public methods to start or stop discovery,
 * request or disconnect sensor connections and query state, and these are forwarded to the
 * connector. Discovery started and stopped here is keyed by the connectorListener field as the
 * client. The three listener fields receive the connector's events and hand them to static senders
 * in HardwareConnectorReceiver, which build the intents. Subclasses of that receiver get typed
 * callbacks once its onIntentReceived decodes each intent. On an emulator, or when StandInDevice
 * names kinds, the constructor swaps in other radio adapters before the connector is created.
 */
package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.AppEnv;
import app.receiver.ReceiverController;
import app.log.Log2;
import app.log.LogFormat;
import hardware.connector.HardwareConnector;
import app.device.api.Capability.CapabilityType;
import app.discovery.DiscoveryCallback;
import app.discovery.DiscoveryResult;
import ant.adapter.AntAdapterFactory;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import sensor.connection.SensorConnection;
import app.sensor.model.ConnectionParams;
import hardware.connector.DeviceConstants.Transport;
import hardware.connector.DeviceStatus.BtleError;
import hardware.connector.DeviceStatus.ConnectionState;
import hardware.connector.DeviceStatus.HardwareState;
import app.sensors.emulator.StdAntEmulatorAdapter;
import bluetooth.emulator.BluetoothEmulatorAdapter;
import broadcast.BroadcastSender;
import device.StandInAdapter;
import device.StandInDevice;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Collection;

public class HardwareConnectorManager extends StdManager {

    @NonNull
    private static final String TAG = "HardwareConnectorManager";

    @SuppressLint("StaticFieldLeak")
    private static HardwareConnectorManager instance;

    /**
     * Looks the manager up through StdApp.getManager on the first call and caches it in the static
     * field. The method is synchronized, so concurrent first calls are serialized and the lookup
     * runs once.
     */
    @NonNull
    public static synchronized HardwareConnectorManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(HardwareConnectorManager.class);
        }
        return instance;
    }

    /**
     * The discovery logic.
     */
    @NonNull
    private final HardwareConnector connector;

    /**
     * Adapters are chosen before the connector is built. The emulator check wins over
     * StandInDevice kinds. On a real device with no named kinds, both adapter factories are left
     * as they were.
     */
    public HardwareConnectorManager(@NonNull Context context) {
        super(context);

        if (AppEnv.isEmulator(context)) {
            Log2.warn(TAG, "HardwareConnectorManager emulator detected");
            BluetoothAdapterFactory.setAdapter(new BluetoothEmulatorAdapter(context));
            AntAdapterFactory.setAdapter(new StdAntEmulatorAdapter(context));
        } else if (StandInDevice.namedKinds().length != 0) {
            // a setting names the device stand-in (stubs/device)
            BluetoothAdapterFactory.setAdapter(new StandInAdapter(context, StandInDevice.namedKinds()));
        }

        // hardwareListener is already non-null here even though it is declared further down: Java
        // runs field initializers after super(context) and before the rest of the constructor
        // body. The adapter factories were also set above, before the connector exists.
        connector = new HardwareConnector(context, hardwareListener);
    }

    @CallSuper
    @Override
    protected void onStart3() {
    }

    @CallSuper
    @Override
    protected void onStop() {
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // API
    /////////////////////////////////////////////////////////////////////////////////////

    public void disconnectAllSensors() {
        Log2.info(TAG, "disconnectAllSensors");
        connector.disconnectAllSensors();
    }

    /**
     * Disconnects the SensorConnection, if any, corresponding to the give ConnectionParam.
     *
     * @param cp the ConnectionParam to disconnect
     * @return true if there was a SensorConnection corresponding to the give ConnectionParam
     * @see SensorConnection#disconnect()
     */
    public boolean disconnectSensor(@NonNull ConnectionParams cp) {
        Log2.info(TAG, "disconnectSensor", cp);
        // Uses the same connector lookup as findSensorConnection. A miss is logged as a warning
        // and reported as false, and nothing is disconnected.
        SensorConnection sc = findSensorConnection(cp);
        if (sc != null) {
            sc.disconnect();
            return true;
        }
        Log2.warn(TAG, "disconnectSensor not found", cp);
        return false;
    }

    /**
     * Finds the ConnectionParam, if any, corresponding to the give TypeName.
     *
     * @param typeName the TypeName to search for
     * @return the corresponding ConnectionParam or null
     */
    @Nullable
    public ConnectionParams findDiscoveredDevice(String typeName) {
        // Linear scan of the discovered set that returns the first entry whose id equals typeName.
        // For example, with entries A and B and typeName B, the second entry is returned; with no
        // match the result is null.
        for (ConnectionParams cp : getDiscoveredDevices()) {
            if (cp.getId().equals(typeName)) {
                return cp;
            }
        }
        return null;
    }

    @NonNull
    public Collection<ConnectionParams> getDiscoveredDevices() {
        // The collection comes straight from the connector; this class keeps none of its own.
        return connector.getDiscoveredSensors();
    }

    @NonNull
    public HardwareConnector getConnector() {
        return connector;
    }

    @NonNull
    public HardwareState getHardwareState(@NonNull Transport networkType) {
        // Reports the connector's current state for one transport; changes to it also arrive as
        // ACTION_HARDWARE_STATE broadcasts through hardwareListener.
        return connector.getHardwareConnectorState(networkType);
    }

    /**
     * Finds the SensorConnection, if any, corresponding to the give ConnectionParam.
     *
     * @param cp the ConnectionParam
     * @return the corresponding SensorConnection
     */
    @Nullable
    public SensorConnection findSensorConnection(@NonNull ConnectionParams cp) {
        return connector.getSensorConnection(cp);
    }

    /**
     * Finds the SensorConnection, if any, corresponding to the give SensorConnectionId.
     *
     * @param sensorConnectionId the SensorConnectionId to search for
     * @return the corresponding SensorConnection or null
     */
    @Nullable
    public SensorConnection findSensorConnectionById(@NonNull String sensorConnectionId) {
        // The id is handed to the connector's address lookup, so a sensor connection id given here
        // is matched as an address.
        return connector.getSensorConnectionByAddress(sensorConnectionId);
    }

    /**
     * @return the current set of available SensorConnection.
     */
    @NonNull
    public Collection<SensorConnection> getSensorConnections() {
        return connector.getSensorConnections();
    }

    public boolean isDiscovering() {
        // Asks only about discovery started under connectorListener, the client key that
        // startDiscovery passes to the connector.
        return connector.isDiscoveringForClient(connectorListener);
    }

    public boolean isNetworkTypeDiscovering(@NonNull Transport networkType) {
        return connector.isDiscoveringForClientType(connectorListener, networkType);
    }

    /**
     * Same per-transport query as above, but for any client identified by its own
     * DiscoveryCallback.
     */
    public boolean isNetworkTypeDiscoveringFor(@NonNull DiscoveryCallback listener,
                                           @NonNull Transport networkType) {
        return connector.isDiscoveringForClientType(listener, networkType);
    }

    public boolean isConnectorAvailable() {
        return connector.isAvailable();
    }

    @NonNull
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams cp) {
        Log2.info(TAG, "requestSensorConnection", cp);
        // Every connection requested here reports through the shared sensorListener, so its state
        // and capability changes become broadcasts.
        return connector.requestSensorConnection(cp, sensorListener);
    }

    @NonNull
    public SensorConnection requestSensorConnectionWithConfig(@NonNull ConnectionParams cp, @NonNull CruxTrackCfg cruxCfg, int requestedCaps) {
        Log2.info(TAG, "requestSensorConnection", cp);
        // Like requestSensorConnection, but the CruxTrackCfg and the requestedCaps value are also
        // passed to the connector.
        return connector.requestSensorConnectionWithConfig(cp, cruxCfg, requestedCaps, sensorListener);
    }

    @NonNull
    public DiscoveryResult startDiscovery() {
        Log2.info(TAG, "startDiscovery");
        // Registering connectorListener as the client is what turns found, lost and RSSI events
        // into broadcasts. stopDiscovery must pass the same client to end this discovery.
        return connector.startDiscovery(connectorListener);
    }

    @NonNull
    public DiscoveryResult startDiscoveryForTypes(@NonNull Transport... networkTypes) {
        // The varargs array is formatted for the log because an array would not print its elements
        // directly.
        Log2.info(TAG, "startDiscovery", LogFormat.toDisplayString(networkTypes));
        return connector.startDiscoveryForTypes(connectorListener, networkTypes);
    }

    public void stopDiscovery() {
        Log2.info(TAG, "stopDiscovery");
        // Passing connectorListener ends the discovery this manager started and leaves other
        // clients' discovery alone.
        connector.stopDiscoveryForClient(connectorListener);
    }

    public void stopDiscoveryForType(@NonNull Transport networkType) {
        Log2.info(TAG, "stopDiscovery", networkType);
        // Stops this manager's discovery for one transport only; discovery on other transports
        // continues.
        connector.stopDiscoveryForClientTypes(connectorListener, networkType);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Inner Classes
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * The DiscoveryCallback that processes discovery events.
     */
    @NonNull
    private final DiscoveryCallback connectorListener = new DiscoveryCallback() {

        @Override
        public void onDeviceLost(@NonNull ConnectionParams cp) {
            // Only the params' id is broadcast; receivers read it as the first string of
            // ACTION_DISCOVERED_DEVICE_LOST.
            Log2.warn(TAG, "onDiscoveredDeviceLost", cp);
            HardwareConnectorReceiver.broadcastDeviceLost(getAppContext(), cp.getId());
        }

        @Override
        public void onDeviceFound(@NonNull ConnectionParams cp) {
            HardwareConnectorReceiver.broadcastDeviceDiscovered(getAppContext(), cp.getId());
        }

        @Override
        public void onDeviceRssiChanged(@NonNull ConnectionParams cp, int rssi) {
            // The rssi argument is not put into the broadcast; receivers learn only which id
            // changed.
            HardwareConnectorReceiver.broadcastRssiChanged(getAppContext(), cp.getId());
        }

        @Override
        public String toString() {
            // Returns TAG, so this client shows up as the manager's tag wherever it is printed.
            return TAG;
        }
    };

    /**
     * Shared by every connection this manager requests. Capability and state changes are broadcast
     * keyed by sc.getId(), while errors are only logged.
     */
    private final SensorConnection.ConnectionOptions sensorListener = new SensorConnection.ConnectionOptions() {

        @Override
        public void onCapabilityDetected(@NonNull SensorConnection sc, @NonNull CapabilityType ct) {
            Log2.verbose(TAG, "<< SensorConnection onNewCapabilityDetected", sc, ct);
            HardwareConnectorReceiver.broadcastNewCapability(getAppContext(), sc.getId(), ct);
        }

        @Override
        public void onDeviceError(@NonNull SensorConnection sc, @NonNull BtleError error) {
            // Errors are logged only; there is no broadcast action for them, so
            // HardwareConnectorReceiver subclasses never see them.
            Log2.warn(TAG, "<< SensorConnection onSensorConnectionError", sc, error);
        }

        @Override
        public void onConnectionStateChanged(@NonNull SensorConnection sc, @NonNull ConnectionState state) {
            Log2.info(TAG, "<< SensorConnection onSensorConnectionStateChanged", sc, state);
            HardwareConnectorReceiver.broadcastSensorState(getAppContext(), sc.getId(), state);
        }
    };

    @NonNull
    private final HardwareConnector.HardwareListener hardwareListener = new HardwareConnector.HardwareListener() {

        @Override
        public void onHardwareStateChanged(@NonNull Transport networkType, @NonNull HardwareState state) {
            Log2.info(TAG, "<< HardwareConnector onHardwareConnectorStateChanged", networkType, state);
            HardwareConnectorReceiver.broadcastHardwareState(getAppContext(), networkType, state);
        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull SensorConnection sc, @NonNull String detectedVersion, @NonNull String requiredVersion) {
            Log2.info(TAG, "<< HardwareConnector onFirmwareUpdateRequired", sc, detectedVersion, requiredVersion);
            HardwareConnectorReceiver.broadcastFirmwareUpgrade(getAppContext(), sc.getId(), detectedVersion, requiredVersion);
        }
    };

    /**
     * Wrap onIntentReceived with typed variants and builds the intents.
     */
    public static class HardwareConnectorReceiver extends BroadcastSender {

        /**
         * Prefix that keeps these actions apart from other senders' actions; for example,
         * DEVICE_DISCOVERED becomes HardwareConnectorManager.DEVICE_DISCOVERED.
         */
        private static final String PREFIX = "HardwareConnectorManager.";

        ////////////////////////////////////////////////////////////////////////////
        // connectorListener : DiscoveryCallback
        ////////////////////////////////////////////////////////////////////////////

        private static final String ACTION_DEVICE_DISCOVERED = PREFIX + "DEVICE_DISCOVERED";

        /**
         * The broadcast methods are private, yet the outer manager can call them because Java lets
         * an enclosing class reach a nested class's private members. Subclasses see only the
         * protected on* hooks.
         */
        private static void broadcastDeviceDiscovered(@NonNull Context context, @NonNull String typeName) {
            sendWithStrings(context, ACTION_DEVICE_DISCOVERED, typeName);
        }

        /**
         * Empty hook for subclasses; onIntentReceived calls it with the first string carried by
         * the intent.
         */
        protected void onDeviceDiscovered(@NonNull String typeName) {
        }

        ////////////////////////////////////////////////////////////////////////////

        private static final String ACTION_DISCOVERED_DEVICE_LOST = PREFIX + "DISCOVERED_DEVICE_LOST";

        private static void broadcastDeviceLost(@NonNull Context context, String typeName) {
            sendWithStrings(context, ACTION_DISCOVERED_DEVICE_LOST, typeName);
        }

        protected void onDeviceLost(@NonNull String typeName) {
        }

        ////////////////////////////////////////////////////////////////////////////

        private static final String ACTION_RSSI_CHANGED = PREFIX + "DISCOVERED_DEVICE_RSSI_CHANGED";

        private static void broadcastRssiChanged(@NonNull Context context, String typeName) {
            sendWithStrings(context, ACTION_RSSI_CHANGED, typeName);
        }

        protected void onRssiChanged(@NonNull String typeName) {
        }

        ////////////////////////////////////////////////////////////////////////////
        // hardwareListener : HardwareListener
        ////////////////////////////////////////////////////////////////////////////

        private static final String ACTION_FIRMWARE_UPGRADE = PREFIX + "FIRMWARE_UPGRADE_REQUIRED";

        private static void broadcastFirmwareUpgrade(@NonNull Context context,
                                                     String deviceName, String detectedVersion, String requiredVersion) {
            // The three strings are sent in this order, and onIntentReceived reads them back at
            // indexes 0, 1 and 2. Reordering here requires the same change there.
            sendWithStrings(context, ACTION_FIRMWARE_UPGRADE, deviceName, detectedVersion, requiredVersion);
        }

        protected void onFirmwareUpgradeRequired(@NonNull String deviceName,
                                                 @NonNull String detectedVersion, @NonNull String requiredVersion) {
        }

        ////////////////////////////////////////////////////////////////////////////

        private static final String ACTION_HARDWARE_STATE = PREFIX + "HARDWARE_STATE_CHANGED";
        /**
         * ACTION_SENSOR_STATE is sent by broadcastSensorState in the sensorListener section below.
         */
        private static final String ACTION_SENSOR_STATE = PREFIX + "SENSOR_STATE_CHANGED";

        private static void broadcastHardwareState(@NonNull Context context, Transport networkType,
                                                   HardwareState state) {
            Intent intent = new Intent(ACTION_HARDWARE_STATE);
            // The enums travel as Serializable extras under the keys networkType and
            // hardwareState. onIntentReceived reads them back with the same keys and casts them.
            intent.putExtra("networkType", networkType);
            intent.putExtra("hardwareState", state);
            sendIntent(context, intent);
        }

        protected void onHardwareStateChanged(@NonNull Transport networkType,
                                              @NonNull HardwareState state) {
        }

        private static final String ACTION_NEW_CAPABILITY = PREFIX + "NEW_CAPABILITY";

        private static void broadcastNewCapability(@NonNull Context context,
                                                   String sensorConnectionId, CapabilityType ct) {
            Intent intent = new Intent(ACTION_NEW_CAPABILITY);
            // Keys sensorConnectionId and capabilityType must match the ones read in the
            // ACTION_NEW_CAPABILITY case.
            intent.putExtra("sensorConnectionId", sensorConnectionId);
            intent.putExtra("capabilityType", ct);
            sendIntent(context, intent);
        }

        protected void onNewCapability(@NonNull String sensorConnectionId,
                                       @NonNull CapabilityType ct) {
        }

        ////////////////////////////////////////////////////////////////////////////
        // sensorListener : SensorConnection.ConnectionOptions
        ////////////////////////////////////////////////////////////////////////////

        private static void broadcastSensorState(@NonNull Context context, String sensorConnectionId,
                                                 ConnectionState state) {
            Intent intent = new Intent(ACTION_SENSOR_STATE);
            // Keys sensorConnectionId and state must match the ones read in the
            // ACTION_SENSOR_STATE case.
            intent.putExtra("sensorConnectionId", sensorConnectionId);
            intent.putExtra("state", state);
            sendIntent(context, intent);
        }

        /**
         * Empty hook; the id and state come from the intent extras and may be null if those extras
         * are missing.
         */
        protected void onSensorStateChanged(String sensorConnectionId, ConnectionState state) {
        }

        ////////////////////////////////////////////////////////////////////////////

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {

            // Each action is decoded the way it was sent. The four sendWithStrings actions are
            // read as a positional string array, and the other three come from named extras cast
            // back to their enum types. An action not listed matches no case and is ignored.
            switch (action) {
                case ACTION_DEVICE_DISCOVERED: {
                    String[] strings = ReceiverController.readStrings(intent);
                    onDeviceDiscovered(strings[0]);
                }
                break;
                case ACTION_DISCOVERED_DEVICE_LOST: {
                    String[] strings = ReceiverController.readStrings(intent);
                    onDeviceLost(strings[0]);
                }
                break;
                case ACTION_RSSI_CHANGED: {
                    String[] strings = ReceiverController.readStrings(intent);
                    onRssiChanged(strings[0]);
                }
                break;
                case ACTION_FIRMWARE_UPGRADE: {
                    String[] strings = ReceiverController.readStrings(intent);
                    onFirmwareUpgradeRequired(strings[0], strings[1], strings[2]);
                }
                break;
                case ACTION_SENSOR_STATE: {
                    String sensorConnectionId = intent.getStringExtra("sensorConnectionId");
                    ConnectionState state = (ConnectionState) intent.getSerializableExtra("state");
                    onSensorStateChanged(sensorConnectionId, state);
                }
                break;
                case ACTION_NEW_CAPABILITY: {
                    String sensorConnectionId = intent.getStringExtra("sensorConnectionId");
                    CapabilityType capabilityType = (CapabilityType) intent.getSerializableExtra("capabilityType");
                    onNewCapability(sensorConnectionId, capabilityType);
                }
                break;
                case ACTION_HARDWARE_STATE: {
                    Transport networkType = (Transport) intent.getSerializableExtra("networkType");
                    HardwareState hardwareState = (HardwareState) intent.getSerializableExtra("hardwareState");
                    onHardwareStateChanged(networkType, hardwareState);
                }
                break;
            }
        }

        /**
         * Registers all seven actions. A new action has to be added both here and to the switch
         * above; otherwise the filter will not match it or the dispatch will skip it.
         */
        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_DEVICE_DISCOVERED);
            filter.addAction(ACTION_DISCOVERED_DEVICE_LOST);
            filter.addAction(ACTION_RSSI_CHANGED);
            filter.addAction(ACTION_FIRMWARE_UPGRADE);
            filter.addAction(ACTION_SENSOR_STATE);
            filter.addAction(ACTION_NEW_CAPABILITY);
            filter.addAction(ACTION_HARDWARE_STATE);
        }
    }
}
