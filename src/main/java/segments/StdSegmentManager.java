/*
 * Finds stored segments near the current position while a workout is being recorded, tracks
 * attempts on them and reports starts, progress, completions and cancellations as broadcasts. On
 * each time tick, checkRefreshSegments runs a database lookup at most every 30 seconds on a
 * background task. Each segment it finds is stored in the shared SegmentState and registered as a
 * crumb with CrumbNavigatorManager. The navigators' crumb events then drive crumbListener, which
 * starts and ends live attempts and writes lap and split summaries to the session. All of
 * SegmentState is read and written only while holding its own monitor, from ticks, background
 * tasks and receivers alike.
 */
package segments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.StdFitUtils;
import app.fit.session.StdSessionManager;
import app.fit.session.DataResults;
import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;
import app.geo.FlatEarthProjection;
import app.log.CsvWriter;
import app.log.Log2;
import app.receiver.SimpleReceiver;
import app.routes2.CrumbId;
import app.routes2.CrumbNavigator;
import app.routes2.CrumbNavigatorManager;
import app.routes2.NavigatorSnapshot;
import app.units.Distance;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.TimedAsyncTask;
import broadcast.BroadcastSender;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.managers.WatchSupportModeManager;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteDataStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This manager
 * <ul>
 * <li>syncs segments from its providers.
 * <li>builds the list of nearby segments.
 * <li>detects when a nearby segment starts.
 * <li>detects when a nearby segment is completed.
 * </ul>
 */
@SuppressWarnings("WeakerAccess")
public class StdSegmentManager extends StdManager {

    @NonNull
    private static final String TAG = "StdSegmentManager";

    /**
     * Search radius in metres, used both as the database query radius and as a second check on the
     * flat-earth distance to a segment's start; a segment starting 1700 m away is skipped even if
     * the query returns it.
     */
    private static final double MAX_DISTANCE_M = 1600;

    @SuppressLint("StaticFieldLeak")
    private static StdSegmentManager instance;

