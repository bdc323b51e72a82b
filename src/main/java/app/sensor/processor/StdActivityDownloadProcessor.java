/*
 * Keeps a wearable's downloaded activities in step with the local workout store. It first fetches
 * activity summaries from an ActivityDownload, then fetches sample data for the summaries that
 * pass the checks, and writes each batch as a heart-rate and calorie workout on a background task.
 * A small state machine runs the work: Ready, DownloadingSummaries, DownloadingActivities, then
 * Populating and back to Ready. Download callbacks, periodic POLL ticks, user requests and task
 * completions all become event codes, and dispatch feeds them to the current state while holding
 * the stateHolder lock. Start, failure and success are announced to other components through
 * intent broadcasts. WorkoutTransferStateManager decides whether this provider may run, and a
 * start made while another provider is active waits until that provider deregisters.
 */
package app.sensor.processor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cloud.CloudId;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;
import app.device.api.ActivityDownload;
import app.fit.session.CalorieHelper;
import app.fit.session.StdPeriodDao;
import app.fit.session.StdSessionWorkout;
import app.fit.session.DataResults;
import app.fit.session.TimeStamped;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutTransferStateManager;
import app.log.Log2;
import app.log.PrefixLogger;
import app.sensor.model.DeviceType;
import app.units.Distance;
import app.units.Rate;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.units.Weight;
import app.util.SharedPrefs;
import app.util.TimedAsyncTask;
import app.util2.SafeList;
import broadcast.BroadcastSender;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import hardware.connector.DeviceStatus;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registers with WorkoutTransferStateManager as provider type 1, the value getProviderType returns
 * and the value canDownload compares against, so other transfer providers can see when this
 * processor is busy.
 */
@SuppressWarnings("SizeReplaceableByIsEmpty")
public class StdActivityDownloadProcessor extends BaseProcessor implements WorkoutTransferStateManager.TransferProvider {

    @NonNull private static final String TAG = "StdActivityDownloadProcessor";

    /**
     * Counted in POLL events, not measured on a clock: the summaries state gives up on the 31st
     * poll, because the check is ticks greater than 30.
     */
    private static final long SUMMARY_TIMEOUT_SEC = 30;
    /**
     * Works out to 30 + 90 = 120 polls, and the activities state sets its counter back to zero
     * each time a batch arrives, so the limit applies to the gap between batches.
     */
    private static final long ACTIVITY_TIMEOUT_SEC = SUMMARY_TIMEOUT_SEC + 90;
    /**
     * Activities shorter than this are skipped during an automatic sync; for example 4.5 minutes
     * fails the check and exactly 5.0 minutes passes.
     */
    private static final double MIN_DURATION_MINUTES = 5;

    @NonNull private final PrefixLogger logger = new PrefixLogger(TAG);

    /**
     * Serves as both the container for shared state and the single lock; dispatch, setState and
     * every getter synchronize on it, so events coming from download callbacks, onUpdate and task
     * completion are handled one at a time.
     */
    @NonNull private final ProcessorStateHolder stateHolder = new ProcessorStateHolder();

    @NonNull private final ActivityDownload activityDownload;

    /**
     * Turns ActivityDownload callbacks into state-machine events; the callbacks with empty bodies
     * are ignored. Each state's constructor adds or removes this listener, so callbacks only
     * arrive while a download state is active.
     */
    @NonNull private final ActivityDownload.DownloadListener downloadListener = new ActivityDownload.DownloadListener() {
        @Override
        public void onStarted(boolean isCancelable, @Nullable ActivityDownload.Activity2 firstActivity) {}

        @Override
        public void onProgress(int overall) {
            // The overall count is passed on as SUMMARIES_PROGRESS, and DownloadingSummariesState
            // stores it as its total.
            logger.verbose("onDownloadSummariesProgress", overall);
            dispatch(EventCodes.SUMMARIES_PROGRESS, overall);
        }

        @Override
        public void onPaused(boolean isCancelable) {}

        @Override
        public void onResumed(boolean isCancelable, @Nullable ActivityDownload.Activity2 currentActivity) {}

        @Override
        public void onStopped(boolean isCancelable) {}

        @Override
        public void onActivities(@NonNull Collection<ActivityDownload.Activity2> activities) {
            // The whole collection is passed on unchanged; DownloadingSummariesState screens each
            // entry and records every one in stateHolder.activities.
            logger.verbose("onDownloadSummaries", activities.size());
            dispatch(EventCodes.SUMMARIES_RECEIVED, activities);
        }

        @Override
        public void onSummary(@NonNull TimeInstant completedAt, @NonNull ActivityDownload.DownloadReason reason, @NonNull ActivityDownload.SaveStatus saveStatus) {}

        @Override
        public void onRange(@NonNull ActivityDownload.Activity2 activity, int sample, int total) {
            // Passes the sample position and total as two Integer arguments, which
            // DownloadingActivitiesState reads at args[1] and args[2].
            logger.verbose("onDownloadActivityProgress", activity, sample, total);
            dispatch(EventCodes.ACTIVITY_PROGRESS, activity, sample, total);
        }

        @Override
        public void onActivity(@NonNull ActivityDownload.Activity2 activity, @NonNull ActivityDownload.ActivityBatch activityBatch) {
            logger.verbose("onDownloadActivity", activity, activityBatch);
            // Only the batch is passed on, because PopulateTask reads the activity back from
            // batch.getActivity().
            dispatch(EventCodes.ACTIVITY_RECEIVED, activityBatch);
        }

        @Override
        public void onActivityDone(@NonNull ActivityDownload.Activity2 activity) {}

        @Override
        public void onDownloadDone(@NonNull ActivityDownload.DownloadResult result) {
            // Logged at error level and turned into DOWNLOAD_FAILED whatever the result holds, so
            // a downloading state returns to Ready and broadcasts FAILED.
            logger.error("onDownloadSummariesFailed", result);
            dispatch(EventCodes.DOWNLOAD_FAILED);
        }

        @Override
        public void onError(@NonNull ActivityDownload.Activity2 activity, @NonNull ActivityDownload.DownloadResult result) {
            // A per-activity error ends the entire run, not just that one activity, because both
            // download states handle DOWNLOAD_FAILED by moving to Ready.
            logger.error("onDownloadActivityFailed", activity, result);
            dispatch(EventCodes.DOWNLOAD_FAILED);
        }
    };

    /**
     * Lets a start that was deferred go ahead once the provider that blocked it gives up the
     * active slot.
     */
    @NonNull private final WorkoutTransferStateManager.TransferStateReceiver transferReceiver = new WorkoutTransferStateManager.TransferStateReceiver() {
        @Override
        protected void onActiveProviderDeregistered() {
            // Holds the lock while reading enabled and calling startTransfer; start() takes the
            // same lock again, which works because Java monitors are reentrant.
            synchronized (stateHolder) {
                // Start again if a start was deferred while another provider was active
                if (stateHolder.enabled) {
                    startTransfer();
                }
            }
        }
    };

