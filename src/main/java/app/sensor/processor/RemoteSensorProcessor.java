/*
 * Tracks remote sensors reported by a BoltSensorManager as a tree keyed by CruxBoltSensorId, and
 * publishes changes as broadcasts. The anonymous listener receives status updates. registerStatus
 * refreshes a known sensor, adds a top-level sensor when the id has a remote-only id, or attaches
 * a child under the sensor matching its id prefixes. A status with no parent is parked as an
 * orphan and retried after a later success. Reads and writes of the sensor list and the orphans
 * synchronize on the registry, onUpdate periodically prunes top-level entries, and Events carries
 * pair, forget and status notices to receivers.
 */
package app.sensor.processor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.transfer.BoltSensorManager;
import app.discovery.DiscoveryResult;
import app.fit.session.DataResults;
import app.log.Log2;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.sensor.model.DeviceType;
import app.util2.SafeList;
import broadcast.BroadcastSender;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorStatus;
import com.ralrevio.crux.track.CruxDefn;
import hardware.connector.DeviceStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class RemoteSensorProcessor extends BaseProcessor {

    @NonNull
    private static final String TAG = "StdRemoteSensorProcessor";

    /**
     * Holds top-level sensors, with children hanging off them, and statuses whose parent is not
     * yet known. Every access in this class synchronizes on this registry instance.
     */
    private static class SensorRegistry {

        @SuppressLint("UseSparseArrays")
        @NonNull
        final SafeList<RemoteSensor> sensors = new SafeList<>();

        @NonNull
        private final SafeList<CruxBoltSensorStatus> orphans = new SafeList<>();
    }

    /**
     * Host callbacks. The device name and upgrade source are passed into each new RemoteSensor,
     * and onRemoteSensorAdded receives the remote-only id of top-level sensors.
     */
    public interface RemoteSensorHost extends BaseProcessor.ProcessorHost {
        @Nullable
        String getDeviceName();

        @NonNull
        DeviceType getUpgradeSource();

        void onRemoteSensorAdded(int sensorId);
    }

    @NonNull
    private final PrefixLogger log;

    @NonNull
    private final BoltSensorManager sensorManager;

    /**
     * Created as a field initializer, before the constructor body runs. Its callbacks read
     * registry, log and the host only when they are invoked.
     */
    @NonNull
    private final BoltSensorManager.SensorListener listener = new BoltSensorManager.SensorListener() {

        // Returns the sensor that was updated or created. It returns null for a status without a
        // remote-only id whose parent chain is incomplete, and onStatusUpdate then keeps that
        // status as an orphan.
        @Nullable
        private RemoteSensor registerStatus(@NonNull CruxBoltSensorStatus cruxBoltSensorStatus) {
            RemoteSensorHost host = getHost();
            int sensorId = getSensorId();
            String deviceName = host.getDeviceName();
            DeviceType supported = host.getUpgradeSource();
            CruxBoltSensorId cruxBoltSensorId = cruxBoltSensorStatus.getSensorId();
            Integer remoteOnlySensorId = cruxBoltSensorId.getRemoteOnlySensorId();

            RemoteSensor sensor = null;
            Context context = getContext();
            // Java monitors are re-entrant. The nested locking in findByStatus and findBySensorId,
            // and the call from onStatusUpdate while it already holds registry, therefore do not
            // block.
            synchronized (registry) {
                sensor = findByStatus(cruxBoltSensorStatus);

                if (sensor != null) {
                    // The host is notified again only when updateStatus returns true and the
                    // status carries a remote-only id, which marks a top-level sensor.
                    if (sensor.updateStatus(cruxBoltSensorStatus)) {
                        if (remoteOnlySensorId != null) {
                            host.onRemoteSensorAdded(remoteOnlySensorId);
                        }
                    }
                } else if (remoteOnlySensorId == null) {
                    RemoteSensor parent = null;
                    ArrayList<Integer> ids = new SafeList<>();
                    // Walks every proper prefix of the id through findBySensorId and stops at the
                    // first missing ancestor. For id [4,7,2] it looks up [4] and then [4,7], and
                    // the last lookup becomes the parent. A one-element id skips the loop, leaving
                    // parent null and the status unregistered.
                    for (int i = 0, x = cruxBoltSensorId.length(); i < x - 1; i++) {
                        ids.add(cruxBoltSensorId.get(i));
                        CruxBoltSensorId parentId = new CruxBoltSensorId(ids);
                        parent = findBySensorId(parentId);
                        if (parent == null) {
                            Log2.warn(TAG, "registerSensorStatus no parent for", cruxBoltSensorId);
                            break;
                        }
                    }
                    if (parent != null) {
                        sensor = new RemoteSensor(deviceName, sensorId, supported, cruxBoltSensorStatus);
                        Log2.verbose(TAG, "registerSensorStatus parent", parent, "found for", sensor);
                        parent.addChild(sensor);
                    }

                } else {
                    // Only statuses carrying a remote-only id become top-level entries. Child
                    // sensors are reached only through their parent via addChild.
                    sensor = new RemoteSensor(deviceName, sensorId, supported, cruxBoltSensorStatus);
                    registry.sensors.add(sensor);
                    host.onRemoteSensorAdded(remoteOnlySensorId);
                }
            }

            // Both refreshed and newly created sensors trigger a status broadcast and a
            // firmware-upgrade check. This runs after this method's synchronized block, although
            // onStatusUpdate still holds the lock.
            if (sensor != null) {
                Events.broadcastSensorStatus(context, sensorId, cruxBoltSensorId);
                sensor.checkFirmwareUpgrade(context);
            }

            return sensor;
        }

        @Override
        public void onStatusUpdate(@NonNull CruxBoltSensorStatus cruxBoltSensorStatus) {
            log.verbose("<< BoltSensor onSensorStatus", cruxBoltSensorStatus);

            // Holding the lock across registration and the orphan sweep keeps other callbacks from
            // changing the tree mid-sweep.
            synchronized (registry) {
                RemoteSensor sensor = registerStatus(cruxBoltSensorStatus);
                if (sensor != null) {
                    Log2.verbose(TAG, "onSensorStatus registerSensorStatus OK", sensor);

                    // Now spin through our orphans and see if the newly added sensor is the parent
                    for (Iterator<CruxBoltSensorStatus> iterator = registry.orphans.iterator();
                         iterator.hasNext(); ) {
                        CruxBoltSensorStatus orphan = iterator.next();
                        if (registerStatus(orphan) != null) {
                            Log2.verbose(TAG, "onSensorStatus orphan", orphan, "found a parent");
                            iterator.remove();
                        }
                    }
                } else {
                    // The failed status is kept so the sweep above can retry it after a later
                    // registration.
                    Log2.warn(TAG, "onSensorStatus registerSensorStatus FAILED, save orphan", cruxBoltSensorStatus);
                    registry.orphans.add(cruxBoltSensorStatus);
                }
            }
        }

        @Override
        public void onSensorStatusChanged(@NonNull CruxBoltSensorStatus sensorStatus) {
            log.verbose("<< BoltSensor onSensorStatusRemoved", sensorStatus);

            // Only top-level entries are compared. Each removal is broadcast with the status's own
            // id so receivers can refresh.
            synchronized (registry) {
                int sensorId = getSensorId();
                for (Iterator<RemoteSensor> iterator = registry.sensors.iterator(); iterator.hasNext(); ) {
                    RemoteSensor sensor = iterator.next();
                    if (sensor.matchesStatus(sensorStatus)) {
                        log.verbose("onSensorStatusRemoved", sensorStatus, "removing", sensor);
                        iterator.remove();
                        Events.broadcastSensorStatus(getContext(), sensorId, sensorStatus.getSensorId());
                    }
                }
            }
        }

        @Override
        public void onSensorData(@NonNull DiscoveryResult discoveryResult) {
            log.verbose("<< BoltSensor onStartDiscoveryRsp", discoveryResult);
        }

        @Override
        public void onScanStopped() {
            log.verbose("<< BoltSensor onStopDiscoveryRsp");
        }

        @Override
        public void onSensorPaired(@NonNull CruxBoltSensorId cruxBoltSensorId, @NonNull BoltSensorManager.LookupResult lookupResult) {
            // OK broadcasts the pair result. NOT_FOUND requests a full status refresh instead. No
            // other result has a case here.
            switch (lookupResult) {
                case OK:
                    log.verbose("<< BoltSensor onPairSensorRsp", cruxBoltSensorId, lookupResult);
                    int sensorId = getSensorId();
                    Events.broadcastPairResult(getContext(), sensorId, cruxBoltSensorId, lookupResult);
                    break;
                case NOT_FOUND:
                    log.error("<< BoltSensor onPairSensorRsp", cruxBoltSensorId, lookupResult);
                    sendGetAllSensorStatus();
                    break;
            }
        }

        @Override
        public void onSensorUnpaired(@NonNull CruxBoltSensorId cruxBoltSensorId, @NonNull BoltSensorManager.LookupResult lookupResult) {
            // Mirrors onSensorPaired: OK broadcasts a forget result, and NOT_FOUND requests a full
            // status refresh.
            switch (lookupResult) {
                case OK:
                    log.verbose("<< BoltSensor onForgetSensorRsp", cruxBoltSensorId, lookupResult);
                    int sensorId = getSensorId();
                    Events.broadcastForgetResult(getContext(), sensorId, cruxBoltSensorId, lookupResult);
                    break;
                case NOT_FOUND:
                    log.error("<< BoltSensor onForgetSensorRsp", cruxBoltSensorId, lookupResult);
                    sendGetAllSensorStatus();
                    break;
            }
        }

        @Override
        public void onSensorRequestResult(@NonNull BoltSensorManager.SensorType sensorType, boolean success,
                                       @NonNull BoltSensorManager.BoltResult boltResult) {
            log.verbose("<< BoltSensor onBroadcastRequestRsp", sensorType, success, boltResult);
        }

        @Override
        public void onSensorConnected(@NonNull BoltSensorManager.SensorConnection connection) {
            log.verbose("<< BoltSensor onSensorManagerStatus", connection);
        }
    };

    @NonNull
    private final SensorRegistry registry = new SensorRegistry();

    public RemoteSensorProcessor(@NonNull RemoteSensorHost host, @NonNull BoltSensorManager sensorManager) {
        super(host);
        this.sensorManager = sensorManager;
        // The listener is registered before the initial status request runs. registry is already
        // initialized here because field initializers run before the constructor body.
        this.sensorManager.addListener(listener);
        // The log prefix carries this processor's sensor id, so output from several processors can
        // be told apart.
        this.log = new PrefixLogger("StdRemoteSensorProcessor-" + getSensorId());

        requestInitialStatus();
    }

    /**
     * Runs on construction and again on every CONNECTED state. It checks isEnabled2, logs the
     * outcome, then marks every known top-level sensor seen through sendGetAllSensorStatus.
     */
    private void requestInitialStatus() {
        boolean ok = sensorManager.isEnabled2();
        log.verboseOrError(ok,
                ">> BoltSensor sendGetSensorManagerStatus in sendGetAllStatus", LogFormat.okOrFailed(ok));

        sendGetAllSensorStatus();
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);

        // The gate is on the timestamp value, not a counter: timeMs 120 passes, while 125 returns
        // early.
        if (timeMs % 10 != 0)
            return; // Only on every tenth update

        synchronized (registry) {
            if (registry.sensors.isEmpty()) {
                log.debug("onPoll no remote sensors");
            } else {
                int sensorId = getSensorId();
                // An explicit iterator allows removal during the walk. Entries for which
                // isRecentlyUpdated returns true are removed, and each removal is broadcast.
                for (Iterator<RemoteSensor> iterator = registry.sensors.iterator(); iterator.hasNext(); ) {
                    RemoteSensor sensor = iterator.next();
                    log.debug("onPoll", sensor);
                    if (sensor.isRecentlyUpdated()) {
                        log.verbose("onPoll removing expired", sensor);
                        iterator.remove();
                        Events.broadcastSensorStatus(getContext(), sensorId, sensor.getSensorId());
                    }
                }
                log.debug("onPoll", registry.sensors.size(), "remote sensors");
            }
        }
    }

    /**
     * Asks each top-level sensor's subtree through findById and returns the first match, or null
     * if none matches.
     */
    @Nullable
    public RemoteSensor findBySensorId(@NonNull CruxBoltSensorId id) {
        synchronized (registry) {
            for (RemoteSensor sensor : registry.sensors) {
                RemoteSensor match = sensor.findById(id);
                if (match != null)
                    return match;
            }
        }
        return null;
    }

    /**
     * The same search as findBySensorId, matching a status through findByStatus instead of an id.
     */
    @Nullable
    public RemoteSensor findByStatus(@NonNull CruxBoltSensorStatus status) {
        synchronized (registry) {
            for (RemoteSensor sensor : registry.sensors) {
                RemoteSensor match = sensor.findByStatus(status);
                if (match != null)
                    return match;
            }
        }
        return null;
    }

    /**
     * Flattens the tree into a new list: each top-level sensor, followed by whatever
     * collectChildren adds. With pairedOnly, an unpaired top-level sensor is skipped together with
     * its children.
     */
    @NonNull
    public List<RemoteSensor> getSensors(boolean pairedOnly) {
        List<RemoteSensor> result = new ArrayList<>();

        synchronized (registry) {
            for (RemoteSensor parent : registry.sensors) {
                if (pairedOnly && !parent.isPaired())
                    continue;

                result.add(parent);
                parent.collectChildren(result, pairedOnly);
            }
        }

        return result;
    }

    @NonNull
    @Override
    protected RemoteSensorHost getHost() {
        return (RemoteSensorHost) super.getHost();
    }

    /**
     * Scans only top-level entries for the given remote-only id. An entry without one is logged as
     * an error and skipped, and the scan continues.
     */
    @Nullable
    public RemoteSensor findRemoteOnlySensor(int sensorId) {
        synchronized (registry) {
            for (RemoteSensor remoteSensor : registry.sensors) {
                Integer remoteOnlySensorId = remoteSensor.getRemoteOnlySensorId();
                if (remoteOnlySensorId == null) {
                    Log2.error(TAG, "getRemoteOnlySensor unexpected remote-remote sensor in remote-sensor list", remoteSensor);
                } else if (remoteOnlySensorId == sensorId) {
                    return remoteSensor;
                }
            }
        }

        return null;
    }

    /**
     * Returns a new list of top-level sensors only, built under the lock, so callers can iterate
     * it without holding registry.
     */
    @NonNull
    public Collection<RemoteSensor> getSensorList(boolean pairedOnly) {
        synchronized (registry) {
            if (pairedOnly) {
                List<RemoteSensor> result = new ArrayList<>();
                for (RemoteSensor remoteSensor : registry.sensors) {
                    if (remoteSensor.isPaired()) {
                        result.add(remoteSensor);
                    }
                }
                return result;
            } else {
                return new ArrayList<>(registry.sensors);
            }
        }
    }

    /**
     * True only if a paired top-level sensor reports the given product type. Children are not
     * examined.
     */
    public boolean hasSensorOfKind(@NonNull DeviceType kind) {
        synchronized (registry) {
            for (RemoteSensor remoteSensor : registry.sensors) {
                if (remoteSensor.isPaired() && remoteSensor.getProductType() == kind) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Like the other send methods, this returns the result of one sensorManager call and logs it
     * through verboseOrError with ok or failed text.
     */
    public boolean sendBroadcastRequest(@NonNull BoltSensorManager.SensorType sensorType, boolean on) {
        boolean ok = sensorManager.sendSensorRequest(sensorType, on);
        log.verboseOrError(ok, ">> BoltSensor sendBroadcastRequest", LogFormat.okOrFailed(ok));
        return ok;
    }

    public boolean sendForgetSensor(@NonNull CruxBoltSensorId sensorId) {
        boolean ok = sensorManager.isSensorSupported(sensorId);
        log.verboseOrError(ok, ">> BoltSensor sendForgetSensor in sendForgetSensor sensorId=" + sensorId,
                LogFormat.okOrFailed(ok));
        return ok;
    }

    /**
     * Marks every top-level sensor seen before querying the manager, whatever isConnected3 then
     * returns.
     */
    public boolean sendGetAllSensorStatus() {
        synchronized (registry) {
            for (RemoteSensor remoteSensor : registry.sensors) {
                remoteSensor.markSeen();
            }
        }

        boolean ok = sensorManager.isConnected3();
        log.verboseOrError(ok, ">> BoltSensor sendGetAllSensorStatus in sendGetAllSensorStatus", LogFormat.okOrFailed(ok));
        return ok;
    }

    public boolean sendGetSensorManagerStatus() {
        boolean ok = sensorManager.isEnabled2();
        log.verboseOrError(ok,
                ">> BoltSensor sendGetSensorManagerStatus in sendGetSensorManagerStatus", LogFormat.okOrFailed(ok));
        return ok;
    }

    public boolean sendPairSensor(@NonNull CruxBoltSensorId sensorId) {
        boolean ok = sensorManager.isSensorConnected(sensorId);
        log.verboseOrError(ok, ">> BoltSensor sendPairSensor in sendPairSensor sensorId=" + sensorId, LogFormat.okOrFailed(ok));
        return ok;
    }

    public boolean sendStartDiscovery() {
        boolean ok = sensorManager.isReady();
        log.verboseOrError(ok, ">> BoltSensor sendStartDiscovery in sendStartDiscovery", LogFormat.okOrFailed(ok));
        return ok;
    }

    public boolean sendStopDiscovery() {
        boolean ok = sensorManager.isAvailable();
        log.verboseOrError(ok, ">> BoltSensor sendStopDiscovery in sendStopDiscovery", LogFormat.okOrFailed(ok));
        return ok;
    }

    /**
     * CONNECTED repeats the initial status request. CONNECTING, DISCONNECTING and DISCONNECTED
     * mark every top-level sensor seen.
     */
    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState state) {
        super.onConnectionStateChanged(state);
        switch (state) {
            case CONNECTED:
                requestInitialStatus();
                break;
            case CONNECTING:
            case DISCONNECTING:
            case DISCONNECTED:
                synchronized (registry) {
                    for (RemoteSensor sensor : registry.sensors) {
                        sensor.markSeen();
                    }
                }
                break;
        }
    }

    /**
     * Builds and receives the status, pair and forget intents. proxySensorId is this processor's
     * sensor id, and remoteSensorId is written by CruxBoltSensorId.populateIntent. Subclasses
     * override the empty hooks to react.
     */
    public static class Events extends BroadcastSender {
        private static final String ACTION_PAIR_SENSOR_RSP = "StdRemoteSensorProcessor.PAIR_SENSOR_RSP";
        private static final String ACTION_FORGET_SENSOR_RSP = "StdRemoteSensorProcessor.FORGET_SENSOR_RSP";
        private static final String ACTION_SENSOR_STATUS = "StdRemoteSensorProcessor.SENSOR_STATUS";

        @NonNull
        private static Intent newSensorIntent(@NonNull String action, int sensorId,
                                              @NonNull CruxBoltSensorId sensorSensorId) {
            Intent result = new Intent(action);
            result.putExtra("proxySensorId", sensorId);
            sensorSensorId.populateIntent(result, "remoteSensorId");
            return result;
        }

        private static void broadcastForgetResult(@NonNull Context context, int sensorId,
                                                  @NonNull CruxBoltSensorId sensorSensorId,
                                                  @NonNull BoltSensorManager.LookupResult lookupResult) {
            Intent intent = newSensorIntent(ACTION_FORGET_SENSOR_RSP, sensorId, sensorSensorId);
            intent.putExtra("result", lookupResult);
            sendIntent(context, intent);
        }

        private static void broadcastPairResult(@NonNull Context context, int sensorId,
                                                @NonNull CruxBoltSensorId sensorSensorId,
                                                @NonNull BoltSensorManager.LookupResult lookupResult) {
            Intent intent = newSensorIntent(ACTION_PAIR_SENSOR_RSP, sensorId, sensorSensorId);
            intent.putExtra("result", lookupResult);
            sendIntent(context, intent);
        }

        private static void broadcastSensorStatus(@NonNull Context context, int sensorId,
                                                  @NonNull CruxBoltSensorId sensorSensorId) {
            Intent intent = newSensorIntent(ACTION_SENSOR_STATUS, sensorId, sensorSensorId);
            sendIntent(context, intent);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // A missing proxySensorId reads as -1, which the check below rejects, along with a
            // remote id that cannot be read back.
            int sensorId = intent.getIntExtra("proxySensorId", -1);
            CruxBoltSensorId sensorSensorId = CruxBoltSensorId.fromIntent(intent, "remoteSensorId");
            if ((sensorId < 0) || (sensorSensorId == null)) {
                Log2.error(TAG, "onReceive bad args", action);
                return;
            }

            switch (action) {
                case ACTION_SENSOR_STATUS: {
                    onSensorStatus(sensorId, sensorSensorId);
                    break;
                }
                case ACTION_PAIR_SENSOR_RSP: {
                    // Pair and forget intents also need a result extra, and one without it is
                    // dropped without a log.
                    BoltSensorManager.LookupResult lookupResult =
                            (BoltSensorManager.LookupResult) intent.getSerializableExtra("result");
                    if (lookupResult == null)
                        return;
                    onPairResult(sensorId, sensorSensorId, lookupResult);
                    break;
                }
                case ACTION_FORGET_SENSOR_RSP: {
                    BoltSensorManager.LookupResult lookupResult =
                            (BoltSensorManager.LookupResult) intent.getSerializableExtra("result");
                    if (lookupResult == null) {
                        return;
                    }
                    onForgetResult(sensorId, sensorSensorId, lookupResult);
                    break;
                }
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_PAIR_SENSOR_RSP);
            filter.addAction(ACTION_FORGET_SENSOR_RSP);
            filter.addAction(ACTION_SENSOR_STATUS);
        }

        /**
         * Empty by default. Receivers override this hook and the two below to handle each action.
         */
        protected void onSensorStatus(int sensorId, @NonNull CruxBoltSensorId sensorSensorId) {
        }

        protected void onForgetResult(int sensorId, @NonNull CruxBoltSensorId sensorSensorId,
                                      @NonNull BoltSensorManager.LookupResult result) {
        }

        protected void onPairResult(int sensorId, @NonNull CruxBoltSensorId sensorSensorId,
                                    @NonNull BoltSensorManager.LookupResult result) {
        }
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    /**
     * This processor reports no data values, so every definition yields null.
     */
    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn of) {
        return null;
    }
}
