/*
 * Tracks, under a lock on the store, the state of each workout (its state, its source and the
 * uptime when the entry was made) and its last location. setLiveState, setLiveLocation and
 * setNotLive feed this data, and the lookup methods read it, preferring LOCAL, then ELEMNT, then
 * CLOUD. Each state change or removal is sent as an Intent, which LiveStateReceiver subclasses
 * decode into onLiveStateChanged or onNotLive. Setting a live state resets the app's idle time.
 * onTimeTick periodically sets entries that have not been refreshed within 60 s to UNKNOWN, and
 * they remain tracked until setNotLive removes them together with their location.
 */
package app.fit.session;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import app.log.Log2;
import app.units.TimePeriod;
import broadcast.BroadcastSender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class tracks the live state of workouts and keeps the app from going idle while any workout is live.
 * <p>
 * Workouts come from several sources:
 * <p>
 * LOCAL
 * <p>
 * ELEMNT
 * <p>
 * CLOUD
 */
public class WorkoutLiveStateManager extends StdManager {

    private static final String LOG_TAG = "StdWorkoutLiveStateManager";

    /**
     * The staleness clock starts when a StateEntry is created. Calling setLiveState again, even
     * with the same state, therefore restarts it.
     */
    private static final long TIME_UNTIL_STALE_MS = 60_000;

    /**
     * The source of a workout
     */
    public enum WorkoutSource {
        LOCAL, ELEMNT, CLOUD
    }

    /**
     * The live state of a workout
     */
    public enum LiveState {
        /**
         * UNKNOWN is the only state that is not live, but a workout in that state still has an
         * entry and still counts in lookups and in getWorkoutCount.
         */
        LIVE, LIVE_ACTIVE, LIVE_PAUSED, UNKNOWN;

        public boolean isLive() {
            return (this == LIVE) || (this == LIVE_ACTIVE) || (this == LIVE_PAUSED);
        }
    }

    /**
     * Holds the state entry and last location of every tracked workout.<br>
     * Entries are removed when setNotLive is called.<br>
     * If an entry is not updated for {@link #TIME_UNTIL_STALE_MS} its state is set to UNKNOWN.
     */
    private static class StateStore {
        @NonNull
        final Map<WorkoutId, StateEntry> entries = new HashMap<>();

        @NonNull
        final Map<WorkoutId, LatLng> locations = new HashMap<>();
    }

    /**
     * Entries are immutable, and every update puts a new one in the map. This is what lets
     * checkForStaleWorkouts detect by identity that an entry was replaced.
     */
    private static class StateEntry {
        @NonNull
        final LiveState state;

        @NonNull
        final WorkoutSource source;

        final long timestampMs;

        StateEntry(@NonNull LiveState state, @NonNull WorkoutSource source) {
            this.state = state;
            this.source = source;
            this.timestampMs = TimePeriod.upTimeMs();
        }

        public boolean isLiveState() {
            // For the current constants this agrees with LiveState.isLive. The stale sweep uses it
            // so that entries already set to UNKNOWN are not set again and broadcast again.
            return state != LiveState.UNKNOWN;
        }

        boolean isStale() {
            return TimePeriod.hasElapsed(timestampMs, TIME_UNTIL_STALE_MS);
        }
    }

    //- SELF ---------------------------------------------------------------------------------------

    @SuppressLint("StaticFieldLeak")
    private static WorkoutLiveStateManager instance;

    @NonNull
    private final StateStore store = new StateStore();

    public WorkoutLiveStateManager(@NonNull Context appCtx) {
        super(appCtx);
    }

    /**
     * Copies the map under the lock, then takes the lock again for each stale entry and calls
     * setLiveState only if that entry is still the one in the map. An entry replaced or removed
     * after the copy is left alone.
     */
    private void checkForStaleWorkouts() {
        Map<WorkoutId, StateEntry> copy;
        // The stale checks then run on the copy without holding the lock during the whole loop.
        synchronized (store) {
            copy = new HashMap<>(store.entries);
        }
        for (Map.Entry<WorkoutId, StateEntry> entry : copy.entrySet()) {
            WorkoutId key = entry.getKey();
            StateEntry value = entry.getValue();
            if (value.isLiveState() && value.isStale()) {
                synchronized (store) {
                    if (store.entries.get(key) != value) continue;
                    Log2.info(LOG_TAG, "checkForStaleWorkouts", key, "state, setting UNKNOWN");
                    // setLiveState takes the store lock again, which is allowed because Java
                    // monitors are reentrant. It stores a fresh UNKNOWN entry and broadcasts the
                    // change, since the state differs.
                    setLiveState(key, LiveState.UNKNOWN, value.source);
                }
            }
        }
    }

    @NonNull
    public static synchronized WorkoutLiveStateManager getInstance() {
        // The instance is looked up from StdApp once and then cached. The method is synchronized
        // on the class, so concurrent first calls store a single reference.
        if (instance == null) {
            instance = StdApp.getManager(WorkoutLiveStateManager.class);
        }
        return instance;
    }