    /**
     * Stored under the TAG name and used only for the last-sync timestamp.
     */
    @NonNull private final SharedPrefs prefs;

    /**
     * Registration and receiver attachment must happen before start(), because start() tries to
     * become the active provider at once and, if another provider is active, depends on the
     * receiver to retry later.
     */
    public StdActivityDownloadProcessor(@NonNull ProcessorHost host, @NonNull ActivityDownload activityDownload) {
        super(host);
        this.activityDownload = activityDownload;
        WorkoutTransferStateManager.getInstance().registerProvider(this);
        transferReceiver.attach(getContext());
        prefs = new SharedPrefs(getContext(), TAG);
        start();
    }

    /**
     * Every update tick becomes a POLL event, and the download states count POLLs to decide when
     * to time out.
     */
    @Override
    public void onUpdate(long dt) {
        super.onUpdate(dt);
        dispatch(EventCodes.POLL);
    }

    /**
     * Can the activity be downloaded?
     *
     * @param activity to check
     * @return false if another provider is active, otherwise true if the activity has never
     * previously been downloaded and doesn't overlap with another activity
     */
    public boolean canDownload(@NonNull ActivityDownload.Activity2 activity) {
        // A null result means no provider is active; any active type other than 1, this
        // processor's own type, blocks the download.
        Integer activeProviderType = WorkoutTransferStateManager.getInstance().getRegisteredActiveProvider();
        if (activeProviderType != null && activeProviderType.intValue() != 1) {
            return false;
        }
        // Passes false, so for a user check only the already-transferred and overlap tests apply,
        // while the minimum-duration and 30-day tests are skipped.
        return canDownloadActivity(activity, false);
    }

    /**
     * Can this activity be downloaded?
     *
     * @param activity to check
     * @return true if the activity has never previously been downloaded and doesn't overlap
     * with an existing workout.
     */
    private boolean canDownloadActivity(@NonNull ActivityDownload.Activity2 activity, boolean ignoreTimestamp) {
        final TimeInstant endTime = activity.getEnd();
        final TimePeriod d = activity.getDuration();

        // The duration and age checks run only when the flag is true, which is the case for the
        // automatic screening of summaries in DownloadingSummariesState.
        if (ignoreTimestamp) {
            if (d.toMinutesExact() < MIN_DURATION_MINUTES) {
                logger.warn("canDownloadActivity too short", activity);
                return false;
            }

            // Restricts import to last 30 days
            if (TimeInstant.now().hoursSinceEpoch() - endTime.hoursSinceEpoch() > 720) {
                Log2.warn(TAG, "canDownloadActivity disregarded as outside 30 Day window", activity);
                return false;
            }
        }

        // The id is built from the activity's end time in seconds, so the same activity always
        // maps to the same id and a finished transfer is recognized on later syncs.
        WorkoutId workoutId = workoutIdFor(endTime.getEpochMillis());
        if (WorkoutTransferStateManager.getInstance().isTransferComplete(workoutId)) {
            logger.warn("canDownloadActivity already downloaded previously", activity);
            return  false;
        }

        // Runs a database query, so each call on this path costs a lookup of that day's workouts.
        if (findOverlappingWorkout(activity) != null) {
            logger.warn("canDownloadActivity overlaps with a previous summary", activity);
            return false;
        }

        return true;
    }

    /**
     * Work out if the activity overlaps with an existing activity.
     * <p>
     *     This is done using the time stamp.
     * </p>
     *
     * @param activity to check
     * @return StdPeriodDao if activity overlaps with a previous activity, null if
     * it doesn't.
     */
    @Nullable
    public static StdPeriodDao findOverlappingWorkout(@NonNull ActivityDownload.Activity2 activity) {
        // start is taken from the activity's end instant, and end adds the activity's duration to
        // it; every comparison below uses this pair of values.
        final TimeInstant endTime = activity.getEnd();
        final TimePeriod duration = activity.getDuration();
        final long start = endTime.getEpochMillis();
        final long end = start+duration.getMillis();
        // Only workouts from the local start of the day holding the end time up to
        // endTime.startOfNextUnit() are candidates, so a workout outside that window is never
        // reported.
        final TimeInstant startRange = endTime.startOfDayLocal();
        final TimeInstant endRange = endTime.startOfNextUnit();

        // The first workout that matches any overlap case is returned, and the loop checks the
        // cases in order; for example, with t0 = 1000 and t1 = 2000, a range of 500..1500 matches
        // the "workout starts during the activity" case.
        for(StdPeriodDao workout : StdPeriodDao.queryWorkoutsBetween(CloudId.getCurrent(), startRange.getEpochMillis(), endRange.getEpochMillis(), true)) {
            long t0 = workout.getStartTimeMs();
            long t1 = t0 + workout.getDurationTotalMs();
            // activity completes before the workout starts
            if ((start < t0) && (end < t0)) {
                continue;
            }
            // workout starts during the activity
            if ((start < t0) && (end > t0)) {
                Log2.warn(TAG, "getOverlappingWorkoutId", activity, "overlap #1 with", workout);
                return workout;
            }

            // activity starts when the workout starts
            if (start == t0) {
                Log2.warn(TAG, "getOverlappingWorkoutId", activity, "same start time as", workout);
                return workout;
            }

            // activity lies within the workout
            if ((start > t0) && (end < t1)) {
                Log2.warn(TAG, "getOverlappingWorkoutId", activity, "overlap #2 with", workout);
                return workout;
            }

            // workout inside activity
            if ((start < t0) && (end > t1)) {
                Log2.warn(TAG, "getOverlappingWorkoutId", activity, "overlap #3 with", workout);
                return workout;
            }

            // workout ends during the activity
            if ((start < t1) && (end > t1)) {
                Log2.warn(TAG, "getOverlappingWorkoutId", activity, "overlap #4 with", workout);
                return workout;
            }

            // activity happens after workout ends
            if ((start > t1) && (end > t1)) {
                continue;
            }

            // Boundary cases that match no branch end up here and the loop goes on to the next
            // workout; for example start 500 and end exactly 1000 with t0 = 1000 does not count as
            // an overlap.
            Log2.warn(TAG, "getOverlappingWorkoutId unexpected comparison", activity, workout);
        }
        return null;
    }

