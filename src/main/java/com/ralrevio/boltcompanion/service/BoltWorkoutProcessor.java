/*
 * Connects one bike computer's workout channel to the app. A listener on the BoltWorkoutControl
 * device turns workout status, live values, deletions, remote commands and cloud-id confirmations
 * into live-state updates, database writes and local broadcasts. In the other direction, onUpdate
 * ticks and session events push display values and the app's workout status to the device.
 * LiveBroadcastReceiver sends those broadcasts through private static helpers, used only by the
 * listener, and decodes them for subclasses that override its three hooks. LiveState holds the
 * display encoder, current page, last coordinates and pending cloud-id requests, and every access
 * to it is under its own lock. Outgoing commands share one ByteCounter for ids.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.display.DisplayCfgEncoder;
import app.display.DisplayPageEncoder;
import app.bolt.sync.PageDefn;
import app.workout.WorkoutStateUtils;
import app.util2.ByteCounter;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import app.units.TimePeriod;
import hardware.connector.DeviceStatus.ConnectionState;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltWorkoutControl;
import app.transport.blob.StdBlobStatus;
import broadcast.BroadcastSender;
import app.cloud.CloudWorkoutSyncManager.CloudSyncFinishedReceiver;
import app.config2.StdDatabaseManager;
import app.sensor.processor.DeviceProcessor;
import app.fit.session.StdPeriodDao;
import app.fit.session.StdSessionManager;
import app.fit.session.StdSessionManager.SessionEvent;
import app.fit.session.DataResults.StdValueFactory;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutData;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutDataReq;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.crux.track.CruxDefnValue;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager.BackgroundTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BoltWorkoutProcessor extends DeviceProcessor {

    /**
     * Host for this processor, adding refresh(), which onWorkoutStatus calls after every status it
     * handles so the host can update.
     */
    public interface ProcessorHost extends BoltManagerBase.BoltManagerHost {
        void refresh();
    }

    /**
     * Local broadcast channel for live values, workout status and location of any unit; every
     * intent carries the unit id in the boltId extra so receivers can tell units apart.
     */
    public static class LiveBroadcastReceiver extends BroadcastSender {
        private static final String PREFIX = "BCProcessorBoltWorkout.";

        /**
         * All three actions share PREFIX, and configureFilter registers exactly these three, so a
         * receiver sees nothing else.
         */
        private static final String ACTION_LIVE_DATA = PREFIX + "LIVE_DATA";
        private static final String ACTION_WORKOUT_STATUS_CHANGED = PREFIX + "WORKOUT_STATUS_CHANGED";
        private static final String ACTION_LOCATION_CHANGED = PREFIX + "LOCATION_CHANGED";

        /**
         * Empty hooks: a subclass overrides only the ones it needs, and onIntentReceived calls
         * them only after the extras decode.
         */
        protected void onLiveData(@NonNull String boltId, int workoutId, @NonNull CruxDataType dataType, @NonNull CruxAvgType avgType, double value) {}

        protected void onLocationChanged(@NonNull String boltId, double latDeg, double lonDeg) {}

        protected void onWorkoutStatusChanged(@NonNull String boltId, int workoutId, @NonNull BoltWorkoutControl.WorkoutState state) {}

        private static void broadcastLiveData(@NonNull Context ctx, @NonNull String boltId, int workoutId, @NonNull CruxDataType dataType, @NonNull CruxAvgType avgType, double value) {
            Intent intent = new Intent(ACTION_LIVE_DATA);
            intent.putExtra("boltId", boltId);
            intent.putExtra("workoutId", workoutId);
            intent.putExtra("cruxDataType", dataType);
            intent.putExtra("cruxAvgType", avgType);
            intent.putExtra("value", value);
            sendIntent(ctx, intent);
        }

        private static void broadcastLocation(@NonNull Context ctx, @NonNull String boltId, double latDeg, double lonDeg) {
            Intent intent = new Intent(ACTION_LOCATION_CHANGED);
            intent.putExtra("boltId", boltId);
            intent.putExtra("latDeg", latDeg);
            intent.putExtra("lonDeg", lonDeg);
            sendIntent(ctx, intent);
        }

        private static void broadcastWorkoutStatus(@NonNull Context ctx, @NonNull String boltId, int workoutId, @NonNull BoltWorkoutControl.WorkoutState state) {
            Intent intent = new Intent(ACTION_WORKOUT_STATUS_CHANGED);
            intent.putExtra("boltId", boltId);
            intent.putExtra("workoutId", workoutId);
            intent.putExtra("state", state);
            sendIntent(ctx, intent);
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_LIVE_DATA);
            filter.addAction(ACTION_WORKOUT_STATUS_CHANGED);
            filter.addAction(ACTION_LOCATION_CHANGED);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // An intent without a boltId is dropped before the action is even looked at.
            String boltId = intent.getStringExtra("boltId");
            if (boltId == null) return;

            switch (action) {
                case ACTION_LIVE_DATA:
                    // A missing workoutId reads as -1; the enum extras come back through
                    // getSerializableExtra, and if either is missing the event is dropped instead
                    // of delivering null.
                    int workoutId = intent.getIntExtra("workoutId", -1);
                    CruxDataType cruxDataType = (CruxDataType) intent.getSerializableExtra("cruxDataType");
                    CruxAvgType cruxAvgType = (CruxAvgType) intent.getSerializableExtra("cruxAvgType");
                    double value = intent.getDoubleExtra("value", 0);
                    if ((cruxDataType == null) || (cruxAvgType == null)) return;
                    onLiveData(boltId, workoutId, cruxDataType, cruxAvgType, value);
                    break;

                case ACTION_WORKOUT_STATUS_CHANGED:
                    workoutId = intent.getIntExtra("workoutId", -1);
                    BoltWorkoutControl.WorkoutState state = (BoltWorkoutControl.WorkoutState) intent.getSerializableExtra("state");
                    if (state == null) return;
                    onWorkoutStatusChanged(boltId, workoutId, state);
                    break;

                case ACTION_LOCATION_CHANGED:
                    // Double.MAX_VALUE marks a missing coordinate, since 0 is a valid latitude and
                    // longitude; one missing value drops the event.
                    double latDeg = intent.getDoubleExtra("latDeg", Double.MAX_VALUE);
                    double lonDeg = intent.getDoubleExtra("lonDeg", Double.MAX_VALUE);
                    if ((latDeg == Double.MAX_VALUE) || (lonDeg == Double.MAX_VALUE)) return;
                    onLocationChanged(boltId, latDeg, lonDeg);
                    break;
            }
        }
    }

    /**
     * Mutable state shared by the listener callbacks, the tick path and the public getters; each
     * read and write of it happens inside synchronized (liveState).
     */
    private static class LiveState {
        @NonNull
        private final HashMap<Integer, WorkoutId> requests = new HashMap<>();

        @Nullable
        DisplayCfgEncoder encoder;
        @Nullable
        PageDefn pageDefn;

        @Nullable
        Double lat;
        @Nullable
        Double lon;
        /**
         * -1 means that coordinate has never arrived; set values are TimePeriod.upTimeMs readings.
         */
        long latTime = -1;
        long lonTime = -1;
    }

    @NonNull
    private final String logTag;

    /**
     * Gives the id sent with every device command: display pages, status summary pages, deletions
     * and cloud-id requests all draw from this one counter.
     */
    @NonNull
    private final ByteCounter requestIds = new ByteCounter();

    @NonNull
    private final LiveState liveState = new LiveState();

    @NonNull
    private final BoltWorkoutControl.BoltWorkoutListener boltListener = new BoltWorkoutControl.BoltWorkoutListener() {

        // Last status seen and its workout number, used to suppress repeated broadcasts and to
        // notice one workout replacing another.
        @Nullable
        BoltWorkoutControl.WorkoutStatus lastStatus;
        
        int lastWorkoutId = -1;

        // Two statuses count as the same when workout number and state match; any other field is
        // ignored, so a change only there is not rebroadcast.
        private boolean isSameStatus(@NonNull BoltWorkoutControl.WorkoutStatus s1, @NonNull BoltWorkoutControl.WorkoutStatus s2) {
            if (s1.getWorkoutNum() != s2.getWorkoutNum()) return false;
            if (s1.getState() != s2.getState()) return false;
            return true;
        }

        @Override
        public void onWorkoutStatus(@NonNull BoltWorkoutControl.WorkoutStatus status) {
            Log2.i(logTag, "<< BoltWorkout onWorkoutStatus", status);

            String boltId = getHostName();

            int workoutNum = status.getWorkoutNum();
            WorkoutId workoutId = new WorkoutId(boltId, workoutNum);

            WorkoutLiveStateManager workoutManager = WorkoutLiveStateManager.getInstance();

            // ACTIVE and both paused states mark the workout live in WorkoutLiveStateManager, NONE
            // clears this unit's live state, and any other state changes nothing here.
            switch (status.getState()) {
                case ACTIVE:
                    workoutManager.setLiveState(workoutId, WorkoutLiveStateManager.LiveState.LIVE_ACTIVE, WorkoutLiveStateManager.WorkoutSource.ELEMNT);
                    break;
                case PAUSED_AUTO:
                case PAUSED_USER:
                    workoutManager.setLiveState(workoutId, WorkoutLiveStateManager.LiveState.LIVE_PAUSED, WorkoutLiveStateManager.WorkoutSource.ELEMNT);
                    break;
                case NONE:
                    workoutManager.setNotLive(boltId);
                    break;
            }

            getHost().refresh();

            // A new workout replaced a live one without a NONE status in between
            if ((lastWorkoutId != -1) && (lastWorkoutId != workoutNum) && (lastStatus != null) && (lastStatus.getState() != BoltWorkoutControl.WorkoutState.NONE)) {
                // Example: the last status was workout 7 ACTIVE and this one is workout 8 ACTIVE;
                // receivers first get NONE for 7, then the check below sends ACTIVE for 8 because
                // the workout numbers differ.
                Log2.w(logTag, "onWorkoutStatus fudging 'WorkoutStatusChanged NONE' for", boltId, lastWorkoutId);
                LiveBroadcastReceiver.broadcastWorkoutStatus(getContext(), boltId, lastWorkoutId, BoltWorkoutControl.WorkoutState.NONE);
            }

            if ((lastStatus == null) || !isSameStatus(lastStatus, status)) {
                LiveBroadcastReceiver.broadcastWorkoutStatus(getContext(), boltId, workoutNum, status.getState());
            }

            // Stored only after both broadcasts, so the comparisons above always see the previous
            // status.
            lastWorkoutId = workoutNum;
            lastStatus = status;
        }

        @Override
        public void onDataValue(int workoutId, @NonNull CruxDataType dataType, @NonNull CruxAvgType avgType, @Nullable Integer value, @Nullable Double average) {
            Log2.verbose(logTag, "<< BoltWorkout onWorkoutDataV1 " + workoutId, dataType, avgType, value, average);
            if (average == null) return;

            // Only entries with a null value whose workout id matches getActiveWorkoutNum() are
            // broadcast as live data. Entries without an average are dropped by the check above.
            if ((value == null) && (getActiveWorkoutNum() == workoutId)) {
                LiveBroadcastReceiver.broadcastLiveData(getContext(), getHostName(), workoutId, dataType, avgType, average);
            }

            // Location comes only from entries with workout id 65535 and avg type LAST, and a
            // position is broadcast when the other coordinate arrived under 2000 ms earlier.
            // Example: lat at uptime 10000 and lon at 11500 differ by 1500 ms, so a broadcast goes
            // out; lon at 12500 instead differs by 2500 ms and none does, though both values are
            // still stored for getLatestLocation.
            if (workoutId == 65535) {
                long mowMs = TimePeriod.upTimeMs();
                synchronized (liveState) {
                    if ((dataType == CruxDataType.LAT) && (avgType == CruxAvgType.LAST)) {
                        liveState.lat = average;
                        liveState.latTime = mowMs;
                        if ((liveState.lon != null) && (liveState.lonTime != -1) && (mowMs - liveState.lonTime < 2000)) {
                            LiveBroadcastReceiver.broadcastLocation(getContext(), getHostName(), liveState.lat, liveState.lon);
                        }
                    } else if ((dataType == CruxDataType.LON) && (avgType == CruxAvgType.LAST)) {
                        liveState.lon = average;
                        liveState.lonTime = mowMs;
                        if ((liveState.lat != null) && (liveState.latTime != -1) && (mowMs - liveState.latTime < 2000)) {
                            LiveBroadcastReceiver.broadcastLocation(getContext(), getHostName(), liveState.lat, liveState.lon);
                        }
                    }
                }
            }
        }

        @Override
        public void onWorkoutData(int i, @NonNull CruxBoltWorkoutData data) {
            Log2.debug(logTag, "<< BoltWorkout onWorkoutDataV2", i, data);
        }

        @Override
        public void onFlagChanged(int i, boolean success) {
            Log2.ve(logTag, success, "<< BoltWorkout onWorkoutDataV2Rsp", LogFormat.okOrFailed(success), i);
            if (!success) return;
            synchronized (liveState) {
                // Only cloud-id sends from syncWorkoutsWithoutCloudId have an entry. A failed
                // response returns earlier and leaves the entry, while a success removes it, so a
                // repeated success for the same id logs as unexpected.
                WorkoutId workoutId = liveState.requests.get(i);
                if (workoutId == null) {
                    Log2.warn(logTag, "onWorkoutDataV2Rsp unexpected requestId", i);
                    return;
                }
                liveState.requests.remove(i);
                // The summary flag is set and committed inside the load callback; a workout no
                // longer in the database is logged and skipped.
                StdPeriodDao.observeWorkout(workoutId, new StdPeriodDao.PeriodCallback() {
                    @Override
                    public void onLoad(@Nullable StdPeriodDao elemntPeriod) {
                        if (elemntPeriod == null) {
                            Log2.error(logTag, "onWorkoutDataV2Rsp no workout with StdWorkoutId", workoutId);
                            return;
                        }
                        elemntPeriod.setElemntHasSummary(true);
                        elemntPeriod.commitNow(logTag);
                    }
                });
            }
        }

        @Override
        public void onDataFieldsChanged(@NonNull int[] ints) {
            Log2.i(logTag, "<< BoltWorkout onDeletedWorkouts", Arrays.toString(ints));

            // An empty array queues no database task.
            if (ints.length == 0) return;

            // Each number is a workout of this unit; matching periods are marked deleted on the
            // database queue, off the callback thread. Numbers with no period are skipped, and
            // periods already deleted are only logged.
            StdDatabaseManager.getInstance().enqueueTask(new BackgroundTask<Void>(logTag + "-onDeletedWorkouts") {
                @Nullable
                @Override
                protected Void doInBackground() {
                    final long nowMs = TimePeriod.upTimeMs();
                    final String boltId = getHostName();
                    for (int workoutId : ints) {
                        StdPeriodDao period = StdPeriodDao.queryWorkout(boltId, workoutId);
                        if (period == null) continue;

                        if (!period.isDeleted()) {
                            period.markDeleted(true, BoltWorkoutProcessor.this.getName2());
                            Log2.i(logTag, "onDeletedWorkouts deleting", workoutId);
                        } else {
                            Log2.v(logTag, "onDeletedWorkouts already deleted", workoutId);
                        }
                    }

                    Log2.debug(logTag, "onDeletedWorkouts took", TimePeriod.msSince(nowMs), "ms");
                    return null;
                }
            });
        }

        @Override
        public void onResult(@NonNull BoltWorkoutControl.WorkoutResult result) {
            boolean success = result.isSuccess();
            Log2.ie(logTag, success,"<< BoltWorkout onSetWorkoutStatusRsp", result);
        }

        @Override
        public void onStateChanged(int i, int i1) {
            boolean success = StdBlobStatus.isSuccess(i1);
            Log2.ve(logTag, success, "<< BoltWorkout onSetDisplayValuesRsp", i, StdBlobStatus.describe(i1));
        }

        @Override
        public void onSettingChanged(int i, int i1) {

        }

        @Override
        public void onEvent(int event) {
            Log2.i(logTag, "<< BoltWorkout onRemoteWorkoutCmdEvent", BoltWorkoutControl.WorkoutEvent.describe(event));

            StdSessionManager stdSessionManager = StdSessionManager.getInstance();

            // Remote command codes drive the app's session: 0 starts, 1 laps, 2 pauses, 3 resumes
            // and 4 fully stops the workout; any other code is only logged above.
            switch (event) {
                case 0:
                    WorkoutId workoutId = stdSessionManager.startWorkout();
                    Log2.i(logTag, "onRemoteWorkoutCmdEvent startWorkout", workoutId);
                    break;
                case 1:
                    stdSessionManager.lap();
                    break;
                case 2:
                    stdSessionManager.pauseWorkout();
                    break;
                case 3:
                    stdSessionManager.resumeWorkout();
                    break;
                case 4:
                    stdSessionManager.stopWorkoutFull();
                    break;
            }
        }
    };

    @NonNull
    private final CloudSyncFinishedReceiver cloudSyncListener = new CloudSyncFinishedReceiver() {
        @Override
        protected void onSyncFinished(boolean success) {
            Log2.v(logTag, "<< StdCloudWorkoutSyncManager onCloudWorkoutSyncFinished", success);
            // After every cloud sync, whether it succeeded or not, workouts still without a
            // summary are sent to the device again.
            syncWorkoutsWithoutCloudId();
        }
    };

    /**
     * Only a DISPLAY_CFG change rebuilds the display encoder; every other setting is ignored here.
     */
    void onBoltConfigChanged(int hostCount, @NonNull DeviceSetting setting) {
        switch (setting) {
            case DISPLAY_CFG:
                Log2.info(logTag, "<< onBoltCfgChanged", hostCount, setting);
                reloadDisplayCfg();
                break;
            default:
                break;
        }
    }

    /**
     * Registers the device listener, attaches the cloud sync receiver, builds the display encoder,
     * sends the stored deletions and pushes the current workout status, in that order.
     */
    BoltWorkoutProcessor(@NonNull BoltWorkoutControl device, @NonNull ProcessorHost host) {
        super(device, host);
        device.addListener(boltListener);
        logTag = "BCProcessorBoltWorkout-" + getHostName();
        cloudSyncListener.attach(getHost().getContext());
        reloadDisplayCfg();
        syncDeletions();
        checkSendSetWorkoutStatus(null);
    }

    /**
     * Runs every tick. Without an encoder it asks the cfg processor, if there is one, to fetch the
     * display cfg; on every tenth tick it encodes all pages; on other ticks it encodes only the
     * current page, and only when that page's type is 41. Example: tick 30 encodes everything,
     * tick 31 with a type-41 page updates that page, and tick 31 with any other page sends
     * nothing.
     */
    private void checkSendDisplayValues(long ticks) {
        if (!isSupportedSport(getHostCount())) return;

        synchronized (liveState) {
            if (liveState.encoder == null) {
                Log2.warning(logTag, "checkSendDisplayValues no display cfg");
                BoltCfgProcessor boltCfgProcessor = getHost().getCfgProcessor();
                if (boltCfgProcessor != null) {
                    // Force send GET display cfg command
                    boltCfgProcessor.sendGetDisplayCfg();
                }
            } else if ((ticks % 10) == 0) {
                // Encode the entire display cfg
                liveState.encoder.encodeAll();
            } else if ((liveState.pageDefn != null) && (liveState.pageDefn.getPageType() == 41)) {
                // Just update the current page
                liveState.encoder.encodePage(liveState.pageDefn.getPageId());
            }
        }
    }

    /**
     * Fetches the app's workout status through WorkoutStateUtils and sends it in the callback. A
     * null event, from a tick or the constructor, stops after that send; STOP with a value factory
     * adds a seven-field workout summary page, and LAP adds a six-field lap page, but only while
     * the session manager has a workout.
     */
    private void checkSendSetWorkoutStatus(@Nullable SessionEvent sessionEvent) {
        if (!isSupportedSport(getHostCount())) return;

        Log2.d(logTag, ">> BWorkoutStateUtils getBWorkoutStatus in checkSendSetWorkoutStatus");

        WorkoutStateUtils.publishState(new WorkoutStateUtils.WorkoutStateListener() {
            @Override
            public void onWorkoutStatus(@NonNull BoltWorkoutControl.WorkoutStatus status,@Nullable StdValueFactory stdValueFactory) {
                Log2.d(logTag, "<< BWorkoutStateUtils onComplete in checkSendSetWorkoutStatus");
                boolean ok = device.startWorkout(status);
                Log2.infoOrError(logTag, ok, "checkSendSetWorkoutStatus", status, LogFormat.okOrFailed(ok));

                if (sessionEvent == null) {
                    return;
                }

                if ((sessionEvent == SessionEvent.STOP) && (stdValueFactory != null)) {
                    Log2.i(logTag, "checkSendSetWorkoutStatus just stopped, sending workout summary page", stdValueFactory);

                    // Built fresh for this one send and encoded with values from the factory given
                    // to the callback.
                    CruxDisplayPage page = new CruxDisplayPage(65535, 14, 2, 0);
                    page.addDefn(CruxDefnType.DURATION_TOTAL);
                    page.addDefn(CruxDefnType.DURATION_ACTIVE);
                    page.addDefn(CruxDefnType.DISTANCE);
                    page.addDefn(CruxDefnType.SPEED_AVG);
                    page.addDefn(CruxDefnType.HEARTRATE_AVG);
                    page.addDefn(CruxDefnType.CADENCE_AVG);
                    page.addDefn(CruxDefnType.CALORIES);

                    DisplayPageEncoder encoder = new DisplayPageEncoder(page, stdValueFactory);
                    byte[] data = encoder.encode();

                    boolean u = device.sendCommand(requestIds.nextSequence(), data);
                    Log2.verboseOrError(logTag, u, "checkSendSetWorkoutStatus sendSetDisplayValues", LogFormat.okOrFailed(u));

                } else if (sessionEvent == SessionEvent.LAP) {
                    StdSessionManager stdSessionManager = StdSessionManager.getInstance();

                    if (stdSessionManager.hasWorkout()) {
                        Log2.i(logTag, "checkSendSetWorkoutStatus just lapped, sending lap summary page", stdValueFactory);

                        CruxDisplayPage page = new CruxDisplayPage(65535, 14, 2, 0);
                        page.addDefn(CruxDefnType.DURATION_ACTIVE_LAST);
                        page.addDefn(CruxDefnType.DISTANCE_LAST_LAP);
                        page.addDefn(CruxDefnType.SPEED_LAST_LAP_AVG);
                        page.addDefn(CruxDefnType.HEARTRATE_LAST_LAP_AVG);
                        page.addDefn(CruxDefnType.CADENCE_LAST_LAP_AVG);
                        page.addDefn(CruxDefnType.LAP_NUMBER);

                        // Here the session manager itself supplies the values to the encoder,
                        // unlike the stop page.
                        DisplayPageEncoder encoder = new DisplayPageEncoder(page, stdSessionManager);
                        byte[] data = encoder.encode();

                        boolean u2 = device.sendCommand(requestIds.nextSequence(), data);
                        Log2.verboseOrError(logTag, u2, "checkSendSetWorkoutStatus sendSetDisplayValues", LogFormat.okOrFailed(u2));
                    } else {
                        Log2.e(logTag, "checkSendSetWorkoutStatus workout not live");
                    }
                }
            }
        });
    }

    /**
     * Replaces the encoder with one built from the stored cfg; its emit sends each encoded chunk
     * as a command with a new request id. When isSupportedSport rejects the host count, the
     * previous encoder, or none, stays in place.
     */
    private void reloadDisplayCfg() {
        if (!isSupportedSport(getHostCount())) return;

        CruxDisplayCfg displayCfg = BoltConfigManager.getInstance().getDisplayCfg(getHostName(), 65535, getHostCount());
        synchronized (liveState) {
            liveState.encoder = new DisplayCfgEncoder(displayCfg, StdApp.getCruxProvider()) {
                @Override
                protected void emit(@NonNull byte[] data) {
                    boolean u = device.sendCommand(requestIds.nextSequence(), data);
                    Log2.verboseOrError(logTag, u, "onEncodedPageData sendSetDisplayValues", LogFormat.okOrFailed(u));
                }
            };
        }
    }

    /**
     * Only a count of 2 is accepted; 0, 1 and 3 to 5 are rejected quietly, and any other value is
     * logged as unexpected and rejected.
     */
    private static boolean isSupportedSport(int numSports) {
        switch (numSports) {
            case 2:
                return true;
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
                return false;
            default:
                Log2.unexpected(numSports);
                return false;
        }
    }

    /**
     * For each workout of this unit that the database reports without a summary, encodes a
     * one-field request carrying its summary cloud id, sends it and records the request id so
     * onFlagChanged can flag the workout once the device accepts it. A failed encode is logged and
     * only that workout is skipped.
     */
    @AnyThread
    private void syncWorkoutsWithoutCloudId() {
        Log2.d(logTag, "syncWorkoutsWithoutElemntCloudId");
        StdPeriodDao.observeWorkoutsWithoutSummary(getHostName(), new StdPeriodDao.ItemCallback() {
            @Override
            public void onLoad(@NonNull List<StdPeriodDao> workouts) {
                final CruxDefn defn = CruxDefn.overWorkout(CruxDataType.SUMMARY_CLOUD_ID, CruxAvgType.LAST);
                for (final StdPeriodDao workout : workouts) {
                    CruxBoltWorkoutDataReq req = new CruxBoltWorkoutDataReq(workout.getWorkoutId().getWorkoutNum(), false, 0, 0, 0);
                    req.addDefn(defn);

                    byte[] data = CruxBoltWorkoutData.encode(req, 0, new CruxBoltWorkoutData.Parent() {
                        @Override
                        @NonNull
                        public CruxDefnValue getCruxDefnValue(int i, @NonNull CruxDefn cruxDefn) {
                            // Every call returns the workout's cloud id with the current time in
                            // both time slots; the index and defn passed in are not used.
                            long uptimeMs = TimeInstant.currentMillis();
                            return new CruxDefnValue(defn, uptimeMs, uptimeMs, workout.getSummaryCloudId());
                        }
                    });
                    if (data != null) {
                        int requestId = requestIds.nextSequence();
                        device.sendData(requestId, data);
                        synchronized (liveState) {
                            liveState.requests.put(requestId, workout.getWorkoutId());
                        }
                    } else {
                        Log2.e(logTag, "syncElemntWorkoutsWithNoCloudId encode FAILED");
                    }
                }
            }
        });
    }

    /**
     * Display values go out every tick and workout status every 20th. Example: tick 40 encodes the
     * whole display cfg and sends status, while tick 45 at most refreshes the current page.
     */
    @Override
    public void onUpdate(long ticks) {
        super.onUpdate(ticks);

        checkSendDisplayValues(ticks);

        if ((ticks % 20) == 0) {
            checkSendSetWorkoutStatus(null);
        }
    }

    @Override
    public void onDataReceived(@NonNull WorkoutId workoutId, @NonNull SessionEvent sessionEvent) {
        checkSendSetWorkoutStatus(sessionEvent);
    }

    @NonNull
    @Override
    protected String getName2() {
        return logTag;
    }

    /**
     * An active workout number of -1 means no current workout.
     */
    @Nullable
    public WorkoutId currentWorkoutId() {
        int workoutId = getActiveWorkoutNum();
        if (workoutId != -1) {
            return new WorkoutId(getHostName(), workoutId);
        }

        return null;
    }

    /**
     * Returns the stored coordinates only when both have arrived, measuring age from the newer
     * timestamp; a maxAgeMs of 0 skips the age check. Example: with latTime 5000 and lonTime 5800,
     * age is taken since 5800; if that is 1200 ms, maxAgeMs 1000 returns null and 2000 returns the
     * position.
     */
    @Nullable
    public LatLng getLatestLocation(long maxAgeMs) {
        synchronized (liveState) {
            Double lat = liveState.lat;
            Double lon = liveState.lon;
            if ((lat == null) || (lon == null) || (liveState.latTime == -1) || (liveState.lonTime == -1)) {
                return null;
            }

            long age = TimePeriod.msSince(Math.max(liveState.latTime, liveState.lonTime));
            if ((maxAgeMs != 0) && (age > maxAgeMs)) {
                return null;
            }

            return new LatLng(lat, lon);
        }
    }

    @NonNull
    @Override
    protected ProcessorHost getHost() {
        // Narrowed so refresh() and getCfgProcessor() can be reached; the constructor accepts only
        // a ProcessorHost.
        return (ProcessorHost) super.getHost();
    }

    /**
     * Only host counts 0, 1, 4 and 5 can report a fix, and then only when both LAT and LON with
     * avg type LAST are available for workout 65535; 2, 3 and any other count give false.
     */
    public boolean hasLocationFix() {
        int sports = getHostCount();
        switch (sports) {
            case 0:
            case 1:
            case 4:
            case 5:
                boolean hasLat = isDataAvailable(65535, CruxDataType.LAT, CruxAvgType.LAST, null);
                boolean hasLon = isDataAvailable(65535, CruxDataType.LON, CruxAvgType.LAST, null);
                return hasLat && hasLon;
            case 2:
            case 3:
            default:
                return false;
        }
    }

    public boolean isDataAvailable(int workoutId, @NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, @Nullable Integer value) {
        // Returns whatever device.setDataAverage reports for the same four arguments.
        return device.setDataAverage(workoutId, cruxDataType, cruxAvgType, value);
    }

    /**
     * The page stored here decides which page checkSendDisplayValues refreshes between full
     * encodes.
     */
    public void setPageDefn(@NonNull PageDefn pageDefn) {
        Log2.i(logTag, "setBPageDefn", pageDefn);
        synchronized (liveState) {
            liveState.pageDefn = pageDefn;
        }
    }

    /**
     * Sends, under one request id, the numbers of every workout of this unit that the database
     * holds as deleted; an empty list still sends a command with zero ids. Unlike the display and
     * status sends, it does not check isSupportedSport.
     */
    void syncDeletions() {
        List<StdPeriodDao> workouts = StdPeriodDao.queryDeletedWorkouts(getHostName());
        int count = workouts.size();
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = workouts.get(i).getWorkoutId().getWorkoutNum();
        }
        boolean ok = device.setDataFields(requestIds.nextSequence(), ids);
        Log2.ie(logTag, ok, "syncDeletions sendSetDeletions", LogFormat.okOrFailed(ok));
    }

    @Override
    public void onConnectionStateChanged(@NonNull ConnectionState connectionState) {
        super.onConnectionStateChanged(connectionState);

        // On each connect the cloud sync receiver is attached and workouts without a summary are
        // pushed; in every other state the receiver is detached.
        switch (connectionState) {
            case CONNECTED:
                cloudSyncListener.attach(getContext());
                syncWorkoutsWithoutCloudId();
                break;

            case DISCONNECTING:
            case CONNECTING:
            case DISCONNECTED:
                cloudSyncListener.detach();
                break;
        }
    }
}
