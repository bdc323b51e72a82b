/*
 * Keeps the current cloud user's workouts, participants, summaries and workout uploads in two-way
 * step with the cloud. performSync runs on a worker thread: it claims the transfer manager's
 * active-provider slot, creates any missing local workout and participant rows, fetches remote
 * records changed since the last sync time, then runs syncWorkouts, syncParticipants,
 * syncSummaries and syncWorkoutUploads in that order. Each step first pulls newer remote records
 * into the database, then pushes the local rows that are still queued. The last sync time moves
 * forward only when all four steps succeed. Session, summary and transfer-state listeners, plus
 * two broadcast actions, request syncs; onStart3 attaches them and onStop detaches them.
 */
package app.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.http.NetResult;
import app.http.NetworkUtils;
import app.json.FileUtils;
import app.log.Log2;
import app.receiver.SimpleReceiver;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.TimedAsyncTask;
import app.analytics.events.CloudWorkoutSyncEvent;
import app.analytics.events.StdAnalyticsManager;
import broadcast.BroadcastSender;
import app.config2.FileManager;
import app.config2.StdDeviceIdManager;
import app.fit.session.FitFile;
import app.fit.session.StdPeriodDao;
import app.fit.session.StdSessionManager;
import app.fit.session.WorkoutTransferStateManager;
import app.fit.session.WorkoutTransferStateManager.TransferState;
import app.fit.session.WorkoutFit;
import app.fit.session.WorkoutId;

import com.ralrevio.crux.fit.CruxFitTool;
import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;
import com.ralrevio.support.managers.StdApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each failed send is counted per record, under a key made from one of the FAILED_*_PREFIX
 * constants plus an id. Until the returned count reaches 5, the failure fails the whole step. From
 * then on it is reported to analytics and no longer fails the step. This means one record that
 * keeps failing stops holding back the last sync time once it has failed five times.
 */
public class CloudWorkoutSyncManager extends CloudSyncManager {

    /**
     * TAG is also the origin passed to commits and part-complete broadcasts. summaryListener and
     * transferStateListener compare incoming origins against it to skip changes made by this
     * manager, so changing TAG changes which events are ignored. TAG also sets the name of the
     * finished-sync broadcast action.
     */
    @NonNull
    private static final String TAG = "StdCloudWorkoutSyncManager";

    /**
     * Key prefix for the failure counter in syncWorkouts; the local workout row id is appended,
     * e.g. "failedWorkouts-" + 12.
     */
    private static final String FAILED_WORKOUTS_PREFIX = "failedWorkouts-";

    /**
     * Key prefix for the failure counter in syncParticipants; the local participant row id is
     * appended.
     */
    private static final String FAILED_PARTICIPANTS_PREFIX = "failedParticipants-";

    /**
     * Key prefix for summary failure counters; the WorkoutId is appended. Pull, delete, send and
     * upload failures of one workout all use this same key, so together they count toward the
     * limit of 5.
     */
    private static final String FAILED_SUMMARIES_PREFIX = "failedSummaries-";

    /**
     * Key prefix for the failure counter in syncWorkoutUploads; the local upload row id is
     * appended.
     */
    private static final String FAILED_WORKOUT_UPLOADS_PREFIX = "failedWorkoutUploads-";

    public CloudWorkoutSyncManager(@NonNull Context context) {
        super(context, TAG);
    }

    /**
     * Cache filled by getInstance on its first call, from StdApp.getManager. It is a static
     * holding a Context-bearing object, which is why the lint warning is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    public static CloudWorkoutSyncManager INSTANCE;

    /**
     * Registers transferProvider with the transfer-state manager at startup, so that manager can
     * query progress and activity and ask for a transfer. The listeners are attached later, in
     * onStart3.
     */
    @Override
    public void onStartup() {
        super.onStartup();
        WorkoutTransferStateManager.getInstance().registerProvider(transferProvider);
    }

    //
    // Active State
    //

    @NonNull
    private final AtomicReference<WorkoutId> activeWorkoutId = new AtomicReference<>();

    //
    // sessionListener
    //

    @NonNull
    private final StdSessionManager.SessionNotifier sessionListener = new StdSessionManager.SessionNotifier() {

        // Only STOP is handled. It stamps the current user's server id on the stopped workout's
        // summary and then requests a sync. The sync is requested even when
        // checkAssignUserToSummary returns early because no user is logged in. Every other event
        // is ignored.
        @Override
        protected void onSessionEvent(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent event, @Nullable String subType) {
            switch (event) {
                case STOP:
                    Log2.verboseDetail(TAG, "<< StdSessionManager onSessionEvent", workoutId, event);
                    checkAssignUserToSummary(workoutId);
                    requestSync("StdSessionManager onSessionEvent STOP");
                    break;
                default:
                    break;
            }
        }
    };

    //
    // summaryListener
    //

    @NonNull
    private final StdPeriodDao.ChangeReceiver summaryListener = new StdPeriodDao.ChangeReceiver() {

        // A contains check, not an equals check, so it also skips suffixed origins such as TAG +
        // "-resolveLocalObjects" and getLogTag() + "-adoptOrphansAndSync". Without it, each
        // summary commit made during a sync would request another sync. It also skips workouts
        // whose transfer is not yet complete, so half-processed workouts do not trigger a sync.
        @Override
        @CallSuper
        protected void onWorkoutChanged(@NonNull WorkoutId workoutId, @Nullable String origin) {
            if (origin != null && origin.contains(TAG)) {
                // Ignore changes committed by this manager
                return;
            }

            if (!WorkoutTransferStateManager.getInstance().isTransferComplete(workoutId)) {
                // We don't want to sync until the workout processing/downloading/uploading has completed
                return;
            }

            requestSync("StdPeriodDao onWorkoutChanged");
        }

        // Deletions request a sync with no origin or transfer-state check, so the deleted summary
        // can be pushed to the cloud by syncSummaries.
        @Override
        protected void onWorkoutDeleted(@NonNull WorkoutId workoutId) {
            Log2.verbose(TAG, "<< StdPeriodDao onWorkoutDeleted", workoutId);
            requestSync("StdPeriodDao onWorkoutDeleted");
        }
    };

    //
    // transferStateListener / transferProvider
    //

    @NonNull
    private final WorkoutTransferStateManager.TransferStateReceiver transferStateListener = new WorkoutTransferStateManager.TransferStateReceiver() {

        // Runs when the active provider releases its slot. It retries right away, but only when an
        // earlier performSync found the slot taken and set pending. It reads pending under the
        // same lock performSync uses to write it, so a flag set during a claim attempt is not
        // missed.
        @Override
        protected void onActiveProviderDeregistered() {
            synchronized (pendingState) {
                if (!pendingState.pending) {
                    return;
                }

                requestSyncAfter("StdWorkoutTransferStateManager onActiveProviderDeregistered", 0);
            }
        }

        // This check uses exact equality, unlike summaryListener. Parts that this manager
        // broadcast itself (syncSummaries uses origin TAG) are skipped, and any other origin
        // requests a sync only when complete is true.
        @Override
        protected void onTransferPartComplete(@NonNull WorkoutId workoutId, boolean complete, @NonNull String origin, int providerType) {
            if (TAG.equals(origin)) {
                // Ignore parts completed by this manager
            } else if (complete) {
                requestSync("StdWorkoutTransferStateManager onTransferPartComplete");
            }
        }
    };

    //
    // transferProvider stuff
    //

    private static class SyncPendingState {

        /**
         * Set to true by performSync when registerActiveProvider refuses the slot, and reset to
         * false when the claim succeeds. It is only read and written while holding the
         * pendingState monitor.
         */
        boolean pending = false;
    }

    /**
     * Holds the pending flag and is also the lock that guards it, shared by performSync and
     * onActiveProviderDeregistered.
     */
    @NonNull
    private final SyncPendingState pendingState = new SyncPendingState();

    @NonNull
    private final WorkoutTransferStateManager.TransferProvider transferProvider = new WorkoutTransferStateManager.TransferProvider() {

        // Reports 100 for the workout that syncSummaries is working on right now (activeWorkoutId)
        // and -1 for every other workout. No finer progress is tracked. For example, while summary
        // W downloads, getProgressPercent(W) is 100 and getProgressPercent(V) is -1.
        @Override
        public int getProgressPercent(@NonNull WorkoutId workoutId) {
            if (workoutId.equals(activeWorkoutId.get())) {
                return 100;
            } else {
                return -1;
            }
        }

        // Active whenever the base class reports a sync in progress; the debug argument is not
        // used.
        @Override
        public boolean isTransferActive(boolean debug) {
            return isSyncing();
        }

        // Returns the constant 2. The same value is passed as the transfer type to every
        // getTransferState, setTransferState and broadcastPartComplete call in this class.
        @Override
        public int getProviderType() {
            return 2;
        }

        // Only queues a sync with delay argument 0 and always returns true. The actual work
        // happens later, in performSync.
        @Override
        public boolean startTransfer() {

            requestSyncAfter("StdWorkoutTransferStateManager startTransfer", 0);

            return true;
        }

        // Retrying a single workout is not supported; the call is only logged as an error.
        @Override
        public void retryTransfer(@NonNull WorkoutId workoutId) {
            Log2.errorDetail(TAG, "retryTransfer not supported", workoutId);
        }

        // Prints as TAG, so the provider is identified by the manager's tag wherever it is turned
        // into text.
        @Override
        @NonNull
        public String toString() {
            return TAG;
        }
    };