    /**
     * Request a download. This may be dropped if the activity is already queued or downloaded.
     *
     * @param activity to download
     * @return StateCodes.ACCEPTED if another provider is active
     *         StateCodes.UNEXPECTED if the device is not paired or no activity was given,
     *         otherwise the result of handling the request.
     */
    public int requestDownload(@Nullable ActivityDownload.Activity2 activity) {
        // Unlike start(), a blocked request does not set enabled, so the activity is not queued
        // anywhere and will not be retried once the slot frees.
        if (!WorkoutTransferStateManager.getInstance().registerActiveProvider(this)) {
            return StateCodes.ACCEPTED;
        }

        // A paired host forwards the request to the current state, which ignores it if the
        // activity is already pending or has already been dispatched.
        if (getHost().isPaired() && (activity != null)) {
            return dispatch(EventCodes.USER_MANUAL_DOWNLOAD, activity);
        } else {
            // Device is not available
            WorkoutTransferStateManager.getInstance().deregisterActiveProvider(this);
            return StateCodes.UNEXPECTED;
        }
    }

    /**
     * Start downloading activities.
     *
     * This also happens when the device connects.
     * @return StateCodes.ACCEPTED if another provider is active, the download starts once it deregisters.
     *         StateCodes.UNEXPECTED if the sensor is not paired.
     */
    public int start() {
        // The registration attempt and the enabled flag change under one lock, so the receiver
        // callback cannot see a half-updated flag.
        synchronized (stateHolder) {
            if (!WorkoutTransferStateManager.getInstance().registerActiveProvider(this)) {
                // Records the deferral; transferReceiver checks this flag when the active provider
                // deregisters and calls start() again.
                stateHolder.enabled = true;
                return StateCodes.ACCEPTED;
            }
            // Cleared once this processor holds the active slot, so a later deregistration does
            // not start a second run.
            stateHolder.enabled = false;
        }

        // Dispatching USER_START only begins work in ReadyState; the busy states answer ACCEPTED
        // and keep going.
        if (getHost().isPaired()) {
            logger.verbose("start");
            return dispatch(EventCodes.USER_START);
        }

        logger.error("start Sensor is not paired");
        // Gives up the active slot that was just taken, so another provider is not blocked by an
        // unpaired sensor.
        WorkoutTransferStateManager.getInstance().deregisterActiveProvider(this);
        return StateCodes.UNEXPECTED;
    }

