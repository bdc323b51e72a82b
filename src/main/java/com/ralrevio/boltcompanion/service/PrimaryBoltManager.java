/*
 * Picks one Bolt device as the primary and broadcasts whenever that choice changes. Sensor
 * connection and firmware-update events, finder-query unpairing, app foregrounding, workouts going
 * live and a timer tick all feed updatePrimaryBolt, which ranks every known Bolt with
 * selectPreferredBolt and hands the winner to setPrimaryBolt. The shared PrimaryState object holds
 * the current primary, a pending reconnect countdown and a pending unpaired query id, and it
 * doubles as the lock for them. Listeners are attached in onStart3, the first choice is made in
 * onStartup, and onStop drops the primary and detaches the listeners.
 */
package com.ralrevio.boltcompanion.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import hardware.connector.DeviceStatus;
import app.bolt.transfer.BoltWorkoutControl;
import app.bolt.transfer.BoltWorkoutControl.WorkoutStatus;
import broadcast.BroadcastSender;
import app.sensor.std.SensorFinder;
import app.sensor.std.SensorFinderQuery;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorProfileManager;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;
import app.fit.session.WorkoutLiveStateManager.LiveState;
import app.fit.session.WorkoutLiveStateManager.WorkoutSource;

import com.google.android.gms.common.internal.Objects;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.support.managers.StdApp;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Responsible for determining the Primary Bolt (and SensorFinderQuery) and notifying all listeners.
 */
public class PrimaryBoltManager extends com.ralrevio.support.managers.StdManager {

    @NonNull private static final String TAG = "BCPrimaryBoltManager";

    @SuppressLint("StaticFieldLeak")
    private static PrimaryBoltManager instance;

    /**
     * connectRetryCount is null when no reconnect wait is running, and unpairedQueryId holds the
     * raw name of a primary whose finder query was unpaired until the next re-evaluation.
     */
    private static class PrimaryState {
        @Nullable BoltDevice primaryBolt;
        @Nullable Integer connectRetryCount = null;
        @Nullable String unpairedQueryId = null;
    }

    @NonNull
    private final PrimaryState state = new PrimaryState();

    @NonNull
    private final StdSensorProfileManager.ProfileBroadcasts sensorQueryListener =
            new StdSensorProfileManager.ProfileBroadcasts() {

                @Override
                protected void onFinderUnpaired(@NonNull String sensorFinderQueryId,
                                                @Nullable String sensorId) {
                    // Only records the unpairing; the primary is re-evaluated once that bolt
                    // reports DISCONNECTED.
                    synchronized (state) {
                        if (state.primaryBolt != null &&
                                state.primaryBolt.getRawName().equals(sensorFinderQueryId)) {
                            Log2.i(TAG, "<< StdSensorProfileManager onSensorFinderQueryUnpaired", sensorFinderQueryId);
                            state.unpairedQueryId = sensorFinderQueryId;
                        }
                    }
                }
            };

    @NonNull
    private final StdApp.ForegroundReceiver foregroundListener = new StdApp.ForegroundReceiver() {
        @Override
        protected void onForegrounded(int level) {
            Log2.i(TAG, "<< StdApp onForegrounded", level);

            // Look again when the foreground level is above 900
            if (level > 900) {
                updatePrimaryBolt("on app foregrounded");
            }
        }
    };

