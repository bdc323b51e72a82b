/*
 * Routes sensor discovery and connection requests to one connection stack per transport, kept in
 * an EnumMap that the constructor fills with real or stub stacks depending on hardware support and
 * feature flags. Clients register discovery requests, each pairing a callback with one transport.
 * After any change, refreshDiscoveryStates passes the set of requested transports to every stack
 * and drops requests for transports whose status is not OK. Stack events come back through one
 * internal ConnectionListener: device events fan out to matching requests directly, while
 * hardware-state and firmware events are posted to the HardwareListener through a handler. The
 * object is usable from construction until shutdown clears the stacks and the context; it cannot
 * be restarted.
 */
package hardware.connector;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.AppEnv;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.env.NamedHandler;
import hardware.connector.DeviceStatus.HardwareState;
import hardware.connector.DeviceConstants.Transport;
import app.discovery.DiscoveryCallback;
import app.discovery.DiscoveryResult;
import app.discovery.DiscoveryResult.DiscoveryStatus;
import sensor.connection.SensorConnection;
import sensor.connection.SensorConnection.ConnectionOptions;
import app.sensor.model.ConnectionParams;
import ant.antplus.session.CmdQueue;
import ant.adapter.AntAdapter;
import ant.adapter.AntAdapterFactory;
import ant.adapter.DefaultAntAdapter;
import ant.adapter.ServiceCheckResult;
import app.ble.queue.BtleCommandQueue;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.ble.queue.adapter.BtleSupport;
import app.sensor.connection.ConnectionManager;
import app.sensor.connection.ConnectionManager.ConnectionListener;
import ant.devices.AntStack;
import stack.btle.BtleStack;
import app.sensor.stub.GpsStack;
import app.sensor.stub.InternalStack;
import app.sensor.stub.SimStack;
import app.sensor.stub.StubSensorStack;
import app.ant.queue.DeviceFeatures;
import app.install.AppInstallStatus;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Master sensor hardware negotiator.
 */
public class HardwareConnector {

    @NonNull
    private static final String SDK_VERSION = BuildConfig.VERSION_NAME;

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("HardwareConnector");

    /**
     * Fallback tracking configuration for requestSensorConnection: every read returns a fixed
     * value (0, null, Float.MAX_VALUE or false) and every write is ignored, so a connection made
     * with it keeps no per-device settings.
     */
    @NonNull
    private static final CruxTrackCfg DEFAULT_TRACK_CFG = new CruxTrackCfg() {
        @Override
        protected long onGetValuePtr(int i, int i1) {
            return 0;
        }

        @Nullable
        @Override
        protected String onGetValueStr(int i, int i1) {
            return null;
        }

        @Override
        public float onGetValueNum(int i, int i1) {
            return Float.MAX_VALUE;
        }

        @Override
        protected boolean onSetValuePtr(int i, int i1, long l) {
            return false;
        }

        @Override
        protected void onSetValueStr(int i, int i1, @NonNull String s) { }

        @Override
        protected void onSetValueNum(int i, int i1, float v) { }
    };

    /**
     * Mutable box whose monitor guards the context; a non-null context is what isAvailable
     * reports, so shutdown, getApiVersion and isAvailable all synchronize on this one object.
     */
    private static class ContextHolder {

        @Nullable
        Context context = null;
    }

    @NonNull
    private final HardwareListener listener;

    /**
     * Active discovery requests, deduplicated by client and transport through
     * DiscoveryRequest.equals. Stack callbacks iterate this set while public methods add and
     * remove entries; the copy-on-write set lets each iteration run over a snapshot without
     * locking.
     */
    @NonNull
    private final CopyOnWriteArraySet<DiscoveryRequest> discoveryRequests = new CopyOnWriteArraySet<>();

    /**
     * Hardware-state and firmware callbacks to the listener are posted here rather than invoked on
     * the stack's calling thread; device found, lost and RSSI callbacks are not posted.
     */
    @NonNull
    private final NamedHandler callbackHandler = new NamedHandler("HardwareConnector");

