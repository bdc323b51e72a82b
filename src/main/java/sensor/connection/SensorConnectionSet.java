/*
 * Keeps the live SensorConnections for one owner and reuses an existing one when requestConnection
 * is called with equal ConnectionParams. Every connection created here shares one
 * ConnectionCallbacks instance. It drops the connection when it reports DISCONNECTING or
 * DISCONNECTED or when disconnect is requested, and forwards firmware, discovery and transport
 * queries to the Callbacks given at construction. The set is guarded by holder's lock, and readers
 * receive copies.
 */
package sensor.connection;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.discovery.DiscoveryCallback;
import app.discovery.DiscoveryResult;
import app.log.Log2;
import app.sensor.model.ConnectionParams;
import hardware.connector.DeviceConstants.Transport;
import hardware.connector.DeviceStatus.ConnectionState;
import sensor.connection.SensorConnection.ConnectionCallbacks;
import sensor.connection.SensorConnection.ConnectionOptions;

import com.ralrevio.crux.track.CruxTrackCfg;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SensorConnectionSet {

    /**
     * The upstream receiver for events and queries that connections in this set raise but do not
     * handle themselves.
     */
    public interface Callbacks {

        void onFirmwareUpdateRequired(@NonNull SensorConnection connection,
                @NonNull String key,
                @NonNull String newFwVersion);

        void onEvent(@NonNull DiscoveryCallback event);

        boolean accepts(@NonNull Transport type);

        @NonNull
        DiscoveryResult request(@NonNull DiscoveryCallback c, @NonNull Transport... transports);
    }

    /**
     * Its instance is both the container and the lock for every read and write of the set.
     */
    private static class ConnectionHolder {

        @NonNull
        final Set<SensorConnection> connections = new HashSet<>();
    }

    @NonNull
    private final Context context;

    @NonNull
    private final Callbacks connectionFactory;

    @NonNull
    private final ConnectionHolder holder = new ConnectionHolder();

    @NonNull
    private final String name;

    @NonNull
    private final ConnectionCallbacks callbacks = new ConnectionCallbacks() {

        @Override
        public void onStateChanged(@NonNull SensorConnection connection,
                                   @NonNull ConnectionState newState) {
            Log2.debug(name, "<< SensorConnection onSensorConnectionStateChanged", connection,
                    newState);

            // Both states remove the connection. removeConnection tolerates a second call, which
            // matters when a disconnect request and a state report both arrive.
            switch (newState) {
                case DISCONNECTING:
                    removeConnection(connection);
                    break;
                case DISCONNECTED:
                    removeConnection(connection);
                    break;
                default:
                    // Nothing
                    break;
            }

        }

        @Override
        public void onFirmwareUpdateRequired(@NonNull SensorConnection connection,
                @NonNull String key,
                @NonNull String newFwVersion) {
            Log2.debug(name, "<< onFirmwareUpdateRequired", key, newFwVersion);
            connectionFactory.onFirmwareUpdateRequired(connection, key,
                    newFwVersion);
        }

        @Override
        public void onEvent(@NonNull DiscoveryCallback event) {
            connectionFactory.onEvent(event);
        }

        @Override
        public boolean accepts(@NonNull Transport type) {
            return connectionFactory.accepts(type);
        }

        @Override
        @NonNull
        public DiscoveryResult request(@NonNull DiscoveryCallback c,
                @NonNull Transport... transports) {
            return connectionFactory.request(c, transports);
        }

        @Override
        public void onDisconnectRequested(@NonNull SensorConnection connection) {
            Log2.debug(name, "<< onDeviceDisconnectRequested", connection);
            removeConnection(connection);
        }

    };

    public SensorConnectionSet(@NonNull Context context,
            @NonNull String name,
            @NonNull Callbacks connectionFactory) {
        this.context = context;
        this.connectionFactory = connectionFactory;
        // The suffix only labels log output.
        this.name = name + "-SensorConnectionSet";
    }

    /**
     * Removal is idempotent: a second call for the same connection finds nothing and just logs.
     */
    private void removeConnection(@NonNull SensorConnection connection) {
        boolean removed;

        synchronized (holder) {
            removed = holder.connections.remove(connection);
        }

        if (removed) {
            Log2.debug(name, "removeSensorConnection", connection);
        } else {
            Log2.debug(name, "removeSensorConnection already removed", connection);
        }
    }

    /**
     * The set is copied and emptied under the lock, and each disconnect runs after the lock is
     * released. The removal callbacks each disconnect triggers then find the connection already
     * gone.
     */
    public void disconnectAll() {
        Log2.debug(name, "disconnectAll");

        Collection<SensorConnection> connections;
        synchronized (holder) {
            connections = new HashSet<>(holder.connections);
            holder.connections.clear();
        }

        for (SensorConnection connection : connections) {
            connection.disconnect();
        }

    }

    /**
     * @param info sensor information
     * @return the sensor connection representing the specific connection.
     */
    @Nullable
    public SensorConnection findByInfo(@NonNull ConnectionParams info) {
        // Scans a fresh copy and returns the first connection whose params are equal, using
        // ConnectionParams.equals. Returns null when none match.
        for (SensorConnection connection : getConnections()) {
            if (connection.getInfo().equals(info)) {
                return connection;
            }
        }

        return null;
    }

    @Nullable
    public SensorConnection findById(@NonNull String id) {
        // Same scan as findByInfo, matching on the id string and returning the first hit or null.
        for (SensorConnection connection : getConnections()) {
            if (connection.getId().equals(id)) {
                return connection;
            }
        }

        return null;
    }

    /**
     * @return a copy of all connections in the set at call time.
     */
    @NonNull
    public Collection<SensorConnection> getConnections() {
        synchronized (holder) {
            return new HashSet<>(holder.connections);
        }
    }

    @NonNull
    public SensorConnection requestConnection(@NonNull ConnectionParams info,
            @NonNull CruxTrackCfg supportedFeatures,
            int firmwareVersion,
            @Nullable ConnectionOptions initialConnectionListener) {

        Log2.debug(name, "requestSensorConnection", info);

        // findByInfo takes the same lock again, which Java monitors allow, so the lookup and the
        // add form one step. Two concurrent requests for equal params therefore yield one
        // connection. The new connection's device starts connecting while the lock is held. For an
        // existing connection, supportedFeatures, firmwareVersion and the initial listener are not
        // applied.
        synchronized (holder) {
            SensorConnection connection = findByInfo(info);
            if (connection == null) {
                Log2.debug(name, "requestSensorConnection not found, creating");
                connection = new SensorConnectionImpl(context, info, supportedFeatures, firmwareVersion, callbacks,
                        initialConnectionListener);
                holder.connections.add(connection);
            } else {
                Log2.debug(name, "requestSensorConnection already exists", connection);
            }

            return connection;
        }

    }

}