    @NonNull
    private final StdSensor.StdSensorReceiver connectionListener = new StdSensor.StdSensorReceiver() {

        @Override
        protected void onConnectionStateChanged(int sensorId,
                                                @NonNull DeviceStatus.ConnectionState connectionState) {
            // Events for sensors that are not Bolt devices are ignored.
            final BCSensorManager bcSm = BCSensorManager.getInstance();
            final StdSensor sensor = bcSm.getSensorById(sensorId);

            if (!(sensor instanceof BoltDevice))
                return;

            final BoltDevice bolt = (BoltDevice) sensor;

            Log2.i(TAG, "<< BCBolt onConnectionStateChanged", sensorId, connectionState, bolt);

            switch (connectionState) {


                case CONNECTING:
                    // While a firmware update is in progress the countdown is not started, so a
                    // reconnecting bolt mid-update is not replaced by the tick timeout.
                    if (state.primaryBolt != null && Objects.equal(bolt, state.primaryBolt)
                            && !state.primaryBolt.getFwuStatus().isInProgress()) {
                        // Restart the connect timeout from zero
                        Log2.i(TAG, "onConnectionStateChanged primary not connected", state.primaryBolt);
                        // Starts the countdown that onTimeTick advances; if the primary does not
                        // connect in time, another bolt is chosen.
                        state.connectRetryCount = 0;
                    }
                    break;

                case DISCONNECTED:
                    synchronized (state) {
                        // Matches the raw name stored by onFinderUnpaired, so only the disconnect
                        // of the unpaired primary triggers a re-evaluation.
                        if (state.unpairedQueryId != null && state.unpairedQueryId.equals(bolt.getRawName())) {
                            Log2.i(TAG, "<< StdSensorProfileManager onSensorFinderQueryUnpaired", state.unpairedQueryId);
                            updatePrimaryBolt("primary bolt unpaired");
                        }
                    }
                    break;

                case CONNECTED:
                    synchronized (state) {
                        final List<BoltDevice> connectedBolts = bcSm.getBolts(true);
                        // When this bolt is the only connected one, the re-evaluation runs and the
                        // break leaves the whole switch, skipping the live-workout check below.
                        if (connectedBolts.size() == 1) {
                            Log2.i(TAG, "onConnectionStateChanged bolt connected count going from 0 to 1", bolt);
                            updatePrimaryBolt("bolt connected count from 0 to 1");
                            break;
                        }
                    }

                    // With two or more bolts connected, a newcomer only forces a re-evaluation if
                    // it is running a workout, which ranks it above plain connected bolts.
                    if (hasLiveWorkout(bolt)) {
                        Log2.i(TAG, "onConnectionStateChanged bolt connected with live workout", bolt);
                        updatePrimaryBolt("bolt connected with live workout");
                    }
                    break;

                default:
                    break;
            }

        }

        @Override
        protected void onFwuStatusChanged(int sensorId) {
            Log2.v(TAG, "onFwuStatusChanged", sensorId);
            final StdSensor sensor = BCSensorManager.getInstance().getSensorById(sensorId);

            if (sensor instanceof BoltDevice) {
                final BoltDevice bolt = (BoltDevice) sensor;

                // Only watch types that turn busy trigger a re-evaluation, matching the busy-watch
                // tier in selectPreferredBolt.
                if (CruxBoltType.isWatch(bolt.getType()) && bolt.isBoltBusy()) {
                    Log2.i(TAG, "<< BCBolt onFwuStatusChanged", sensorId, bolt);
                    updatePrimaryBolt("on FWU status changed");
                }
            }
        }
    };

    /**
     * Workout ids that have already triggered a re-evaluation; this class only adds to it, so each
     * workout id triggers once.
     */
    @NonNull
    Set<WorkoutId> activeWorkouts = new HashSet<>();

    @NonNull
    private final WorkoutLiveStateManager.LiveStateReceiver liveWorkoutListener =
            new WorkoutLiveStateManager.LiveStateReceiver() {
                @Override
                protected void onLiveStateChanged(@NonNull WorkoutId workoutId,
                                                  @NonNull LiveState state,
                                                  @NonNull WorkoutSource source) {
                    Log2.i(TAG, "<< StdWorkoutLiveStateManager onLiveWorkoutStateChanged", workoutId, state, source);

                    // Only live workouts from the ELEMNT source count; other sources and non-live
                    // states are logged but change nothing.
                    if (!activeWorkouts.contains(workoutId) && state.isLive() && source == WorkoutSource.ELEMNT) {
                        Log2.i(TAG, "<< StdWorkoutLiveStateManager onLiveWorkoutStateChanged", workoutId, state, source);
                        activeWorkouts.add(workoutId);
                        updatePrimaryBolt("on workout started");
                    }
                }
            };


    //*********************************************************************************************
    // Lifecycle
    //*********************************************************************************************

    @NonNull
    public static synchronized PrimaryBoltManager getInstance() {
        // The manager is created by StdApp and cached here on first use.
        if (instance == null) {
            instance = StdApp.getManager(PrimaryBoltManager.class);
        }
        return instance;
    }

    public PrimaryBoltManager(@NonNull Context appContext) {
        super(appContext);
    }

    @Override
    protected void onStart3() {
        Log2.i(TAG, "onStart");
        final Context appContext = getAppContext();

        // Listeners are attached before onStartup runs the first updatePrimaryBolt, so events
        // arriving after that choice are not missed.
        sensorQueryListener.attach(appContext);
        liveWorkoutListener.attach(appContext);
        foregroundListener.attach(appContext);
        connectionListener.attach(appContext);
    }

    @Override
    public void onStartup() {
        super.onStartup();
        updatePrimaryBolt("onAllStarted");
    }