    @Nullable
    private StateEntry getStateEntry(@NonNull WorkoutId workoutId) {
        synchronized (store) {
            return store.entries.get(workoutId);
        }
    }

    //- OVERRIDES ----------------------------------------------------------------------------------

    @Override
    public void onTimeTick(long timeMs) {
        // The sweep runs only on ticks whose timeMs is a multiple of 20. For example, a tick at 40
        // runs it and a tick at 41 does not.
        if (timeMs % 20 == 0) {
            checkForStaleWorkouts();
        }
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @androidx.annotation.CallSuper
    @Override
    protected void onStart3() {

    }

    @androidx.annotation.CallSuper
    @Override
    protected void onStop() {

    }
    
    //- PUBLIC API ---------------------------------------------------------------------------------

    @Nullable
    public LatLng getLiveLocation() {
        synchronized (store) {
            // Both nested calls take the same reentrant lock. Holding it here means the chosen
            // workout and its location come from one consistent view of the store.
            WorkoutId workoutId = findPrimaryWorkout();
            if (workoutId == null) return null;
            return getLocation(workoutId);
        }
    }

    @Nullable
    public LatLng getLocation(@NonNull WorkoutId workoutId) {
        synchronized (store) {
            return store.locations.get(workoutId);
        }
    }

    @Nullable
    public LiveState getLiveState(@NonNull WorkoutId workoutId) {
        StateEntry stateEntry = getStateEntry(workoutId);
        return stateEntry != null ? stateEntry.state : null;
    }

    @Nullable
    public WorkoutId findPrimaryWorkout() {
        // If a source has several workouts, HashMap iteration order decides which one is returned,
        // and that order is not defined.
        WorkoutId workoutId = findWorkoutBySource(WorkoutSource.LOCAL);
        if (workoutId != null) return workoutId;
        workoutId = findWorkoutBySource(WorkoutSource.ELEMNT);
        if (workoutId != null) return workoutId;
        return findWorkoutBySource(WorkoutSource.CLOUD);
    }

    @Nullable
    public WorkoutId findWorkoutBySource(@NonNull WorkoutSource source) {
        synchronized (store) {
            for (Map.Entry<WorkoutId, StateEntry> entry : store.entries.entrySet()) {
                if (entry.getValue().source.equals(source)) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    @NonNull
    public List<WorkoutId> getPrimaryWorkouts() {
        // The whole list for the first source that has any workouts is returned. Lower-priority
        // sources are returned only when every higher one is empty.
        List<WorkoutId> workoutIds = getWorkoutsBySource(WorkoutSource.LOCAL);
        if (!workoutIds.isEmpty()) return workoutIds;
        workoutIds = getWorkoutsBySource(WorkoutSource.ELEMNT);
        if (!workoutIds.isEmpty()) return workoutIds;
        return getWorkoutsBySource(WorkoutSource.CLOUD);
    }

    @NonNull
    public List<WorkoutId> getWorkoutsBySource(@NonNull WorkoutSource source) {
        List<WorkoutId> workoutIds = new ArrayList<>();
        synchronized (store) {
            for (Map.Entry<WorkoutId, StateEntry> entry : store.entries.entrySet()) {
                if (entry.getValue().source.equals(source)) {
                    workoutIds.add(entry.getKey());
                }
            }
            // The list is built fresh for each call, so later changes to the map do not affect
            // what the caller holds.
            return workoutIds;
        }
    }

    public int getWorkoutCount() {
        synchronized (store) {
            return store.entries.size();
        }
    }

    /**
     * Get the StdPeriod for the given workoutId if it is still live.
     * If the current workout of the StdSessionManager has this workoutId it is returned,
     * otherwise the workout is queried by its workoutId.
     *
     * @param workoutId workoutId of the workout
     * @return StdPeriod if the given workout is still live
     */
    @Nullable
    public StdPeriod getActiveWorkout(@NonNull WorkoutId workoutId) {
        synchronized (store) {
            StateEntry stateEntry = store.entries.get(workoutId);
            // A missing workout, or one in the UNKNOWN state, yields null without any query.
            if (stateEntry == null || !stateEntry.state.isLive()) return null;

            // The current session is used when its id matches. Otherwise the period is looked up
            // by workoutId. Both happen while the store lock is held.
            StdPeriod session = StdSessionManager.getInstance().getWorkout();
            if (session != null && session.getWorkoutId().equals(workoutId)) {
                return session;
            } else {
                StdPeriodDao periodDao = StdPeriodDao.queryWorkoutOf(workoutId);
                return periodDao != null ? periodDao : null;
            }
        }
    }

    public boolean isLive(@NonNull WorkoutId workoutId) {
        StateEntry stateEntry = getStateEntry(workoutId);
        return stateEntry != null && stateEntry.state.isLive();
    }

    public void setLiveLocation(@NonNull WorkoutId workoutId, @NonNull LatLng location) {
        synchronized (store) {
            // Locations are kept only for workouts that have an entry, so every stored location is
            // one that setNotLive will remove.
            if (store.entries.containsKey(workoutId)) {
                // If the workout is tracked save the latLng
                store.locations.put(workoutId, location);
            } else {
                Log2.warn(LOG_TAG, "setLiveLocation not live", workoutId, location);
            }
        }
    }

    public void setLiveState(@NonNull WorkoutId workoutId, @NonNull LiveState liveState, @NonNull WorkoutSource source) {
        synchronized (store) {
            // The entry is replaced on every call, which refreshes its timestamp. Callers keep a
            // workout from going stale by repeating the call within 60 s.
            StateEntry newStateEntry = new StateEntry(liveState, source);
            StateEntry oldStateEntry = store.entries.put(workoutId, newStateEntry);
            // A broadcast goes out only for a new workout or a changed state. For example,
            // LIVE_ACTIVE followed by LIVE_ACTIVE sends one broadcast, and LIVE_ACTIVE followed by
            // LIVE_PAUSED sends two.
            if ((oldStateEntry == null) || (oldStateEntry.state != liveState)) {
                Log2.notice(LOG_TAG, "setStdWorkoutLiveState", workoutId, liveState, "changed");
                LiveStateReceiver.broadcastLive(getAppContext(), workoutId, liveState, source);
            }
        }

        // This runs after the lock is released. States that are not live, such as UNKNOWN, leave
        // the idle time untouched.
        if (liveState.isLive()) {
            StdApp.resetIdleTime(false);
        }
    }

    public void setNotLive(@NonNull String appToken) {
        synchronized (store) {
            // Removing through the iterator allows the removal during the loop. Each workout that
            // matches the appToken gets a not-live broadcast and also loses its stored location.
            Iterator<WorkoutId> iter = store.entries.keySet().iterator();
            while (iter.hasNext()) {
                WorkoutId workoutId = iter.next();
                if (workoutId.hasAppToken(appToken)) {
                    Log2.debug(LOG_TAG, "setNotLive matched", workoutId);
                    iter.remove();
                    LiveStateReceiver.broadcastNotLive(getAppContext(), workoutId);
                    store.locations.remove(workoutId);
                }
            }
        }
    }

    //- BROADCAST RECEIVER -------------------------------------------------------------------------

    public static class LiveStateReceiver extends BroadcastSender {

        /**
         * Both action names share this prefix, and configureFilter registers only these two
         * actions.
         */
        private static final String PREFIX = "StdWorkoutLiveStateManager.";

        private static final String ACTION_LIVE = PREFIX + "LIVE";

        private static void broadcastLive(@NonNull Context ctx, @NonNull WorkoutId workoutId, @NonNull LiveState liveState, @NonNull WorkoutSource source) {
            Intent intent = new Intent(ACTION_LIVE);
            // The same key must be used by WorkoutId.fromIntent in onIntentReceived, or the
            // receiver gets null and reports an assertion.
            workoutId.putInIntent(intent, "stdWorkoutId");
            // The enums are Serializable, so they travel as Serializable extras and are cast back
            // with getSerializableExtra on receipt.
            intent.putExtra("state", liveState);
            intent.putExtra("source", source);
            sendIntent(ctx, intent);
        }

        private static final String ACTION_NOT_LIVE = PREFIX + "NOTLIVE";

        private static void broadcastNotLive(@NonNull Context ctx, @NonNull WorkoutId workoutId) {
            Intent intent = new Intent(ACTION_NOT_LIVE);
            workoutId.putInIntent(intent, "stdWorkoutId");
            sendIntent(ctx, intent);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Actions other than the two constants fall through the switch and are ignored.
            switch (action) {
            case ACTION_LIVE:
                WorkoutId workoutId = WorkoutId.fromIntent(intent, "stdWorkoutId");
                LiveState liveState = (LiveState) intent.getSerializableExtra("state");
                WorkoutSource source = (WorkoutSource) intent.getSerializableExtra("source");
                // If any of the three extras is missing, the case is reported and no callback is
                // made, so onLiveStateChanged always receives non-null arguments.
                if ((workoutId == null) || (liveState == null) || (source == null)) {
                    Log2.reportAssertion(workoutId, liveState, source);
                } else {
                    onLiveStateChanged(workoutId, liveState, source);
                }
                break;

            case ACTION_NOT_LIVE:
                workoutId = WorkoutId.fromIntent(intent, "stdWorkoutId");
                if (workoutId == null) {
                    Log2.reportAssertion();
                } else {
                    onNotLive(workoutId);
                }
                break;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_LIVE);
            filter.addAction(ACTION_NOT_LIVE);
        }

        /**
         * This default is a no-op. Subclasses override it to react to each broadcast state change.
         */
        protected void onLiveStateChanged(@NonNull WorkoutId workoutId, @NonNull LiveState liveState, @NonNull WorkoutSource source) {
        }

        /**
         * This default is a no-op. It is called once for each workout that setNotLive removed.
         */
        protected void onNotLive(@NonNull WorkoutId workoutId) {
        }
    }

}
