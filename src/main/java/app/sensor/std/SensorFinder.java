/*
 * Keeps a keyed set of finder queries, keeps a matching sensor requested for each one, and runs
 * discovery while any query is unmatched. Queries come from three places: paired-profile queries
 * synced by refreshQueries, guest queries from requestAsGuest, and firmware-upgrade queries from
 * startFwu. guestKeys and fwuKeys mark the last two so refreshQueries keeps them. refreshSensors
 * resolves each query to a sensor, requests it, starts firmware upgrade for fwu keys, records the
 * sensor id, and starts or stops discovery. Sensor and profile broadcasts, attached in onStart3
 * and detached in onStop, drive these refreshes. All state is guarded by the state object's
 * monitor, and changes to the query set are announced through FinderChangedReceiver.
 */
package app.sensor.std;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;
import app.util2.SafeList;
import hardware.connector.DeviceStatus;
import broadcast.BroadcastSender;

import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages std sensor finder queries.
 */
public class SensorFinder extends StdManager {

    private static final String TAG = "StdSensorFinder";

    @SuppressLint("StaticFieldLeak")
    private static SensorFinder instance;

    public SensorFinder(@NonNull Context ctx) {
        super(ctx);
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @NonNull
    public static synchronized SensorFinder getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(SensorFinder.class);
        }
        return instance;
    }

    /**
     * Key for an upgrade query, e.g. antenna 7 gives "StdSensorFinder-FWU-7", so startFwu allows
     * at most one fwu query per antenna id.
     */
    @NonNull
    private static String fwuKey(int sensorId) {
        return TAG + "-FWU-" + sensorId;
    }

    /**
     * Maximum delay, passed to isClientRegistered, startDiscovery and stopDiscovery alike, so the
     * finder checks and controls its own discovery registration through this one object.
     */
    @NonNull
    private static final DelayProvider foreverTimeout = new DelayProvider() {

        @Override
        public Long getDelaySeconds() {
            return Long.MAX_VALUE;
        }

        @NonNull
        @Override
        public String toString() {
            return TAG;
        }

    };

    /**
     * Orders by descending sensor id: for ids 5 and 2, compare gives 2-5 = -3, so the query on
     * sensor 5 comes first, and unmatched queries (-1) sort after any non-negative id.
     */
    @NonNull
    private final Comparator<SensorFinderQuery> queryOrder = new Comparator<SensorFinderQuery>() {
        @Override
        public int compare(SensorFinderQuery lhs, SensorFinderQuery rhs) {
            return rhs.getSensorId() - lhs.getSensorId();
        }
    };

    /**
     * queries maps each key to its query; guestKeys and fwuKeys record which keys were added as
     * guest or firmware-upgrade queries, so refreshQueries can keep them when they are absent from
     * the paired profiles.
     */
    private static class FinderState {

        @NonNull
        final Map<String, SensorFinderQuery> queries = new HashMap<>();

        @NonNull
        final Set<String> guestKeys = new HashSet<>();

        @NonNull
        final Set<String> fwuKeys = new HashSet<>();
    }

    @NonNull
    private final FinderState state = new FinderState();

    /**
     * Update the sensors being explicitly requested based on the Queries
     */
    private void refreshSensors(@NonNull String reason) {
        Log2.verbose(TAG, "refreshDiscoveryAndConnections", reason);

        synchronized (state) {

            StdSensorManager s = StdSensorManager.getInstance();
            boolean needsDiscovery = false;

            for (SensorFinderQuery query : state.queries.values()) {
                String key = query.getKey();

                StdSensor sensor = null;

                // A recorded id (anything but -1) is looked up directly; an unmatched query
                // searches by its request and takes the first matching sensor.
                if (query.getSensorId() != -1) {
                    sensor = s.getSensorById(query.getSensorId());
                } else {
                    SafeList<StdSensor> sensors = s.getSensorsMatching(query.getRequest());
                    sensor = sensors.getFirst();
                }

                // An unmatched query asks for discovery and skips requesting and id recording, so
                // its id stays as it was for the next refresh.
                if (sensor == null) {
                    Log2.verbose(TAG, "refreshDiscoveryAndConnections still looking for", query);
                    needsDiscovery = true;
                    continue;
                }

                // The sensor is requested under TAG only when it has no clients at all;
                // refreshQueries and onStop release under the same TAG.
                if (!sensor.hasClients()) {
                    Log2.verbose(TAG, "refreshDiscoveryAndConnections requesting", key, sensor);
                    sensor.request(TAG);
                } else {
                    Log2.verbose(TAG, "refreshDiscoveryAndConnections already requested", key, sensor);
                }

                // Start the upgrade for fwu queries
                if (state.fwuKeys.contains(key)) {
                    Log2.verbose(TAG, "refreshDiscoveryAndConnections guest fwu", key, sensor);
                    // This runs on every refresh while the key stays in fwuKeys; if startFwu
                    // refuses, beginAutoFwu is used instead. onFwuStatusChanged removes the key
                    // once the sensor reports state 2.
                    if (sensor.startFwu()) {
                        Log2.verbose(TAG, "refreshDiscoveryAndConnections startFwu OK");
                    } else {
                        Log2.verbose(TAG, "refreshDiscoveryAndConnections startFwu FAILED, setAutoFwu");
                        sensor.beginAutoFwu();
                    }
                }

                // Recording the id lets later refreshes look the sensor up directly, and lets the
                // disconnect handler and findQueryBySensorId match the query.
                query.setSensorId(sensor.getSensorId());
            }

            StdDiscoveryManager d = StdDiscoveryManager.getInstance();
            boolean discovering = d.isClientRegistered(foreverTimeout);

            // Discovery starts only when something is unmatched and this finder's registration is
            // absent, and stops only when everything is matched and the registration is present;
            // e.g. all queries matched while registered leads to stopDiscovery, and any other
            // combination changes nothing.
            if (needsDiscovery && !discovering) {
                Log2.verbose(TAG, "refreshDiscoveryAndConnections startDiscovery");
                d.startDiscovery(foreverTimeout);

            } else if (!needsDiscovery && discovering) {
                Log2.verbose(TAG, "refreshDiscoveryAndConnections stopDiscovery");
                d.stopDiscovery(foreverTimeout);

            } else {
                Log2.verbose(TAG, "refreshDiscoveryAndConnections needsDiscovery=" + needsDiscovery, "discovering=" + discovering);
            }
        }
    }

    /**
     * Syncs the queries with the paired profile queries, keeping guest and fwu queries.
     */
    private void refreshQueries(@NonNull String reason) {
        Log2.verbose(TAG, "refreshQueries reason=", reason);

        synchronized (state) {
            boolean changed = false;

            // Paired queries are merged in first; then every entry that is neither paired, guest
            // nor fwu is removed and its sensor released. refreshSensors and the broadcast run
            // only if something was added or removed.
            Map<String, SensorFinderQuery> pairedQueriesMap = StdSensorProfileManager.getInstance().getPairedQueries();

            for (Map.Entry<String, SensorFinderQuery> entry : pairedQueriesMap.entrySet()) {
                String key = entry.getKey();
                // An existing entry is kept rather than replaced, so its resolved sensor id
                // survives the sync.
                if (state.queries.containsKey(key)) {
                    Log2.verbose(TAG, "refreshQueries already added", key);
                } else {
                    SensorFinderQuery query = entry.getValue();
                    state.queries.put(key, query);
                    changed = true;
                    Log2.verbose(TAG, "refreshQueries adding", key);
                }
            }

            StdSensorManager s = StdSensorManager.getInstance();
            Iterator<Map.Entry<String, SensorFinderQuery>> iter = state.queries.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<String, SensorFinderQuery> entry = iter.next();
                String key = entry.getKey();
                SensorFinderQuery query = entry.getValue();

                // Precedence is paired, then guest, then fwu; a key in any of the three sets is
                // kept.
                if (pairedQueriesMap.containsKey(key)) {
                    Log2.verbose(TAG, "refreshQueries keeping", key);
                } else if (state.guestKeys.contains(key)) {
                    Log2.verbose(TAG, "refreshQueries keeping guest", key);
                } else if (state.fwuKeys.contains(key)) {
                    Log2.verbose(TAG, "refreshQueries keeping fwu", key);
                } else {
                    Log2.verbose(TAG, "refreshQueries releasing", key);
                    iter.remove();
                    // The sensor is found by the query's recorded id and released only if that
                    // lookup returns one.
                    StdSensor sensor = s.getSensorById(query.getSensorId());
                    if (sensor != null) {
                        sensor.release(TAG);
                    }
                    changed = true;
                }
            }

            // refreshSensors synchronizes on state again while this thread already holds it; Java
            // monitors are reentrant, so this does not block.
            if (changed) {
                refreshSensors(reason);

                // Notify FinderChangedReceiver-s that the queries have changed
                FinderChangedReceiver.broadcastChanged(getAppContext());
            }
        }
    }

    @Override
    public void onStartup() {
        super.onStartup();
        refreshQueries("init");
    }

    @Override
    public void onTimeTick(long tick) {
        super.onTimeTick(tick);

        // The query keys are logged every tenth tick, e.g. at ticks 0, 10 and 20.
        if (tick % 10 == 0) {
            synchronized (state) {
                Log2.verbose(TAG, "onPoll", LogFormat.toDisplayString(state.queries.keySet()));
            }
        }
    }

    @NonNull
    private final StdSensor.StdSensorReceiver sensorListener = new StdSensor.StdSensorReceiver() {

        @Override
        protected void onAvailabilityChanged(int sensorId, boolean isAvailable) {
            Log2.verbose(TAG, "<< StdSensor onAvailabilityChanged", sensorId, "available=" + isAvailable);
            refreshSensors("sensor availability changed");
        }

        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull DeviceStatus.ConnectionState connectionState) {
            Log2.verbose(TAG, "<< StdSensor onSensorConnectionStateChanged", sensorId, connectionState);

            // Only disconnecting or disconnected states matter: every query bound to that sensor
            // is reset to -1 so the next refresh searches by request again and resumes discovery
            // if nothing matches.
            if (connectionState.isDisconnecting() || connectionState.isDisconnected()) {
                boolean refresh = false;
                synchronized (state) {
                    for (SensorFinderQuery q : state.queries.values()) {
                        if (q.getSensorId() == sensorId) {
                            Log2.warn(TAG, "onSensorConnectionStateChanged", q, "has gone away, restarting finding");
                            q.setSensorId(-1);
                            refresh = true;
                        }
                    }

                    // No need to notify of queries changes - none were added or removed
                    if (refresh) {
                        refreshSensors("sensor connection lost");
                    }
                }
            }
        }

        @Override
        protected void onFwuStatusChanged(int sensorId) {
            Log2.verbose(TAG, "<< StdSensor onFwuStatusChanged", sensorId);

            StdSensorManager s = StdSensorManager.getInstance();
            StdSensor sensor = s.getSensorById(sensorId);

            if (sensor == null) {
                Log2.error(TAG, "onFwuStatusChanged no sensor", sensorId);
                return;
            }

            SensorFwuStatus status = sensor.getFwuStatus();
            // 2: up to date
            if (status.getState() == 2) {
                synchronized (state) {
                    boolean removed = false;
                    // Only the fwu key is dropped; the query itself stays in queries until a later
                    // refreshQueries releases it, unless it is also paired or guest.
                    for (SensorFinderQuery q : state.queries.values()) {
                        if (q.getSensorId() == sensorId && state.fwuKeys.remove(q.getKey())) {
                            removed = true;
                        }
                    }
                    if (removed) {
                        Log2.verbose(TAG, "onFwuStatusChanged removing UP_TO_DATE fwu", sensor);
                        refreshSensors("onFwuStatusChanged");
                        FinderChangedReceiver.broadcastChanged(getAppContext());
                    }
                }
            }

        }
    };

    @NonNull
    private final StdSensorProfileManager.ProfileBroadcasts profileListener = new StdSensorProfileManager.ProfileBroadcasts() {

        @Override
        protected void onChanged() {
            Log2.verbose(TAG, "<< StdSensorProfileManager onChanged");
            refreshQueries("profiles changed");
        }
    };

    @Override
    @CallSuper
    protected void onStart3() {
        Log2.verbose(TAG, "onStart");
        // The receivers attach to the application context, so they live as long as the manager
        // rather than any screen.
        Context ctx = getAppContext();
        sensorListener.attach(ctx);
        profileListener.attach(ctx);
    }

    @Override
    @CallSuper
    protected void onStop() {
        Log2.verbose(TAG, "onStop");
        sensorListener.detach();
        profileListener.detach();

        // On stop, every query's sensor is released, all three collections are cleared, and
        // discovery is stopped only if this finder's registration is still present.
        synchronized (state) {
            StdSensorManager s = StdSensorManager.getInstance();
            for (SensorFinderQuery query : state.queries.values()) {
                StdSensor sensor = s.getSensorById(query.getSensorId());
                if (sensor != null) {
                    sensor.release(TAG);
                }
            }
            state.queries.clear();
            state.guestKeys.clear();
            state.fwuKeys.clear();

            StdDiscoveryManager d = StdDiscoveryManager.getInstance();
            if (d.isClientRegistered(foreverTimeout)) {
                d.stopDiscovery(foreverTimeout);
            }
        }
    }

    @NonNull
    public List<SensorFinderQuery> getQueries() {
        synchronized (state) {
            // Returns a copy, so callers can iterate without holding the lock while refreshes
            // change the map.
            return new ArrayList<>(state.queries.values());
        }
    }

    @Nullable
    public SensorFinderQuery findQueryBySensorId(int sensorId) {
        synchronized (state) {
            // Returns the first match in map iteration order; passing -1 returns some unmatched
            // query.
            for (SensorFinderQuery q : state.queries.values()) {
                if (q.getSensorId() == sensorId) {
                    return q;
                }
            }
        }

        return null;
    }

    public int queryCount() {
        synchronized (state) {
            return state.queries.size();
        }
    }

    @Nullable
    public SensorFinderQuery[] sortedQueries() {
        // Takes a snapshot through getQueries and sorts it by queryOrder, so the array does not
        // change as queries change.
        SensorFinderQuery[] finderQueries = SensorFinder.getInstance().getQueries().toArray(new SensorFinderQuery[0]);
        Arrays.sort(finderQueries, queryOrder);
        return finderQueries;
    }

    public void release(@NonNull String caller) {
        Log2.verbose(TAG, "release", caller);

        synchronized (state) {
            // caller is the key given to requestAsGuest or returned by startFwu; after it leaves
            // both sets, refreshQueries drops and releases the query unless it is a paired one, in
            // which case nothing is removed.
            state.guestKeys.remove(caller);
            state.fwuKeys.remove(caller);
            refreshQueries("release");
        }
    }

    /**
     * Adds a guest query; it can be removed by passing its key to release.
     */
    public boolean requestAsGuest(@NonNull SensorFinderQuery query) {
        boolean added;

        synchronized (state) {
            // An existing key, including a paired one, returns false and is not marked as guest,
            // so releasing that key later leaves the paired query in place.
            String key = query.getKey();
            if (state.queries.containsKey(key)) {
                Log2.verbose(TAG, "requestAsQuest already added", query);
                added = false;

            } else {
                Log2.verbose(TAG, "requestAsQuest adding guest", query);
                state.queries.put(key, query);
                state.guestKeys.add(key);
                refreshSensors("requestAsQuest");
                FinderChangedReceiver.broadcastChanged(getAppContext());
                added = true;
            }
        }

        return added;
    }

    /**
     * Adds a firmware upgrade query and returns its key, or null if already added.
     */
    @Nullable
    public String startFwu(int antennaId) {
        Log2.verbose(TAG, "startFwu", antennaId);

        // The key is derived from the antenna id, so a second call for the same antenna returns
        // null while the first query remains.
        String key = fwuKey(antennaId);

        synchronized (state) {
            if (state.queries.containsKey(key)) {
                Log2.warn(TAG, "startFwu already added", key);
                return null;
            }

            SensorQuery request = new SensorQuery().setAntennaId(antennaId);
            SensorFinderQuery query = new SensorFinderQuery(key, request);
            Log2.verbose(TAG, "startFwu adding fwu query", query);
            state.queries.put(key, query);
            state.fwuKeys.add(key);
            refreshSensors("startFwu");
            FinderChangedReceiver.broadcastChanged(getAppContext());
            return key;
        }
    }

    /**
     * Listener for finder changes: subclasses override onFinderChanged, and only this class's
     * private broadcastChanged sends the action it filters for.
     */
    public static class FinderChangedReceiver extends BroadcastSender {

        private static final String FINDER_ACTION = "com.ralrevio.support.stdsensors.StdSensorFinder";

        private static final String FINDER_CHANGED_ACTION = "com.ralrevio.support.stdsensors.StdSensorFinderCHANGED";

        // Notifies receivers that the queries have changed
        private static void broadcastChanged(@NonNull Context ctx) {
            Intent i = new Intent(FINDER_CHANGED_ACTION);
            sendIntent(ctx, i);
        }

        /**
         * Dispatch and filter are final, so subclasses only see the changed action through
         * onFinderChanged.
         */
        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(FINDER_CHANGED_ACTION)) {
                onFinderChanged();
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(FINDER_CHANGED_ACTION);
        }

        /**
         * Does nothing by default; override to react when queries are added or removed.
         */
        protected void onFinderChanged() {
        }

    }

}