    /**
     * Returns -1 in Ready and DownloadingSummaries, the stored total in DownloadingActivities, and
     * 100 in Populating.
     */
    public int getProgress() {
        synchronized (stateHolder) {
            return stateHolder.state.getProgress();
        }
    }

    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState state) {
        super.onConnectionStateChanged(state);
        // CONNECTED repeats the constructor's registration steps, so a reconnect resumes syncing
        // without creating a new processor.
        WorkoutTransferStateManager transferManager = WorkoutTransferStateManager.getInstance();
        switch (state) {
            case CONNECTED:
                transferManager.registerProvider(this);
                transferReceiver.attach(getContext());
                start();
                break;

            case DISCONNECTED:
            case CONNECTING:
            case DISCONNECTING:
                // Any state other than CONNECTED withdraws the provider and stops transfer
                // callbacks; the state machine itself is left as it is.
                transferManager.unregisterProvider(this);
                transferReceiver.detach();
                // Don't wipe the fetched activities if we're reconnecting.
                if(state != DeviceStatus.ConnectionState.CONNECTING) {
                    synchronized (stateHolder) {
                        // The summary list is kept while CONNECTING so the activities shown before
                        // a reconnect remain available.
                        stateHolder.activities.clear();
                    }
                }
                break;

            default:
        }
    }

    /**
     * The contract the owning sensor must fulfil; getHost casts the base host to this type.
     */
    public interface ProcessorHost extends BaseProcessor.ProcessorHost {
        boolean isPaired();

        @NonNull
        DeviceType getDeviceType();

        /**
         * @return name used in the ids of workouts downloaded from this sensor
         */
        @NonNull
        String getName2();
    }

    /**
     * Carries start, failure and success notices as intents, and subclasses override the
     * onStarted, onFailed and onSucceeded hooks to receive them.
     */
    public static class DownloadListener extends BroadcastSender {
        private static final String ACTION_START = "com.ralrevio.support.stdprocessors.StdActivityDownloadProcessor.Listener.START";
        private static final String ACTION_SUCCESS = "com.ralrevio.support.stdprocessors.StdActivityDownloadProcessor.Listener.SUCCESS";
        private static final String ACTION_FAILED = "com.ralrevio.support.stdprocessors.StdActivityDownloadProcessor.Listener.FAILED";

        private static void sendStart(@NonNull Context context, int sensorId) {
            Intent intent = new Intent(ACTION_START);
            intent.putExtra("sensorId", sensorId);
            sendIntent(context, intent);
        }

        private static void sendFailure(@NonNull Context context, int sensorId, int failureCode) {
            Intent intent = new Intent(ACTION_FAILED);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("failureType", failureCode);
            sendIntent(context, intent);
        }

        private static void sendSuccess(@NonNull Context context, int sensorId, @NonNull List<WorkoutId> ids) {
            // Removes null entries from the caller's list in place, so the list passed in
            // (stateHolder.savedIds on success) is changed as a result.
            ids.removeAll(Collections.singleton(null));
            final int size = ids.size();
            Intent intent = new Intent(ACTION_SUCCESS);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("size", size);
            // Ids are written under numbered keys; with two ids the intent holds size 2 and keys
            // "workout-0" and "workout-1", which onIntentReceived reads back in the same order.
            for (int i = 0; i < size; i++) {
                ids.get(i).putInIntent(intent, "workout-" + i);
            }
            sendIntent(context, intent);
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_START);
            filter.addAction(ACTION_FAILED);
            filter.addAction(ACTION_SUCCESS);
        }

        protected void onStarted(int sensorId) {}

        protected void onFailed(int sensorId, int failureCode) {}

        protected void onSucceeded(int sensorId, @NonNull List<WorkoutId> workoutIds) {}

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // A missing sensorId reads as 0, because that is the default given here.
            final int sensorId = intent.getIntExtra("sensorId", 0);
            switch (action) {
                case ACTION_START: {
                    onStarted(sensorId);
                    break;
                }

                case ACTION_FAILED: {
                    // -1 marks a missing extra and is not one of the FailureCodes values, so such
                    // an intent is logged and dropped without calling onFailed.
                    final int failureCode = intent.getIntExtra("failureType", -1);
                    if (failureCode == -1) {
                        Log2.error(TAG, "onReceive FAILED result is invalid");
                        return;
                    }
                    onFailed(sensorId, failureCode);
                    break;
                }

                case ACTION_SUCCESS: {
                    // A missing size reads as -1 and the intent is dropped, while a size of 0 is
                    // valid and results in an empty list.
                    final int count = intent.getIntExtra("size", -1);
                    if (count < 0) {
                        Log2.error(TAG, "onReceive SUCCESS size is invalid");
                        return;
                    }
                    List<WorkoutId> ids = new ArrayList<>();
                    // Ids that cannot be read back are skipped, so the list handed to onSucceeded
                    // can be shorter than count.
                    for (int i = 0; i < count; i++) {
                        WorkoutId id = WorkoutId.fromIntent(intent, "workout-" + i);
                        if (id != null) ids.add(id);
                    }
                    onSucceeded(sensorId, ids);
                    break;
                }
            }
        }
    }

    /**
     * Reasons to fail.
     */
    public static class FailureCodes {
        /** Timeout getting either or both activity summary and data */
        public static final int TIMEOUT = 0;
        /** Failure while getting either or both summary and data */
        public static final int FAILED = 1;
        /** Download request was rejected */
        public static final int REJECTED = 2;

        /**
         * Failure codes.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({TIMEOUT, FAILED, REJECTED})
        @interface FailureCodesSource {}
    }

    /**
     * Matches the value checked in canDownload and the value passed in setTransferState and
     * broadcastPartComplete calls.
     */
    @Override
    public int getProviderType() {
        return 1;
    }

    /**
     * The workoutId is ignored, and every workout reports the state's overall progress value.
     */
    @Override
    public int getProgressPercent(@NonNull WorkoutId workoutId) {
        synchronized (stateHolder) {
            return stateHolder.state.getProgress();
        }
    }

    /**
     * Returns the holder's own list rather than a copy, so callers see later clears and additions
     * made by the state machine.
     */
    @NonNull
    public List<ActivityDownload.Activity2> getActivities() {
        synchronized (stateHolder) {
            return stateHolder.activities;
        }
    }

    /**
     * Returns -1 if no sync has ever finished, because the value is written only when a sync
     * succeeds.
     */
    public long getLastSyncTimeMs() {
        return prefs.getLong(PREFS_LAST_SYNC_TIME_MS, -1L);
    }

    /**
     * True once a download state has received a total, and always true in Populating.
     */
    @Override
    public boolean isTransferActive(boolean forTelemetry) {
        synchronized (stateHolder) {
            return stateHolder.state.hasWork();
        }
    }

    /**
     * Only DownloadingSummariesState overrides getTotal; every other state returns -1.
     */
    public int getTotal() {
        synchronized (stateHolder) {
            return stateHolder.state.getTotal();
        }
    }

    @Override
    public void retryTransfer(@NonNull WorkoutId workoutId) {
        logger.error("retryTransfer not supported", workoutId);
    }

    /**
     * True only when start() returns COMPLETE; a deferred start (ACCEPTED) or an unpaired sensor
     * (UNEXPECTED) gives false.
     */
    @Override
    public boolean startTransfer() {
        return StateCodes.isComplete(start());
    }

    @Override
    @NonNull
    protected String getName2() {
        return TAG;
    }

    /**
     * This processor produces no live data results for any definition.
     */
    @Override
    @Nullable
    public DataResults create(@NonNull CruxDefn defn) {
        return null;
    }

    /**
     * Safe only because the constructor accepts just a ProcessorHost of this nested type and
     * passes it to super.
     */
    @Override
    @NonNull
    protected ProcessorHost getHost() {
        return (ProcessorHost)super.getHost();
    }

    /**
     * The single entry point into the state machine; holding the lock keeps handleEvent and any
     * state change it triggers atomic with respect to other threads.
     */
    private int dispatch(@EventCodes.EventCodesSource int event, @NonNull Object...args) {
        synchronized (stateHolder) {
            return stateHolder.state.handleEvent(event, args);
        }
    }

    private static final String PREFS_LAST_SYNC_TIME_MS = "lastSyncTimeMs";

    /**
     * Stores the wall-clock time in milliseconds at the moment a sync ends successfully, whether
     * or not anything new was downloaded.
     */
    private boolean saveLastSyncTime() {
        return prefs.putLong2(PREFS_LAST_SYNC_TIME_MS, TimeInstant.currentMillis());
    }

    /**
     * Also sets the logger prefix to the new state's name, so later log lines show which state
     * produced them; always returns true.
     */
    private boolean setState(@NonNull ProcessorState state) {
        synchronized (stateHolder) {
            logger.verbose("setState", stateHolder.state, "to", state);
            stateHolder.state = state;
            logger.setPrefix(state.toString());
            return true;
        }
    }

    /**
     * The events each state handles; every handleEvent switch covers all nine values.
     */
    static class EventCodes {

        static final int ACTIVITY_PROGRESS = 0;
        static final int ACTIVITY_RECEIVED = 1;
        static final int DOWNLOAD_FAILED = 2;
        static final int SUMMARIES_PROGRESS = 3;
        static final int SUMMARIES_RECEIVED = 4;
        static final int POLL = 5;
        static final int USER_START = 6;
        static final int POPULATE_TASK_COMPLETE = 7;
        static final int USER_MANUAL_DOWNLOAD = 8;

        /**
         * An unknown code triggers an assertion failure and returns an empty string rather than
         * throwing.
         */
        @NonNull
        static String nameOf(@EventCodesSource int event) {
            switch (event) {
                case ACTIVITY_PROGRESS:         return "activity_progress";
                case ACTIVITY_RECEIVED:         return "activity_rcvd";
                case DOWNLOAD_FAILED:           return "download_failed";
                case SUMMARIES_PROGRESS:        return "summaries_progress";
                case SUMMARIES_RECEIVED:        return "summaries_rcvd";
                case POLL:                      return "poll";
                case USER_START:                return "user_start";
                case POPULATE_TASK_COMPLETE:    return "populate_task_complete";
                case USER_MANUAL_DOWNLOAD:      return "user_manual_download";
            }
            Log2.assertFail(event);
            return "";
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                ACTIVITY_PROGRESS,
                ACTIVITY_RECEIVED,
                DOWNLOAD_FAILED,
                SUMMARIES_PROGRESS,
                SUMMARIES_RECEIVED,
                POLL,
                USER_START,
                POPULATE_TASK_COMPLETE,
                USER_MANUAL_DOWNLOAD
        })
        @interface EventCodesSource { }
    }

    /**
     * Return values of handleEvent, which dispatch, start and requestDownload pass back to their
     * callers.
     */
    static class StateCodes {
        /** Nothing done now, e.g. already running or another provider is active */
        public static final int ACCEPTED = 0;
        /** Some sort of timeout failure */
        public static final int TIMED_OUT = 1;
        /** Some sort of failure */
        public static final int FAILED = 2;
        /** The event was handled */
        public static final int COMPLETE = 3;
        /** Unexpected event, or the sensor is not paired */
        public static final int UNEXPECTED = 4;

        static public boolean isComplete(int stateCode) {
            return stateCode == StateCodes.COMPLETE;
        }

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ACCEPTED, TIMED_OUT, FAILED, COMPLETE, UNEXPECTED})
        @interface StateCodesSource {
        }
    }

    /**
     * A single instance is created by the initial ReadyState and then handed from state to state,
     * so queued and dispatched activities survive state changes.
     */
    private class DownloadQueues {
        /**
         * Populate tasks that are still in progress; PopulatingState waits for this set to become
         * empty before it reports success.
         */
        @NonNull final Set<PopulateTask> running = new HashSet<>();
        /** Worker requested to download these */
        @NonNull final List<ActivityDownload.Activity2> pending = new ArrayList<>();
        /** Have been dispatched to ActivityDownload */
        @NonNull final List<ActivityDownload.Activity2> downloaded = new ArrayList<>();
    }

    /**
     * Holds the processor state.
     */
    private class ProcessorStateHolder {
        /**
         * Uses the no-argument ReadyState, because the queue-taking constructor reads
         * stateHolder.state, which does not exist yet while the holder is being built.
         */
        @NonNull ProcessorState state = new ReadyState();
        /**
         * Every summary from the latest fetch, whether it was accepted for download or not.
         */
        @NonNull final List<ActivityDownload.Activity2> activities = new SafeList<>();
        /**
         * Filled by PopulateTask as each workout is committed, and sent with the success broadcast
         * once all tasks finish.
         */
        @NonNull final List<WorkoutId> savedIds = new ArrayList<>();
        // Start again once the active provider deregisters
        boolean enabled;
    }

    /**
     * Each state instance has its own ticks counter, so any state change starts the timeout count
     * again from zero.
     */
    private abstract class ProcessorState {

        @NonNull protected final DownloadQueues queues;

        public ProcessorState(@NonNull DownloadQueues queues) {
            this.queues = queues;
        }

        /** Poll events counted for the timeouts */
        int ticks = 0;

        @StateCodes.StateCodesSource
        abstract int handleEvent(@EventCodes.EventCodesSource int eventCode, @NonNull Object... args);


        @NonNull
        @Override
        public abstract String toString();

        public abstract boolean hasWork();

        /**
         * Utility method to log a failure state.
         *
         * @param eventCode the unexpected event
         * @return StateCodes.UNEXPECTED
         */
        @StateCodes.StateCodesSource
        int unexpectedEvent(@EventCodes.EventCodesSource int eventCode) {
            logger.error("Unexpected event", EventCodes.nameOf(eventCode));
            return StateCodes.UNEXPECTED;
        }

        /**
         * -1 means no progress value is available; subclasses override this where they track one.
         */
        public int getProgress() {
            return -1;
        }

        public int getTotal() {
            return -1;
        }
    }

    /**
     * This is when the processor is waiting around.
     */
    private class ReadyState extends ProcessorState {

        /**
         * Creates fresh queues and has no side effects, which makes it suitable only as the first
         * state.
         */
        ReadyState() {
            super(new DownloadQueues());
        }

        /**
         * Entered after a run ends or fails: it empties the dispatched list, stops download
         * callbacks and gives up the active slot, so the next start registers again from the
         * beginning.
         */
        public ReadyState(@NonNull DownloadQueues queues) {
            super(queues);
            // Goes through the current state's queues, which is the same shared instance passed in
            // here whenever the previous state came from the same chain.
            stateHolder.state.queues.downloaded.clear();
            logger.verbose("removing ActivityDownload listener");
            activityDownload.removeDownloadListener(downloadListener);
            // Unregister the provider as we're not currently downloading
            WorkoutTransferStateManager.getInstance().deregisterActiveProvider(StdActivityDownloadProcessor.this);
        }

        @Override
        @StateCodes.StateCodesSource
        int handleEvent(@EventCodes.EventCodesSource int eventCode, @NonNull Object... args) {
            logger.verbose("<<", eventCode);
            switch (eventCode) {
                case EventCodes.POLL:
                    break;

                case EventCodes.USER_START: {
                    DownloadListener.sendStart(getContext(), getSensorId());
                    ProcessorState next = new DownloadingSummariesState(queues);
                    // The new state's constructor can fail and call setState(new ReadyState)
                    // itself; this check makes sure that Ready state is not overwritten by a state
                    // whose download never started.
                    if (stateHolder.state == this) setState(next);
                    break;
                }

                case EventCodes.USER_MANUAL_DOWNLOAD: {
                    ActivityDownload.Activity2 selectedActivity = (ActivityDownload.Activity2)args[0];
                    // Duplicate requests are ignored; an activity that is already pending or was
                    // already sent to ActivityDownload in this run counts as queued.
                    if (!queues.pending.contains(selectedActivity) && !queues.downloaded.contains(selectedActivity)) {
                        queues.pending.add(selectedActivity);
                        logger.verbose("need to download", "workout from device for summary: " + selectedActivity.getEnd());
                        DownloadListener.sendStart(getContext(), getSensorId());
                        ProcessorState next = new DownloadingActivitiesState(queues);
                        if (stateHolder.state == this) setState(next);
                    }
                    break;
                }

                // Download callbacks should not arrive while Ready, because the listener has been
                // removed; any that do are logged and answered with UNEXPECTED.
                case EventCodes.ACTIVITY_RECEIVED:
                case EventCodes.ACTIVITY_PROGRESS:
                case EventCodes.DOWNLOAD_FAILED:
                case EventCodes.SUMMARIES_PROGRESS:
                case EventCodes.SUMMARIES_RECEIVED:
                case EventCodes.POPULATE_TASK_COMPLETE:
                    return unexpectedEvent(eventCode);
                default:
                    Log2.assertFail(EventCodes.nameOf(eventCode));
                    return StateCodes.UNEXPECTED;
            }
            return StateCodes.COMPLETE;
        }

        @NonNull
        @Override
        public String toString() {
            return "Ready";
        }

        @Override
        public boolean hasWork() {
            return false;
        }


    }

    /**
     * Processor is downloading activity summaries.
     */
    private class DownloadingSummariesState extends ProcessorState {

        /** Total number of summaries to download */
        int total = -1;

        DownloadingSummariesState(@NonNull DownloadQueues queues) {
            super(queues);
            // The listener is added before the call below so callbacks triggered by that call are
            // not missed.
            activityDownload.addDownloadListener(downloadListener);
            final ActivityDownload.DownloadResult result = activityDownload.cancelDownload();
            // If the call fails, the processor broadcasts REJECTED and goes straight back to Ready
            // from inside this constructor.
            if (!result.isSuccess()) {
                logger.error("downloadSummaries returned", result);
                DownloadListener.sendFailure(getContext(), getSensorId(), FailureCodes.REJECTED);
                setState(new ReadyState(queues));
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        @StateCodes.StateCodesSource
        int handleEvent(@EventCodes.EventCodesSource int eventCode, @NonNull Object... args) {
            // Progress events are frequent, so they are left out of verbose logging.
            if (eventCode != EventCodes.SUMMARIES_PROGRESS) {
                logger.verbose("<<", eventCode);
            }
            switch (eventCode) {
                case EventCodes.POLL: {
                    // Progress events do not reset the counter here, so the summaries phase as a
                    // whole must finish within 30 polls.
                    if (++ticks > SUMMARY_TIMEOUT_SEC) {
                        logger.error("timeout", ticks, "sec");
                        setState(new ReadyState(queues));
                        DownloadListener.sendFailure(getContext(), getSensorId(), FailureCodes.TIMEOUT);
                        return StateCodes.TIMED_OUT;
                    } else {
                        return StateCodes.COMPLETE;
                    }
                }

                case EventCodes.DOWNLOAD_FAILED: {
                    logger.error("failure during download summaries");
                    setState(new ReadyState(queues));
                    DownloadListener.sendFailure(getContext(), getSensorId(), FailureCodes.FAILED);
                    return StateCodes.FAILED;
                }

                case EventCodes.SUMMARIES_PROGRESS: {
                    // Records the count; hasWork becomes true from the first progress event
                    // onward.
                    total = (Integer)args[0];
                    break;
                }

                case EventCodes.SUMMARIES_RECEIVED: {
                    final Collection<ActivityDownload.Activity2> activities =
                            (Collection<ActivityDownload.Activity2>)args[0];

                    // The list is rebuilt from scratch on each summary result, so activities that
                    // are no longer on the device disappear from it.
                    stateHolder.activities.clear();
                    for (final ActivityDownload.Activity2 activity : activities) {
                        // Passing true applies the minimum-duration and 30-day tests as well as
                        // the transfer and overlap tests.
                        if (canDownloadActivity(activity, true)) {
                            logger.verbose("can download", activity);
                            queues.pending.add(activity);
                        } else {
                            logger.verbose("cannot download", activity);
                        }
                        // Recorded even if rejected, so getActivities lists everything the device
                        // reported.
                        stateHolder.activities.add(activity);
                    }

                    // pending may already contain manual requests made during this phase, so it
                    // can be non-empty even when no summary passed the checks.
                    if (queues.pending.isEmpty()) {
                        logger.verbose("nothing to download, database is up to date");
                        setState(new ReadyState(queues));
                        // An up-to-date sync still counts as success: an empty id list is
                        // broadcast and the sync time is saved.
                        DownloadListener.sendSuccess(getContext(), getSensorId(), new ArrayList<>());
                        saveLastSyncTime();
                    } else {
                        logger.verbose("need to download", queues.pending.size(), "workouts from device");
                        ProcessorState next = new DownloadingActivitiesState(queues);
                        // Same guard as in ReadyState: if the download could not start, the
                        // constructor has already switched to Ready.
                        if (stateHolder.state == this) setState(next);
                    }
                    break;
                }

                case EventCodes.USER_START:
                    return StateCodes.ACCEPTED;

                case EventCodes.ACTIVITY_RECEIVED:
                case EventCodes.ACTIVITY_PROGRESS:
                case EventCodes.POPULATE_TASK_COMPLETE:
                    return unexpectedEvent(eventCode);
                // Only queued here; the request is sent along with the summary-approved activities
                // when DownloadingActivitiesState starts.
                case EventCodes.USER_MANUAL_DOWNLOAD: {
                    ActivityDownload.Activity2 selectedActivity = (ActivityDownload.Activity2)args[0];
                    if (!queues.pending.contains(selectedActivity) && !queues.downloaded.contains(selectedActivity)) {
                        queues.pending.add(selectedActivity);
                    }
                    break;
                }
                default:
                    Log2.assertFail(eventCode);
                    return StateCodes.UNEXPECTED;
            }

            return StateCodes.COMPLETE;
        }

        @NonNull
        @Override
        public String toString() {
            return "DownloadingSummaries";
        }

        @Override
        public boolean hasWork() {
            // Remains false until SUMMARIES_PROGRESS arrives, even though a fetch is already in
            // progress.
            return total != -1;
        }

        @Override
        public int getTotal() {
            return total;
        }
    }

    private class DownloadingActivitiesState extends ProcessorState {

        /** Which download we're on */
        private int position = -1;

        /** Total number of downloads */
        private int total = -1;

        /**
         * Sends everything pending in one startDownload call, then moves it to the dispatched list
         * so duplicate checks still see it.
         */
        DownloadingActivitiesState(@NonNull DownloadQueues queues) {
            super(queues);
            if (queues.pending.size() > 0) {
                // Latest first.
                Collections.sort(queues.pending, Collections.reverseOrder(new Comparator<ActivityDownload.Activity2>() {
                    @Override
                    public int compare(@NonNull ActivityDownload.Activity2 a1, @NonNull ActivityDownload.Activity2 a2) {
                        return Long.compare(a1.getEnd().getMillis(), a2.getEnd().getMillis());
                    }
                }));
            }

            // On failure the listener is never added, so no callbacks arrive for this state before
            // it is replaced.
            final ActivityDownload.DownloadResult result = activityDownload.startDownload(queues.pending);
            if (!result.isSuccess()) {
                logger.error("downloadActivities returned", result);
                DownloadListener.sendFailure(getContext(), getSensorId(), FailureCodes.REJECTED);
                setState(new ReadyState(queues));
                // Cleared after switching to Ready, so the rejected activities are dropped and not
                // carried into the next run.
                queues.pending.clear();
                return;
            }
            activityDownload.addDownloadListener(downloadListener);
            // Once moved here, these activities block duplicate manual requests until ReadyState
            // clears the list.
            queues.downloaded.addAll(queues.pending);
            queues.pending.clear();
            // Clear the ids as they'll be added to progressively as save happens.
            synchronized (stateHolder) {
                // Also runs when PopulatingState re-enters this state for a manual request, which
                // drops ids from earlier in the run out of the final success broadcast.
                stateHolder.savedIds.clear();
            }
        }

        @Override
        @StateCodes.StateCodesSource
        int handleEvent(@EventCodes.EventCodesSource int eventCode, @NonNull Object... args) {
            if (eventCode != EventCodes.ACTIVITY_PROGRESS) {
                logger.verbose("<<", eventCode);
            }
            switch (eventCode) {
                case EventCodes.POLL: {
                    // Limit is 120 polls between batches, because each ACTIVITY_RECEIVED sets
                    // ticks back to zero.
                    if (++ticks > ACTIVITY_TIMEOUT_SEC) {
                        logger.error("timeout", ticks, "sec");
                        setState(new ReadyState(queues));
                        DownloadListener.sendFailure(getContext(), getSensorId(), FailureCodes.TIMEOUT);
                        return StateCodes.TIMED_OUT;
                    } else {
                        return StateCodes.COMPLETE;
                    }
                }

                case EventCodes.DOWNLOAD_FAILED: {
                    logger.error("failure during download activities");
                    setState(new ReadyState(queues));
                    DownloadListener.sendFailure(getContext(), getSensorId(), FailureCodes.FAILED);
                    return StateCodes.FAILED;
                }

                case EventCodes.ACTIVITY_RECEIVED: {
                    final ActivityDownload.ActivityBatch batch = (ActivityDownload.ActivityBatch)args[0];
                    ticks = 0; // Download is progressing, restart the timeout
                    // Each batch is saved on its own background task, and the task is tracked in
                    // running so Populating knows when the last one finishes.
                    PopulateTask populateTask = new PopulateTask(TAG, batch);
                    queues.running.add(populateTask);
                    populateTask.start(batch);

                    // Manual requests queued while a download was in progress are sent as a
                    // follow-up download; on success the method returns without checking for
                    // completion.
                    if (queues.pending.size() != 0) {
                        final ActivityDownload.DownloadResult result = activityDownload.startDownload(queues.pending);
                        if (result.isSuccess()) {
                            logger.info("downloadActivities has more to download: ", queues.pending.size());
                            queues.downloaded.addAll(queues.pending);
                            queues.pending.clear();
                            return StateCodes.COMPLETE;
                        } else {
                            logger.error("downloadActivities has more to download, but failed");
                        }
                    }

                    // The state moves to Populating only when isComplete() returns false; when it
                    // returns true, the state stays here and waits for more batches.
                    if (activityDownload.isComplete()) {
                        logger.verbose("more downloading required");
                    } else {
                        logger.verbose("downloading done");
                        setState(new PopulatingState(queues));
                    }
                    break;
                }

                case EventCodes.ACTIVITY_PROGRESS: {
                    final ActivityDownload.Activity2 activity = (ActivityDownload.Activity2)args[0];
                    // Only position and total are kept; the activity argument is read but not
                    // used.
                    position = (Integer)args[1];
                    total = (Integer)args[2];
                    break;
                }

                case EventCodes.USER_START:
                    return StateCodes.ACCEPTED;

                case EventCodes.SUMMARIES_RECEIVED:
                case EventCodes.SUMMARIES_PROGRESS: {
                    return unexpectedEvent(eventCode);
                }
                case EventCodes.USER_MANUAL_DOWNLOAD: {
                    ActivityDownload.Activity2 selectedActivity = (ActivityDownload.Activity2)args[0];
                    if (!queues.pending.contains(selectedActivity) && !queues.downloaded.contains(selectedActivity)) {
                        queues.pending.add(selectedActivity);
                    }
                    break;
                }
                // Tasks that finish before the state reaches Populating are removed here, so
                // Populating waits only for tasks that are still running.
                case EventCodes.POPULATE_TASK_COMPLETE: {
                    PopulateTask task = (PopulateTask)args[0];
                    queues.running.remove(task);
                    break;
                }

                default:
                    Log2.assertFail(EventCodes.nameOf(eventCode));
                    return StateCodes.UNEXPECTED;
            }
            return StateCodes.COMPLETE;
        }

        @NonNull
        @Override
        public String toString() {
            return "DownloadingActivities";
        }

        @Override
        public boolean hasWork() {
            return total != -1;
        }

        @Override
        public int getProgress() {
            return total;
        }
    }

    private class PopulatingState extends ProcessorState {

        /**
         * Reuses the shared queues, so running still contains the tasks started during the
         * download phase.
         */
        public PopulatingState(@NonNull DownloadQueues queues) {
            super(queues);
        }

        @Override
        @StateCodes.StateCodesSource
        int handleEvent(@EventCodes.EventCodesSource int eventCode, @NonNull Object... args) {
            switch (eventCode) {
                case EventCodes.POLL: {
                    return StateCodes.COMPLETE;
                }

                case EventCodes.POPULATE_TASK_COMPLETE: {
                    final PopulateTask completedTask = (PopulateTask) args[0];
                    queues.running.remove(completedTask);
                    // Success is reported once, when the last tracked task finishes; a task that
                    // failed early and saved nothing still counts as finished.
                    if (queues.running.isEmpty()) {
                        DownloadListener.sendSuccess(getContext(), getSensorId(), stateHolder.savedIds);
                        saveLastSyncTime();
                        setState(new ReadyState(queues));
                    }
                    return StateCodes.COMPLETE;
                }

                case EventCodes.USER_MANUAL_DOWNLOAD: {
                    ActivityDownload.Activity2 selectedActivity = (ActivityDownload.Activity2)args[0];
                    if (!queues.pending.contains(selectedActivity) && !queues.downloaded.contains(selectedActivity)) {
                        queues.pending.add(selectedActivity);
                        // Sends a new download for the late request; the constructor clears
                        // savedIds, and the tasks already in running are carried over.
                        ProcessorState next = new DownloadingActivitiesState(queues);
                        if (stateHolder.state == this) setState(next);
                    }
                    return StateCodes.COMPLETE;
                }

                case EventCodes.DOWNLOAD_FAILED:
                case EventCodes.ACTIVITY_RECEIVED:
                case EventCodes.ACTIVITY_PROGRESS:
                case EventCodes.SUMMARIES_PROGRESS:
                case EventCodes.SUMMARIES_RECEIVED:
                    return unexpectedEvent(eventCode);
                case EventCodes.USER_START: {
                    // It's OK, we're pulling it in already.
                    return StateCodes.ACCEPTED;
                }
            }
            Log2.assertFail(EventCodes.nameOf(eventCode));
            return StateCodes.UNEXPECTED;
        }

        @NonNull
        @Override
        public String toString() {
            return "Populating";
        }

        @Override
        public boolean hasWork() {
            // Reports busy for the whole phase, so isTransferActive stays true until the last task
            // finishes.
            return true;
        }

        @Override
        public int getProgress() {
            // Reports 100 because every download has been received and only saving is left.
            return 100;
        }
    }

    /**
     * Converts one downloaded activity batch into a stored workout off the calling thread, then
     * reports back through dispatch when it is done.
     */
    @SuppressLint("StaticFieldLeak")
    private class PopulateTask extends TimedAsyncTask<ActivityDownload.ActivityBatch, Void, Void> {

        @NonNull
        final ActivityDownload.ActivityBatch batch;

        /**
         * The same TAG string is used as the id for every task, whichever batch it handles.
         */
        PopulateTask(@NonNull String id, @NonNull ActivityDownload.ActivityBatch batch) {
            super(id, "PopulateTask");
            this.batch = batch;
        }

        @Nullable
        @Override
        protected Void onBackground(@NonNull ActivityDownload.ActivityBatch[] params) {
            // Reads the batch from params rather than the field; the two are the same because the
            // caller passes the field's batch to start.
            final ActivityDownload.ActivityBatch batch = params[0];

            if (batch == null) {
                logger.error("PopulateTask doInBackground no activity");
                return null;
            }

            // An empty batch saves nothing and adds no id, but the completion event still follows
            // from onComplete.
            final List<ActivityDownload.ActivitySample> samples = batch.getSamples();
            if (samples.isEmpty()) {
                logger.error("PopulateTask doInBackground no samples", batch);
                return null;
            }

            final StdDatabase database = StdDatabaseManager.getDatabase();

            // The activity's end time is used both as the workout's start timestamp and as the
            // source of its id, which makes it match the id checked in canDownloadActivity.
            final long timeEndMs = batch.getActivity().getEnd().getEpochMillis();

            // Mutable holder read by the TimeStamped below; the loop updates it so the workout
            // always sees the time of the sample being processed.
            final AtomicLong timeMs = new AtomicLong(timeEndMs);

            // Without a fit directory nothing is saved, and the run still counts this task as
            // finished.
            final File fitDir = FileManager.getInstance().getFitDir();
            if (fitDir == null) {
                Log2.error(TAG, "doInBackground FS err");
                return null;
            }

            final StdCfgManager cfgManager = StdCfgManager.getInstance();

            // A snapshot of the current configuration, so config changes made while the task runs
            // do not affect this workout.
            final StdSessionWorkout.WorkoutConfig config = cfgManager.createSnapshot();

            final CloudId tenantId = CloudId.getCurrent();

            // Supplies the workout's notion of "now", which follows the sample times rather than
            // the wall clock.
            TimeStamped timeStamped = new TimeStamped() {
                @Override
                public long getTimeMs() {
                    return timeMs.get();
                }
            };

            // The same workout type code, 65, is used for the display name and in the
            // StdSessionWorkout constructor, so the two stay consistent.
            final String workoutTypeName =
                    getContext().getString(CruxWorkoutTypeUtils.getStringId(65));
            // Matches the id canDownloadActivity checks, so once the transfer is marked complete
            // the same activity is skipped on later syncs.
            final WorkoutId workoutId = workoutIdFor(timeEndMs);
            final StdSessionWorkout sessionWorkout = new StdSessionWorkout(config, tenantId, workoutId.getAppToken(), workoutId.getWorkoutNum(),
                    timeEndMs, 65, workoutTypeName, fitDir, null, timeStamped, false, 1);

            // User profile values (hr max, age, height, weight, lifestyle, gender) are read into
            // locals and passed to the CalorieHelper constructor.
            final int offset = cfgManager.getHrMax();
            final int count = cfgManager.getAge();
            final Distance distance = cfgManager.getHeight();
            final Weight direction = cfgManager.getWeight();
            final int depth = cfgManager.getLifestyle();
            final int step = cfgManager.getGender();

            // Calorie events are added to the workout from onCaloriesBurned
            final CalorieHelper calorieHelper = new CalorieHelper(step, direction, count, offset, distance, depth) {
                @Override
                protected void onCaloriesBurned(int sensorId, long timeMs, double rateCal_h, long dt, double dc) {
                    // Both calorie rate types get the same value, and each accumulated type gets
                    // the same delta whenever getAccumType returns one.
                    sessionWorkout.addEvent(0, CruxDataType.CALORIE_RATE, timeMs, rateCal_h);
                    sessionWorkout.addEvent(0, CruxDataType.CALORIE_RATE_HR, timeMs, rateCal_h);

                    CruxDataType accumType = CruxDataType.CALORIE_RATE.getAccumType();
                    if (accumType != null) sessionWorkout.addDelta(0, accumType, timeMs, dt, dt, dc);
                    accumType = CruxDataType.CALORIE_RATE_HR.getAccumType();
                    if (accumType != null) sessionWorkout.addDelta(0, accumType, timeMs, dt, dt, dc);
                }
            };

            // Null until the first sample, so no beat delta is added for the first sample because
            // it has no interval before it.
            Double beatsPrev_s = null;
            Long timeMsPrev = null;

            for (ActivityDownload.ActivitySample sample : samples) {
                final long sampleTimeMs = sample.getTimeMs();
                // Set before any event is added, so TimeStamped.getTimeMs returns this sample's
                // time during this iteration.
                timeMs.set(sampleTimeMs); // This will be used in the timestamped interface above
                final double bpm = sample.getFlags();
                // The sample's flags value is taken as beats per minute and stored as beats per
                // second; for example, 120 becomes 2.0.
                final double beats_s = bpm / 60.0;
                sessionWorkout.addEvent(0, CruxDataType.HEARTRATE, sampleTimeMs, beats_s);

                // Integrate to give total number of beats.
                if (timeMsPrev != null) {
                    long dt = sampleTimeMs - timeMsPrev;
                    // The beat count for the interval comes from the trapezoid rule applied to
                    // this rate, the previous rate and the gap dt in milliseconds between the two
                    // samples.
                    double db = Rate.trapezoid(beats_s, beatsPrev_s, dt);
                    sessionWorkout.addDelta(0, CruxDataType.HEART_BEATS, sampleTimeMs, dt, dt, db);
                }

                // Save off last and this time stamp
                beatsPrev_s = beats_s;
                timeMsPrev = sampleTimeMs;

                // Feeds the heart rate to the calorie helper, which reports calories burned
                calorieHelper.addHeartrateSample(0, sampleTimeMs, bpm);
                // Called once per sample after its events and deltas have been added, using the
                // current sample time.
                sessionWorkout.release(timeMs.get());
            }

            // Once you've finished adding heartrate samples, you can end the workout
            sessionWorkout.liveEndWorkout(database.getContext(), true);

            // Now the workout has ended, synchronously write it to the database
            sessionWorkout.setCommitEnabled(true);
            // Commit is enabled only after the workout has ended, so the database write happens
            // once, synchronously, on this background thread.
            sessionWorkout.commitAllSync();
            WorkoutTransferStateManager transferManager = WorkoutTransferStateManager.getInstance();
            // Marking the transfer COMPLETE is what causes canDownloadActivity to reject this
            // activity from then on.
            transferManager.setTransferState(workoutId, WorkoutTransferStateManager.TransferState.COMPLETE, 1);
            transferManager.broadcastPartComplete(workoutId, true, TAG, 1);
            // Keep track of which ids have been stored
            synchronized (stateHolder) {
                // Guarded by the shared lock because the state machine reads and clears savedIds
                // from other threads.
                stateHolder.savedIds.add(sessionWorkout.getStdWorkoutId());
            }
            return null;
        }

        @Override
        protected void onComplete(@Nullable Void anVoid, boolean isCancelled) {
            // Sent even when the task was cancelled or returned early, so running always shrinks
            // and Populating can finish.
            dispatch(EventCodes.POPULATE_TASK_COMPLETE, this);
        }
    }

    /**
     * Generate a workout id for a particular workout given the time at which it was created.
     * @param workoutTimeEpochMs created at
     * @return id of workout using the name of this device/activity download
     */
    @NonNull
    private WorkoutId workoutIdFor(long workoutTimeEpochMs) {
        // Divides by 1000 and casts to int, so milliseconds are truncated to whole seconds; for
        // example, 90,500 ms gives 90, and two activities ending within the same second get the
        // same id.
        return new WorkoutId(getHost().getName2(), (int)(workoutTimeEpochMs/1000));
    }

}
