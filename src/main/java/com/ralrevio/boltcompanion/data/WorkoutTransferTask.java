/*
 * Pulls workouts from a connected Bolt one at a time through a chain of states kept in a single
 * locked holder. start moves Ready to WaitStatus, which adds listeners and waits for a workout
 * status; that status yields the workouts needing transfer, newest first. For each one,
 * gotoNextWorkout requests summary values (SummariesState), commits them and registers a folder
 * pull of the matching FIT files (TransferringState), then imports a completed file
 * (CommittingState) before popping the next id. Listener callbacks, the one-second poll timer and
 * database tasks all feed events into the current state under the stateHolder lock, and a fatal
 * error or an empty list ends in FinishedState.
 */
package com.ralrevio.boltcompanion.data;

import android.annotation.SuppressLint;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import app.env.NamedHandler;
import app.env.Poller;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimePeriod;
import app.util2.SafeList;
import app.bolt.transfer.BoltFileTransferManager;
import app.bolt.transfer.BoltFileTransferManager.TransferListener;
import app.bolt.transfer.BoltFileTransferManager.TransferStatus;
import app.bolt.transfer.BoltWorkoutControl;
import app.bolt.transfer.FileQuery;
import app.bolt.transfer.FileTransfer;
import app.bolt.transfer.FolderTransfer;
import app.analytics.events.ElemntWorkoutPullEvent;
import app.analytics.events.StdAnalyticsEvent;
import app.analytics.events.StdAnalyticsManager;
import app.cloud.CloudId;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.config2.StdDatabaseManager;
import app.sensor.processor.BoltFileProcessor;
import app.fit.session.FitFile;
import app.fit.session.StdFitWorkoutImporter;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;
import app.fit.session.WorkoutTransferStateManager;
import app.fit.session.WorkoutTransferStateManager.TransferState;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.data.WorkoutDataRequests.WorkoutDataReq;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutData;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutDataReq;
import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnValue;
import com.ralrevio.support.managers.StdManager;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Download 1 at a time.
 * Import FIT file.
 * Download next
 */
public abstract class WorkoutTransferTask implements UploadTask {

    /**
     * Also the tag the file listener callbacks compare against; TRANSFER_TAG is the same string,
     * so folder pulls registered under TRANSFER_TAG pass that check.
     */
    @NonNull
    static final String LOG_TAG = "BCTransferTaskFile";

    @NonNull
    private static final String TRANSFER_TAG = LOG_TAG;

    /**
     * Sentinel for a latitude or longitude not yet reported; a live location is published only
     * when both differ from it.
     */
    private final static double MAX_DOUBLE = Double.MAX_VALUE;

    @Nullable
    private final CloudId context;

    @NonNull
    private final String userId;

    /**
     * Device type used to build summary requests, to pick the remote export folder and to choose
     * the importer; only the values 0 to 5 have a folder path.
     */
    private final int boltType;

    @NonNull
    private final BoltWorkoutControl boltManager;

    @NonNull
    private final BoltFileProcessor fileManager;

    /**
     * Selects the request protocol: true sends one bundled request with a tracked request id,
     * false sends one setDataAverage call per summary.
     */
    private final boolean useV2;

    //
    // Threading
    //

    @NonNull
    private final StateHolder stateHolder = new StateHolder();

    /**
     * Both guards and holds the mutable state: every read or swap of state and every change to
     * pendingRequestIds happens inside synchronized (stateHolder), and because Java monitors are
     * reentrant, handlers that call setState while already holding the lock do not deadlock.
     */
    private class StateHolder {

        /**
         * Ids of bundled requests still awaiting a reply; an id is removed when its reply arrives,
         * so a repeated or foreign reply is ignored.
         */
        @NonNull
        final Set<Integer> pendingRequestIds = new HashSet<>();

        /**
         * Starts as Ready, whose workoutId of -1 makes getWorkout return null.
         */
        @NonNull
        State state = new ReadyState();

    }


    /**
     * Stores collaborators only; nothing is sent to the device until start delivers START to the
     * Ready state.
     */
    public WorkoutTransferTask(@Nullable CloudId context, @NonNull String userId, int boltType, @NonNull BoltWorkoutControl boltManager, @NonNull BoltFileProcessor fileManager, boolean useV2) {
        this.context = context;
        this.userId = userId;

        this.boltType = boltType;
        this.boltManager = boltManager;
        this.fileManager = fileManager;
        this.useV2 = useV2;

        // Replaces the initial Ready with a fresh one and, because Ready is not blocking, keeps
        // the poll timer stopped.
        setState(new ReadyState());
    }


    //
    // Download 1-by-1
    //

    /**
     * @return successful
     */
    @AnyThread
    final boolean gotoNextWorkout(boolean successful, int currentWorkoutId, @Nullable TransferState currentTransferState, @NonNull SafeList<Integer> allPendingWorkouts, @NonNull String reason) {
        // Advances after the current workout ends: reports the ended workout, then pops the head
        // of the shared list, which is the newest remaining id because WaitStatus sorted it
        // descending, and requests that workout's summaries. Returns the result of finish or
        // setState. An empty list ends the transfer successfully, while a failed send ends it
        // unsuccessfully without trying the later ids.
        Log2.verbose(TRANSFER_TAG, "=========================");
        Log2.verboseOrError(TRANSFER_TAG, successful, "goto_NextWorkout reason=", reason);

        // Only terminal outcomes are tracked as analytics events; INCOMPLETE and the initial null
        // state are not.
        if (currentTransferState == TransferState.COMPLETE || currentTransferState == TransferState.FAILED) {
            StdAnalyticsManager.trackEvent(new ElemntWorkoutPullEvent(boltType,"FILE: " + reason));
        }

        // The first call from WaitStatus passes -1 and null, so nothing is reported before any
        // workout has been processed.
        if (currentWorkoutId >= 0 && currentTransferState != null) {
            notifyTransferState(currentWorkoutId, currentTransferState);
        }

        if (allPendingWorkouts.isEmpty()) {
            return finish(true, "No more workouts, transfer complete");

        } else {
            int workoutId = allPendingWorkouts.popFirst();

            // Built with false here, whereas WaitStatus builds with true for workouts missing from
            // the database; this list becomes the pending summaries that SummariesState removes
            // entries from as replies arrive.
            SafeList<WorkoutDataReq> summaries = WorkoutDataRequests.buildRequests(boltType, workoutId, false);

            if (sendGetWorkoutData(workoutId, summaries)) {
                // SummariesState keeps the same list object, so the next pop in gotoNextWorkout
                // continues from where this one left off.
                return setState(new SummariesState(workoutId, allPendingWorkouts, summaries));
            } else {
                return finish(false, "sendGetWorkoutData FAILED");
            }
        }
    }

    /**
     * Hands a finished file to the subclass and announces it: onTransferComplete is posted to the
     * main looper and runs later on the main thread, while the part-complete broadcast is sent
     * immediately from the calling thread.
     */
    @AnyThread
    private void onFileTransferred(@NonNull final FitFile fitFile, final boolean complete) {
        NamedHandler.createOnMainLooper(LOG_TAG).post(new Runnable() {
            @Override
            public void run() {
                onTransferComplete(fitFile, complete);
            }
        });

        WorkoutTransferStateManager transferStateMgr = WorkoutTransferStateManager.getInstance();
        transferStateMgr.broadcastPartComplete(fitFile.getKey(), complete, TRANSFER_TAG, 0);
    }

    /**
     * Broadcasts progress for the workout of whatever state is current; nothing is sent while that
     * state has workoutId -1.
     */
    @AnyThread
    private void notifyProgress(int percent) {
        WorkoutId workout = getWorkout();
        if (workout != null) {
            WorkoutTransferStateManager transferStateMgr = WorkoutTransferStateManager.getInstance();
            transferStateMgr.broadcastProgress(workout, percent, 0);
        }
    }