    /**
     * Synchronized so the lookup in StdApp's manager registry happens once; later calls return the
     * cached instance.
     */
    @NonNull
    public static synchronized StdSegmentManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(StdSegmentManager.class);
        }
        return instance;
    }

    /**
     * Holds all mutable manager state; every read and write in this class happens inside
     * synchronized (state), because the tick, the background lookup, crumb events and intent
     * receivers all touch it.
     */
    private static class SegmentState {

        /**
         * Created on the first lookup from that lookup's latitude and reused for every later
         * distance calculation.
         */
        @Nullable
        FlatEarthProjection ruler;

        /**
         * Uptime in milliseconds of the last lookup attempt or segment addition; 0 means no lookup
         * since the last reset, so the next tick looks up at once.
         */
        long lastSyncTime;

        /**
         * Each key here has been registered as a crumb with CrumbNavigatorManager, and each
         * removal path also deregisters the crumb.
         */
        @NonNull
        final Map<SegmentId, SegmentNearby> segmentsById = new HashMap<>();

        /**
         * Subset of segmentsById currently being run; insertion order keeps getRunningSegments in
         * start order. Each removal is paired with closeProgressTracker.
         */
        @NonNull
        final LinkedHashMap<SegmentId, SegmentLiveInfo> runningSegments = new LinkedHashMap<>();

        /**
         * Grows on every COMPLETE event and every ADD_RESULT action; only CLEAR_RESULTS empties
         * it.
         */
        @NonNull
        final List<SegmentResult> completedResults = new ArrayList<>();

        /**
         * Nothing in this class removes ids, so split summaries for a segment are written at most
         * once for the life of the manager.
         */
        @NonNull
        final Set<SegmentId> completedIds = new HashSet<>(); // to only add splits if this is their first attempt
        
        /**
         * True from just before a lookup task is enqueued until its onPostExecute, so at most one
         * lookup is queued or running at a time.
         */
        boolean syncing = false;
    }

    @NonNull
    private final SegmentState state = new SegmentState();

    /**
     * Reacts to a change on a share site by syncing only the matching segment provider; sites with
     * no segment provider type are ignored.
     */
    @NonNull
    private final ShareSiteDataStore.SiteChangeReceiver shareListener = new ShareSiteDataStore.SiteChangeReceiver() {

        @Override
        protected void onSiteChanged(@NonNull ShareSite siteType) {

            SegmentProviderType segmentProviderType = SegmentProviderType.fromProviderType(siteType);
            if (segmentProviderType == null) return;

            Log2.info(TAG, "<< ShareSiteDataStore onAuthChanged", segmentProviderType);

            // The forced live fetch is flagged before syncProvider runs so that this very sync
            // picks it up.
            if (segmentProviderType == SegmentProviderType.STRAVA) {
                StravaSegmentProvider.forceFetchLiveSegmentsOnNextSync(getAppContext());
            }

            final SegmentSyncManager segmentSyncManager = getDataStore();
            segmentSyncManager.syncProvider(segmentProviderType);
        }
    };

    /**
     * Turns crumb navigator events into segment lifecycle changes. Crumbs with no local segment
     * id, or whose segment is no longer in segmentsById, are ignored.
     */
    @NonNull
    private final CrumbNavigator.CrumbEventReceiver crumbListener = new CrumbNavigator.CrumbEventReceiver() {

        @Override
        protected void onCrumbEvent(final long uptimeMillis,
                                    @NonNull CrumbId crumbId,
                                    @NonNull CrumbNavigator.CrumbEvent event) {

            SegmentId segmentId = crumbId.getLocalId();
            if (segmentId == null) return;

            // Looked up before taking the state lock; an event whose navigator is already gone is
            // logged and dropped.
            final CrumbNavigator crumbNavigator = CrumbNavigatorManager.getInstance().getCrumbNavigator(segmentId);
            if (crumbNavigator == null) {
                Log2.error(TAG, "<< StdCrumbNavigator onCrumbNavigationEvent no crumbNavigator", uptimeMillis, crumbId, event);
                return;
            }

            Log2.verbose(TAG, "<< StdCrumbNavigator onCrumbNavigationEvent", uptimeMillis, crumbId, event);

            synchronized (state) {

                final SegmentNearby segmentNearby = state.segmentsById.get(segmentId);
                if (segmentNearby == null) {
                    return;
                }

                final Segment segment = segmentNearby.getSegment();

                switch (event) {

                    // A new live info starts its clock at the event's uptime, then the subclass
                    // hook runs and the started broadcast goes out, all still under the lock.
                    case STARTED: {
                        SegmentLiveInfo runner = new SegmentLiveInfo(getAppContext(), TimeInstant.ofEpochMillis(uptimeMillis), segment);
                        state.runningSegments.put(segmentId, runner);
                        onSegmentStarted(uptimeMillis, crumbNavigator, runner);
                        SegmentReceiver.sendSegmentStarted(getAppContext(), segmentId);
                        break;
                    }

                    case STATE_CHANGED:
                        // A navigator reporting far cancels the segment (and any running attempt)
                        // through deregisterSegment; the hook is still called afterwards with the
                        // same segment.
                        if (crumbNavigator.getSnapshot().isFar()) {
                            deregisterSegment(segment.getSegmentId());
                        }

                        onSegmentStateChanged(uptimeMillis, crumbNavigator, segment);
                        break;

                    // Acts only when a live info exists, so a COMPLETE with no earlier STARTED
                    // does nothing. The segment stays in segmentsById, so it can be started again.
                    case COMPLETE: {
                        SegmentLiveInfo runner = state.runningSegments.remove(segmentId);
                        if (runner != null) {

                            runner.closeProgressTracker();

                            TimeInstant t1 = runner.getUnits();
                            TimeInstant t2 = TimeInstant.ofEpochMillis(uptimeMillis);

                            // The result spans from the start instant stored in the live info to
                            // this event's uptime.
                            SegmentResult segmentResult = new SegmentResult(segmentId, segment.getName(), t1, t2);
                            state.completedResults.add(segmentResult);

                            final StdSessionManager sessionManager = StdSessionManager.getInstance();
                            // A lap summary is written for every completion, repeats included.
                            sessionManager.addMesg(StdFitUtils.encodeLapSummary(segment, segmentResult));

                            if (!state.completedIds.contains(segmentId)) {
                                state.completedIds.add(segmentId);
                                // For each target with a positive time in seconds a split summary
                                // is written; a target of 0 is skipped, while 245 becomes a 245
                                // second period.
                                for (SegmentTarget segmentTarget : SegmentTarget.VALUES) {
                                    int target = segment.getTargetTime(segmentTarget);
                                    if (target > 0) {
                                        sessionManager.addMesg(StdFitUtils.encodeSplitSummary(segmentId, segmentTarget, TimePeriod.ofSeconds(target)));
                                    }
                                }
                            }

                            // Hook runs after the session messages are written and before the
                            // completed broadcast.
                            onSegmentComplete(segment, segmentResult);

                            SegmentReceiver.sendSegmentCompleted(getAppContext(), segmentResult);
                        }
                        break;
                    }

                    // Leaving the route cancels the segment outright, closing any running attempt
                    // and broadcasting the cancel.
                    case OFF_ROUTE:
                        deregisterSegment(segment.getSegmentId());
                        break;

                    // Progress only produces a broadcast; no state changes.
                    case PROGRESS_NOTIFICATION:
                        SegmentReceiver.sendSegmentProgress(getAppContext(), segmentId);
                        break;
                }
            }
        }
    };

    /**
     * Created in the constructor with a single provider added; syncSegments and shareListener
     * drive its syncs.
     */
    @NonNull
    private final SegmentSyncManager dataStore;

    /**
     * Definitions of the current latitude and longitude, resolved on each lookup attempt.
     */
    @NonNull
    private static final CruxDefn LAT_DEFN = CruxDefn.current(CruxDataType.LAT);
    @NonNull
    private static final CruxDefn LON_DEFN = CruxDefn.current(CruxDataType.LON);

    public StdSegmentManager(@NonNull Context context) {
        super(context);
        this.dataStore = new SegmentSyncManager(context);
        this.dataStore.addProvider(new StravaSegmentProvider(context));
    }

    @NonNull
    public SegmentSyncManager getDataStore() {
        return this.dataStore;
    }

    @Override
    @CallSuper
    protected void onStart3() {
        final Context context = getAppContext();
        // The same three receivers are detached in onStop, so start and stop must stay paired.
        actionReceiver.attach(context);
        crumbListener.attach(context);
        shareListener.attach(context);
    }

    @Override
    @CallSuper
    protected void onStop() {
        actionReceiver.detach();
        crumbListener.detach();
        shareListener.detach();
    }

    @Override
    public void onTimeTick(long uptimeMillis) {
        super.onTimeTick(uptimeMillis);
        // checkRefreshSegments may itself refresh live distances or enqueue a lookup; the
        // following live refresh then updates distances and near-finish status on every tick
        // regardless.
        checkRefreshSegments();
        checkRefreshLiveSegments();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    // ********************************************************************************************
    //
    // Public Helpers
    //
    // ********************************************************************************************

    public void syncSegments() {

        Log2.info(TAG, "syncSegments");

        // Syncs every provider, whereas shareListener syncs only the one whose site changed.
        dataStore.syncAllProviders();
    }

    public void cancelAllSegments() {

        Log2.info(TAG, "cancelAllSegments");

        synchronized (state) {
            // Drops every crumb held by the navigator manager, closes each running tracker and
            // empties both maps, but sends no broadcasts and leaves completed results and
            // lastSyncTime unchanged.
            CrumbNavigatorManager.getInstance().deregisterAllCrumbs();

            for (Map.Entry<SegmentId, SegmentLiveInfo> entry : state.runningSegments.entrySet()) {
                entry.getValue().closeProgressTracker();
            }

            // Clear the progress list
            state.runningSegments.clear();
            state.segmentsById.clear();
        }
    }

    @Nullable
    public Distance getSegmentCrumbDefn(@NonNull SegmentId segmentId) {
        // Returns the location distance from the segment's navigator snapshot, or null when no
        // navigator is registered for that id; it does not take the state lock.
        Distance distance = null;
        CrumbNavigator crumbNavigator = CrumbNavigatorManager.getInstance().getCrumbNavigator(segmentId);
        if (crumbNavigator != null) {
            distance = crumbNavigator.getSnapshot().getLocation();
        }
        return distance;
    }

    @Nullable
    public SegmentLiveInfo getSegmentRunner(SegmentId stdCrumbId) {
        // Null when the segment is not currently being run.
        synchronized (state) {
            return state.runningSegments.get(stdCrumbId);
        }
    }

    public int getActiveSegmentCount() {
        synchronized (state) {
            return state.runningSegments.size();
        }
    }

    @NonNull
    public DataResults createDataQuery(@NonNull CruxDefn defn) {
        // Depends on no manager state; it only wraps the definition as an unsourced result.
        return DataResults.createNotSourced(defn);
    }

    @NonNull
    public List<SegmentLiveInfo> getRunningSegments() {
        synchronized (state) {
            // Returns a copy so callers can iterate without holding the lock, in start order.
            return new ArrayList<>(state.runningSegments.values());
        }
    }

    @NonNull
    public List<SegmentNearby> getSegmentEntries(boolean showAll) {
        synchronized (state) {
            final List<SegmentNearby> ret = new ArrayList<>();
            // With showAll false, segments that are currently running are left out; either way the
            // list is a new copy.
            if (showAll) {
                ret.addAll(state.segmentsById.values());
            } else {
                for (SegmentNearby segmentNearby : state.segmentsById.values()) {
                    SegmentLiveInfo runner = state.runningSegments.get(segmentNearby.getSegment().getSegmentId());
                    if (runner == null) {
                        ret.add(segmentNearby);
                    }
                }
            }
            return ret;
        }
    }

    @NonNull
    public List<SegmentResult> getCompletedResults() {
        synchronized (state) {
            // A copy, so later completions or clears do not change the caller's list.
            return new ArrayList<>(state.completedResults);
        }
    }

    // ********************************************************************************************
    //
    // Protected Helpers
    //
    // ********************************************************************************************

    protected void onSegmentStarted(long uptimeMillis, @NonNull CrumbNavigator segmentNavigator, @NonNull SegmentLiveInfo runner) {
        // Called with STARTED event
        Log2.debug(TAG, "onSegmentStarted", segmentNavigator, "time", uptimeMillis);
    }

    /**
     * Called while holding the state lock and after a possible deregistration for a far snapshot,
     * so overrides should not block or wait on other threads that need the lock.
     */
    protected void onSegmentStateChanged(long uptimeMillis, @NonNull CrumbNavigator crumbNavigator, @NonNull Segment segment) {
        // Called with STATE_CHANGED event
        Log2.debug(TAG, "onSegmentStateChanged", crumbNavigator, "time", uptimeMillis);
    }

    /**
     * Called under the state lock after the lap and split messages are written and before the
     * completed broadcast.
     */
    protected void onSegmentComplete(@NonNull Segment segment, @NonNull SegmentResult result) {
        // Called with COMPLETE event
        Log2.debug(TAG, "onSegmentComplete", segment, "result", result);
    }

    // ********************************************************************************************
    //
    // Private Helpers
    //
    // ********************************************************************************************

    @SuppressLint("StaticFieldLeak")
    private void checkRefreshSegments() {

        // Captured under the lock and read later by the background task.
        final DataResults.TimedValue lat;
        final DataResults.TimedValue lon;

        synchronized (state) {

            WatchSupportModeManager wsmm = WatchSupportModeManager.getInstance();
            StdSessionManager stdSessionManager = StdSessionManager.getInstance();

            // Without a workout, or when support mode is available, all segments are cancelled and
            // lastSyncTime reset to 0, so the first tick after a workout starts looks up
            // immediately.
            if (!stdSessionManager.hasWorkout() || (wsmm != null && wsmm.isSupportModeAvailable())) {
                deregisterAllSegments();
                state.lastSyncTime = 0;
                return;
            }

            // Throttles lookups to one per 30 seconds: with lastSyncTime at 100000 ms a tick at
            // 120000 ms only refreshes live data, while one at 131000 ms proceeds to a lookup.
            if (state.lastSyncTime != 0 && !TimePeriod.hasElapsed(state.lastSyncTime, 30000)) { // 30s
                checkRefreshLiveSegments();
                return;
            }

            lat = StdApp.resolveDefn(LAT_DEFN).asFresh(false);
            lon = StdApp.resolveDefn(LON_DEFN).asFresh(false);

            // With no usable latitude or longitude, lastSyncTime is left unchanged, so the next
            // tick tries again.
            if (lat == null || lon == null) {
                Log2.verbose(TAG, "checkRefreshSegmentsPhase1 no location, go to phase 2");
                checkRefreshLiveSegments();
                return;
            }
            
            // Stamped before the syncing check, so even an attempt skipped because a lookup is
            // running pushes the next attempt 30 seconds out.
            state.lastSyncTime = TimePeriod.upTimeMs();

            if (state.syncing) {
                Log2.warn(TAG, "checkRefreshSegmentsPhase1 already syncing");
                return;
            }
            
            // Set inside the lock before enqueueing and cleared in onPostExecute.
            state.syncing = true;
        }

        // Look up the stored segments near the current location and register the new ones
        enqueueTask(new BackgroundTask<Boolean>(StdSegmentManager.TAG + "-checkRefreshSegmentsPhase1") {

            // Runs off the state lock, taking it only briefly around map reads and writes so crumb
            // events are not blocked by the database query.
            @Override
            protected Boolean doInBackground() {

                final double latDegreesOrigin = lat.getValue();
                final double lonDegreesOrigin = lon.getValue();
                // The ruler keeps the latitude of the first lookup for all later calculations.
                final FlatEarthProjection ruler = getCheapRuler(latDegreesOrigin);
                final StdDatabase db = StdDatabaseManager.getDatabase();
                final CrumbNavigatorManager crumbNavigatorManager = CrumbNavigatorManager.getInstance();

                final List<StdSegmentDao> daos = StdSegmentDao.findNearby(db, latDegreesOrigin, lonDegreesOrigin, MAX_DISTANCE_M);

                boolean addedASegment = false;
                Context context = getAppContext();

                for (final StdSegmentDao dao : daos) {

                    // Distance from the current position to the segment's start point, checked
                    // again against the radius.
                    double distanceM = ruler.distanceM(latDegreesOrigin, lonDegreesOrigin, dao.getStartLat(), dao.getStartLng());

                    if (distanceM > MAX_DISTANCE_M) {
                        Log2.verbose(TAG, "checkRefreshSegmentsPhase1", dao, distanceM, "too far");
                        continue;
                    }

                    SegmentId segmentId = dao.getSegmentId();

                    synchronized (state) {
                        // Segments already registered are skipped, so each id is registered as a
                        // crumb once and its distance is not reset here.
                        if (state.segmentsById.containsKey(segmentId)) {
                            Log2.verbose(TAG, "checkRefreshSegmentsPhase1", dao, distanceM, "already registered");
                            continue;
                        }
                    }

                    // A segment that fails to be created or loaded is not added, so the next
                    // lookup tries it again.
                    final Segment segment = dao.createSegment();
                    if (segment == null) {
                        Log2.error(TAG, "checkRefreshSegmentsPhase1", dao, distanceM, "createStdSegment FAILED");
                        continue;
                    }

                    if (!segment.load2(context)) {
                        Log2.verbose(TAG, "checkRefreshSegmentsPhase1", dao, distanceM, "loadStdCrumbDefn FAILED");
                        continue;
                    }

                    Log2.info(TAG, "checkRefreshSegmentsPhase1", dao, distanceM);

                    addedASegment = true;

                    synchronized (state) {
                        // Adding a segment also restamps lastSyncTime, so the next lookup comes 30
                        // seconds after the last addition.
                        state.segmentsById.put(segmentId, new SegmentNearby(segment, distanceM));
                        state.lastSyncTime = TimePeriod.upTimeMs();
                    }

                    // Registered after the map entry exists, so the navigator's first event finds
                    // the segment in segmentsById.
                    crumbNavigatorManager.registerCrumb(segmentId, segment, segment.getName());
                }

                return addedASegment;
            }

            @Override
            protected void onPostExecute(@Nullable Boolean addedASegment) {

                // The result parameter is nullable, so null is treated as nothing added.
                if (addedASegment != null && addedASegment) {
                    SegmentReceiver.sendNearbySegmentsUpdated(getAppContext());
                }
                
                synchronized (state) {
                    // Cleared before the live refresh so the next due tick may enqueue another
                    // lookup; the refresh then fills distances for new segments.
                    state.syncing = false;
                }

                checkRefreshLiveSegments();
            }
        });
    }

    /**
     * Updates the distance of each registered segment, drops segments without a crumb navigator
     * and publishes the final push when a running segment gets near its finish.
     */
    private void checkRefreshLiveSegments() {

        // Ids to drop are collected first because deregisterSegment removes from segmentsById,
        // which would break the iteration in progress.
        synchronized (state) {

            List<SegmentId> remove = new ArrayList<>();

            for (SegmentNearby entry : state.segmentsById.values()) {

                Segment segment = entry.getSegment();
                SegmentId segmentId = segment.getSegmentId();

                // Update the distance
                CrumbNavigator navigator = CrumbNavigatorManager.getInstance().getCrumbNavigator(segmentId);
                if (navigator == null) {
                    Log2.warn(TAG, "checkRefreshLiveSegments no crumb navigator", segment);
                    remove.add(segmentId);
                    continue;
                }

                NavigatorSnapshot snapshot = navigator.getSnapshot();

                // Replaces the start-point distance stored by the lookup with the navigator's
                // current location value.
                entry.setDistanceM(snapshot.getLocation().getValue());

                // Check near finish of running segment
                SegmentLiveInfo runner = state.runningSegments.get(segmentId);
                if (runner != null) {

                    boolean before = runner.isNearFinish();

                    runner.setNavigatorStatus(snapshot);

                    // Sends the final push only on a false to true change of isNearFinish; across
                    // ticks reading false, true, true it is sent once.
                    if (!before && runner.isNearFinish()) {
                        SegmentReceiver.sendSegmentFinalPush(getAppContext(), segmentId);
                    }
                }
            }

            for (SegmentId segmentId : remove) {
                // Each removal sends its own nearby-updated broadcast.
                deregisterSegment(segmentId);
            }
        }
    }

    private void deregisterAllSegments() {

        final Context context = getAppContext();

        synchronized (state) {
            // Returning early when nothing is registered means repeated ticks without a workout
            // send no broadcasts.
            if (state.segmentsById.isEmpty()) {
                return;
            }

            Log2.info(TAG, "deregisterAllSegments", state.segmentsById.size(), "segments");

            for (SegmentNearby segmentNearby : state.segmentsById.values()) {

                final SegmentId segmentId = segmentNearby.getSegment().getSegmentId();

                Log2.verbose(TAG, "deregisterAllSegments", segmentId);
                SegmentLiveInfo runner = state.runningSegments.remove(segmentId);
                // Running attempts are closed and a cancel is broadcast for each before its crumb
                // is deregistered.
                if (runner != null) {
                    runner.closeProgressTracker();
                    SegmentReceiver.sendSegmentCanceled(context, segmentId);
                }

                CrumbNavigatorManager.getInstance().deregisterCrumb(segmentId);
            }

            state.segmentsById.clear();
        }

        // A single nearby-updated broadcast is sent after the lock is released, however many
        // segments were removed.
        SegmentReceiver.sendNearbySegmentsUpdated(context);
    }

    private void deregisterSegment(@NonNull SegmentId segmentId) {

        synchronized (state) {
            // Unknown ids only log, so a second call for the same id, such as a far STATE_CHANGED
            // followed by OFF_ROUTE, has no effect.
            if (!state.segmentsById.containsKey(segmentId)) {
                Log2.info(TAG, "deregisterSegment not found", segmentId);
                return;
            }

            Context context = getAppContext();

            Log2.info(TAG, "deregisterSegment", segmentId);
            state.segmentsById.remove(segmentId);

            SegmentLiveInfo runner = state.runningSegments.remove(segmentId);
            if (runner != null) {
                runner.closeProgressTracker();

                SegmentReceiver.sendSegmentCanceled(context, segmentId);
            }

            CrumbNavigatorManager.getInstance().deregisterCrumb(segmentId);
            // Sent while still holding the lock, after the map, the running attempt and the crumb
            // have all been cleared.
            SegmentReceiver.sendNearbySegmentsUpdated(context);
        }
    }

    @NonNull
    private FlatEarthProjection getCheapRuler(double latDegreesOrigin) {
        // Built once from the first origin latitude; later arguments are only used for the log
        // line on creation.
        synchronized (state) {
            if (state.ruler == null) {
                Log2.info(TAG, "getCheapRuler creating", latDegreesOrigin);
                state.ruler = new FlatEarthProjection(latDegreesOrigin);
            }
            return state.ruler;
        }
    }

    // ********************************************************************************************
    //
    // Signals
    //
    // ********************************************************************************************

    public static class SegmentReceiver extends BroadcastSender {

        /**
         * Subclasses override any of these empty hooks; onIntentReceived calls the one matching
         * each received action.
         */
        protected void onNearbySegmentsUpdated() {

        }

        protected void onSegmentStarted(@NonNull SegmentId segmentId) {

        }

        protected void onSegmentFinalPush(@NonNull SegmentId segmentId) {

        }

        protected void onSegmentProgress(@NonNull SegmentId segmentId) {

        }

        protected void onSegmentCompleted(@NonNull SegmentResult segmentResult) {

        }

        protected void onSegmentCanceled(@NonNull SegmentId segmentId) {

        }

        /**
         * Each action name is appended to this prefix as it stands; the filter and the dispatch
         * both compare the full strings.
         */
        private static final String ACTION_PREFIX = "com.ralrevio.support.segments.StdSegmentManager";

        private static final String ACTION_NEARBY_SEGMENTS_UPDATED = ACTION_PREFIX + "NEARBY_SEGMENTS_UPDATED";

        private static final String ACTION_SEGMENT_STARTED = ACTION_PREFIX + "SEGMENT_STARTED";

        private static final String ACTION_SEGMENT_COMPLETED = ACTION_PREFIX + "SEGMENT_COMPLETED";

        private static final String ACTION_SEGMENT_CANCELED = ACTION_PREFIX + "SEGMENT_CANCELED";

        private static final String ACTION_SEGMENT_FINAL_PUSH = ACTION_PREFIX + "SEGMENT_FINAL_PUSH";

        private static final String ACTION_SEGMENT_PROGRESS = ACTION_PREFIX + "SEGMENT_PROGRESS";

        /**
         * The nearby-updated intent carries no extras; the others carry a segment id, and the
         * completed intent carries the whole result.
         */
        private static void sendNearbySegmentsUpdated(@NonNull Context context) {
            Intent intent = new Intent(ACTION_NEARBY_SEGMENTS_UPDATED);
            BroadcastSender.sendIntent(context, intent);
        }

        private static void sendSegmentCanceled(@NonNull Context context, @NonNull SegmentId segmentId) {
            Intent intent = new Intent(ACTION_SEGMENT_CANCELED);
            segmentId.putInto(intent);
            BroadcastSender.sendIntent(context, intent);
        }

        private static void sendSegmentCompleted(@NonNull Context context, @NonNull SegmentResult segmentResult) {
            Intent intent = new Intent(ACTION_SEGMENT_COMPLETED);
            segmentResult.writeToIntent(intent);
            BroadcastSender.sendIntent(context, intent);
        }

        private static void sendSegmentFinalPush(@NonNull Context context, @NonNull SegmentId segmentId) {
            Intent intent = new Intent(ACTION_SEGMENT_FINAL_PUSH);
            segmentId.putInto(intent);
            BroadcastSender.sendIntent(context, intent);
        }

        private static void sendSegmentProgress(@NonNull Context context, @NonNull SegmentId segmentId) {
            Intent intent = new Intent(ACTION_SEGMENT_PROGRESS);
            segmentId.putInto(intent);
            BroadcastSender.sendIntent(context, intent);
        }

        private static void sendSegmentStarted(@NonNull Context context, @NonNull SegmentId segmentId) {
            Intent intent = new Intent(ACTION_SEGMENT_STARTED);
            segmentId.putInto(intent);
            BroadcastSender.sendIntent(context, intent);
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_NEARBY_SEGMENTS_UPDATED);
            filter.addAction(ACTION_SEGMENT_STARTED);
            filter.addAction(ACTION_SEGMENT_COMPLETED);
            filter.addAction(ACTION_SEGMENT_CANCELED);
            filter.addAction(ACTION_SEGMENT_FINAL_PUSH);
            filter.addAction(ACTION_SEGMENT_PROGRESS);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {

            // Nearby-updated needs no payload; completed needs a parsed result; every other action
            // needs a segment id, and an intent missing its payload is logged and dropped.
            if (action.equals(ACTION_NEARBY_SEGMENTS_UPDATED)) {
                onNearbySegmentsUpdated();
            } else if (action.equals(ACTION_SEGMENT_COMPLETED)) {
                SegmentResult segmentResult = SegmentResult.fromIntent(intent);
                if (segmentResult == null) {
                    Log2.error(TAG, "onReceive no segmentResult");
                    return;
                }

                onSegmentCompleted(segmentResult);

            } else {
                SegmentId segmentId = SegmentId.fromIntent(intent);
                if (segmentId == null) {
                    Log2.error(TAG, "onReceive no segmentId");
                    return;
                }

                switch (action) {
                    case ACTION_SEGMENT_STARTED:
                        onSegmentStarted(segmentId);
                        break;

                    case ACTION_SEGMENT_FINAL_PUSH:
                        onSegmentFinalPush(segmentId);
                        break;

                    case ACTION_SEGMENT_PROGRESS:
                        onSegmentProgress(segmentId);
                        break;

                    case ACTION_SEGMENT_CANCELED:
                        onSegmentCanceled(segmentId);
                        break;
                }
            }
        }
    }

    // ********************************************************************************************
    //
    // Actions
    //
    // ********************************************************************************************

    @SuppressLint("StaticFieldLeak")
    @NonNull
    private final SimpleReceiver actionReceiver = new SimpleReceiver() {

        // Full action strings for the commands this receiver accepts.
        private final static String PREFIX = "com.ralrevio.support.segments.StdSegmentManager.";
        private final static String ACTION_ADD_RESULT = "com.ralrevio.support.segments.StdSegmentManager.ADD_RESULT";
        private final static String ACTION_CLEAR_RESULTS = "com.ralrevio.support.segments.StdSegmentManager.CLEAR_RESULTS";
        private final static String ACTION_CLEAR_SEGMENTS = "com.ralrevio.support.segments.StdSegmentManager.CLEAR_SEGMENTS";
        private final static String ACTION_CSV = "com.ralrevio.support.segments.StdSegmentManager.CSV";
        private final static String ACTION_SYNC = "com.ralrevio.support.segments.StdSegmentManager.SYNC";
        private final static String ACTION_FORCE_FETCH_LIVE_SEGMENTS_ON_NEXT_SYNC = "com.ralrevio.support.segments.StdSegmentManager.FORCE_FETCH_LIVE_SEGMENTS_ON_NEXT_SYNC";

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_ADD_RESULT);
            filter.addAction(ACTION_CLEAR_RESULTS);
            filter.addAction(ACTION_CLEAR_SEGMENTS);
            filter.addAction(ACTION_CSV);
            filter.addAction(ACTION_SYNC);
            filter.addAction(ACTION_FORCE_FETCH_LIVE_SEGMENTS_ON_NEXT_SYNC);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Every accepted action is logged at warn level before it is handled.
            Log2.warn(TAG, "onReceive", action);

            switch (action) {

                // Builds a result from extras, filling defaults for any that are missing, so with
                // no extras it runs from 0 s to 480 s. An unknown provider name drops the intent.
                // The result is added and broadcast as completed, but no session messages are
                // written, unlike a COMPLETE event.
                case ACTION_ADD_RESULT:
                    String providerName = intent.getStringExtra("provider");
                    String id = intent.getStringExtra("id");
                    String name = intent.getStringExtra("name");
                    float startSec = intent.getFloatExtra("startSec", 0);
                    float endSec = intent.getFloatExtra("endSec", 60 * 8);
                    if (providerName == null) providerName = "STRAVA";
                    if (id == null) id = "574115";
                    if (name == null) name = "Fake Name";

                    SegmentProviderType segmentProviderType = SegmentProviderType.fromName(providerName);
                    if (segmentProviderType != null) {
                        SegmentId segmentId = new SegmentId(segmentProviderType, id);

                        TimeInstant t1 = TimeInstant.fromSeconds(startSec);
                        TimeInstant t2 = TimeInstant.fromSeconds(endSec);

                        SegmentResult segmentResult = new SegmentResult(segmentId, name, t1, t2);
                        synchronized (state) {
                            state.completedResults.add(segmentResult);

                            SegmentReceiver.sendSegmentCompleted(getAppContext(), segmentResult);
                        }
                    }
                    break;

                case ACTION_CLEAR_RESULTS:
                    // Clears the results list and sends a nearby-updated broadcast rather than a
                    // completed one.
                    synchronized (state) {
                        state.completedResults.clear();
                    }
                    SegmentReceiver.sendNearbySegmentsUpdated(getAppContext());
                    break;

                // Deletes all locally stored segments through a new provider instance on a
                // background task, then broadcasts nearby-updated even if the task timed out.
                // Registered segments in segmentsById are not touched.
                case ACTION_CLEAR_SEGMENTS:
                    final Context context = getAppContext();
                    final StravaSegmentProvider provider = new StravaSegmentProvider(context);
                    final TimedAsyncTask<Void, Void, Void> task = new TimedAsyncTask<Void, Void, Void>(TAG, "onReceiveClearSeqments") {
                        @Override
                        protected Void onBackground(@NonNull Void[] params) {
                            provider.deleteAllLocal(context);
                            return null;
                        }

                        @Override
                        protected void onComplete(Void aVoid, boolean didTimeout) {
                            SegmentReceiver.sendNearbySegmentsUpdated(context);
                        }
                    };
                    task.start(new Void[]{});
                    break;

                case ACTION_CSV:
                    // Loads every stored segment asynchronously and writes one CSV row each with
                    // the five columns named below.
                    StdSegmentDao.loadAllAsync(new StdSegmentDao.LoadCallback() {
                        @Override
                        @SuppressLint("SdCardPath")
                        public void onLoaded(@NonNull List<StdSegmentDao> daos) {

                            CsvWriter.Builder builder = new CsvWriter.Builder(new File("/sdcard/StdSegmentDao.csv"), false);
                            builder.addValue("StdSegmentId");
                            builder.addValue("DistanceM");
                            builder.addValue("EffortTimeSec-KOM");
                            builder.addValue("EffortTimeSec-PR");
                            builder.addValue("EffortTimeSec-GOAL");

                            try {
                                CsvWriter writer = builder.build();
                                for (StdSegmentDao dao : daos) {
                                    writer.setValue("StdSegmentId", dao.getSegmentId());
                                    writer.setValue("DistanceM", dao.getDistance());
                                    writer.setValue("EffortTimeSec-KOM", dao.getTargetTime(SegmentTarget.KOM));
                                    writer.setValue("EffortTimeSec-PR", dao.getTargetTime(SegmentTarget.PR));
                                    writer.setValue("EffortTimeSec-GOAL", dao.goal);
                                    // Flushed per row so each written row is committed before the
                                    // next is set.
                                    writer.flush();
                                }
                                writer.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;

                case ACTION_SYNC:
                    // Same as calling syncSegments directly: all providers are synced.
                    syncSegments();
                    break;

                case ACTION_FORCE_FETCH_LIVE_SEGMENTS_ON_NEXT_SYNC:
                    // Only sets the flag; the forced live fetch happens on the next sync, whatever
                    // triggers it.
                    StravaSegmentProvider.forceFetchLiveSegmentsOnNextSync(getAppContext());
                    break;
            }
        }
    };

}