    @Override
    public void onStop() {
        Log2.i(TAG, "onStop");
        // The primary is cleared directly rather than through setPrimaryBolt, so no change
        // broadcast is sent and the old bolt's onPrimaryBoltChanged is not called.
        synchronized (state) {
            state.primaryBolt = null;
        }
        sensorQueryListener.detach();
        liveWorkoutListener.detach();
        foregroundListener.detach();
        connectionListener.detach();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onTimeTick(long tickTime) {
        synchronized (state) {
            // The countdown starts at 0 and goes up by one per tick: after eleven ticks it reaches
            // 11, and the twelfth tick re-evaluates; setPrimaryBolt then resets it to null, ending
            // the countdown.
            if (state.connectRetryCount != null) {
                if (state.connectRetryCount > 10) {
                    updatePrimaryBolt("primary disconnected");
                } else {
                    state.connectRetryCount++;
                }
            }
        }
    }

    //*********************************************************************************************
    // API
    //*********************************************************************************************

    /**
     * @param bolt NonNull sensor that should be the new primary if currently connected.
     */
    public void setPrimaryBoltIfConnected(@NonNull BoltDevice bolt) {
        // This skips the ranking; a later updatePrimaryBolt keeps this bolt only while no other
        // bolt outranks it, since ties favour the current primary.
        if (!bolt.isConnectedState()) {
            Log2.e(TAG, "checkSetPrimaryBolt not connected", bolt);
            return;
        }

        setPrimaryBolt(bolt);
    }

    /**
     * @param connectedRequired - If true the Bolt returned (if any) must be currently connected.
     * @return the Bolt that the phone is configured to use.
     * Will return null if there is no primary bolt.
     */
    @Nullable
    public BoltDevice getPrimaryBolt(boolean connectedRequired) {
        synchronized (state) {
            if (state.primaryBolt == null)
                return null;

            // Without the connected requirement, a disconnected or connecting primary is still
            // returned.
            if (!connectedRequired)
                return state.primaryBolt;

            return state.primaryBolt.isConnectedState() ? state.primaryBolt : null;
        }
    }

    /**
     * @param connectedRequired - If true the Bolt returned (if any) must be currently connected.
     * @return the Bolt and SensorFinderQuery that the phone is configured to use.
     * Will return the first of the sorted finder queries and the primary bolt.
     * Will return null if there is neither a finder query nor a bolt
     */
    @Nullable
    public Pair<BoltDevice, SensorFinderQuery> getPrimaryBoltAndQuery(boolean connectedRequired) {
        // Get bolt
        final BoltDevice bolt = getPrimaryBolt(connectedRequired);

        // Get query
        SensorFinderQuery query = null;
        final SensorFinderQuery[] queries = SensorFinder.getInstance().sortedQueries();
        // The first sorted finder query is used, regardless of whether it belongs to the returned
        // bolt.
        if (queries != null && queries.length > 0) {
            query = queries[0];
        }

        // Either half of the returned pair may be null, but not both.
        if (bolt == null && query == null) {
            Log2.v(TAG, "getPrimaryBolt bolt and queries is null");
            return null;
        }

        return new Pair(bolt, query);
    }

    public boolean hasPrimaryBolt() {
        return getPrimaryBolt(true) != null;
    }

    /**
     * Determine the primary bike computer per business rules.
     *
     * @param reason - The reason for this call reported in the logs.
     */
    public void updatePrimaryBolt(String reason) {
        Log2.i(TAG, "updatePrimaryBolt", reason);

        synchronized (state) {
            // The fold starts from the current primary, and selectPreferredBolt favours its second
            // argument on ties, so the current primary is kept unless another bolt ranks higher.
            // Example: primary watch A and watch B both connected with nothing else set; comparing
            // B against A returns A at the watch tier.
            BoltDevice primaryBolt = state.primaryBolt;

            final BCSensorManager bcSm = BCSensorManager.getInstance();
            final List<BoltDevice> allBolts = bcSm.getBolts(false);

            // If no bolt is connected, connecting, busy or running a workout, the result is the
            // current primary, or the first listed bolt when there is none; an empty list with no
            // primary gives null.
            for (BoltDevice bolt : allBolts) {
                primaryBolt = selectPreferredBolt(bolt, primaryBolt);
            }

            if (primaryBolt != null) {
                // A primary whose finder query was unpaired is dropped rather than replaced by the
                // next-ranked bolt, leaving no primary.
                if (primaryBolt.getRawName().equals(state.unpairedQueryId)) {
                    // Unpaired bolts cannot be primary
                    primaryBolt = null;
                }
            }

            // Cleared on every re-evaluation, so the unpairing only excludes that bolt once.
            state.unpairedQueryId = null;
            setPrimaryBolt(primaryBolt);
        }
    }

    //*********************************************************************************************
    // Implementation
    //*********************************************************************************************

    @NonNull
    private static BoltDevice selectPreferredBolt(@NonNull final BoltDevice lhs,
                                                  @Nullable  final BoltDevice rhs) {
        // A null rhs is the start of the fold with no current primary, so the first bolt wins by
        // default.
        if (rhs == null)
            return lhs;

        // Watch types with transfer files w/ transfer token come first.
        if (CruxBoltType.isWatch(rhs.getType()) && rhs.hasBoltFile() && rhs.getTransferToken() != null) {
            return rhs;
        }
        if (CruxBoltType.isWatch(lhs.getType()) && lhs.hasBoltFile() && lhs.getTransferToken() != null) {
            return lhs;
        }

        // Watch types with a busy state come second
        if (CruxBoltType.isWatch(rhs.getType()) && rhs.isBoltBusy()) {
            return rhs;
        }
        if (CruxBoltType.isWatch(lhs.getType()) && lhs.isBoltBusy()) {
            return lhs;
        }

        // Bikes/watches with live workouts come next
        if (PrimaryBoltManager.hasLiveWorkout(rhs) && rhs.isConnectedState()) {
            return rhs;
        }
        if (PrimaryBoltManager.hasLiveWorkout(lhs) && lhs.isConnectedState()) {
            return lhs;
        }

        // Bike computers come next
        if (CruxBoltType.isBikeComputer(rhs.getType()) && rhs.isConnectedState()) {
            return rhs;
        }
        if (CruxBoltType.isBikeComputer(lhs.getType()) && lhs.isConnectedState()) {
            return lhs;
        }

        // Watches are next
        if (CruxBoltType.isWatch(rhs.getType()) && rhs.isConnectedState()) {
            return rhs;
        }
        if (CruxBoltType.isWatch(lhs.getType()) && lhs.isConnectedState()) {
            return lhs;
        }

        // Any connected bolt is next
        if (rhs.isConnectedState()) {
            return rhs;
        }
        if (lhs.isConnectedState()) {
            return lhs;
        }

        // Any connecting bolt is next
        if (rhs.isTransitioning()) {
            return rhs;
        }
        if (lhs.isTransitioning()) {
            return lhs;
        }


        return rhs;
    }

    /**
     * @return true if the BoltDevice has a Live Workout
     */
    private static boolean hasLiveWorkout(@NonNull BoltDevice bolt) {
        // Both the workout control and its status may be null; either means no live workout.
        final BoltWorkoutControl workout = bolt.getBoltWorkout();
        if (workout != null) {
            final WorkoutStatus status = workout.getWorkout();

            if (status != null) {
                if (status.getState().isRunning())
                    return true;
            }
        }
        return false;
    }

    /**
     * @param primaryBolt the new primary bolt to set, if null no bolt is primary
     */
    private void setPrimaryBolt(@Nullable BoltDevice primaryBolt) {
        synchronized (state) {
            // The countdown is cleared even when the primary is unchanged, so any re-evaluation
            // stops a pending reconnect timeout.
            state.connectRetryCount = null;

            // Re-selecting the same bolt sends no callbacks and no broadcast.
            if (Objects.equal(primaryBolt, state.primaryBolt)) {
                Log2.i(TAG, "setPrimaryBolt already selected", primaryBolt);
                return;
            }

            Log2.i(TAG, "setPrimaryBolt", primaryBolt);


            // The old primary is told it lost the role before the new one is told it gained it, so
            // at most one bolt considers itself primary at a time.
            if (state.primaryBolt != null) {
                state.primaryBolt.onPrimaryBoltChanged(false);
            }

            state.primaryBolt = primaryBolt;

            if (state.primaryBolt != null) {
                state.primaryBolt.onPrimaryBoltChanged(true);
            }

            // The broadcast carries no payload; receivers read the new choice with getPrimaryBolt
            // or getPrimaryBoltAndQuery.
            PrimaryBoltChangedReceiver.sendPrimaryBoltChanged(getAppContext());
        }
    }

    //*********************************************************************************************
    // Intents
    //*********************************************************************************************

    public static class PrimaryBoltChangedReceiver extends BroadcastSender {

        /**
         * Prefixing the action with the manager's tag gives the action
         * BCPrimaryBoltManager.PRIMARY_BOLT_CHANGED.
         */
        private static final String ACTION_PREFIX = PrimaryBoltManager.TAG + ".";

        private static final String ACTION_PRIMARY_BOLT_CHANGED = ACTION_PREFIX + "PRIMARY_BOLT_CHANGED";

        private static void sendPrimaryBoltChanged(@NonNull Context context) {
            sendIntent(context, new Intent(ACTION_PRIMARY_BOLT_CHANGED));
        }

        protected void onPrimaryBoltChanged() {
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_PRIMARY_BOLT_CHANGED);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case ACTION_PRIMARY_BOLT_CHANGED:
                    onPrimaryBoltChanged();
                    break;
            }
        }
    }

}