    /**
     * Handles one V1 value reply. A reply for the current state's workout goes to that state as a
     * WORKOUT_DATA event. Any other reply reaches the state as an argument-less event, and a
     * non-null value is then written on the database queue. An existing row gets the value under
     * its type and generic type. A missing row is created only from the TIME/FIRST value, used as
     * start time in ms. Any other value for a missing row is only logged.
     */
    @AnyThread
    private void onBoltWorkoutDataV1(final int workoutId, @NonNull final CruxDataType dataType, @NonNull final CruxAvgType avgType, @Nullable final Double value) {
        synchronized (stateHolder) {
            if (stateHolder.state.workoutId == workoutId) {
                WorkoutDataReq summary = new WorkoutDataReq(workoutId, dataType, avgType);
                // The key is rebuilt from the reply's type pair so the state can match it against
                // its pending requests.
                stateHolder.state.handleEvent(TransferEvent.WORKOUT_DATA, summary, value);

            } else {
                // Argument-less event: SummariesState resets its poll timer and returns,
                // Transferring and Committing ignore it, while Ready, WaitStatus and Finished log
                // it as unexpected.
                stateHolder.state.handleEvent(TransferEvent.WORKOUT_DATA);

                if (value != null) {
                    // Decides whether a missing row may be created from this value: only the start
                    // time (TIME with FIRST) can seed a new row.
                    boolean isStart = dataType == CruxDataType.TIME && avgType == CruxAvgType.FIRST;

                    // Possibly leaking workout data here, save it in the DB
                    StdDatabaseManager databaseMgr = StdDatabaseManager.getInstance();
                    databaseMgr.enqueueTask(new StdManager.BackgroundTask<Void>(TRANSFER_TAG + "-onBoltWorkoutDataV1") {

                        @Override
                        protected @Nullable Void doInBackground() {
                            StdPeriodDao summary = StdPeriodDao.queryWorkout(userId, workoutId);
                            if (summary != null) {
                                Log2.verbose(TRANSFER_TAG, "onBoltWorkoutDataV1 updating workout", workoutId, dataType, avgType, value);
                                summary.putValue(dataType, avgType, value);
                                CruxDataType generic = dataType.getGenericType();
                                if (generic != null) {
                                    summary.putValue(generic, avgType, value);
                                }
                                summary.commitNow(TRANSFER_TAG);

                            } else if (isStart) {
                                Log2.verbose(TRANSFER_TAG, "onBoltWorkoutDataV1 creating workout", workoutId, dataType, avgType, value);
                                // A fractional part is dropped, e.g. 1500000000000.7 becomes
                                // 1500000000000.
                                long startTimeMs = value.longValue();
                                StdPeriodDao created = StdPeriodDao.createWorkout(context, userId, workoutId, startTimeMs);
                                created.commitNow(TRANSFER_TAG);

                                // The newly created row's workout is reported as INCOMPLETE.
                                notifyTransferState(workoutId, TransferState.INCOMPLETE);

                            } else {
                                Log2.error(TRANSFER_TAG, "onBoltWorkoutDataV1 leaking value for workout", workoutId, dataType, avgType, value);
                            }
                            return null;
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles one bundled V2 reply. It is accepted only if its request id was issued by
     * sendGetWorkoutData in this task, and the id is consumed, so a second reply with the same id
     * is dropped. For the current workout, each definition with an average type becomes a
     * WORKOUT_DATA event. A reply for another workout sends an argument-less event and is written
     * to the database by commitWorkoutData.
     */
    @AnyThread
    private void onBoltWorkoutDataV2(final int requestId, @NonNull final CruxBoltWorkoutData workoutData) {
        synchronized (stateHolder) {
            if (!stateHolder.pendingRequestIds.remove(requestId)) {
                // Not mine
                Log2.verbose(TRANSFER_TAG, "onBoltWorkoutDataV2 not mine", requestId);
                return;
            }

            final int workoutId = workoutData.getWorkoutNum();

            if (stateHolder.state.workoutId == workoutId) {
                List<CruxDefnValue> cruxDefnValues = workoutData.getCruxDefnValues();
                for (CruxDefnValue cruxDefnValue : cruxDefnValues) {
                    Log2.verbose(TRANSFER_TAG, "onBoltWorkoutDataV2 processing", cruxDefnValue);
                    CruxDefn cruxDefn = cruxDefnValue.getCruxDefn();

                    final CruxDataType dataType = cruxDefn.getCruxDataType();
                    final CruxAvgType avgType = cruxDefn.getCruxAvgType();
                    // A definition without an average type cannot form a key and is skipped, so no
                    // pending summary is removed for it.
                    if (avgType == null) {
                        Log2.error(TRANSFER_TAG, "onBoltWorkoutDataV2 no cruxAvgType", cruxDefnValue);
                        continue;
                    }

                    // May be null; SummariesState substitutes a default for a null value.
                    final Double value = cruxDefnValue.getValue();

                    WorkoutDataReq summary = new WorkoutDataReq(workoutId, dataType, avgType);

                    stateHolder.state.handleEvent(TransferEvent.WORKOUT_DATA, summary, value);
                }

            } else {
                stateHolder.state.handleEvent(TransferEvent.WORKOUT_DATA);

                // Possibly leaking workout data here, save it in the DB
                commitWorkoutData(workoutData);
            }
        }
    }

    /**
     * Only WaitStatus acts on a status; Summaries, Transferring and Committing accept and ignore
     * it, and Ready and Finished reject it.
     */
    @AnyThread
    private void onWorkoutStatus(@NonNull BoltWorkoutControl.WorkoutStatus workoutStatus) {
        Log2.verbose(TRANSFER_TAG, "onBoltWorkoutStatus", workoutStatus);
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(TransferEvent.STATUS, workoutStatus);
        }
    }

    /**
     * @return true if sent
     */
    @AnyThread
    private boolean sendGetWorkoutData(final int workoutId, @NonNull Collection<WorkoutDataReq> summaries) {
        // Asks the device for the given summaries of one workout; replies arrive later through the
        // workout listener. V2 bundles every definition into one request, and a null id means
        // nothing was sent. V1 issues one call per summary and returns false at the first failed
        // call, leaving the earlier calls already sent. With an empty collection, V2 still sends
        // an empty request, and V1 sends nothing and returns true.
        if (useV2) {
            CruxBoltWorkoutDataReq req = new CruxBoltWorkoutDataReq(workoutId, false, 0, 0, 0);
            for (WorkoutDataReq dataReq : summaries) {
                req.addDefn(dataReq.getDefn());
            }
            final Integer requestId = boltManager.requestWorkoutData(req);
            boolean sendStatus = requestId != null;

            Log2.verboseOrError(TRANSFER_TAG, sendStatus, "sendGetWorkoutData sendGetWorkoutDataV2", LogFormat.okOrFailed(sendStatus), "requestId=" + requestId, req);
            if (requestId != null) {
                // Recorded under the lock because onBoltWorkoutDataV2 checks and removes ids from
                // this set on the callback side.
                synchronized (stateHolder) {
                    stateHolder.pendingRequestIds.add(requestId);
                }
            }

            return sendStatus;

        } else {
            for (WorkoutDataReq summary : summaries) {
                if (!boltManager.setDataAverage(workoutId, summary.getDataType(), summary.getAvgType(), null)) {
                    Log2.error(TRANSFER_TAG, "sendGetWorkoutData sendGetWorkoutDataV1 FAILED");
                    return false;
                }
            }
            Log2.verbose(TRANSFER_TAG, "sendGetWorkoutData sendGetWorkoutDataV1 OK");
            return true;
        }
    }

    /**
     * @return always true
     */
    @AnyThread
    private boolean setState(@NonNull State state) {
        // Swaps in the new state, then starts or stops the one-second poll timer by its isBlocking
        // flag: started for WaitStatus, Summaries and Transferring, stopped for Ready, Committing
        // and Finished. Returning true lets a handler end with return setState(...) to report the
        // event as handled.
        synchronized (stateHolder) {
            State oldState = stateHolder.state;
            // Measured from the outgoing state's construction, for the log only.
            long elapsedMs = oldState.elapsedMs();
            stateHolder.state = state;
            Log2.verbose(TRANSFER_TAG, "setState from " + oldState, "to", state, "after", elapsedMs + "ms");

            // Only blocking states need the poll timer
            if (state.isBlocking()) {
                pollTimer.start();
            } else {
                pollTimer.stop();
            }
            return true;
        }
    }

    /**
     * Records a workout's transfer state by user id and workout number; called from
     * gotoNextWorkout and from database tasks that create a workout row.
     */
    @AnyThread
    private void notifyTransferState(int workoutId, @NonNull TransferState transferState) {
        Log2.verbose(TRANSFER_TAG, "notifyTransferState", workoutId, transferState);
        WorkoutTransferStateManager transferStateMgr = WorkoutTransferStateManager.getInstance();
        transferStateMgr.setTransferStateByKey(userId, workoutId, transferState, 0);
    }

    /**
     * Writes a V2 reply for a workout other than the current one to the database. The start time
     * is read from the reply first, and a reply without a TIME/FIRST value is dropped entirely,
     * even if the row already exists. On the database queue the row is created if missing and
     * reported INCOMPLETE. Each definition with an average type and a non-null value is stored
     * under its type and generic type, and the row is committed once.
     */
    @AnyThread
    private void commitWorkoutData(@NonNull final CruxBoltWorkoutData workoutData) {
        Log2.verbose(TRANSFER_TAG, "commitCruxBoltWorkoutData", workoutData);
        final Long startTimeMs = getStartTimeMs(workoutData.getCruxDefnValues());
        if (startTimeMs == null) {
            Log2.error(TRANSFER_TAG, "commitCruxBoltWorkoutData no startTimeMs");
            return;
        }

        StdDatabaseManager databaseMgr = StdDatabaseManager.getInstance();
        databaseMgr.enqueueTask(new StdManager.BackgroundTask<Void>(TRANSFER_TAG + "-commitCruxBoltWorkoutData") {

            @Override
            protected @Nullable Void doInBackground() {
                int workoutId = workoutData.getWorkoutNum();
                StdPeriodDao summary = StdPeriodDao.queryWorkout(userId, workoutId);
                if (summary == null) {
                    Log2.verbose(TRANSFER_TAG, "commitCruxBoltWorkoutData creating workout", workoutId);
                    summary = StdPeriodDao.createWorkout(context, userId, workoutId, startTimeMs);
                    notifyTransferState(workoutId, TransferState.INCOMPLETE);
                }

                for (CruxDefnValue cruxDefnValue : workoutData.getCruxDefnValues()) {
                    CruxDefn cruxDefn = cruxDefnValue.getCruxDefn();

                    CruxDataType dataType = cruxDefn.getCruxDataType();
                    CruxAvgType avgType = cruxDefn.getCruxAvgType();
                    if (avgType == null) {
                        Log2.error(TRANSFER_TAG, "commitCruxBoltWorkoutData no cruxAvgType", cruxDefnValue);
                        continue;
                    }

                    Double value = cruxDefnValue.getValue();
                    Log2.verbose(TRANSFER_TAG, "commitCruxBoltWorkoutData updating workout", workoutId, dataType, avgType, value);
                    if (value != null) {
                        summary.putValue(dataType, avgType, value);
                        CruxDataType generic = dataType.getGenericType();
                        if (generic != null) {
                            summary.putValue(generic, avgType, value);
                        }
                    }
                }
                summary.commitNow(TRANSFER_TAG);
                return null;
            }
        });
    }

    /**
     * Returns the first TIME/FIRST value in the list as milliseconds, dropping any fraction, or
     * null when the list has none.
     */
    @AnyThread
    private static @Nullable Long getStartTimeMs(@NonNull List<CruxDefnValue> cruxDefnValues) {
        for (CruxDefnValue cruxDefnValue : cruxDefnValues) {
            CruxDefn cruxDefn = cruxDefnValue.getCruxDefn();
            CruxDataType dataType = cruxDefn.getCruxDataType();
            CruxAvgType avgType = cruxDefn.getCruxAvgType();
            if (dataType == CruxDataType.TIME && avgType == CruxAvgType.FIRST) {
                return (long) cruxDefnValue.getValue(0.0);
            }
        }
        return null;
    }

    /**
     * @return successful
     */
    @AnyThread
    private boolean finish(boolean successful, @NonNull String reason) {
        // Ends the whole transfer. A failure is tracked as analytics, then FinishedState removes
        // both listeners and the poll timer stops, all before onFinished runs, so isCompleted
        // already returns true inside onFinished. Returns the passed flag so handlers can return
        // it directly; a failure therefore reports the event as not handled.
        Log2.verboseOrError(TRANSFER_TAG, successful, "goto_Finished", reason);

        if (!successful) {
            StdAnalyticsManager.trackEvent(new ElemntWorkoutPullEvent(boltType, "FILE: " + reason));
        }

        setState(new FinishedState());
        onFinished();
        return successful;
    }


    //
    // States
    //


    private class ReadyState extends State {

        /**
         * Uses workoutId -1, and no listeners are registered while this state is current, so
         * device callbacks do not reach it.
         */
        ReadyState() {
            super(-1);

            // Not listening yet
        }

        @Override
        @SuppressLint("SwitchIntDef")
        boolean handleEvent(int event, @NonNull Object... args) {
            switch (event) {
            case TransferEvent.START:
                // START is accepted only here. The listeners are added only if the device
                // connection reports running; otherwise the transfer finishes as failed. Moving to
                // WaitStatus starts the poll timer.
                if (boltManager.isRunning()) {
                    Log2.verbose(TRANSFER_TAG, "sendGetWorkoutStatus OK");
                    boltManager.addListener(workoutListener);
                    fileManager.addListener(fileListener);

                    return setState(new WaitStatusState());

                } else {
                    return finish(false, "sendGetWorkoutStatus FAILED");
                }

            default:
                return rejectEvent(event);
            }
        }

        @Override
        int getProgress2() {
            return 0;
        }

        @Override
        int getStateTitleRes() {
            return 0;
        }

        @Override
        boolean isBlocking() {
            return false;
        }

        @Override
        public @NonNull String toString() {
            return "Ready";
        }

    }

    /**
     * Waits for the device's workout status after the listeners are added; no workout is selected
     * yet, so workoutId is -1.
     */
    private class WaitStatusState extends State {

        WaitStatusState() {
            super(-1);

            // We are listening
        }

        @Override
        @SuppressLint("SwitchIntDef")
        boolean handleEvent(int event, @NonNull Object... args) {
            switch (event) {
            case TransferEvent.POLL:
                int elapsedSecs = (Integer) args[0];

                // Polls arrive about once a second with the elapsed seconds. At 5, 10 and so on up
                // to 30, the listeners are added again if the device is still running; past 30,
                // e.g. at 31, the transfer fails with a timeout.
                if (elapsedSecs > 30) {
                    return finish(false, "Timeout waiting for WorkoutStatus");

                } else if (elapsedSecs % 5 == 0) {
                    Log2.verbose(TRANSFER_TAG, "Still waiting, sendGetWorkoutStatus again...");
                    if (boltManager.isRunning()) {
                        boltManager.addListener(workoutListener);
                        fileManager.addListener(fileListener);
                    } else {
                        return finish(false, "sendGetWorkoutStatus FAILED");
                    }
                }
                return true;

            case TransferEvent.STATUS:
                BoltWorkoutControl.WorkoutStatus status = (BoltWorkoutControl.WorkoutStatus) args[0];

                final SafeList<Integer> pendingWorkouts = new SafeList<>();

                final WorkoutTransferStateManager transferStateMgr = WorkoutTransferStateManager.getInstance();

                // Highest workout number on the device; every number from 1 up to it is checked,
                // e.g. 4 checks 1, 2, 3 and 4, and 0 checks none.
                int soFar = status.getWorkoutNum();

                // Start at workout 1 on the Bolt and walk up.
                // Assume
                // - Supports 1 or more workouts
                // - Workouts always start with #1
                for (int workoutNum = 1; workoutNum <= soFar; workoutNum++) {
                    if (transferStateMgr.needsTransfer(new WorkoutId(userId, workoutNum))) {
                        pendingWorkouts.add(workoutNum);
                    }
                }

                // We process the latest first
                Collections.sort(pendingWorkouts, Collections.<Integer>reverseOrder());

                // After the descending sort, e.g. needing 2 and 4 gives [4, 2], so gotoNextWorkout
                // processes 4 first.
                Log2.verbose(LOG_TAG, "handleEvent", pendingWorkouts.size(), "workouts to check/sync");

                // The lookup runs on the database queue and gotoNextWorkout is called from that
                // task, so the first SummariesState is entered from there; until then the state
                // stays WaitStatus with its poll timer running.
                if (!pendingWorkouts.isEmpty()) {
                    StdDatabaseManager databaseMgr = StdDatabaseManager.getInstance();
                    databaseMgr.enqueueTask(new StdManager.BackgroundTask<Void>(LOG_TAG + "-" + toString()) {

                        @Override
                        protected @Nullable Void doInBackground() {
                            // Request the summaries of workouts not yet in the DB
                            for (int workoutId : pendingWorkouts) {
                                StdPeriodDao dbWorkout = StdPeriodDao.queryWorkout(userId, workoutId);
                                // Workouts with no row get a request built with true, sent without
                                // waiting; replies that concern a workout other than the current
                                // one are stored through the database path of the data callbacks.
                                if (dbWorkout == null) {
                                    SafeList<WorkoutDataReq> summaries = WorkoutDataRequests.buildRequests(boltType, workoutId, true);

                                    sendGetWorkoutData(workoutId, summaries);
                                }
                            }

                            // Starts the per-workout loop with -1 and null so that nothing is
                            // reported for a previous workout.
                            gotoNextWorkout(true, -1, null, pendingWorkouts, "Let's begin");
                            return null;
                        }
                    });
                    return true;
                } else {
                    // With nothing to transfer, the task ends in FinishedState without ever
                    // entering SummariesState.
                    return finish(true, "No workouts");
                }

            default:
                return rejectEvent(event);
            }
        }

        @Override
        int getProgress2() {
            return 0;
        }

        @Override
        int getStateTitleRes() {
            return 0;
        }

        @Override
        boolean isBlocking() {
            return true;
        }

        @Override
        public @NonNull String toString() {
            return "WaitStatus";
        }

    }

    /**
     * Collects the requested summary values of one workout, then commits them to the workout's row
     * and registers the folder pull for its FIT file. values holds each reply by request key,
     * pendingSummaries shrinks as replies arrive, and the state moves on only once that list is
     * empty.
     */
    private class SummariesState extends State {

        @NonNull
        final Map<WorkoutDataReq, Double> values = new HashMap<>();

        /**
         * Stays Long.MIN_VALUE until a TIME/FIRST reply arrives; when hasStartSummary is set, a
         * value of zero or below fails the workout.
         */
        long startTimeMs = Long.MIN_VALUE;

        @NonNull
        final SafeList<Integer> pendingWorkouts; // does not include this workout

        @NonNull
        final SafeList<WorkoutDataReq> pendingSummaries;

        /**
         * Whether the request list asks for the start time; without it, startTimeMs is not
         * validated before use.
         */
        final boolean hasStartSummary;

        SummariesState(int currentWorkoutId, @NonNull SafeList<Integer> allPendingWorkouts, @NonNull SafeList<WorkoutDataReq> currentWorkoutSummaries) {
            super(currentWorkoutId);

            this.pendingWorkouts = allPendingWorkouts;
            this.pendingSummaries = currentWorkoutSummaries;

            boolean hasStartSummary = false;

            for (WorkoutDataReq dataReq : pendingSummaries) {
                if (dataReq.isTimeFirst()) {
                    hasStartSummary = true;
                    break;
                }
            }

            this.hasStartSummary = hasStartSummary;

            // Announces 0% progress for this workout when the state is built.
            WorkoutTransferStateManager.getInstance().broadcastProgress(new WorkoutId(userId, currentWorkoutId), 0, 0);
        }

        @Override
        @SuppressLint("SdCardPath,SwitchIntDef")
        boolean handleEvent(int event, @NonNull Object... args) {
            switch (event) {
            case TransferEvent.POLL:
                int elapsedSecs = (Integer) args[0];

                // After 30 seconds without a reset, the workout is left INCOMPLETE and the next id
                // is tried. At 10, 20 and 30 the still-pending summaries are requested again, and
                // a failed re-send ends the whole transfer.
                if (elapsedSecs > 30) {
                    return gotoNextWorkout(false, workoutId, TransferState.INCOMPLETE, pendingWorkouts, "timeout waiting for summaries");

                } else if (elapsedSecs % 10 == 0) {
                    Log2.verbose(TRANSFER_TAG, "Still waiting on", pendingSummaries.size());
                    if (!sendGetWorkoutData(workoutId, pendingSummaries)) {
                        return finish(false, "sendGetWorkoutData FAILED");
                    }
                }
                return true;

            case TransferEvent.STATUS:
                return true;

            case TransferEvent.WORKOUT_DATA:
                // Any reply, even one for another workout, restarts the 30-second wait.
                pollTimer.reset(); // reset the poll timer

                if (args.length == 0) {
                    // Workout data was for another workout, already handled by the caller
                    return true;
                }
                final WorkoutDataReq summary = (WorkoutDataReq) args[0];
                Double value = (Double) args[1];

                // A reply whose key is not pending, such as a repeat, changes nothing here but
                // still overwrites its entry in values.
                pendingSummaries.remove(summary);

                if (value == null) {
                    // No data
                    value = WorkoutDataRequests.touchType(summary);
                    Log2.verbose(TRANSFER_TAG, "handleEvent", summary, "returned no value, defaulting to", value);
                }

                values.put(summary, value);

                if (summary.isTimeFirst()) {
                    // Start time in ms taken from the TIME/FIRST value, dropping any fraction.
                    startTimeMs = value.longValue();
                }

                if (!pendingSummaries.isEmpty()) {
                    Log2.verbose(TRANSFER_TAG, "Still waiting on", pendingSummaries.size(), "summaries");
                    return true;
                }

                // E.g. a start time of 0 marks this workout FAILED and moves on to the next id
                // without registering any file pull.
                if (hasStartSummary && startTimeMs <= 0) {
                    Log2.verbose(LOG_TAG, LOG_TAG, "handleEvent", workoutId, startTimeMs);
                    return gotoNextWorkout(false, workoutId, TransferState.FAILED, pendingWorkouts, "invalid start time");
                }

                // The row is read, and created if missing, here on the calling thread; only the
                // final commit is queued on the database queue.
                StdPeriodDao summary1 = StdPeriodDao.queryWorkout(userId, workoutId);
                if (summary1 == null) {
                    summary1 = StdPeriodDao.createWorkout(context, userId, workoutId, startTimeMs);
                    notifyTransferState(workoutId, TransferState.INCOMPLETE);
                }

                double lat = MAX_DOUBLE;
                double lon = MAX_DOUBLE;

                // Every collected value is stored under its own type and, where one exists, its
                // generic type; LAT/LAST and LON/LAST also feed the live location.
                for (Map.Entry<WorkoutDataReq, Double> entry : values.entrySet()) {
                    WorkoutDataReq readySummary = entry.getKey();
                    CruxDataType dataType = readySummary.getDataType();
                    CruxAvgType avgType = readySummary.getAvgType();
                    Double value1 = entry.getValue();
                    Log2.verbose(LOG_TAG, "Committing", dataType, avgType, value1);
                    summary1.putValue(dataType, avgType, value1);

                    CruxDataType generic = dataType.getGenericType();
                    if (generic != null) {
                        summary1.putValue(generic, avgType, value1);
                    }

                    if (dataType == CruxDataType.LAT && avgType == CruxAvgType.LAST) {
                        lat = value1;
                    }
                    if (dataType == CruxDataType.LON && avgType == CruxAvgType.LAST) {
                        lon = value1;
                    }
                }

                // A location is published only when both coordinates arrived, e.g. LAT alone
                // leaves lon at the sentinel and nothing is sent.
                if (lat != MAX_DOUBLE && lon != MAX_DOUBLE) {
                    Log2.verbose(TRANSFER_TAG, "handleEvent setLiveLocation", lat, lon);
                    WorkoutLiveStateManager liveStateMgr = WorkoutLiveStateManager.getInstance();
                    liveStateMgr.setLiveLocation(new WorkoutId(userId, workoutId), new LatLng(lat, lon));
                }

                // Copied into an effectively final local so the queued anonymous task can capture
                // it.
                StdPeriodDao committed = summary1;
                StdDatabaseManager databaseMgr = StdDatabaseManager.getInstance();
                databaseMgr.enqueueTask(new StdManager.BackgroundTask<Void>(LOG_TAG + "-commit") {

                    @Override
                    protected @Nullable Void doInBackground() {
                        committed.commitNow(LOG_TAG);
                        return null;
                    }
                });

                // Local destination folder for the pulled FIT files; without it the whole transfer
                // ends.
                final File fitDir = FileManager.getInstance().getFitDir();

                if (fitDir == null) {
                    return finish(false, "getFitFolder FAILED");
                }

                String path = null;
                // Remote export folder per device type; any type outside 0 to 5 leaves path null.
                switch (boltType) {
                case 0:
                case 1:
                    path = "/sdcard/exports";
                    break;
                case 2:
                    path = "/fit/";
                    break;
                case 3:
                    path = "0:/workout";
                    break;
                case 4:
                case 5:
                    path = "/sdcard/exports";
                    break;
                }

                if (path == null) {
                    Log2.reportAssertion();
                    return finish(false, "registerFolderTransfer bad boltType " + boltType);
                }

                // Matches remote files whose names contain userId-workoutId-, e.g. user abc and
                // workout 4 match names containing abc-4-; the trailing dash keeps workout 4 from
                // matching abc-40-.
                FileQuery query = FileQuery.forFiles(path)
                        .setContainsText(userId + "-" + workoutId + "-");

                FolderTransfer folderTransfer = FolderTransfer.pull(query, fitDir);

                // Registered under TRANSFER_TAG, which equals the tag the file listener filters
                // on, so this pull's progress and completion events reach the state.
                if (!fileManager.registerFolderTransfer(TRANSFER_TAG, folderTransfer)) {
                    return finish(false, "registerFolderTransfer FAILED");
                }

                // Decides whether the pulled file should be a finished workout. Any workout below
                // the device's latest number is; the latest one is only when the device reports it
                // not running; without a status it is treated as in progress. E.g. with latest 5,
                // workout 4 is complete and workout 5 is complete only if not running.
                boolean expectComplete;

                BoltWorkoutControl.WorkoutStatus workoutStatus = boltManager.getWorkout();
                if (workoutStatus == null) {
                    Log2.error(TRANSFER_TAG, "handleEvent", TransferEvent.eventName(event), "not workoutStatus, set not complete");
                    expectComplete = false;

                } else {
                    int latestWorkoutNum = workoutStatus.getWorkoutNum();

                    if (workoutId < latestWorkoutNum) {
                        Log2.verbose(TRANSFER_TAG, "handleEvent", TransferEvent.eventName(event), "workout not latest, must be complete");
                        expectComplete = true;

                    } else if (workoutId == latestWorkoutNum && !workoutStatus.getState().isRunning()) {
                        Log2.verbose(TRANSFER_TAG, "handleEvent", TransferEvent.eventName(event), "workout latest, but not live");
                        expectComplete = true;

                    } else {
                        Log2.verbose(TRANSFER_TAG, "handleEvent", TransferEvent.eventName(event), "workout is live");
                        expectComplete = false;
                    }
                }

                // The same remaining-id list is passed on so the following states can continue the
                // loop.
                return setState(new TransferringState(workoutId, pendingWorkouts, folderTransfer, expectComplete));

            default:
                return rejectEvent(event);
            }
        }

        @Override
        public @NonNull String toString() {
            return "Summaries:" + workoutId;
        }

        @Override
        int getProgress2() {
            return 0;
        }

        @Override
        int getStateTitleRes() {
            // TODO needed?
            return R.string.workout_sync_state_initating;
        }

        @Override
        boolean isBlocking() {
            return true;
        }

    }

    /**
     * Waits for the registered folder pull to deliver this workout's FIT file. Events are matched
     * by folder transfer equality and by the workout number read from the local file; events for
     * other transfers or files are logged and ignored. The first matching file completion decides
     * between importing in CommittingState and moving on with INCOMPLETE.
     */
    private class TransferringState extends State {

        int progress = 0;

        /**
         * Remaining workout ids to process after this one; handed to gotoNextWorkout or
         * CommittingState.
         */
        @NonNull
        final SafeList<Integer> pendingSummaries;

        @NonNull
        final FolderTransfer folderTransfer;

        /**
         * Set by SummariesState from the device status; a file is imported only when this is true.
         */
        final boolean expectComplete;

        TransferringState(final int workoutId, @NonNull SafeList<Integer> pendingSummaries, @NonNull FolderTransfer folderTransfer, boolean expectComplete) {
            super(workoutId);

            this.pendingSummaries = pendingSummaries;
            this.folderTransfer = folderTransfer;
            this.expectComplete = expectComplete;
        }

        @Override
        int getProgress2() {
            return progress;
        }

        @Override
        @SuppressLint("SwitchIntDef")
        boolean handleEvent(int event, @NonNull Object... args) {
            switch (event) {
            case TransferEvent.POLL:
                int elapsedSecs = (Integer) args[0];

                // No progress or completion for over 30 seconds leaves this workout INCOMPLETE and
                // moves on; the 5-second branch only logs.
                if (elapsedSecs > 30) {
                    return gotoNextWorkout(false, workoutId, TransferState.INCOMPLETE, pendingSummaries, "timeout waiting for progress or complete");

                } else if (elapsedSecs % 5 == 0) {
                    Log2.verbose(TRANSFER_TAG, "Still transferring...");
                    return true;
                }
                return true;

            case TransferEvent.FILE_PROGRESS:
                FileTransfer fileTransfer_ = (FileTransfer) args[0];
                FolderTransfer folderTransfer_ = (FolderTransfer) args[1];
                Integer percent = (Integer) args[2];

                // Only progress for this state's folder pull and this workout's file updates
                // progress.
                if (folderTransfer.equals(folderTransfer_)) {
                    FitFile fitFile = FitFile.fromFile(fileTransfer_.getLocalFile());
                    if (fitFile != null && fitFile.getWorkoutNum() == workoutId) {
                        progress = percent;
                        notifyProgress(progress);

                        // Each matching progress event resets the wait, so only 30 seconds without
                        // progress leads to the timeout.
                        pollTimer.start(); // reset the timer
                        return true;

                    } else {
                        Log2.verbose(TRANSFER_TAG, "handleEvent", TransferEvent.eventName(event), "not my workout", fitFile);
                        return true;
                    }
                } else {
                    Log2.verbose(TRANSFER_TAG, "handleEvent", TransferEvent.eventName(event), "not my folderTransfer", folderTransfer_);
                    return true;
                }

            case TransferEvent.FILE_COMPLETE:
                FileTransfer fileTransfer = (FileTransfer) args[0];
                FolderTransfer folderTransfer = (FolderTransfer) args[1];
                Integer progress = (Integer) args[2];

                if (this.folderTransfer.equals(folderTransfer)) {
                    FitFile fitFile = FitFile.fromFile(fileTransfer.getLocalFile());
                    if (fitFile != null && fitFile.getWorkoutNum() == workoutId) {
                        this.progress = 100;

                        boolean complete = false;
                        // Imported only when the file is expected to be complete and the transfer
                        // status reports finished; e.g. a finished pull of the live latest workout
                        // is announced but not imported.
                        if (expectComplete && TransferStatus.isFinished(progress)) {
                            complete = true;
                        }

                        // Called before the state change, so the subclass and the part-complete
                        // broadcast see every matching file, imported or not.
                        onFileTransferred(fitFile, complete);

                        if (complete) {
                            Log2.verbose(TRANSFER_TAG, "handleEvent", TransferEvent.eventName(event), "transfer of 'complete' file complete");
                            // TODO check not != NONE
                            return setState(new CommittingState(pendingSummaries, fitFile));

                        } else {
                            Log2.verbose(TRANSFER_TAG, "handleEvent", TransferEvent.eventName(event), "transfer of 'in-progress' file complete");
                            // An in-progress file is not imported; the workout stays INCOMPLETE
                            // and the step counts as successful.
                            return gotoNextWorkout(true, workoutId, TransferState.INCOMPLETE, pendingSummaries, "transfer of 'in-progress' file complete");
                        }
                    } else {
                        Log2.verbose(TRANSFER_TAG, "handleEvent", TransferEvent.eventName(event), "not my workout", fitFile);
                        return true;
                    }
                } else {
                    Log2.verbose(TRANSFER_TAG, "handleEvent", TransferEvent.eventName(event), "not my folderTransfer", folderTransfer);
                    return true;
                }

            // Delivered from onFolderTransferCancelled. A matching file completion would already
            // have left this state, so reaching here means the pull ended without this workout's
            // file. That fails the workout when a complete file was expected, and otherwise counts
            // as a successful INCOMPLETE step.
            case TransferEvent.FOLDER_COMPLETE:
                FolderTransfer folderTransfer2 = (FolderTransfer) args[0];
                if (this.folderTransfer.equals(folderTransfer2)) {
                    this.progress = 100;

                    if (expectComplete) {
                        Log2.error(TRANSFER_TAG, "handleEvent", TransferEvent.eventName(event), "file transfer of complete did not happen");
                        return gotoNextWorkout(false, workoutId, TransferState.FAILED, pendingSummaries, "file transfer of complete did not happen");

                    } else {
                        Log2.verbose(TRANSFER_TAG, "handleEvent", TransferEvent.eventName(event), "file transfer of in progress did not happen");
                        return gotoNextWorkout(true, workoutId, TransferState.INCOMPLETE, pendingSummaries, "file transfer of in progress did not happen");
                    }
                } else {
                    Log2.verbose(TRANSFER_TAG, "handleEvent", event, "not my folderTransfer", folderTransfer2);
                    return true;
                }

            case TransferEvent.STATUS:
            case TransferEvent.WORKOUT_DATA:
                return true;

            default:
                return rejectEvent(event);
            }
        }

        @Override
        public @NonNull String toString() {
            return "Transferring:" + workoutId;
        }

        @Override
        int getStateTitleRes() {
            return R.string.workout_sync_state_transfering;
        }

        @Override
        boolean isBlocking() {
            return true;
        }

    }

    /**
     * Imports a completed FIT file. The import starts in the constructor, and its asynchronous
     * completion calls gotoNextWorkout on the owner, so the state itself only absorbs events
     * meanwhile. ImportV1Task and PostImportTask reach the owner and the workout id through this
     * state.
     */
    class CommittingState extends State {

        /**
         * This body runs before setState installs the state, so the current state is still the
         * TransferringState for the same workout; notifyProgress(100) therefore reports against
         * that workout.
         */
        CommittingState(@NonNull final SafeList<Integer> summaries, @NonNull final FitFile fitFile) {
            super(fitFile.getWorkoutNum());

            StdCfgManager cfgMgr = StdCfgManager.getInstance();
            boolean alpha = CruxAppProfileType.isAlphaPlus(cfgMgr.getAppProfile(null));

            boolean startedV2 = false;

            // Bolt type 3 and alpha profiles try the V2 importer first
            if (boltType == 3 || alpha) {
                Log2.warn(TRANSFER_TAG, "State_5_Committing RNNR/DEBUG/ALPHA conditions met, starting startImportV2");
                startedV2 = startImportV2(fitFile, summaries);
                Log2.verboseOrError(TRANSFER_TAG, startedV2, "State_5_Committing startImportV2", LogFormat.okOrFailed(startedV2));
            }

            // V1 runs when V2 was not attempted or could not start, e.g. the local file is missing
            // or no temp folder is available; a V2 failure after it started is not retried with
            // V1.
            if (!startedV2) {
                Log2.debug(TRANSFER_TAG, "State_5_Committing startImportV1");
                startImportV1(fitFile, summaries);
            }

            notifyProgress(100);
        }

        private void startImportV1(@NonNull final FitFile fitFile, @NonNull final SafeList<Integer> summaries) {
            // Uptime at start, kept by the task so PostImportTask can log the total import time.
            final long startTimeMs = TimePeriod.upTimeMs();

            Log2.verbose(TRANSFER_TAG, ">> AsyncTaskV2 start in startImportV1");

            new ImportV1Task(this, TRANSFER_TAG, "startImportV1", fitFile, summaries, startTimeMs).start(new Void[0]);
        }

        /**
         * Starts the asynchronous importer and returns true once it is running; false comes only
         * from the two setup checks before it. The importer works in a temp subfolder. onSynced
         * records analytics and, for device type 3 with an invalid source, replaces the
         * transferred file with the importer's output. onResult tracks the event and advances the
         * owner with COMPLETE or FAILED.
         */
        private boolean startImportV2(@NonNull final FitFile fitFile, @NonNull final SafeList<Integer> summaries) {
            final long startMs = TimePeriod.upTimeMs();

            File file = fitFile.getFile();
            // A missing local file makes V2 unavailable, so the caller falls back to V1.
            if (!file.isFile()) {
                Log2.error(TRANSFER_TAG, "startImportV2 not a file", file);
                return false;
            }

            FileManager fileMgr = FileManager.getInstance();
            File tmpSubFolder = fileMgr.getTempSubDirectory(TRANSFER_TAG);
            if (tmpSubFolder == null) {
                Log2.error(TRANSFER_TAG, "startImportV2 FS error");
                return false;
            }

            @NonNull final StdFitWorkoutImporter importer = new StdFitWorkoutImporter(file, tmpSubFolder, null);

            Log2.verbose(TRANSFER_TAG, ">> StdFitWorkoutImporter executeAsync in startImportV2");
            importer.executeAsync(new StdFitWorkoutImporter.ImportCallback() {

                // One analytics event per import, filled in by onSynced and tracked once in
                // onResult.
                @NonNull
                final StdAnalyticsEvent event = new StdAnalyticsEvent(1, TRANSFER_TAG + "-ImportV2");

                @Override
                public void onSynced(boolean importStatusOk) {
                    Log2.verboseOrError(TRANSFER_TAG, importStatusOk, "<< StdFitWorkoutImporter onPreComplete in startImportV2", LogFormat.okOrFailed(importStatusOk));
                    event.putProperty("importOk", importStatusOk);

                    // After a failed import, the header fix and the validity checks are skipped.
                    if (!importStatusOk) {
                        return;
                    }

                    final boolean fixed = fitFile.fixHeader();
                    event.putProperty("fixHeaderOk", fixed);
                    Log2.verboseOrError(TRANSFER_TAG, fixed, "startImportV2 fixHeader", LogFormat.okOrFailed(fixed));

                    final boolean isSrcFitValid = importer.isValid();
                    final String boltTypeStr = CruxBoltType.toString(boltType);

                    Log2.verbose(TRANSFER_TAG, "startImportV2", boltTypeStr, "isSrcFitValid=" + isSrcFitValid);

                    // Only device type 3 replaces an invalid source with the importer's output;
                    // other types just record the invalid result in the event.
                    if (boltType == 3) {
                        event.putProperty("isSrcFitValid", isSrcFitValid);

                        if (!isSrcFitValid) {
                            String processEditsResult = moveImportFitFile();
                            event.putProperty("processEditsResult", processEditsResult);
                        }

                    } else if (!isSrcFitValid) {
                        event.putProperty("processEditsResult", "Unexpected-" + boltTypeStr);
                    }
                }

                // Replaces the transferred file with the importer's output and returns a short
                // result code for analytics. The output must exist and carry the same file name,
                // and each failing step returns its own code.
                @NonNull
                private String moveImportFitFile() {
                    Log2.verbose(TRANSFER_TAG, "moveImportFitFileToFitFolder");

                    File editedFitFile = importer.getDstFile();

                    if (editedFitFile == null) {
                        Log2.error(TRANSFER_TAG, "moveImportFitFileToFitFolder no editedFitFile");
                        return "NoDstFitFile";
                    }

                    String originalName = file.getName();
                    String editedName = editedFitFile.getName();

                    if (!editedName.equals(originalName)) {
                        Log2.error(TRANSFER_TAG, "moveImportFitFileToFitFolder filename mismatch", originalName, editedName);
                        return "FilenameMismatch";
                    }

                    // The original is deleted first and the output is then moved to its path; the
                    // isFile check makes a missing original count as DeleteFailed.
                    boolean deleted = file.isFile() && file.delete();
                    if (!deleted) {
                        Log2.error(TRANSFER_TAG, "moveImportFitFileToFitFolder delete FAILED", originalName);
                        return "DeleteFailed";
                    }

                    FileUtils.FileResult result = FileUtils.moveFile(editedFitFile, file);
                    if (!result.isSuccess()) {
                        Log2.error(TRANSFER_TAG, "moveImportFitFileToFitFolder move", result, originalName);
                        return "MoveFailed";
                    }

                    Log2.verbose(TRANSFER_TAG, "moveImportFitFileToFitFolder OK", originalName);
                    return "OK";
                }

                @Override
                public void onResult(boolean exportOk) {
                    Log2.verboseOrError(TRANSFER_TAG, exportOk, "<< StdFitWorkoutImporter onComplete in startImportV2", LogFormat.okOrFailed(exportOk));

                    Log2.verbose(TRANSFER_TAG, "startImportV2 took", TimePeriod.msSince(startMs), "ms");
                    StdAnalyticsManager.trackEvent(event);

                    // Uses the remaining-id list captured at construction, so the loop continues
                    // whether the import succeeded or failed.
                    if (exportOk) {
                        getOwner().gotoNextWorkout(true, workoutId, TransferState.COMPLETE, summaries, "startImportV2 OK");
                    } else {
                        getOwner().gotoNextWorkout(false, workoutId, TransferState.FAILED, summaries, "startImportV2 FAILED");
                    }
                }
            });

            return true;
        }

        @Override
        @SuppressLint("SwitchIntDef")
        boolean handleEvent(int event, @NonNull Object... args) {
            // Only absorbs events while the import runs: POLL only logs, leftover workout data,
            // status and folder completions are accepted quietly, and START or file events are
            // rejected.
            switch (event) {
            case TransferEvent.POLL:
                int elapsedSecs = (Integer) args[0];
                if (elapsedSecs % 5 == 0) {
                    Log2.verbose(TRANSFER_TAG, "Still working...");
                }
                return true;

            case TransferEvent.WORKOUT_DATA:
            case TransferEvent.STATUS:
            case TransferEvent.FOLDER_COMPLETE:
                // ignore these, this is post transfer cleanup
                return true;

            default:
                return rejectEvent(event);
            }
        }

        @Override
        public @NonNull String toString() {
            return "Committing:" + workoutId;
        }

        @Override
        int getProgress2() {
            return 100;
        }

        @Override
        int getStateTitleRes() {
            // TODO needed?
            return R.string.workout_sync_state_commiting;
        }

        @Override
        boolean isBlocking() {
            return false;
        }

        /**
         * Gives the import tasks and callbacks the owning transfer, since this state is their
         * handle to it.
         */
        final WorkoutTransferTask getOwner() {
            return WorkoutTransferTask.this;
        }

    }

    /**
     * Terminal state: its constructor removes both listeners, and every event, including START, is
     * rejected, so a finished task cannot be restarted.
     */
    private class FinishedState extends State {

        FinishedState() {
            super(-1);

            boltManager.removeListener(workoutListener);
            fileManager.removeListener(fileListener);
        }

        @Override
        boolean handleEvent(int event, @NonNull Object... args) {
            return rejectEvent(event);
        }

        @Override
        int getProgress2() {
            return 100;
        }

        @Override
        int getStateTitleRes() {
            return 0;
        }

        @Override
        boolean isBlocking() {
            return false;
        }

        @Override
        public @NonNull String toString() {
            return "Finished";
        }
    }


    //
    // State.
    //

    static abstract class State {

        /**
         * -1 for states not tied to a workout; getWorkout and the workout-id checks in the data
         * callbacks compare against this value.
         */
        final int workoutId;

        /**
         * Uptime at construction, used only to log how long a state lasted.
         */
        final long startTimeMs;

        State(int workoutId) {
            this.workoutId = workoutId;
            this.startTimeMs = TimePeriod.upTimeMs();
        }

        long elapsedMs() {
            return TimePeriod.upTimeMs() - startTimeMs;
        }

        /**
         * Logs the event as unexpected and returns false, so the caller sees it as not handled.
         */
        final boolean rejectEvent(int event) {
            return logUnexpectedEvent(event, "");
        }

        final boolean logUnexpectedEvent(int event, String info) {
            Log2.error(LOG_TAG, "Unexpected event", TransferEvent.eventName(event), "in state", toString() + " " + info);
            return false;
        }

        @AnyThread
        abstract boolean handleEvent(int event, @NonNull Object... args);

        @Override
        public abstract @NonNull String toString();

        abstract int getProgress2();

        abstract int getStateTitleRes();

        abstract boolean isBlocking();

    }


    //
    // Upload API
    //

    @Override
    @AnyThread
    public @Nullable WorkoutId getWorkout() {
        // Builds a new WorkoutId on each call from the current state; returns null while Ready,
        // WaitStatus or Finished is current.
        synchronized (stateHolder) {
            if (stateHolder.state.workoutId != -1) {
                return new WorkoutId(userId, stateHolder.state.workoutId);
            } else {
                return null;
            }
        }
    }

    @Override
    @AnyThread
    public int getProgress() {
        synchronized (stateHolder) {
            // Ready, WaitStatus and Summaries report 0, Transferring the last file percentage, and
            // Committing and Finished 100.
            return stateHolder.state.getProgress2();
        }
    }

    @Override
    @AnyThread
    public @NonNull String getUserId() {
        return userId;
    }

    @Override
    @AnyThread
    public boolean isCompleted() {
        synchronized (stateHolder) {
            return stateHolder.state instanceof FinishedState;
        }
    }

    @Override
    @AnyThread
    public int getStatus() {
        synchronized (stateHolder) {
            // A string resource id for Summaries, Transferring and Committing, and 0 for the other
            // states.
            return stateHolder.state.getStateTitleRes();
        }
    }

    @Override
    @AnyThread
    public boolean start() {
        synchronized (stateHolder) {
            // Only the Ready state accepts START; in any later state it is logged as unexpected
            // and false is returned, so a second call has no further effect.
            return stateHolder.state.handleEvent(TransferEvent.START);
        }
    }

    @Override
    @AnyThread
    public @NonNull String toString() {
        return LOG_TAG + " []";
    }


    //
    // UI callback
    //

    @AnyThread
    protected abstract void onTransferComplete(@NonNull FitFile fitFile, boolean complete);

    /**
     * Called after FinishedState is set, on whichever thread ended the transfer, which may be a
     * database task or a callback thread.
     */
    @AnyThread
    protected abstract void onFinished();


    //
    // Manager callbacks
    //

    @NonNull
    private final TransferListener fileListener = new TransferListener() {

        // Each callback first drops events for other tags, so only this task's folder pulls reach
        // the state; size is passed on as the third event argument, which TransferringState uses
        // as the progress percentage.
        @Override
        public void onTransferProgress(@NonNull String tag, @NonNull FileTransfer fileTransfer, @Nullable FolderTransfer folderTransfer, int size) {
            if (!LOG_TAG.equals(tag)) {
                return;
            }

            Log2.verbose(LOG_TAG, "<< BoltFile onFileTransferProgress", fileTransfer.getLocalFile().getName(), size);

            synchronized (stateHolder) {
                stateHolder.state.handleEvent(TransferEvent.FILE_PROGRESS, fileTransfer, folderTransfer, size);
            }
        }

        @Override
        public void onTransferComplete(@NonNull String tag, @NonNull FileTransfer fileTransfer, @Nullable FolderTransfer folderTransfer, int percent) {
            if (!LOG_TAG.equals(tag)) {
                return;
            }

            Log2.verboseOrError(LOG_TAG, TransferStatus.isFinished(percent), "<< BoltFile onFileTransferComplete", fileTransfer.getLocalFile(), TransferStatus.describe(percent));

            synchronized (stateHolder) {
                stateHolder.state.handleEvent(TransferEvent.FILE_COMPLETE, fileTransfer, folderTransfer, percent);
            }
        }

        @Override
        public void onFolderTransferProgress(@NonNull String tag, @NonNull FolderTransfer folderTransfer, int size) {
            // Ignored
        }

        // A cancelled folder pull is delivered as FOLDER_COMPLETE; TransferringState treats it as
        // the pull ending without this workout's file.
        @Override
        public void onFolderTransferCancelled(@NonNull String tag, @NonNull FolderTransfer folderTransfer) {
            if (!LOG_TAG.equals(tag)) {
                return;
            }

            Log2.verbose(LOG_TAG, "<< BoltFile onFolderTransferComplete", folderTransfer);

            synchronized (stateHolder) {
                stateHolder.state.handleEvent(TransferEvent.FOLDER_COMPLETE, folderTransfer);
            }
        }

        @Override
        public void onQueryComplete(@NonNull String s, @NonNull FileQuery fileQuery, @Nullable Collection<BoltFileTransferManager.RemoteFileEntry> collection) {
            // Ignored
        }

        @Override
        public void onQueryCancelled(@NonNull String s, @NonNull FileQuery fileQuery) {
            // Ignored
        }

    };

    /**
     * Polls every 1000 ms on the main looper; each tick sends getElapsedSeconds, truncated to int,
     * as the POLL argument, which the blocking states compare with their 5, 10 and 30 second
     * thresholds.
     */
    @NonNull
    private final Poller pollTimer = new Poller(1000, Looper.getMainLooper(), LOG_TAG) {
        @Override
        protected void onPoll() {
            synchronized (stateHolder) {
                stateHolder.state.handleEvent(TransferEvent.POLL, (int) getElapsedSeconds());
            }
        }
    };

    /**
     * Forwards status replies and both kinds of data replies into this task; the other device
     * notifications are not used.
     */
    @NonNull
    private final BoltWorkoutControl.BoltWorkoutListener workoutListener = new BoltWorkoutControl.BoltWorkoutListener() {

        @Override
        public void onWorkoutStatus(@NonNull final BoltWorkoutControl.WorkoutStatus workoutStatus) {
            Log2.verbose(TRANSFER_TAG, "<< BoltWorkout onWorkoutStatus", workoutStatus);
            WorkoutTransferTask.this.onWorkoutStatus(workoutStatus);
        }

        @Override
        public void onDataValue(final int workout_num, @NonNull final CruxDataType type, @NonNull final CruxAvgType avg, @Nullable final Integer length, @Nullable final Double value) {
            Log2.verbose(TRANSFER_TAG, "<< BoltWorkout onWorkoutDataV1 " + workout_num, type, avg, length, value);
            onBoltWorkoutDataV1(workout_num, type, avg, value);
        }

        @Override
        public void onWorkoutData(final int requestId, @NonNull final CruxBoltWorkoutData workoutData) {
            Log2.verbose(TRANSFER_TAG, "<< BoltWorkout onWorkoutDataV2", requestId, workoutData);
            onBoltWorkoutDataV2(requestId, workoutData);
        }

        @Override
        public void onSettingChanged(int setting, int is_temp_value) {
        }

        @Override
        public void onFlagChanged(int flagId, boolean enabled) {
        }

        @Override
        public void onDataFieldsChanged(@NonNull int[] dataFieldIds) {
            // Ignored
        }

        @Override
        public void onResult(@NonNull BoltWorkoutControl.WorkoutResult result) {
            // Ignored
        }

        @Override
        public void onStateChanged(int currentState, int previousState) {
            // Ignored
        }

        @Override
        public void onEvent(int eventId) {
            // Ignored
        }

    };

    /**
     * Event codes passed to State.handleEvent, with their names for logging.
     */
    static class TransferEvent {

        @Retention(RetentionPolicy.SOURCE)
        @interface EventDef {
        }

        static final int POLL = 0;
        static final int START = 1;
        static final int STATUS = 2;
        static final int FILE_PROGRESS = 3;
        static final int FILE_COMPLETE = 4;
        static final int FOLDER_COMPLETE = 5;
        static final int WORKOUT_DATA = 6;

        /**
         * Unknown codes raise an assertion report and give an empty name.
         */
        static @NonNull String eventName(@EventDef int event) {
            switch (event) {
            case POLL:
                return "poll";
            case START:
                return "start";
            case STATUS:
                return "status";
            case FILE_PROGRESS:
                return "file_transfer_progress";
            case FILE_COMPLETE:
                return "file_transfer_complete";
            case FOLDER_COMPLETE:
                return "folder_transfer_complete";
            case WORKOUT_DATA:
                return "workout_data";
            default:
                Log2.reportAssertion(event);
                return "";
            }
        }

    }

}