    //
    // receiver
    //

    @NonNull
    private final SimpleReceiver receiver = new SimpleReceiver() {

        // Both action strings are built from this prefix and registered in configureFilter. A
        // broadcast carrying either exact string runs the matching handler in onIntentReceived.
        static final String ACTION_PREFIX = "com.ralrevio.support.cloud.StdCloudWorkoutSyncManager.";

        static final String ACTION_ADOPT_ORPHANS = ACTION_PREFIX + "ADOPT_ORPHANS";

        static final String ACTION_GENERATE_DELETE_SCRIPT = ACTION_PREFIX + "GENERATE_DELETE_SCRIPT";

        // Runs in the background. It fetches every remote record of the current user, using 0 as
        // the since time, and writes one SQL delete statement per record id to TAG + ".delete.txt"
        // under /sdcard. It only writes the text file and runs none of the statements.
        @SuppressLint({"SdCardPath", "StaticFieldLeak"})
        @MainThread
        private void generateDeleteScript() {

            new TimedAsyncTask<Void, Void, Void>(TAG, "generateDeleteScript") {

                @Override
                @Nullable
                protected Void onBackground(@NonNull Void[] params) {

                    // The previous output is removed first. With no cloud user the task returns
                    // before writing, so no file is left; a failed fetch writes an empty file.
                    new File("/sdcard/" + TAG + ".delete.txt").delete();

                    CloudId cloudId = CloudId.getCurrent();
                    if (cloudId == null) {
                        Log2.error(TAG, "generateDeleteScript no cloudId");
                        return null;
                    }

                    List<String> commands = new ArrayList<>();

                    List<CloudSummary> remoteSummaries = new ArrayList<>();
                    List<CloudParticipant> remoteParticipants = new ArrayList<>();
                    List<CloudWorkout> remoteWorkouts = new ArrayList<>();
                    List<CloudWorkoutUpload> remoteUploads = new ArrayList<>();

                    if (!CloudWorkout.fetchAll(cloudId, 0L, remoteWorkouts, remoteParticipants, remoteSummaries, remoteUploads)) {
                        Log2.warn(TAG, "fetchAll fetch failed");
                        FileUtils.writeLines(new File("/sdcard/" + TAG + ".delete.txt"), commands);
                        return null;
                    }

                    // The loop order sets the statement order: workout_files rows by summary id,
                    // then workout_summaries, then participants (next loop), then workouts. Ids of
                    // zero or less are skipped. For example, summaries 7 and 9 give two
                    // workout_files deletes followed by two workout_summaries deletes.
                    for (CloudSummary summary : remoteSummaries) {
                        int id = summary.getId();
                        if (id > 0) {
                            commands.add("delete from workout_files where workout_summary_id = " + id + ";");
                        }
                    }

                    for (CloudSummary summary : remoteSummaries) {
                        int id = summary.getId();
                        if (id > 0) {
                            commands.add("delete from workout_summaries where id = " + id + ";");
                        }
                    }

                    Log2.warnDetail(TAG, "generateDeleteScript", remoteSummaries.size(), "remoteSummaries");

                    for (CloudParticipant participant : remoteParticipants) {
                        int id = participant.getId();
                        if (id > 0) {
                            commands.add("delete from participants where id = " + id + ";");
                        }
                    }
                    Log2.warnDetail(TAG, "generateDeleteScript", remoteParticipants.size(), "remoteParticipants");

                    for (CloudWorkout workout : remoteWorkouts) {
                        int id = workout.getId();
                        if (id > 0) {
                            commands.add("delete from workouts where id = " + id + ";");
                        }
                    }
                    Log2.warnDetail(TAG, "generateDeleteScript", remoteWorkouts.size(), "remoteWorkouts");

                    FileUtils.writeLines(new File("/sdcard/" + TAG + ".delete.txt"), commands);

                    return null;
                }
            }.start(new Void[0]);
        }

        // Logs each action, then dispatches it. ADOPT_ORPHANS calls adoptOrphansAndSync with
        // syncAfter false, so no sync follows the adoption. Actions not listed fall through and do
        // nothing.
        @Override
        @SuppressLint("StaticFieldLeak")
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warnValue(TAG, "onReceive", action);
            switch (action) {
                case ACTION_ADOPT_ORPHANS:
                    adoptOrphansAndSync(false, "ADB ADOPT_ORPHANS");
                    break;
                case ACTION_GENERATE_DELETE_SCRIPT:
                    generateDeleteScript();
                    break;
            }
        }