    /**
     * Single listener handed to every stack. It forwards device events to requests whose transport
     * matches the event, and it also lets stacks start discovery, ask whether to connect, and stop
     * a client's discovery through this connector.
     */
    @NonNull
    private final ConnectionListener stackListener = new ConnectionListener() {
        @Override
        public void onDeviceLost(@NonNull final ConnectionParams params) {
            // Runs synchronously on the stack's thread; a client whose request covers another
            // transport is not notified.
            LOG.info("<< onDiscoveredDeviceLost", params, discoveryRequests.size(), "clients");

            for (DiscoveryRequest discoveryRequest : discoveryRequests) {
                if (discoveryRequest.networkType != params.getNetworkType())
                    continue; // Not interested in this network type

                discoveryRequest.client.onDeviceLost(params);
            }
        }

        @Override
        public void onDeviceFound(@NonNull final ConnectionParams params) {
            LOG.info("<< onDeviceDiscovered", params, discoveryRequests.size(), "clients");

            // One client with requests for two transports is reached at most once here, because
            // only the request matching the event's transport passes the filter.
            for (DiscoveryRequest discoveryRequest : discoveryRequests) {

                if (discoveryRequest.networkType != params.getNetworkType())
                    continue; // Not interested in this network type

                discoveryRequest.client.onDeviceFound(params);

                // Records the name after notifying, so a later RSSI update for the same device
                // does not send a second found event to this request.
                discoveryRequest.discoveredSensorIds.add(params.getDeviceName());
            }
        }

        @Override
        public void onDeviceRssiChanged(@NonNull final ConnectionParams params, final int rssi) {
            for (DiscoveryRequest discoveryRequest : discoveryRequests) {
                if (discoveryRequest.networkType != params.getNetworkType())
                    continue; // Not interested in this network type

                final String sensorId = params.getDeviceName();

                // Report the device as discovered the first time this client sees it
                if (discoveryRequest.discoveredSensorIds.add(sensorId)) {
                    discoveryRequest.client.onDeviceFound(params);
                }

                discoveryRequest.client.onDeviceRssiChanged(params, rssi);
            }
        }

        // The stack and the version strings are passed to the listener as given; only the
        // connection and the two versions are forwarded, on the handler thread.
        @Override
        public void onFirmwareUpdateRequired(@NonNull final ConnectionManager connectionManager,
                                             @NonNull final SensorConnection connection,
                                             @NonNull final String versionOnDevice,
                                             @NonNull final String versionAvailable) {
            LOG.debug("<< onFirmwareUpdateRequired", versionOnDevice, versionAvailable);

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFirmwareUpdateRequired(connection, versionOnDevice, versionAvailable);
                }
            });
        }

        @Override
        public void onConfigChanged(@NonNull final ConnectionManager stack, @NonNull final HardwareState hardwareState) {
            final Transport transport = stack.getTransport();

            // Only the two failure states clear discovery; READY only logs, and any other state
            // falls through to the listener notification below without changing requests.
            switch (hardwareState) {
                case HARDWARE_READY:
                    LOG.info("<< onHardwareStateChanged", transport, hardwareState);
                    break;
                case HARDWARE_NOT_ENABLED:
                case HARDWARE_NOT_SUPPORTED:
                    LOG.warn("<< onHardwareStateChanged", transport, hardwareState, "clearing discovery clients");
                    // Drops requests for the failed transport, then refreshes so stacks still
                    // scanning other transports are told the reduced set.
                    removeDiscoveryRequests(transport);
                    refreshDiscoveryStates();
                    break;
            }

            // Posted for every state, including ones the switch does not handle, so the listener
            // sees each change reported by a stack.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onHardwareStateChanged(transport, hardwareState);
                }
            });
        }

        // Lets a stack start discovery on behalf of a client; the same feature-flag filtering and
        // shutdown check as the public method apply.
        @NonNull
        @Override
        public DiscoveryResult createConnectionRequest(@NonNull DiscoveryCallback client,
                                                       @NonNull Transport... networkTypes) {
            return startDiscoveryForTypes(client, networkTypes);
        }

        // A stack may connect only while at least one client is discovering on that transport.
        @Override
        public boolean shouldConnect(@NonNull Transport transport) {
            return isDiscovering(transport);
        }

        // Any state change a stack reports for a client ends all of that client's discovery
        // requests, across every transport.
        @Override
        public void onStateChanged(@NonNull DiscoveryCallback client) {
            stopDiscoveryForClient(client);
        }
    };

    /**
     * One entry per transport. A single ANT stack can be stored under several keys, so a loop over
     * values() reaches it once per key it appears under.
     */
    @NonNull
    private final Map<Transport, ConnectionManager> stacks = new EnumMap<>(Transport.class);

    @NonNull
    private final ContextHolder contextHolder = new ContextHolder();

    /**
     * Only logs; a missing permission never stops construction. From API 23 (M) on,
     * ACCESS_FINE_LOCATION is left out of the list; below 23 it is checked too.
     */
    private static void checkPermissions(@NonNull Context context) {
        final String[] permissions;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions = new String[] {
                    permission.BLUETOOTH,
                    permission.BLUETOOTH_ADMIN,
                    permission.WAKE_LOCK,
                    permission.INTERNET,
                    permission.ACCESS_NETWORK_STATE,
            };
        } else {
            permissions = new String[] {
                    permission.BLUETOOTH,
                    permission.BLUETOOTH_ADMIN,
                    permission.WAKE_LOCK,
                    permission.INTERNET,
                    permission.ACCESS_NETWORK_STATE,
                    permission.ACCESS_FINE_LOCATION,
            };
        }
        for (String permission : permissions) {
            if (AppEnv.hasPermission(context, permission)) {
                LOG.verbose("checkPermissions", permission, "OK");
            } else {
                LOG.error("checkPermissions WARNING missing permission", permission, "some features may not work correctly!");
            }
        }
    }

    //return the result and update the states
    @NonNull
    private DiscoveryResult refreshDiscoveryStates() {
        // The union of transports that any client still wants; an empty set tells every stack that
        // nothing is requested.
        Set<Transport> networkTypes = new HashSet<>();
        for (DiscoveryRequest discoveryRequest : discoveryRequests) {
            LOG.debug("refreshDiscoveryStates", discoveryRequest);
            networkTypes.add(discoveryRequest.networkType);
        }
        // Each stack writes a status for the transports it handles; a stack stored under several
        // keys is asked once per key.
        Map<Transport, DiscoveryStatus> map = new HashMap<>();
        for (ConnectionManager stack : stacks.values()) {
            stack.updateConnectionStates(networkTypes, map);
        }

        for (Map.Entry<Transport, DiscoveryStatus> entry : map.entrySet()) {
            Transport transport = entry.getKey();
            DiscoveryStatus status = entry.getValue();
            // A failed transport loses all its requests so clients are not left waiting on it; the
            // map is not recomputed afterwards, so the returned result still shows the failure.
            // For example, if BTLE reports a non-OK status, every BTLE request is removed and the
            // result carries that BTLE status.
            if (!status.isOk() && removeDiscoveryRequests(transport)) { //remove discovery requests
                LOG.error("refreshDiscoveryStates", transport, status, "clearing discovery clients");
            }
        }
        return new DiscoveryResult(map);
    }

    //remove the discovery requests of those networkTypes and return true if any were removed
    private boolean removeDiscoveryRequests(@NonNull Transport... networkTypes) {
        // Matches are gathered first, then removed. With no transports given, nothing matches and
        // the method returns false.
        List<DiscoveryRequest> clients = new ArrayList<>();
        for (Transport networkType : networkTypes) {
            for (DiscoveryRequest discoveryRequest : discoveryRequests) {
                if (discoveryRequest.networkType == networkType) {
                    clients.add(discoveryRequest);
                }
            }
        }
        boolean hasRequest = false;
        for (DiscoveryRequest client : clients) {
            LOG.info("removeDiscoveryRequests removing", client);
            // remove is evaluated before the flag so that each request is removed; the other order
            // would stop removing once one removal had succeeded.
            hasRequest = discoveryRequests.remove(client) || hasRequest;
        }
        return hasRequest;
    }

    /**
     * Shuts down all stacks, releases the context and stops the command queues.
     */
    public void shutdown() {
        // A second call finds the context already null and returns, so stacks are shut down only
        // by the first call. The shared ANT stack is shut down once per key it is stored under.
        synchronized (contextHolder) {
            if (contextHolder.context == null) {
                LOG.warn("shutdown already shutdown");
                return;
            }
            LOG.info("shutdown");

            for (ConnectionManager stack : stacks.values()) {
                stack.shutdown();
            }
            // With the map empty, lookups by transport find no stack:
            // requestSensorConnectionWithConfig throws and getHardwareConnectorState reports
            // HARDWARE_NOT_SUPPORTED.
            stacks.clear();

            contextHolder.context = null;
        }

        // The static command queues are stopped outside the lock, after the stacks are down; the
        // constructor starts them again for a new instance.
        BtleCommandQueue.stop();
        CmdQueue.stop();
    }

    //********************************************************************************************
    //        discovery
    //********************************************************************************************

    /**
     * Start sensor discovery of all sensor types.
     *
     * @param client a unique DiscoveryCallback to recieve updates
     */
    @NonNull
    public DiscoveryResult startDiscovery(@NonNull DiscoveryCallback client) {
        // Asks for every transport; those blocked by feature flags are skipped in
        // startDiscoveryForTypes.
        return startDiscoveryForTypes(client, Transport.VALUES);
    }

    /**
     * Start sensor discovery of specific sensor types.
     *
     * @param client       a unique DiscoveryCallback to recieve updates
     * @param transportArray any of the Transport type sensors supported.
     */
    @NonNull
    public DiscoveryResult startDiscoveryForTypes(@NonNull DiscoveryCallback client,
                                                  @NonNull Transport... transportArray) {

        // Both early returns hand back an empty result and add no request.
        if (transportArray.length == 0) {
            LOG.error("startDiscovery no networkTypes", client);
            return new DiscoveryResult();
        }
        if (!isAvailable()) {
            LOG.error("startDiscovery HardwareConnector is shutdown",
                    client, Arrays.toString(transportArray));
            return new DiscoveryResult();
        }

        LOG.info("startDiscovery", client, Arrays.toString(transportArray));

        // The first matching branch wins, so a transport caught by the ANT-wide check is never
        // tested against the Shimano check. For example, with flag 18 enabled, a call for BTLE and
        // GPS adds only the GPS request.
        for (Transport transport : transportArray) {

            if (transport.isSim() && !DeviceFeatures.isFeatureEnabled(14)) {
                LOG.info("startDiscovery SIM stack disabled");

            } else if (transport.isAnyAnt() && DeviceFeatures.isFeatureEnabled(17)) {
                LOG.info("startDiscovery ANT stack disabled", transport);

            } else if (transport.isAntShimano() && !DeviceFeatures.isFeatureEnabled(19)) {
                LOG.info("startDiscovery SHIMANO disabled", transport);

            } else if (transport.isBtle() && DeviceFeatures.isFeatureEnabled(18)) {
                LOG.info("startDiscovery BTLE stack disabled");

            } else {
                // Repeating a request for the same client and transport leaves the existing entry
                // in the set, along with the device names it has already recorded.
                discoveryRequests.add(new DiscoveryRequest(client, transport));
            }
        }
        // Runs even when every transport was filtered out, so the caller still gets the stacks'
        // current statuses.
        return refreshDiscoveryStates();
    }

    /**
     * Terminate all device discovery.
     */
    public void stopAllDiscovery() {
        if (!isAvailable()) {
            LOG.error("stopDiscovery HardwareConnector is shutdown");
            return;
        }
        LOG.info("stopDiscovery");

        // The refresh that follows passes an empty transport set to every stack.
        discoveryRequests.clear();

        refreshDiscoveryStates();
    }

    /**
     * Terminate all device discovery for a client
     *
     * @param client Originating DiscoveryCallback.
     */
    public void stopDiscoveryForClient(@NonNull DiscoveryCallback client) {
        if (!isAvailable()) {
            LOG.error("stopDiscovery HardwareConnector is shutdown", client);
            return;
        }
        // Matching uses the callback's equals, so every transport requested by this client is
        // removed.
        List<DiscoveryRequest> clients = new ArrayList<>();
        for (DiscoveryRequest discoveryRequest : discoveryRequests) {
            if (discoveryRequest.client.equals(client)) {
                clients.add(discoveryRequest);
            }
        }
        // With nothing to remove, the stacks are not refreshed.
        if (clients.isEmpty()) {
            LOG.info("stopDiscovery", client, "nothing to do");
            return;
        }

        LOG.info("stopDiscovery", client);
        for (DiscoveryRequest discoveryRequest : clients) {
            discoveryRequests.remove(discoveryRequest);
        }

        refreshDiscoveryStates();
    }

    /**
     * Terminate all device discovery for of a single type and client
     * @param client Originating DiscoveryCallback.
     * @param networkTypes The networkTypes of dsicovery to stop for the client.
     */
    public void stopDiscoveryForClientTypes(@NonNull DiscoveryCallback client,
                                            @NonNull Transport... networkTypes) {
        if (!isAvailable()) {
            LOG.error("stopDiscovery HardwareConnector is shutdown", client, Arrays.toString(networkTypes));
            return;
        }
        LOG.info("stopDiscovery", client, Arrays.toString(networkTypes));

        List<DiscoveryRequest> clients = new ArrayList<>();
        // Unlike stopDiscoveryForClient, the refresh below runs even when no request matched.
        for (Transport networkType : networkTypes) {
            for (DiscoveryRequest discoveryRequest : discoveryRequests) {
                if (discoveryRequest.client.equals(client) && discoveryRequest.networkType == networkType) {
                    clients.add(discoveryRequest);
                }
            }
        }
        for (DiscoveryRequest discoveryRequest : clients) {
            discoveryRequests.remove(discoveryRequest);
        }
        refreshDiscoveryStates();
    }

    /**
     * Terminate all device discovery of the given network types, for every client
     *
     * @param networkTypes The networkTypes of discovery to stop.
     */
    public void stopDiscoveryForTypes(@NonNull Transport... networkTypes) {
        if (!isAvailable()) {
            LOG.error("stopDiscovery HardwareConnector is shutdown", LogFormat.toDisplayString(networkTypes));
            return;
        }
        LOG.info("stopDiscovery", LogFormat.toDisplayString(networkTypes));
        // Removes the requests of every client for these transports, then refreshes the stacks.
        removeDiscoveryRequests(networkTypes);
        refreshDiscoveryStates();
    }

    /**
     * Disconnects all sensors on every stack.
     */
    public void disconnectAllSensors() {
        if (!isAvailable()) {
            LOG.error("disconnectAllSensors HardwareConnector is shutdown");
            return;
        }
        LOG.info("disconnectAllSensors");

        // No discovery requests are touched; the shared ANT stack is asked to disconnect once per
        // key it is stored under.
        for (ConnectionManager stack : stacks.values()) {
            stack.disconnectAll();
        }
    }

    @Nullable
    public String getApiVersion() {
        // Reports the version name of the package that owns the stored application context, not
        // SDK_VERSION. Returns null after shutdown or when the package lookup fails.
        try {
            synchronized (contextHolder) {
                if (contextHolder.context == null)
                    return null;

                PackageInfo pinfo = contextHolder.context.getPackageManager().getPackageInfo(contextHolder.context.getPackageName(), 0);
                return pinfo.versionName;
            }
        } catch (NameNotFoundException e) {
            LOG.error("getApiVersion NameNotFoundException", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * See also {@link #collectDiscoveredSensors(Set)}.<br>
     *
     * @return Set of all sensors Discovered
     */
    @NonNull
    public Collection<ConnectionParams> getDiscoveredSensors() {
        // Each stack adds its sensors to one HashSet, so a device reported by several stacks, or
        // by one stack under several keys, appears once when the ConnectionParams compare equal.
        // No shutdown check: after shutdown the map is empty and so is the result.
        HashSet<ConnectionParams> discoveredSensors = new HashSet<>();
        for (ConnectionManager stack : stacks.values()) {
            stack.setSupportedSensors(discoveredSensors);
        }
        return discoveredSensors;
    }

    /**
     * Adds all supported devices discovered for all the networkTypes supported.
     */
    public void collectDiscoveredSensors(@NonNull Set<ConnectionParams> collect) {
        for (ConnectionManager stack : stacks.values()) {
            stack.setSupportedSensors(collect);
        }
    }

    @NonNull
    public HardwareState getHardwareConnectorState(@NonNull Transport transport) {
        // After shutdown every transport falls into the missing-stack branch.
        final ConnectionManager stack = stacks.get(transport);
        if (stack == null) {
            LOG.error("getHardwareConnectorState no stack", transport);
            return HardwareState.HARDWARE_NOT_SUPPORTED;
        }
        return stack.getHardwareState();
    }

    @Nullable
    public SensorConnection getSensorConnection(@NonNull ConnectionParams connectionParams) {
        final Transport transport = connectionParams.getNetworkType();
        final ConnectionManager stack = stacks.get(transport);
        if (stack == null) {
            LOG.error("getSensorConnection no stack", transport);
            return null;
        }
        return stack.getConnection(connectionParams);
    }

    @Nullable
    public SensorConnection getSensorConnectionByAddress(@NonNull String address) {
        // EnumMap iterates in the enum's declaration order, so if several stacks know the address,
        // the earliest transport's connection is returned.
        for (ConnectionManager stack : stacks.values()) {
            SensorConnection sensorConnection = stack.getConnectionByAddress(address);
            if (sensorConnection != null) {
                return sensorConnection;
            }
        }
        return null;
    }

    @NonNull
    public Collection<SensorConnection> getSensorConnections() {
        Collection<SensorConnection> sensorCollection = new ArrayList<>();
        // A stack stored under several keys contributes its connections once.
        Set<ConnectionManager> visited = Collections.newSetFromMap(new IdentityHashMap<ConnectionManager, Boolean>());
        for (ConnectionManager stack : stacks.values()) {
            if (visited.add(stack)) {
                sensorCollection.addAll(stack.getConnections());
            }
        }
        return sensorCollection;
    }

    public boolean hasDiscoveryRequests() {
        return !discoveryRequests.isEmpty();
    }

    /**
     * Uses equals where other checks use ==; for enum constants both compare identity.
     */
    public boolean isDiscovering(@NonNull Transport transport) {
        for (DiscoveryRequest discoveryRequest : discoveryRequests) {
            if (discoveryRequest.networkType.equals(transport))
                return true;
        }
        return false;
    }

    public boolean isDiscoveringForClient(@NonNull DiscoveryCallback client) {
        for (DiscoveryRequest discoveryRequest : discoveryRequests) {
            if (discoveryRequest.client.equals(client)) {
                return true;
            }
        }
        return false;
    }

    public boolean isDiscoveringForClientType(@NonNull DiscoveryCallback client,
                                              @NonNull Transport transport) {
        for (DiscoveryRequest discoveryRequest : discoveryRequests) {
            if (discoveryRequest.client.equals(client)
                    && discoveryRequest.networkType == transport) {
                return true;
            }
        }
        return false;
    }

    /**
     * Becomes true only in the constructor and false for good after shutdown.
     */
    public boolean isAvailable() {
        synchronized (contextHolder) {
            return contextHolder.context != null;
        }
    }

    /**
     * Gets a connection to a device using the default track configuration. May start a new SensorConnection or return an existing one.
     *
     * @param sensorProfile   Sensor Connection parameters provided by a {@link DiscoveryCallback}.
     * @param connectOptions  Optional parameters to help the sensor select its state on first connection
     *                        prefer to pass null in the params to use default values
     * @return The requested or existing SensorConnection for a sensor.
     */
    @NonNull
    public SensorConnection requestSensorConnection(@NonNull ConnectionParams sensorProfile,
                                                    @Nullable ConnectionOptions connectOptions) {
        LOG.info("requestSensorConnection", sensorProfile);
        // Session id 0 is passed for every connection made through this shortcut.
        return requestSensorConnectionWithConfig(sensorProfile, DEFAULT_TRACK_CFG, 0, connectOptions);
    }

    /**
     * Gets a connection to a device. May start a new SensorConnection or return an existing one.
     *
     * @param sensorProfile   Sensor Connection parameters provided by a {@link DiscoveryCallback}.
     * @param cruxCfg         Device tracking configuration.
     * @param sessionId       Session ID associated with the connection.
     * @param connectOptions  Optional parameters to help the sensor select its state on first connection
     *                        prefer to pass null in the params to use default values
     *
     * @return The requested or existing SensorConnection for a sensor.
     * @throws IllegalStateException if there is no stack for the sensor's network type
     */
    @NonNull
    public SensorConnection requestSensorConnectionWithConfig(@NonNull ConnectionParams sensorProfile,
                                                              @NonNull CruxTrackCfg cruxCfg,
                                                              int sessionId,
                                                              @Nullable ConnectionOptions connectOptions) {
        LOG.info("requestSensorConnection", sensorProfile);

        final Transport sensorNetworkType = sensorProfile.getNetworkType();
        // The map is empty only after shutdown, which the exception message assumes; the
        // constructor fills every transport key it creates.
        final ConnectionManager connectionStack = stacks.get(sensorNetworkType);
        if (connectionStack == null) {
            throw new IllegalStateException("HardwareConnector is shutdown");
        }

        return connectionStack.requestSensorConnection(sensorProfile, cruxCfg, connectOptions, sessionId);
    }

    @NonNull
    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Identity is the client together with the transport; discoveredSensorIds is left out of
     * equals and hashCode, so the set treats two requests with different histories as the same.
     */
    private static class DiscoveryRequest {

        @NonNull
        final DiscoveryCallback client;

        @NonNull
        final Transport networkType;

        @Override
        public boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null) return false;
            if (DiscoveryRequest.class == o.getClass()) {
                DiscoveryRequest that = (DiscoveryRequest) o;
                if (!this.client.equals(that.client))
                    return false;
                if (this.networkType != that.networkType)
                    return false;

                return true;
            }

            return false;
        }

        @Override
        public int hashCode() {
            // Combines the two fields as client hash times 31 plus transport hash, consistent with
            // equals.
            int result = this.client.hashCode();
            result *= 31;
            result += this.networkType.hashCode();
            return result;
        }

        @Override
        @NonNull
        public String toString() {
            return "DiscoveryRequest [" + this.networkType + " " + this.client + "]";
        }

        /**
         * Names of devices this request has already been told about, used so that found and RSSI
         * events report each device once as found; it is written from stack callback threads.
         */
        @NonNull
        final CopyOnWriteArraySet<String> discoveredSensorIds = new CopyOnWriteArraySet<>();

        private DiscoveryRequest(@NonNull DiscoveryCallback client,
                                 @NonNull Transport networkType) {
            super();
            this.client = client;
            this.networkType = networkType;
        }
    }

    /**
     * Both methods are called on the handler thread, not on the stack thread that raised the
     * event.
     */
    public interface HardwareListener {

        void onHardwareStateChanged(
                @NonNull Transport transport,
                @NonNull HardwareState newHardwareState);

        /**
         * Notifies the listener that a device is missing the latest firmware upgrade.
         *
         * @param connection       A connection that requires a firmware update.
         * @param versionOnDevice  Firmware revision on the device.
         * @param versionAvailable Firmware revision available.
         */
        void onFirmwareUpdateRequired(@NonNull SensorConnection connection,
                                      @NonNull String versionOnDevice,
                                      @NonNull String versionAvailable);

    }

    //********************************************************************************************
    //        construction
    //********************************************************************************************

    /**
     * Checks for these permissions and logs a warning for each one missing:
     * <code>BLUETOOTH
     * BLUETOOTH_ADMIN
     * WAKE_LOCK
     * INTERNET
     * ACCESS_NETWORK_STATE
     * ACCESS_FINE_LOCATION (only below API level 23)</code>
     *
     * @param context          any context; its application context is kept
     * @param hardwareListener receives hardware state and firmware update callbacks
     */
    public HardwareConnector(@NonNull Context context, @NonNull HardwareListener hardwareListener) {
        // The static command queues are started before any stack is created here, and shutdown
        // stops them.
        BtleCommandQueue.start(); // start the BTLE command queue
        CmdQueue.start(); // start up the ANT command queue

        listener = hardwareListener;
        // Only the application context is stored, so the connector never holds a shorter-lived
        // context passed in by the caller.
        context = context.getApplicationContext();
        contextHolder.context = context;


        LOG.info("construct SDK:          ", Build.VERSION.SDK_INT);
        LOG.info("construct RELEASE:      ", Build.VERSION.RELEASE);
        LOG.info("construct CODENAME:     ", Build.VERSION.CODENAME);
        LOG.info("construct MANUFACTURER: ", Build.MANUFACTURER);
        LOG.info("construct MODEL:        ", Build.MODEL);
        LOG.info("construct API:          ", getSdkVersion());
        LOG.info("construct APP:          ", context.getPackageName());
        LOG.info("construct ANDROID:      ", AppEnv.getAndroidIdLong(context));
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            LOG.info("construct APP.VER.NAME: ", pInfo.versionName);
            LOG.info("construct APP.VER.CODE: ", pInfo.versionCode);
        } catch (NameNotFoundException e) {
            LOG.error("construct NameNotFoundException", e.getMessage());
            e.printStackTrace();
        }

        checkPermissions(context);

        // The Bluetooth status read once here decides whether BTLE gets a real stack or a stub for
        // the life of this connector.
        int btleSupportState = BluetoothAdapterFactory.getAdapter().getBluetoothHardwareStatus(context);
        LOG.info("construct BTLE Status", BtleSupport.getStateName(btleSupportState));

        AntAdapter antAdapter = AntAdapterFactory.getDefaultAdapter();

        ServiceCheckResult antServiceStatus = DefaultAntAdapter.getStatus(context);
        LOG.info("construct ANT+ Status", antServiceStatus);
        LOG.info("construct ANT Version", antAdapter.getVersion());

        for (AppInstallStatus status : DefaultAntAdapter.getRadioServices()) {
            LOG.info("construct Required:",
                    status.getName(), status.getPackageName(), status.getVersionName(context));
        }
        for (AppInstallStatus status : DefaultAntAdapter.getUsbServices(context)) {
            LOG.info("construct Optional Add-on:",
                    status.getName(), status.getPackageName(), status.getVersionName(context));
        }

        // Every transport gets a stack, using a stub when the hardware is missing, so
        // getHardwareConnectorState and requests can find an entry for each transport created
        // below.
        if (BtleSupport.isBtleSupported(btleSupportState)) {
            stacks.put(Transport.BTLE, new BtleStack(context, stackListener));
        } else {
            LOG.info("construct creating StubStack for BTLE");
            stacks.put(Transport.BTLE, new StubSensorStack(context, Transport.BTLE, stackListener));
        }

        boolean antHardwareDisabled = DeviceFeatures.isFeatureEnabled(17);
        if (!antHardwareDisabled) {
            // One ANT instance serves ANT and ANT_PIONEER, and ANT_SHIMANO too when flag 19 is
            // enabled; the same flag also decides in startDiscoveryForTypes whether Shimano
            // discovery is allowed.
            AntStack antStack = new AntStack(context, stackListener);
            stacks.put(Transport.ANT            , antStack);
            stacks.put(Transport.ANT_PIONEER    , antStack);

            boolean antShimanoSupported = DeviceFeatures.isFeatureEnabled(19);
            if (antShimanoSupported) {
                stacks.put(Transport.ANT_SHIMANO    , antStack);
            } else {
                LOG.info("construct creating StubStack for ANT_SHIMANO");
                stacks.put(Transport.ANT_SHIMANO    , new StubSensorStack(context, Transport.ANT_SHIMANO, stackListener));
            }
        } else {
            // Flag 17 enabled gives each ANT transport its own stub; startDiscoveryForTypes also
            // skips those transports under the same flag.
            LOG.info("construct creating StubStack for ANT");
            stacks.put(Transport.ANT            , new StubSensorStack(context, Transport.ANT, stackListener));
            LOG.info("construct creating StubStack for ANT_SHIMANO");
            stacks.put(Transport.ANT_SHIMANO    , new StubSensorStack(context, Transport.ANT_SHIMANO, stackListener));
            LOG.info("construct creating StubStack for ANT_PIONEER");
            stacks.put(Transport.ANT_PIONEER    , new StubSensorStack(context, Transport.ANT_PIONEER, stackListener));
        }

        // The GPS stack is chosen from a static hardware query made before any GPS stack exists.
        if (GpsStack.queryHardwareState(context).isSupported()) {
            stacks.put(Transport.GPS            , new GpsStack(context, stackListener));
        } else {
            LOG.info("construct creating StubStack for GPS");
            stacks.put(Transport.GPS            , new StubSensorStack(context, Transport.GPS, stackListener));
        }

        // INTERNAL and SIM always get real stacks; SIM discovery is still gated by flag 14.
        stacks.put(Transport.INTERNAL       , new InternalStack(context, stackListener));
        stacks.put(Transport.SIM            , new SimStack(context, stackListener));

        // Posted so the listener receives an initial state for each stack after the constructor
        // returns; the shared ANT stack reports its own transport once for each key it is stored
        // under.
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionManager stack : stacks.values()) {
                    final Transport transport = stack.getTransport();
                    final HardwareState hardwareState = stack.getHardwareState();
                    listener.onHardwareStateChanged(transport, hardwareState);
                }
            }
        });
    }

}