        // This list must match the switch in onIntentReceived; an action missing here is never
        // delivered to the receiver.
        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_ADOPT_ORPHANS);
            filter.addAction(ACTION_GENERATE_DELETE_SCRIPT);
        }
    };

    //
    // SimpleListener
    //

    @Override
    protected void onStart3() {
        super.onStart3();

        Context context = getContext();

        // Each attach here is paired with a detach in onStop. All four listeners use the manager's
        // context and start requesting syncs only after this point.
        sessionListener.attach(context);
        summaryListener.attach(context);
        transferStateListener.attach(context);
        receiver.attach(context);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Detaches the same four listeners that onStart3 attached, after the base class has
        // stopped.
        sessionListener.detach();
        summaryListener.detach();
        transferStateListener.detach();
        receiver.detach();
    }

    //
    // CloudListener
    //

    @Override
    protected void onCloudIdChanged(boolean loggedIn) {
        // On log-in, orphaned records are adopted with syncAfter true, so their query callbacks
        // request the syncs. isSyncOnCloudLogOnEnabled returns false for this manager.
        super.onCloudIdChanged(loggedIn);
        if (loggedIn) {
            adoptOrphansAndSync(true, "cloud log on");
        }
    }

    @Override
    public void resetLastSyncTimes() {
        super.resetLastSyncTimes();
    }

    //
    // Confirm user is assigned to summary
    //

    private static void checkAssignUserToSummary(@NonNull WorkoutId workoutId) {

        // With no logged-in user the summary is left alone.
        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            return;
        }

        Log2.trace(TAG, ">> StdPeriodDao queryWorkout in checkAssignUserToSummary");
        // When the summary loads, it receives the user's server id and is committed immediately
        // with origin TAG, so summaryListener ignores this change. A null load is only logged.
        StdPeriodDao.observeWorkout(workoutId, new StdPeriodDao.PeriodCallback() {

            @Override
            public void onLoad(@Nullable StdPeriodDao summary) {
                Log2.verboseOrError(TAG, (summary != null), "<< StdPeriodDao onPreComplete in checkAssignUserToSummary", summary);
                if (summary == null) {
                    return;
                }
                summary.setUserCloudId(cloudId.getServerId());
                summary.commitNow(TAG);
            }
        });
    }

    /**
     * Removes, in place through the iterator, each summary whose workout transfer is not complete.
     * It mutates the caller's list and returns nothing. For example, [A complete, B downloading]
     * becomes [A].
     */
    private static void filterOnlyCompleteSummaries(@NonNull List<StdPeriodDao> summaries) {
        WorkoutTransferStateManager wtsm = WorkoutTransferStateManager.getInstance();
        Iterator<StdPeriodDao> itr = summaries.iterator();
        while (itr.hasNext()) {
            StdPeriodDao summary = itr.next();
            if (!wtsm.isTransferComplete(summary.getWorkoutId())) {
                Log2.errorDetail(TAG, "filterOnlyCompleteSummaries removing", summary);
                itr.remove();
            }
        }
    }

    /**
     * Gives the local side of syncSummaries: the user's summaries updated since sinceMs, minus
     * those still mid-transfer.
     */
    @NonNull
    @WorkerThread
    private static List<StdPeriodDao> loadSummaries(@NonNull CloudId cloudId, long sinceMs) {
        List<StdPeriodDao> result = StdPeriodDao.queryUserWorkoutsUpdatedSince(cloudId, sinceMs);
        filterOnlyCompleteSummaries(result);
        return result;
    }

    /**
     * Looks up the local summary by the remote summary's id first. If that fails, it falls back to
     * the WorkoutId the remote summary carries. On a fallback hit, the remote id is written onto
     * that row and committed with version 1, so the next lookup by cloud id finds it directly.
     * Returns null when neither lookup matches or the remote summary has no WorkoutId.
     */
    @Nullable
    @WorkerThread
    private StdPeriodDao queryLocalSummary(@NonNull CloudSummary remoteSummary) {
        int cloudId = remoteSummary.getId();
        StdPeriodDao result = StdPeriodDao.queryWorkoutByCloudId(cloudId);

        if (result == null) {

            WorkoutId workoutId = remoteSummary.getStdWorkoutId();

            if (workoutId != null) {
                result = StdPeriodDao.queryWorkoutOf(workoutId);

                if (result != null) {
                    Log2.info(TAG, "queryLocalSummary duplicate found", workoutId);
                    result.setSummaryCloudId(cloudId);
                    result.commit(1L, getLogTag());
                }
            }
        }

        return result;
    }

    /**
     * Looks up the local upload by its cloud id first. If none is found, it scans local uploads
     * for the same summary cloud id; each one with the same share site id gets the remote id and
     * is committed. If several match, all are updated and the last one is returned. A null list
     * from the summary query returns null. allowDupIdUpdate is passed through to both queries.
     */
    @Nullable
    @WorkerThread
    private CloudWorkoutUploadDao queryLocalUpload(@NonNull CloudWorkoutUpload remoteUpload, boolean allowDupIdUpdate) {
        int objectCloudId = remoteUpload.getId();
        CloudWorkoutUploadDao result = CloudWorkoutUploadDao.queryByWorkoutUploadCloudId(objectCloudId, allowDupIdUpdate);

        if (result == null) {
            List<CloudWorkoutUploadDao> localUploads = CloudWorkoutUploadDao.queryBySummaryCloudId(remoteUpload.getWorkoutSummaryId(), allowDupIdUpdate);
            if (localUploads == null) {
                return null;
            }

            for (CloudWorkoutUploadDao localUpload : localUploads) {
                if (remoteUpload.getShareSiteId() == localUpload.getShareSiteId()) {
                    Log2.errorArgs(TAG, "queryLocalUploads duplicate found", objectCloudId, localUpload.getObjectCloudId());
                    localUpload.setObjectCloudId(objectCloudId);
                    localUpload.commit(0L, getLogTag());
                    result = localUpload;
                }
            }
        }

        return result;
    }

    /**
     * Looks up by cloud id, then by workout token. A token match has the remote id copied onto it
     * and is committed with version 0, linking the duplicate so later lookups by cloud id succeed.
     */
    @Nullable
    @WorkerThread
    private CloudWorkoutDao queryLocalWorkout(@NonNull CloudWorkout remoteWorkout) {
        int objectCloudId = remoteWorkout.getId();
        CloudWorkoutDao result = CloudWorkoutDao.findByCloudId(objectCloudId);

        if (result == null) {

            String workoutToken = remoteWorkout.getWorkoutToken();
            result = CloudWorkoutDao.findByWorkoutToken(workoutToken);

            if (result != null) {
                Log2.info(TAG, "queryLocalWorkout duplicate found", workoutToken);
                result.setObjectCloudId(objectCloudId);
                result.commit(0L, getLogTag());
            }
        }

        return result;
    }

    /**
     * Create any missing workouts/participants for locally synced summaries.
     */
    @WorkerThread
    private static void resolveLocalObjects(@NonNull CloudId cloudId) {
        ThreadChecker.assertNotOnMainThread();

        // Starts from the user's summaries without a participant, keeping only those whose
        // transfer is complete. The list is mutated below, so the filtering has to happen first.
        List<StdPeriodDao> summaries = StdPeriodDao.queryWorkoutsNoParticipant(cloudId, false);
        filterOnlyCompleteSummaries(summaries);

        Log2.verboseDetail(TAG, "resolveLocalObjects", summaries.size(), "complete user summaries with no participant");

        // Also gathers the summary of every participant listed for the user. Participants with no
        // summary are only logged.
        List<CloudParticipantDao> participants = CloudParticipantDao.listByUser(cloudId);

        Log2.verboseDetail(TAG, "resolveLocalObjects", participants.size(), "user participants with no workout");

        for (CloudParticipantDao participant : participants) {
            StdPeriodDao summary = StdPeriodDao.queryWorkoutWithParticipant(participant.getId());
            if (summary != null) {
                summaries.add(summary);
            } else {
                Log2.errorDetail(TAG, "resolveLocalObjects no summary for", participant);
            }
        }

        // totalTimeMs starts as an uptime reading and is later overwritten with the elapsed time
        // in milliseconds.
        long totalTimeMs = TimePeriod.upTimeMs();
        int participantsCreated = 0;
        int workoutsCreated = 0;

        Log2.verboseDetail(TAG, "resolveLocalObjects", summaries.size(), "summaries to resolve");
        // For each summary, it finds the participant by db id and that participant's workout. It
        // creates the workout first when missing, because a new participant is built from a
        // workout. Then it creates the participant when missing and stores its id on the summary.
        // For example, a summary with neither row gives workoutsCreated=1 and
        // participantsCreated=1. Commits use version -1 and a TAG-suffixed origin, which
        // summaryListener skips.
        for (StdPeriodDao summary : summaries) {

            CloudParticipantDao participant = CloudParticipantDao.findByDbId(summary.getParticipantDbId());
            CloudWorkoutDao workout = (participant != null) ? CloudWorkoutDao.findById(participant.getWorkoutDbId()) : null;

            if (workout == null) {
                workout = CloudWorkoutDao.newForUser(cloudId);
                workout.copyFromWorkout(summary);
                workout.commit(-1L, TAG + "-resolveLocalObjects");
                Log2.debugObject(TAG, "resolveLocalObjects", workout, "created for", summary);
                workoutsCreated++;
            }

            if (participant == null) {
                participant = CloudParticipantDao.fromWorkout(workout);
                participant.commit(-1L, TAG + "-resolveLocalObjects");
                Log2.debugObject(TAG, "resolveLocalObjects", participant, "created for", summary);

                summary.setParticipantDbId(participant.getId());
                summary.commitNow(TAG + "-resolveLocalObjects");
                participantsCreated++;
            }
        }

        Log2.verbose(TAG, "resolveLocalObjects participantsCreated=" + participantsCreated, "workoutsCreated=" + workoutsCreated);

        totalTimeMs = TimePeriod.msSince(totalTimeMs);
        Log2.debugSummary(TAG, "resolveLocalObjects", summaries.size(), "summaries took", totalTimeMs, "ms");
    }

    /**
     * For each pending upload of the user, it turns the workout token into a WorkoutId, finds the
     * local summary and copies that summary's cloud id onto the upload. It returns true if at
     * least one upload changed, which tells syncWorkoutUploads to reload its list. Uploads with a
     * null token, an unparseable token, no summary, or a summary without a cloud id are skipped
     * and kept for a later pass.
     */
    @WorkerThread
    private static boolean resolveLocalWorkoutUploadObjects(@NonNull CloudId cloudId) {
        ThreadChecker.assertNotOnMainThread();

        long totalTimeMs = TimePeriod.upTimeMs();

        int workoutUploadsUpdated = 0;

        List<CloudWorkoutUploadDao> workoutsUploads = CloudWorkoutUploadDao.queryPendingByCloudId(cloudId);
        Log2.verbose(TAG, "resolveLocalWorkoutUploadObjects", workoutsUploads.size());

        for (CloudWorkoutUploadDao workoutUpload : workoutsUploads) {
            Log2.verbose(TAG, "resolveLocalWorkoutUploadObjects", workoutUpload);

            String workoutToken = workoutUpload.getWorkoutToken();
            if (workoutToken == null) {
                Log2.infoMessage(TAG, "resolveLocalWorkoutUploadObjects workoutToken is null");
                continue;
            }
            WorkoutId stdWorkoutId = WorkoutId.fromCloudSummaryToken(workoutToken);
            if (stdWorkoutId == null) {
                Log2.errorValue(TAG, "resolveLocalWorkoutUploadObjects stdWorkoutId is null for", workoutToken);
                continue;
            }
            StdPeriodDao summaryDao = StdPeriodDao.queryWorkoutOf(stdWorkoutId);
            if (summaryDao == null) {
                Log2.errorValue(TAG, "resolveLocalWorkoutUploadObjects summary is null for", stdWorkoutId);
                continue;
            }

            // Within this class, a summary gets its cloud id from queryLocalSummary or from a
            // successful push in syncSummaries. performSync runs syncWorkoutUploads after
            // syncSummaries, so summaries pushed in the same pass already have an id here.
            int cloudSummaryId = summaryDao.getSummaryCloudId();
            if (cloudSummaryId <= 0) {
                Log2.infoMessage(TAG, "resolveLocalWorkoutUploadObjects cloudSummaryId is not set");
                continue;
            }

            workoutUpload.setWorkoutSummaryId(cloudSummaryId);
            workoutUpload.commit(-1L, TAG + "-resolveLocalWorkoutUploadObjects");
            workoutUploadsUpdated++;
        }

        totalTimeMs = TimePeriod.msSince(totalTimeMs);
        Log2.verboseDetail(TAG, "resolveLocalWorkoutUploadObjects workoutUploadsUpdated=" + workoutUploadsUpdated + " took", totalTimeMs, "ms");
        return workoutUploadsUpdated > 0;
    }

    /**
     * The return value is the largest remote timestamp across all four lists, not a count. Each
     * list is folded through getLatestTimeMs starting from 0, so all lists empty gives 0.
     */
    private static long countRemoteRecords(@NonNull List<CloudWorkout> remoteWorkouts,
                                           @NonNull List<CloudParticipant> remoteParticipants,
                                           @NonNull List<CloudSummary> remoteSummaries,
                                           @NonNull List<CloudWorkoutUpload> remoteUploads) {

        // Worked case: newest workout 1000, no participants, newest summary 1500, newest upload
        // 1200; the result is 1500.
        long remoteVersionTimeMs = 0;

        remoteVersionTimeMs = getLatestTimeMs(remoteVersionTimeMs, remoteWorkouts);
        remoteVersionTimeMs = getLatestTimeMs(remoteVersionTimeMs, remoteParticipants);
        remoteVersionTimeMs = getLatestTimeMs(remoteVersionTimeMs, remoteSummaries);
        remoteVersionTimeMs = getLatestTimeMs(remoteVersionTimeMs, remoteUploads);

        return remoteVersionTimeMs;
    }

    /**
     * Runs in two phases. The pull phase decides an action per remote participant and may write
     * local rows. The push phase then sends every local participant still in the list, which
     * starts as the user's participants changed since the last sync. It returns false when a
     * non-ignored send fails, a pulled participant has no local workout, or the network drops.
     */
    @WorkerThread
    private boolean syncParticipants(@NonNull CloudId cloudId,
                                     @NonNull List<CloudParticipantDao> localParticipants,
                                     @NonNull List<CloudParticipant> remoteParticipants,
                                     @NonNull CloudWorkoutSyncEvent event) {

        Log2.debugSummary(TAG, "syncParticipants syncing", localParticipants.size(), "localParticipants", remoteParticipants.size(), "remoteParticipants");

        boolean result = true;
        int participantsResult = 0;

        final String logTag = getLogTag();

        for (CloudParticipant remoteParticipant : remoteParticipants) {

            CloudParticipantDao localParticipant = CloudParticipantDao.findByParticipantId(remoteParticipant.getId());

            int syncAction = getParticipantSyncAction(localParticipant, remoteParticipant);
            Log2.verboseDetail(TAG, "syncParticipants syncAction=" + SyncResult.nameOf(syncAction), localParticipant, remoteParticipant);

            switch (syncAction) {

                case 1:
                case 2:
                case 3:
                case 10:
                    removeSameId(localParticipant, localParticipants);
                    // removeSameId followed by add queues this row for the push loop below without
                    // listing it twice.
                    localParticipants.add(localParticipant);
                    break;
                case 0:
                case 8:
                case 9:
                case 11:
                case 12:
                    if (localParticipant != null) {
                        // Rows that need no send are taken out of the push list, so they are not
                        // sent back to the cloud.
                        removeSameId(localParticipant, localParticipants);
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:

                    // With no local row for this participant id, the participant is attached to
                    // the local workout carrying the remote workout's cloud id. If that workout is
                    // not present locally, the participant is skipped and the step fails. This is
                    // why performSync runs syncWorkouts first.
                    if (localParticipant == null) {
                        CloudWorkoutDao localWorkout = CloudWorkoutDao.findByCloudId(remoteParticipant.getWorkoutId());
                        if (localWorkout == null) {
                            Log2.errorDetail(TAG, "syncParticipants no localWorkout for", remoteParticipant);
                            result = false;
                            continue;
                        }

                        localParticipant = CloudParticipantDao.findByWorkoutDbId(localWorkout.getId());
                        // When the check passes, the participant already linked to that workout is
                        // reused; otherwise a new one is built from the workout.
                        if (localParticipant != null && localParticipant.getUserCloudId() == remoteParticipant.getOwnerVersion()) {
                            Log2.info(TAG, "syncParticipants duplicate found", localParticipant);
                        } else {
                            localParticipant = CloudParticipantDao.fromWorkout(localWorkout);
                        }
                    }
                    // The remote id and data are stored, the row is committed with the remote
                    // version, and it is dropped from the push list so it is not sent straight
                    // back.
                    localParticipant.updateCloudId(remoteParticipant);
                    localParticipant.commit(remoteParticipant.getVersion(), logTag);
                    removeSameId(localParticipant, localParticipants);
                    Log2.verbose(TAG, "syncParticipants localParticipant created/updated", localParticipant);
                    break;
                default:
                    break;
            }
        }

        Log2.verboseDetail(TAG, "syncParticipants sending", localParticipants.size(), "localParticipants");

        // Stops at the first network loss (code 3). A failed send increments the counter under
        // FAILED_PARTICIPANTS_PREFIX + row id. Below 5 it fails the step with code 1; at 5 or more
        // it is reported and code 2 is recorded. For example, a fourth failure fails the step,
        // while a fifth leaves it successful. A successful send stores the returned cloud id and
        // version.
        for (CloudParticipantDao localParticipant : localParticipants) {

            if (!NetworkUtils.isOnline(getContext())) {
                Log2.warn(TAG, "syncParticipants pushing - network lost, bailing on operation");
                participantsResult = 3;
                result = false;
                break;
            }

            Log2.verbose(TAG, "syncParticipants sending", localParticipant);

            CloudJsonObject sentParticipant = CloudParticipant.sendParticipant(cloudId, localParticipant);

            if (sentParticipant == null) {
                boolean ignoreFailure = incrementFailCount(FAILED_PARTICIPANTS_PREFIX + localParticipant.getId()) >= 5;
                Log2.errorArgs(TAG, "syncParticipants send FAILED", localParticipant, "ignoreFailure=" + ignoreFailure);

                if (!ignoreFailure) {
                    participantsResult = 1;
                    result = false;
                } else {
                    String errorMessage = TAG + " syncParticipants " + CloudWorkoutSyncEvent.ParticipantsResult.toName(participantsResult);
                    StdAnalyticsManager.trackErrorWithReason(errorMessage, null);
                    participantsResult = 2;
                }

            } else {
                Log2.verbose(TAG, "syncParticipants send OK", sentParticipant);
                localParticipant.setObjectCloudId(sentParticipant.getId());
                localParticipant.commit(sentParticipant.getVersion(), logTag);
            }
        }

        // The event receives the overall flag and the code that was set last, so a later code
        // overwrites an earlier one.
        event.setParticipantsResult(result, participantsResult);
        return result;
    }


    @WorkerThread
    private boolean syncSummaries(@NonNull CloudId cloudId,
                                  @NonNull List<StdPeriodDao> localSummaries,
                                  @NonNull List<CloudSummary> remoteSummaries,
                                  @NonNull final CloudWorkoutSyncEvent event) {

        // Without a FIT directory the step returns false before touching the event or any record.
        final File fitFileDir = FileManager.getInstance().getFitDir();
        if (fitFileDir == null) {
            Log2.error(TAG, "syncSummaries FS error");
            return false;
        }

        Log2.debugSummary(TAG, "syncSummaries syncing", localSummaries.size(), "localSummaries", remoteSummaries.size(), "remoteSummaries");

        boolean overallResult = true;
        int summariesPushResult = 0;
        int summariesPullResult = 0;

        // Pulling checks the network before each remote summary, because pulls may download files;
        // a loss stops the loop with pull code 7.
        for (CloudSummary remoteSummary : remoteSummaries) {

            if (!NetworkUtils.isOnline(getContext())) {
                Log2.warn(TAG, "syncSummaries pulling - network lost, bailing on operation");
                overallResult = false;
                summariesPullResult = 7;
                break;
            }

            StdPeriodDao localSummary = queryLocalSummary(remoteSummary);

            int syncAction = getSummarySyncAction(localSummary, remoteSummary);
            String syncActionName = SyncResult.nameOf(syncAction);
            Log2.verboseDetail(TAG, "syncSummaries syncAction=" + syncActionName, localSummary, remoteSummary);

            switch (syncAction) {

                // Both sides agree. If the local state for transfer type 2 is not COMPLETE, it is
                // forced to COMPLETE so the workout does not stay marked unfinished. The row is
                // then dropped from the push list.
                case 0:
                    if (localSummary != null) {

                        WorkoutTransferStateManager wtsm = WorkoutTransferStateManager.getInstance();
                        WorkoutId stdWorkoutId = localSummary.getWorkoutId();

                        TransferState localTrackState = wtsm.getTransferState(stdWorkoutId, 2);
                        if (localTrackState != TransferState.COMPLETE) {
                            Log2.info(TAG, "syncSummaries Cloud state mismatch setting COMPLETE for", stdWorkoutId);
                            wtsm.setTransferState(stdWorkoutId, TransferState.COMPLETE, 2);
                        }
                    }
                    event.incrementSyncNone();
                    if (localSummary != null) {
                        removeSameId(localSummary, localSummaries);
                    }
                    break;

                // A pull needs a WorkoutId and a local participant, which syncParticipants pulled
                // earlier in this pass. If either is missing, the pull code is set to 1 or 2 and
                // the summary is skipped with continue; overallResult is not changed on that path.
                case 4:
                case 5:
                case 6:
                case 7: {

                    event.incrementSyncPull();

                    WorkoutId stdWorkoutId = remoteSummary.getStdWorkoutId();
                    if (stdWorkoutId == null) {
                        Log2.errorArgs(TAG, "syncSummaries no stdWorkoutId", remoteSummary, syncActionName);
                        summariesPullResult = 1;
                        continue;
                    }

                    CloudParticipantDao localParticipant = CloudParticipantDao.findByParticipantId(remoteSummary.getParticipantId());
                    if (localParticipant == null) {
                        Log2.errorArgs(TAG, "syncSummaries no localParticipant", remoteSummary, syncActionName);
                        summariesPullResult = 2;
                        continue;
                    }

                    // Lets transferProvider report 100 for this workout while its FIT downloads
                    // and decodes.
                    activeWorkoutId.set(stdWorkoutId);
                    NetResult fitDownloadResult = null;

                    if (localSummary == null) {
                        // A remote summary with no local row gets a new local summary for this
                        // user, created with the remote start time.
                        localSummary = StdPeriodDao.createWorkout(cloudId, stdWorkoutId, remoteSummary.getStartedAt());
                    }

                    // Mark as incomplete whilst downloading
                    localSummary.setTransferState(TransferState.INCOMPLETE, 2);

                    // Deleted remote summaries are copied without a download. fitDownloadResult
                    // then stays null, so all the FIT checks below are skipped and the pull counts
                    // as a success.
                    if (!remoteSummary.isDeleted()) {
                        Log2.verbose(TAG, "syncSummaries downloading FIT", remoteSummary);
                        fitDownloadResult = remoteSummary.downloadFit(fitFileDir);
                        Log2.verboseOrError(TAG, fitDownloadResult.isSuccessful(), "syncSummaries download FIT result", fitDownloadResult);
                    } else {
                        Log2.verbose(TAG, "syncSummaries remoteSummary deleted, skipping download", remoteSummary);
                    }

                    // The cloud fields and the participant link are committed before the FIT is
                    // checked, so the row exists with the remote version even if the download or
                    // decode fails.
                    localSummary.copyFromCloud(remoteSummary, localParticipant.getId());
                    localSummary.commit(remoteSummary.getVersion(), getLogTag());

                    boolean overallResult2 = true;
                    // Outcomes after a download: failed download (code 3, and any partial file
                    // found here is deleted); downloaded but not found on disk (code 5); decode
                    // failed (code 4); decoded, in which case commitPeriods stores the periods
                    // read from the file with the remote version.
                    FitFile stdFitFile = FitFile.queryFirstByKey(fitFileDir, stdWorkoutId);

                    if (fitDownloadResult != null) {
                        // Downloaded a new fit file
                        if (!fitDownloadResult.isSuccessful()) {
                            Log2.errorDetail(TAG, "syncSummaries FIT download FAILED", fitDownloadResult);
                            if (stdFitFile != null) {
                                boolean deleteResult = stdFitFile.getFile().delete();
                                Log2.warnValue(TAG, "syncSummaries fit file download FAILED, delete partial=", deleteResult);
                            }
                            overallResult2 = false;
                            summariesPullResult = 3;
                        } else if (stdFitFile == null) {
                            Log2.errorDetail(TAG, "syncSummaries FAILED to find FIT", stdWorkoutId);
                            overallResult2 = false;
                            summariesPullResult = 5;
                        } else {
                            Log2.infoMessage(TAG, "syncSummaries decoding FIT");
                            WorkoutFit result = WorkoutFit.decodeFile(stdFitFile);
                            if (result == null) {
                                Log2.error(TAG, "syncSummaries decodeSync FAILED");
                                overallResult2 = false;
                                summariesPullResult = 4;
                            } else {
                                Log2.infoMessage(TAG, "syncSummaries decodeSync OK, populating summaries for workouts, sessions, laps, intervals");
                                StdPeriodDao.commitPeriods(result, remoteSummary.getVersion(), getLogTag());
                            }
                        }
                    }

                    // On success the state becomes COMPLETE and a part-complete broadcast goes out
                    // with origin TAG, which transferStateListener ignores. On failure the shared
                    // summary counter is incremented: below 5 the step fails, at 5 or more it is
                    // reported with pull code 6. In both failure cases the state is set to FAILED.
                    if (overallResult2) {
                        localSummary.setTransferState(TransferState.COMPLETE, 2);
                        localSummary.broadcastPartComplete(true, TAG, 2);
                    } else {
                        boolean ignoreFailure = incrementFailCount(FAILED_SUMMARIES_PREFIX + stdWorkoutId) >= 5;
                        Log2.errorArgs(TAG, "syncSummaries pull failed", stdWorkoutId, "ignoreFailure=" + ignoreFailure);

                        if (!ignoreFailure) {
                            overallResult = false;
                        } else {
                            String errorMessage = TAG + " syncSummaries " + CloudWorkoutSyncEvent.SummaryPullResult.toName(summariesPullResult);
                            StdAnalyticsManager.trackErrorWithReason(errorMessage, null);
                            summariesPullResult = 6;
                        }
                        localSummary.setTransferState(TransferState.FAILED, 2);
                    }

                    // Removing the just-pulled summary from the push list keeps it from being sent
                    // back to the cloud in this pass.
                    removeSameId(localSummary, localSummaries);
                    Log2.verbose(TAG, "syncSummaries localSummary created/updated", localSummary);
                    break;
                }

                case 1:
                case 2:
                case 3:
                case 10:
                    // getSummarySyncAction returns these codes only when a local summary exists,
                    // so localSummary is non-null here. It is queued for the push loop exactly
                    // once.
                    event.incrementSyncPush();
                    removeSameId(localSummary, localSummaries);
                    localSummaries.add(localSummary);
                    break;

                case 8:
                case 9:
                case 11:
                case 12:
                    // No transfer is needed. Code 8 can arrive with only a remote summary, hence
                    // the null check.
                    event.incrementSyncNone();
                    if (localSummary != null) {
                        removeSameId(localSummary, localSummaries);
                    }
                    break;

                default:
                    break;
            }
        }

        Log2.verboseDetail(TAG, "syncSummaries sending", localSummaries.size(), "localSummaries");

        // The push list now holds the loaded summaries that had no remote match, plus the ones
        // queued above. Each pass checks the network first (code 9 on loss) and points
        // activeWorkoutId at the summary being sent.
        for (StdPeriodDao localSummary : localSummaries) {

            if (!NetworkUtils.isOnline(getContext())) {
                Log2.warn(TAG, "syncSummaries pushing - network lost, bailing on operation");
                summariesPushResult = 9;
                overallResult = false;
                break;
            }

            boolean overallResult2;

            localSummary.commitAsync();

            WorkoutId stdWorkoutId = localSummary.getWorkoutId();
            activeWorkoutId.set(stdWorkoutId);

            // A deleted summary that never received a cloud id (0) needs no call. Otherwise
            // deleteFromCloud returns a time: a positive value means success and is used as the
            // commit version. Zero or less counts as a failure (code 3, or 4 once ignored).
            if (localSummary.isDeleted()) {
                int summaryCloudId = localSummary.getSummaryCloudId();
                if (summaryCloudId == 0) {
                    Log2.verbose(TAG, "syncSummaries nothing to delete", localSummary);
                    overallResult2 = true;
                } else {
                    Log2.verbose(TAG, "syncSummaries deleting", localSummary);
                    long deleteTimeMs = CloudSummary.deleteFromCloud(cloudId, summaryCloudId);

                    if (deleteTimeMs > 0) {
                        overallResult2 = true;
                        Log2.debugObject(TAG, "syncSummaries delete OK", localSummary, deleteTimeMs, CloudJsonObject.formatTime(deleteTimeMs));
                        localSummary.commit(deleteTimeMs, getLogTag());
                        localSummary.setTransferState(TransferState.COMPLETE, 2);
                    } else {
                        boolean ignoreFailure = incrementFailCount(FAILED_SUMMARIES_PREFIX + stdWorkoutId) >= 5;
                        Log2.errorArgs(TAG, "syncSummaries delete FAILED", localSummary, "ignoreFailure=" + ignoreFailure);

                        overallResult2 = ignoreFailure;
                        if (!overallResult2) {
                            summariesPushResult = 3;
                        } else {
                            String errorMessage = TAG + " syncSummaries " + CloudWorkoutSyncEvent.SummaryPushResult.toName(summariesPushResult);
                            StdAnalyticsManager.trackErrorWithReason(errorMessage, null);
                            summariesPushResult = 4;
                        }
                        localSummary.setTransferState(TransferState.FAILED, 2);
                    }
                }
            } else {
                Log2.verbose(TAG, "syncSummaries sending", localSummary);

                // The returned id and version are stored before the FIT upload, so a later upload
                // failure still leaves the summary linked to its cloud record.
                CloudSummary sentSummary = CloudSummary.createSummary(cloudId, localSummary);

                if (sentSummary == null) {
                    boolean ignoreFailure = incrementFailCount(FAILED_SUMMARIES_PREFIX + stdWorkoutId) >= 5;
                    Log2.errorArgs(TAG, "syncSummaries send FAILED", localSummary, "ignoreFailure=" + ignoreFailure);

                    overallResult2 = ignoreFailure;
                    if (!overallResult2) {
                        summariesPushResult = 1;
                    } else {
                        String errorMessage = TAG + " syncSummaries " + CloudWorkoutSyncEvent.SummaryPushResult.toName(summariesPushResult);
                        StdAnalyticsManager.trackErrorWithReason(errorMessage, null);
                        summariesPushResult = 2;
                    }
                    localSummary.setTransferState(TransferState.FAILED, 2);
                } else {
                    Log2.verbose(TAG, "syncSummaries send OK", sentSummary);
                    overallResult2 = true;
                    localSummary.setSummaryCloudId(sentSummary.getId());
                    localSummary.commit(sentSummary.getVersion(), getLogTag());

                    FitFile stdFitFile = FitFile.queryFirstByKey(fitFileDir, stdWorkoutId);

                    if (stdFitFile != null) {

                        NetResult uploadResult = null;

                        long startTimeMs = TimePeriod.upTimeMs();
                        // validate returns 0 for a valid file. An invalid file is registered with
                        // AppLogSyncManager for log upload, tagged with the failure text and the
                        // result name, user server id and summary id. The app-id-based prefix
                        // becomes the base file name.
                        int fitFileValidity = FitFile.validate(stdFitFile);
                        long validityTimeMs = TimePeriod.upTimeMs() - startTimeMs;
                        Log2.debugDetail(TAG, "validateSync result=", fitFileValidity, "took", validityTimeMs);

                        boolean validData = fitFileValidity == 0;

                        if (!validData) {
                            Log2.error(TAG, "syncSummaries Fit file push failed");
                            String baseFilename = CruxWahooProductTypeApp.getLogFileNamePrefix(StdDeviceIdManager.getInstance().getAppId());

                            // Upload failed file
                            TimeInstant registrationTime = TimeInstant.now();

                            Set<String> meta = new HashSet<>();

                            meta.add("CLOUD_FIT_FILE_PUSH_FAIL");
                            meta.add(CruxFitTool.CruxFitToolResult.toString(fitFileValidity));
                            meta.add(String.valueOf(cloudId.getServerId()));
                            meta.add(String.valueOf(localSummary.getSummaryCloudId()));

                            AppLogSyncManager.getInstance().registerLogUpload(stdFitFile.getFile(), baseFilename, registrationTime, meta, false);
                        }

                        boolean uploadOk;
                        // Only a valid file is uploaded, and only result code 0 counts as success.
                        if (validData) {
                            Log2.verbose(TAG, "syncSummaries uploading fit", sentSummary);
                            uploadResult = sentSummary.uploadFit(stdFitFile);
                            uploadOk = (uploadResult.getCode() == 0);
                        } else {
                            uploadOk = false;
                        }

                        if (uploadOk) {
                            localSummary.setTransferState(TransferState.COMPLETE, 2);
                        } else {
                            boolean ignoreFailure;
                            // An invalid file is treated as an ignored failure straight away,
                            // without touching the counter, so a bad file never fails the step.
                            // For example, a validate result of 3 gives ignoreFailure true and
                            // push code 8. A valid file that fails to upload increments the
                            // counter and fails the step until the count reaches 5.
                            if (!validData || incrementFailCount(FAILED_SUMMARIES_PREFIX + stdWorkoutId) >= 5) {
                                ignoreFailure = true;
                            } else {
                                ignoreFailure = false;
                            }
                            Log2.errorArgs(TAG, "syncSummaries upload FAILED", stdWorkoutId, "ignoreFailure=" + ignoreFailure);

                            overallResult2 = ignoreFailure;
                            if (!overallResult2) {
                                summariesPushResult = 7;
                            } else {
                                String errorMessage = TAG + " syncSummaries " + CloudWorkoutSyncEvent.SummaryPushResult.toName(summariesPushResult);
                                StdAnalyticsManager.trackErrorWithReason(errorMessage, null);
                                summariesPushResult = 8;
                            }
                            localSummary.setTransferState(TransferState.FAILED, 2);
                        }

                        Log2.verboseOrErrorDetail(TAG, uploadOk, "syncSummaries upload", uploadResult, stdWorkoutId.toString());
                    } else {
                        // A summary that was sent but has no FIT file on disk counts as a failure:
                        // code 5 while it is below the limit, code 6 once it is ignored.
                        boolean ignoreFailure = incrementFailCount(FAILED_SUMMARIES_PREFIX + stdWorkoutId) >= 5;
                        Log2.errorArgs(TAG, "syncSummaries no stdFitFile", localSummary, "ignoreFailure=" + ignoreFailure);
                        overallResult2 = ignoreFailure;
                        if (!overallResult2) {
                            summariesPushResult = 5;
                        } else {
                            String errorMessage = TAG + " syncSummaries " + CloudWorkoutSyncEvent.SummaryPushResult.toName(summariesPushResult);
                            StdAnalyticsManager.trackErrorWithReason(errorMessage, null);
                            summariesPushResult = 6;
                        }
                        localSummary.setTransferState(TransferState.FAILED, 2);
                    }
                }
            }

            // Once any summary has failed without being ignored, overallResult stays false for the
            // rest of the loop.
            overallResult = overallResult && overallResult2;
        }

        // Clearing activeWorkoutId makes getProgressPercent return -1 for every workout after the
        // step. The early return for a missing FIT directory never sets it.
        activeWorkoutId.set(null);
        event.setSummariesResult(overallResult, summariesPullResult, summariesPushResult);
        return overallResult;
    }

    @WorkerThread
    private boolean syncWorkoutUploads(@NonNull CloudId cloudId,
                                       long rangeCheckTimeMs,
                                       @NonNull List<CloudWorkoutUploadDao> localWorkoutUploads,
                                       @NonNull List<CloudWorkoutUpload> remoteWorkoutUploads,
                                       @NonNull CloudWorkoutSyncEvent event) {

        boolean result = true;
        int uploadsResult = 0;

        // If any pending upload was just relinked to a summary id, the list passed in is replaced
        // by a fresh query using rangeCheckTimeMs, which performSync passes as the last sync time.
        if (resolveLocalWorkoutUploadObjects(cloudId)) {
            localWorkoutUploads = CloudWorkoutUploadDao.queryByCloudIdAndStartTime(cloudId, rangeCheckTimeMs);
        }

        Log2.debugSummary(TAG, "syncWorkoutUploads syncing", localWorkoutUploads.size(), "localWorkoutUploads", remoteWorkoutUploads.size(), "remoteWorkoutUploads");

        final String logTag = getLogTag();

        for (CloudWorkoutUpload remoteWorkoutUpload : remoteWorkoutUploads) {

            // The first lookup uses allowDupIdUpdate false. Only pull actions with no match retry
            // with true, and then create a new row for the user if still nothing is found.
            CloudWorkoutUploadDao localWorkoutUpload = queryLocalUpload(remoteWorkoutUpload, false);

            int syncAction = getParticipantSyncAction(localWorkoutUpload, remoteWorkoutUpload);
            Log2.verboseDetail(TAG, "syncWorkoutUploads syncAction=" + SyncResult.nameOf(syncAction), localWorkoutUpload, remoteWorkoutUpload);

            switch (syncAction) {

                case 1:
                case 2:
                case 3:
                case 10:
                    removeSameId(localWorkoutUpload, localWorkoutUploads);
                    localWorkoutUploads.add(localWorkoutUpload);
                    break;
                case 0:
                case 8:
                case 9:
                case 11:
                case 12:
                    if (localWorkoutUpload != null) {
                        removeSameId(localWorkoutUpload, localWorkoutUploads);
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:

                    if (localWorkoutUpload == null) {

                        localWorkoutUpload = queryLocalUpload(remoteWorkoutUpload, true);
                        if (localWorkoutUpload == null) {
                            localWorkoutUpload = CloudWorkoutUploadDao.createFromCloudId(cloudId);
                        }
                    }
                    // The remote data is copied, the row is committed with the remote version, and
                    // it is dropped from the push list so it is not sent back.
                    localWorkoutUpload.copyFrom(remoteWorkoutUpload);

                    localWorkoutUpload.commit(remoteWorkoutUpload.getVersion(), logTag);
                    removeSameId(localWorkoutUpload, localWorkoutUploads);
                    Log2.verbose(TAG, "syncWorkoutUploads localWorkoutUpload created/updated", localWorkoutUpload);
                    break;
                default:
                    break;
            }
        }

        Log2.verboseDetail(TAG, "syncWorkoutUploads sending", localWorkoutUploads.size(), "localWorkoutUploads");

        for (CloudWorkoutUploadDao localWorkoutUpload : localWorkoutUploads) {

            // Network loss stops the push with code 4. Uploads whose summary id is still 0 are
            // skipped, not failed, and wait until resolveLocalWorkoutUploadObjects can link them.
            if (!NetworkUtils.isOnline(getContext())) {
                Log2.warn(TAG, "syncWorkoutUploads pushing - network lost, bailing on operation");
                uploadsResult = 4;
                result = false;
                break;
            }

            Log2.verbose(TAG, "syncWorkoutUploads sending", localWorkoutUpload);

            if (localWorkoutUpload.getWorkoutSummaryId() == 0) {
                continue;
            }

            CloudJsonObject sentWorkoutUpload = CloudWorkoutUpload.uploadWorkout(cloudId, localWorkoutUpload);

            if (sentWorkoutUpload == null) {
                // Counted under FAILED_WORKOUT_UPLOADS_PREFIX + row id. Below 5 the step fails; at
                // 5 or more only a fixed analytics message is sent. A successful send stores the
                // returned id and version.
                boolean ignoreFailure = incrementFailCount(FAILED_WORKOUT_UPLOADS_PREFIX + localWorkoutUpload.getId()) >= 5;
                Log2.errorArgs(TAG, "syncWorkoutUploads send FAILED", localWorkoutUpload, "ignoreFailure=" + ignoreFailure);

                if (!ignoreFailure) {
                    result = false;
                } else {
                    String errorMessage = TAG + " syncWorkoutUploads PUSH FAILED";
                    StdAnalyticsManager.trackErrorWithReason(errorMessage, null);
                }
            } else {
                Log2.verbose(TAG, "syncWorkoutUploads send OK", sentWorkoutUpload);
                localWorkoutUpload.setObjectCloudId(sentWorkoutUpload.getId());
                localWorkoutUpload.commit(sentWorkoutUpload.getVersion(), logTag);
            }
        }

        event.setUploadsResult(result, uploadsResult);
        return result;
    }


    /**
     * Runs first in performSync, because syncParticipants resolves remote participants through the
     * local workouts pulled here. It uses the same two phases as syncParticipants. A pull with no
     * local match (by cloud id or workout token) creates a new workout row for the user.
     */
    @WorkerThread
    private boolean syncWorkouts(@NonNull CloudId cloudId,
                                 @NonNull List<CloudWorkoutDao> localWorkouts,
                                 @NonNull List<CloudWorkout> remoteWorkouts,
                                 @NonNull CloudWorkoutSyncEvent event) {

        Log2.debugSummary(TAG, "syncWorkouts syncing", localWorkouts.size(), "localWorkouts", remoteWorkouts.size(), "remoteWorkouts");

        boolean result = true;
        int uploadsResult = 0;

        final String logTag = getLogTag();

        for (CloudWorkout remoteWorkout : remoteWorkouts) {

            CloudWorkoutDao localWorkout = queryLocalWorkout(remoteWorkout);

            int syncAction = getParticipantSyncAction(localWorkout, remoteWorkout);
            Log2.verboseDetail(TAG, "syncWorkouts syncAction=" + SyncResult.nameOf(syncAction), localWorkout, remoteWorkout);

            switch (syncAction) {

                case 1:
                case 2:
                case 3:
                case 10:
                    removeSameId(localWorkout, localWorkouts);
                    localWorkouts.add(localWorkout);
                    break;
                case 0:
                case 8:
                case 9:
                case 11:
                case 12:
                    if (localWorkout != null) {
                        removeSameId(localWorkout, localWorkouts);
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    if (localWorkout == null) {
                        localWorkout = CloudWorkoutDao.newForUser(cloudId);
                    }
                    localWorkout.copyFromCloudWorkout(remoteWorkout);

                    localWorkout.commit(remoteWorkout.getVersion(), logTag);
                    removeSameId(localWorkout, localWorkouts);
                    Log2.verbose(TAG, "syncWorkouts localWorkout created/updated", localWorkout);
                    break;
                default:
                    break;
            }
        }

        Log2.verboseDetail(TAG, "syncWorkouts sending", localWorkouts.size(), "localWorkouts");

        for (CloudWorkoutDao localWorkout : localWorkouts) {

            // Push codes: 3 for network loss, 1 for a failure that still counts, 2 once the row's
            // counter reaches 5 and the failure is reported instead.
            if (!NetworkUtils.isOnline(getContext())) {
                Log2.warn(TAG, "syncWorkouts pushing - network lost, bailing on operation");
                uploadsResult = 3;
                result = false;
                break;
            }

            Log2.verbose(TAG, "syncWorkouts sending", localWorkout);

            CloudJsonObject sentWorkout = CloudWorkout.commitWorkout(cloudId, localWorkout);

            if (sentWorkout == null) {
                boolean ignoreFailure = incrementFailCount(FAILED_WORKOUTS_PREFIX + localWorkout.getId()) >= 5;
                Log2.errorArgs(TAG, "syncWorkouts send FAILED", localWorkout, "ignoreFailure=" + ignoreFailure);

                if (!ignoreFailure) {
                    uploadsResult = 1;
                    result = false;
                } else {
                    String errorMessage = TAG + " syncWorkouts " + CloudWorkoutSyncEvent.UploadResult.toName(uploadsResult);
                    StdAnalyticsManager.trackErrorWithReason(errorMessage, null);
                    uploadsResult = 2;
                }
            } else {
                Log2.verbose(TAG, "syncWorkouts send OK", sentWorkout);
                localWorkout.setObjectCloudId(sentWorkout.getId());
                localWorkout.commit(sentWorkout.getVersion(), logTag);
            }
        }

        event.setWorkoutsResult(result, uploadsResult);
        return result;
    }

    //
    // Sync logic
    //

    /**
     * Assigns orphaned workouts to the current user.
     */
    public void adoptOrphansAndSync(final boolean syncAfter, @NonNull String caller) {
        Log2.verbose(TAG, "adoptOrphansAndSync because", caller);

        // With no logged-in user nothing is adopted and no sync is requested.
        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.trace(TAG, "adoptOrphansAndSync no cloudId");
            return;
        }

        // The server id is read once, so all three query callbacks stamp the same user even if the
        // login changes while they run.
        final int userCloudId = cloudId.getServerId();
        Log2.errorValue(TAG, "adoptOrphansAndSync userCloudId=", userCloudId);

        Log2.trace(TAG, ">> StdPeriodDao queryOrphanedWorkouts in adoptOrphansAndSync");
        // onLoad stamps each unassigned summary with the user and commits it immediately. The
        // origin contains TAG, so summaryListener does not react, and the explicit request in
        // onResult, delay argument 2, starts the sync instead when syncAfter is set.
        StdPeriodDao.observeUnassignedWorkouts(new StdPeriodDao.ItemCallback() {

            @Override
            public void onResult(@NonNull List<StdPeriodDao> orphanedWorkouts) {
                Log2.trace(TAG, "<< StdPeriodDao onComplete in adoptOrphansAndSync");
                if (syncAfter) {
                    requestSyncAfter("adoptOrphansAndSync StdPeriodDao", 2);
                }
            }

            @Override
            public void onLoad(@NonNull List<StdPeriodDao> orphanedWorkouts) {
                Log2.verbose(TAG, "<< StdPeriodDao onPreComplete in adoptOrphansAndSync", orphanedWorkouts.size());
                for (StdPeriodDao orphan : orphanedWorkouts) {
                    orphan.setUserCloudId(userCloudId);
                    orphan.commitNow(getLogTag() + "-adoptOrphansAndSync");
                    Log2.verbose(TAG, "adoptOrphansAndSync", orphan);
                }
            }
        });

        // The same pattern for uploads: each orphan gets the user id and an asynchronous commit
        // with version -1, and a sync is requested afterwards when syncAfter is set.
        CloudWorkoutUploadDao.setUserCloudIdZero(new CloudWorkoutUploadDao.WorkoutUploadQueryBuilder() {

            @Override
            public void onResult(@NonNull List<CloudWorkoutUploadDao> orphanUploads) {
                Log2.trace(TAG, "<< CloudWorkoutUploadDao onComplete in adoptOrphansAndSync");
                if (syncAfter) {
                    requestSyncAfter("adoptOrphansAndSync CloudWorkoutUploadDao", 2);
                }
            }

            @Override
            public void onLoad(@NonNull List<CloudWorkoutUploadDao> orphanUploads) {
                Log2.verbose(TAG, "<< CloudWorkoutUploadDao onPreComplete in adoptOrphansAndSync", orphanUploads.size());
                for (CloudWorkoutUploadDao orphan : orphanUploads) {
                    orphan.setUserCloudId(userCloudId);
                    orphan.commitAsync(-1L, getLogTag() + "-adoptOrphansAndSync");
                    Log2.verbose(TAG, "adoptOrphansAndSync", orphan);
                }
            }
        });

        Log2.trace(TAG, ">> CloudPoiDao queryOrphaned in adoptOrphanedPoi");
        // Orphaned POIs are adopted too, but this query requests no sync.
        CloudPoi.queryUnassigned(new CloudPoi.PoiQuery() {

            @Override
            public void onLoad(@NonNull List<CloudPoi> orphanPois) {
                Log2.verbose(TAG, "<< CloudPoiDao onPreComplete in adoptOrphanedPoi", orphanPois.size());
                for (CloudPoi orphanPoi : orphanPois) {
                    orphanPoi.setUserCloudId(userCloudId);
                    orphanPoi.commit(-1L, getLogTag());
                    Log2.verbose(TAG, "adoptOrphansAndSync CloudPoiDao", orphanPoi);
                }
            }
        });
    }

    //
    // sync
    //

    @Override
    @WorkerThread
    @Nullable
    protected Object performSync(@NonNull final String caller) {
        ThreadChecker.assertNotOnMainThread();
        Log2.verbose(TAG, "onSync", caller);

        long startTimeMs = TimePeriod.upTimeMs();

        Context context = getContext();

        CloudId cloudId = CloudId.getCurrent();

        // With no user the result is false, boxed to Boolean, which onSyncComplete turns into a
        // failed broadcast.
        if (cloudId == null) {
            Log2.warn(TAG, "onSync no cloudId");
            return false;
        }

        WorkoutTransferStateManager wtsm = WorkoutTransferStateManager.getInstance();

        // Claims the transfer manager's active-provider slot under the pendingState lock. If
        // another provider holds it, pending is set and the sync fails, and
        // onActiveProviderDeregistered retries once the slot is released. Every later return path
        // deregisters transferProvider first, so the slot is released at the end of each sync.
        synchronized (pendingState) {

            if (!wtsm.registerActiveProvider(transferProvider)) {
                pendingState.pending = true;
                Log2.debug(TAG, "onSync register active provider FAILED set to pending");
                return false;
            } else {
                pendingState.pending = false;
            }
        }

        // This single time bounds both the remote fetch and the local queries below.
        long cloudLastSyncMs = getLastSyncTimeMs(cloudId);

        Log2.trace(TAG, "onSync lastSyncTimeMs=" + cloudLastSyncMs);

        // Runs before the local queries, so workouts and participants it creates can be part of
        // this pass.
        resolveLocalObjects(cloudId);

        List<StdPeriodDao> localSummaries = loadSummaries(cloudId, cloudLastSyncMs);

        // Offline, each loaded summary whose type-2 state is not complete is marked FAILED. The
        // slot is then released and the sync fails without any network call.
        if (!NetworkUtils.isOnline(context)) {
            Log2.debug(TAG, "onSync no network");

            for (StdPeriodDao localSummary : localSummaries) {

                TransferState trackState = localSummary.getTransferState(2);
                if (trackState != null && trackState.isComplete()) {
                    // All good already complete
                } else {
                    localSummary.setTransferState(TransferState.FAILED, 2);
                }
            }

            wtsm.deregisterActiveProvider(transferProvider);
            return false;
        }

        //
        // Fetch data from the cloud
        //

        List<CloudWorkout> remoteWorkouts = new ArrayList<>();
        List<CloudParticipant> remoteParticipants = new ArrayList<>();
        List<CloudSummary> remoteSummaries = new ArrayList<>();
        List<CloudWorkoutUpload> remoteWorkoutUploads = new ArrayList<>();

        // One call fills all four remote lists. If it fails, the sync stops before any local
        // record changes.
        boolean fetchSuccess = CloudWorkout.fetchAll(cloudId, cloudLastSyncMs, remoteWorkouts, remoteParticipants, remoteSummaries, remoteWorkoutUploads);

        if (!fetchSuccess) {
            Log2.error(TAG, "onSync CloudWorkout.fetchAll FAILED");
            wtsm.deregisterActiveProvider(transferProvider);
            return false;
        }

        Log2.verboseDetail(TAG, "onSync", remoteWorkouts.size(), "remoteWorkouts");
        Log2.verboseDetail(TAG, "onSync", remoteParticipants.size(), "remoteParticipants");
        Log2.verboseDetail(TAG, "onSync", remoteSummaries.size(), "remoteSummaries");
        Log2.verboseDetail(TAG, "onSync", remoteWorkoutUploads.size(), "remoteUploads");

        //
        // Fetch data from DB
        //

        List<CloudWorkoutDao> localWorkouts = CloudWorkoutDao.findByUserAndStartTime(cloudId, cloudLastSyncMs);

        List<CloudParticipantDao> localParticipants = CloudParticipantDao.listByUserAndTime(cloudId, cloudLastSyncMs);

        List<CloudWorkoutUploadDao> localWorkoutUploads = CloudWorkoutUploadDao.queryByCloudIdAndStartTime(cloudId, cloudLastSyncMs);

        Log2.verboseDetail(TAG, "onSync", localWorkouts.size(), "localWorkouts");
        Log2.verboseDetail(TAG, "onSync", localParticipants.size(), "localParticipants");
        Log2.verboseDetail(TAG, "onSync", localSummaries.size(), "localSummaries");
        Log2.verboseDetail(TAG, "onSync", localWorkoutUploads.size(), "localUploads");

        // This value comes from the fetched lists before any step runs. For example, with last
        // sync 1000, newest remote record 1500 and every step succeeding, 1500 is stored. A single
        // failure keeps 1000, so the same records are fetched again next time.
        long remoteVersionTimeMs = countRemoteRecords(remoteWorkouts, remoteParticipants, remoteSummaries, remoteWorkoutUploads);

        //
        // Sync back and forth until all local records have corresponding remote record (or vice versa)
        //

        boolean result = true;

        CloudWorkoutSyncEvent event = new CloudWorkoutSyncEvent();

        // The order matters: participants need workouts pulled by syncWorkouts, summaries need
        // participants pulled by syncParticipants, and uploads need summary cloud ids set by
        // syncSummaries. Every step runs even after an earlier one has failed.
        if (!syncWorkouts(cloudId, localWorkouts, remoteWorkouts, event)) {
            Log2.error(TAG, "onSync syncWorkouts had at least 1 failure");
            result = false;
        }
        if (!syncParticipants(cloudId, localParticipants, remoteParticipants, event)) {
            Log2.error(TAG, "onSync syncParticipants had at least 1 failure");
            result = false;
        }
        if (!syncSummaries(cloudId, localSummaries, remoteSummaries, event)) {
            Log2.error(TAG, "onSync syncSummaries had at least 1 failure");
            result = false;
        }
        if (!syncWorkoutUploads(cloudId, cloudLastSyncMs, localWorkoutUploads, remoteWorkoutUploads, event)) {
            Log2.error(TAG, "onSync syncWorkoutUploads had at least 1 failure");
            result = false;
        }

        // The last sync time moves forward only after a fully successful pass and only to a newer
        // value. An empty fetch, which gives 0, leaves it unchanged.
        if (result && remoteVersionTimeMs > cloudLastSyncMs) {
            setLastSyncTimeMs(cloudId, remoteVersionTimeMs);
        }

        wtsm.deregisterActiveProvider(transferProvider);

        // The analytics event is sent only for failed passes; successful syncs are not tracked.
        if (!result) {
            event.setAllOk(result);
            StdAnalyticsManager.trackEvent(event);
        }

        Log2.verboseDetail(TAG, "onSync took", TimePeriod.msSince(startTimeMs), "ms");
        return result;
    }

    //
    // Sync actions
    //

    protected int getParticipantSyncAction(@Nullable CloudObject localObject, @Nullable CloudJsonObject remoteObject) {
        // Compares the local update time with the remote version: local newer gives 1, remote
        // newer gives 4, equal gives 0. Local only gives 3 and remote only gives 6. Neither
        // reports an assertion and gives 9. It is shared by workouts, participants and uploads.
        // For example, local 2000 against remote 1500 gives 1, which those callers push.
        if ((localObject != null) && (remoteObject != null)) {

            long localVersion = localObject.getUpdateTimeMs();
            long remoteVersion = remoteObject.getVersion();

            if (localVersion > remoteVersion) {
                return 1;

            } else if (localVersion < remoteVersion) {
                return 4;

            } else {
                return 0;
            }

        } else if (localObject != null) {
            return 3;

        } else if (remoteObject != null) {
            return 6;

        } else {
            Log2.reportAssertion();
            return 9;
        }
    }

    /**
     * Deletion is checked first: both deleted gives 0, only remote deleted gives 7 (pull), only
     * local deleted gives 10 (push). Otherwise it looks at FIT files: both present compares
     * versions to give 1, 4 or 0; local file only gives 2; a cloud fit URL only gives 5; neither
     * gives 9. A one-sided summary gives 8 when deleted, else 3 for local and 6 for remote.
     */
    protected int getSummarySyncAction(@Nullable StdPeriodDao localSummary, @Nullable CloudSummary remoteSummary) {

        if ((localSummary != null) && (remoteSummary != null)) {

            if (remoteSummary.isDeleted()) {
                if (localSummary.isDeleted()) {
                    return 0;
                } else {
                    return 7;
                }
            } else {
                if (localSummary.isDeleted()) {
                    return 10;
                }
            }

            // A missing FIT directory gives 9, which syncSummaries treats as needing no transfer.
            File fitFileDir = FileManager.getInstance().getFitDir();
            if (fitFileDir == null) {
                Log2.error(TAG, "getSyncAction FS error");
                return 9;
            }

            boolean hasLocalFile = StdPeriodDao.hasStoredFiles(fitFileDir, localSummary);
            boolean hasCloudFile = (remoteSummary.getFitUrl() != null);

            if (hasLocalFile && hasCloudFile) {

                long localVersion = localSummary.getLastUpdateTimeMs();
                long remoteVersion = remoteSummary.getVersion();

                if (localVersion > remoteVersion) {
                    return 1;

                } else if (localVersion < remoteVersion) {
                    return 4;

                } else {
                    return 0;
                }

            } else if (hasLocalFile) {
                return 2;

            } else if (hasCloudFile) {
                return 5;

            } else {
                // Neither has a fit file
                Log2.warnDetail(TAG, "getSyncAction neither local/remote has a fit file", localSummary, remoteSummary);
                return 9;
            }

        } else if (localSummary != null) {
            if (localSummary.isDeleted()) {
                return 8;
            } else {
                return 3;
            }

        } else if (remoteSummary != null) {
            if (remoteSummary.isDeleted()) {
                return 8;
            } else {
                return 6;
            }

        } else {
            Log2.reportAssertion();
            return 9;
        }
    }

    //
    // CloudSyncFinishedReceiver
    //

    @Override
    protected void onSyncComplete(@Nullable Object response) {
        // performSync returns a Boolean on every path, so a non-null response is cast back. A null
        // response counts as failure.
        boolean success = (response != null) ? (Boolean) response : false;
        CloudSyncFinishedReceiver.broadcastSyncFinished(getContext(), success);
    }

    //
    // Convenience
    //

    @NonNull
    public static CloudWorkoutSyncManager getInstance() {
        // Fills INSTANCE on first call from StdApp.getManager. Later calls return the cached
        // instance without any locking.
        if (INSTANCE == null) {
            INSTANCE = StdApp.getManager(CloudWorkoutSyncManager.class);
        }
        return INSTANCE;
    }

    /**
     * Returns false for this manager; onCloudIdChanged adopts orphans and requests the sync
     * itself.
     */
    @Override
    protected final boolean isSyncOnCloudLogOnEnabled() {
        return false;
    }

    //
    // Observables
    //

    public static class CloudSyncFinishedReceiver extends BroadcastSender {

        /**
         * Action strings derive from TAG, so senders and receivers agree only while TAG stays the
         * same.
         */
        private static final String ACTION_PREFIX = TAG + ".";

        private static final String ACTION_SYNC_FINISHED = ACTION_PREFIX + "CLOUD_WORKOUT_SYNC_FINISHED";

        /**
         * Sends the finished-sync intent with a "success" boolean extra; onSyncComplete is its
         * only caller here.
         */
        @MainThread
        private static void broadcastSyncFinished(@NonNull Context context, boolean success) {
            Intent intent = new Intent(ACTION_SYNC_FINISHED);
            intent.putExtra("success", success);
            BroadcastSender.sendIntent(context, intent);
        }

        /**
         * Reads the "success" extra, defaulting to false, and passes it to onSyncFinished.
         * Subclasses cannot change this dispatch because the method is final.
         */
        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull final Intent intent) {
            switch (action) {
                case ACTION_SYNC_FINISHED:
                    onSyncFinished(intent.getBooleanExtra("success", false));
                    break;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_SYNC_FINISHED);
        }

        @CallSuper
        protected void onSyncFinished(boolean success) {
        }
    }

    /**
     * Used as the origin for most commits in this class. Since it equals TAG, summaryListener's
     * contains check skips those changes.
     */
    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
