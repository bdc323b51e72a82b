/*
 * Pulls log files from a connected device into a temporary folder and registers them for cloud
 * upload, with a CruxLogSyncSm subclass deciding each step. Outside events (timer ticks,
 * connection changes, config changes, workout live-state changes, a six-hourly trigger and manual
 * starts) become integer events fed to the machine. The machine calls back into the handle*
 * methods, which start file queries, pulls and deletes on the host's file processor. Completions
 * come back through fileListener and are fed to the machine as further events. A SyncState object
 * is the shared lock that holds the one outstanding query or transfer, so stale callbacks are
 * dropped. When a sync finishes, results are stored, broadcast and grouped for upload.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import app.analytics.events.ElemntLogPullEvent;
import app.analytics.events.StdAnalyticsManager;
import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi;
import app.bolt.transfer.BoltFileTransferManager;
import app.bolt.transfer.FileQuery;
import app.bolt.transfer.FileTransfer;
import app.bolt.transfer.FolderTransfer;
import app.cloud.DeviceLogSyncManager;
import app.cloud.CloudWorkoutDao;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.env.NamedHandler;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;
import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.sensor.processor.BoltFileProcessor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.units.TimeInstant;
import app.units.TimePeriod;
import broadcast.BroadcastSender;
import hardware.connector.DeviceStatus;

import com.ralrevio.crux.product_specific.rnnr.CruxLogSyncResult;
import com.ralrevio.crux.product_specific.rnnr.CruxLogSyncSm;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles logic relating to <br> pulling BOLT logs to Android
 * <p> uploading device/app logs to server
 */

public class RnnrLogsProcessor extends BoltManagerBase {

    /**
     * Backed by a state machine.. and some helpers
     */

    public static class SyncBroadcastReceiver extends BroadcastSender {

        /**
         * Subscribers can only override onSyncProgress and onSyncComplete, because the receive and
         * filter methods are final. Action names are built from the outer class's LOG_TAG, so both
         * actions share the prefix "BCProcessorRnnrLogs.".
         */
        private static final String ACTION_PREFIX = LOG_TAG + ".";

        private static final String ACTION_SYNC_PROGRESS = ACTION_PREFIX + "LOG_SYNC_PROGRESS";
        private static final String ACTION_SYNC_COMPLETE  = ACTION_PREFIX + "LOG_SYNC_COMPLETE";

        /**
         * Packs a finished sync into an intent whose extra keys must match the ones read back in
         * onIntentReceived; a mismatch would silently deliver the default values.
         */
        private static void sendSyncComplete(@NonNull Context context, @NonNull String boltId, int syncType, int syncResult) {
            Intent intent = new Intent(ACTION_SYNC_COMPLETE);
            intent.putExtra("boltId", boltId);
            intent.putExtra("lastSyncType", syncType);
            intent.putExtra("lastSyncResult", syncResult);
            sendIntent(context, intent);
        }

        /**
         * Sends a progress intent; complete is computed by handleProgress, not by the receiver.
         */
        private static void sendSyncProgress(@NonNull Context context, @NonNull String boltId, @NonNull String message, int progressPercent, int currentStep, boolean complete) {
            Intent intent = new Intent(ACTION_SYNC_PROGRESS);
            intent.putExtra("boltId", boltId);
            intent.putExtra("message", message);
            intent.putExtra("progressPercent", progressPercent);
            intent.putExtra("currentStep", currentStep);
            intent.putExtra("complete", complete);
            sendIntent(context, intent);
        }

        protected void onSyncComplete(@NonNull String boltId, int syncType, int syncResult) {}

        protected void onSyncProgress(@NonNull String boltId, @NonNull String message, int progressPercent, int currentStep, boolean complete) {}

        /**
         * An intent without a boltId extra is dropped before any hook runs. Missing extras fall
         * back to defaults: an empty message, 0 for the integers and false for complete. Actions
         * other than the two registered ones reach no hook.
         */
        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            String boltId = intent.getStringExtra("boltId");
            if (boltId == null) { return; }

            switch (action) {
                case ACTION_SYNC_PROGRESS:
                    String message = intent.getStringExtra("message");
                    if (message == null) { message = ""; }

                    int progressPercent = intent.getIntExtra("progressPercent", 0);
                    int currentStep = intent.getIntExtra("currentStep", 0);
                    boolean complete = intent.getBooleanExtra("complete", false);

                    onSyncProgress(boltId, message, progressPercent, currentStep, complete);
                    break;

                case ACTION_SYNC_COMPLETE:
                    int lastSyncType = intent.getIntExtra("lastSyncType", 0);
                    int lastSyncResult = intent.getIntExtra("lastSyncResult", 0);
                    onSyncComplete(boltId, lastSyncType, lastSyncResult);
                    break;
            }
        }

        /**
         * Registers only the two actions sent by this class, so onIntentReceived never sees other
         * actions.
         */
        @Override
        protected final void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(ACTION_SYNC_PROGRESS);
            intentFilter.addAction(ACTION_SYNC_COMPLETE);
        }
    }

    @NonNull private static final String LOG_TAG = "BCProcessorRnnrLogs";
    @NonNull private static final String LOG_TAG_ALT = "BCProcessorRnnrLogs";


    //------------------------------------------------------------------------------------------
    @NonNull private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy_MM_dd", Locale.US);

    @NonNull private final BoltCfgManager.CfgChangeReceiver configListener  = new BoltCfgManager.CfgChangeReceiver() {

        // Only LAST_INTERACTION_TIME_SEC changes are used; they feed event 12, the same event
        // onUserInteraction sends. All other settings are ignored.
        @Override
        protected void onBoltCfgChanged(@Nullable String deviceId, int sensorId, @NonNull BoltDeviceApi.DeviceSetting key, @Nullable String value) {
            switch (key) {
                case LAST_INTERACTION_TIME_SEC:
                    Log2.v(LOG_TAG, "<< BCCfgManager onBoltCfgChanged", key);
                    syncMachine.handleEvent(12);
                    break;

                default:
                    break;
            }
        }
    };
    @NonNull private final WorkoutLiveStateManager.LiveStateReceiver workoutStateListener  = new WorkoutLiveStateManager.LiveStateReceiver() {

        // Only workouts whose app token equals the host's short name matter. Such a workout
        // becoming live feeds event 15 to the machine.
        @Override
        protected void onLiveStateChanged(@NonNull WorkoutId workoutId, @NonNull WorkoutLiveStateManager.LiveState liveState, @NonNull WorkoutLiveStateManager.WorkoutSource workoutSource) {
            Log2.i("<< StdWorkoutLiveStateManager onLiveWorkoutStateChanged", workoutId, workoutSource);
            if (getHost().getShortName().equals(workoutId.getAppToken()) && liveState.isLive()) {
                syncMachine.handleEvent(15);
            }
        }

        // When this host's workout stops being live, event 14 is fed, the same event the
        // constructor sends at start.
        @Override
        protected void onNotLive(@NonNull WorkoutId workoutId) {
            Log2.i(LOG_TAG, "<< StdWorkoutLiveStateManager onNotLive", workoutId);
            if (getHost().getShortName().equals(workoutId.getAppToken())) {
                syncMachine.handleEvent(14);
            }
        }
    };

    /**
     * Also the lock for every read and write of transfer, query and progress; listener callbacks
     * and state-machine callbacks may arrive on different threads.
     */
    @NonNull private final SyncState                            syncState                  = new SyncState();
    /**
     * The transfer manager is shared with other users, so each callback checks that the tag equals
     * LOG_TAG before acting. Cancel and folder-progress callbacks are ignored.
     */
    @NonNull private final BoltFileTransferManager.TransferListener fileListener          = new BoltFileTransferManager.TransferListener() {

        @Override
        public void onQueryComplete(@NonNull String tag, @NonNull FileQuery query, @Nullable Collection<BoltFileTransferManager.RemoteFileEntry> fileInfos) {
            if (!LOG_TAG.equals(tag)) { return; }
            onFileInfos(query, fileInfos);
        }

        @Override
        public void onQueryCancelled(@NonNull String tag, @NonNull FileQuery query) {}

        @Override
        public void onTransferComplete(@NonNull String tag, @NonNull FileTransfer transfer, @Nullable FolderTransfer folderTransfer, int status) {
            if (!LOG_TAG.equals(tag)) { return; }
            onFileTransferComplete(transfer, folderTransfer, status);
        }

        @Override
        public void onFolderTransferProgress(@NonNull String tag, @NonNull FolderTransfer folderTransfer, int progress) {}

        @Override
        public void onFolderTransferCancelled(@NonNull String tag, @NonNull FolderTransfer folderTransfer) {}

        @Override
        public void onTransferProgress(@NonNull String tag, @NonNull FileTransfer transfer, @Nullable FolderTransfer folderTransfer, int progress) {
            if (!LOG_TAG.equals(tag)) { return; }
            onFileTransferProgress(transfer, progress);
        }
    };


    //------------------------------------------------------------------------------------------

    @NonNull private final SyncMachine syncMachine;

    /**
     * Only passed on to the analytics event sent after each sync; it does not gate the uploads
     * here.
     */
    private final boolean logUploadEnabled;

    //------------------------------------------------------------------------------------------

    private boolean hourlyTriggered = false;

    /**
     * Replaced with an "MM/dd HH:mm" timestamp each time the machine asks for a file list.
     */
    @NonNull private String lastSyncTime = "Not synced yet (this connection)";
    /**
     * These three hold the last raw result code per sync type (0, 1 and 2). They are written on
     * the NamedHandler in handleSyncComplete and read unsynchronized by getSyncResult.
     */
    private int appSyncResult   = 0;
    private int crashSyncResult = 0;
    private int workoutSyncResult = 0;
    @NonNull private String progressMessage = "";

    //------------------------------------------------------------------------------------------

    public RnnrLogsProcessor(@NonNull BoltManagerBase.BoltManagerHost host, boolean logUploadEnabled) {
        // Spaces in the host short name become underscores before being passed to the machine, so
        // "A B" becomes "A_B". If the temp subdirectory cannot be obtained, the folder collapses
        // to "/". Events 0 and 14 are fed before registerListeners, so the machine is initialised
        // before any listener can feed it.
        super(host);

        this.logUploadEnabled = logUploadEnabled;

        String deviceId = host.getShortName();
        String sanitizedDeviceId = deviceId.replace(' ', '_');

        File tmpDir = FileManager.getInstance().getTempSubDirectory("rnnr_logs");
        String tmpLogFolder = tmpDir != null ? tmpDir.getAbsolutePath() : "";
        this.syncMachine = new SyncMachine(tmpLogFolder + "/", sanitizedDeviceId);

        syncMachine.handleEvent(0);
        syncMachine.handleEvent(14);

        registerListeners();
    }


    private void registerListeners() {
        // When this flag is enabled, neither event 2 nor any listener attachment happens. This
        // runs from the constructor and again on every connect.
        if (FileManager.isFlagEnabled("cfg_"+ LOG_TAG +"_Disable")) {
            Log2.w(LOG_TAG, "handleOnConnect SM disabled");
            return;
        }

        syncMachine.handleEvent(2);

        Context context = getHost().getContext();

        configListener.attach(context);
        workoutStateListener.attach(context);
    }

    // Listeners -----------------------------------------------------------------------------------

    private void onFileInfos(@NonNull final FileQuery fileQuery, @Nullable final Collection<BoltFileTransferManager.RemoteFileEntry> fileInfos) {

        // The query is compared under the lock, because handleFileInfo replaces syncState.query
        // under the same lock. A reply to an older query is dropped without feeding the machine.
        synchronized (syncState) {
            if (!fileQuery.equals(syncState.query)) {
                Log2.w(LOG_TAG, "onBoltFileFileInfos unexpected query", fileQuery);
                return;
            }
        }

        // A null listing is only logged; the machine gets no event, so whatever the machine does
        // without a reply decides what happens next.
        if (fileInfos == null) {
            Log2.w(LOG_TAG, "onBoltFileFileInfos no fileInfos", fileQuery);
            return;
        }

        Log2.v(LOG_TAG, "onBoltFileFileInfos", fileQuery, fileInfos.size());

        // Entries are flattened to "path,size;" pairs, for example two files give "a,10;b,20;". An
        // empty collection yields an empty string, which is still sent as event 4.
        StringBuilder fileListSb = new StringBuilder();
        for (BoltFileTransferManager.RemoteFileEntry fileInfo : fileInfos) {
            Log2.v(LOG_TAG, "onBoltFileFileInfos adding", fileInfo.getPath(), fileInfo.getSize());
            fileListSb
                    .append(fileInfo.getPath())
                    .append(",")
                    .append(fileInfo.getSize())
                    .append(";");
        }

        syncMachine.handleEventWithString(4, fileListSb.toString());
    }

    private void onFileTransferComplete(@NonNull FileTransfer fileTransfer, @Nullable FolderTransfer folderTransfer, int status) {
        synchronized (syncState) {
            // Clearing syncState.transfer under the lock means a duplicate completion for the same
            // transfer is rejected as unexpected.
            if ((syncState.transfer == null) || !syncState.transfer.equals(fileTransfer)) {
                Log2.w(LOG_TAG, "onBoltFileFileTransferComplete unexpected transfer", fileTransfer);
                return;
            }

            syncState.transfer = null;
        }

        Log2.v(LOG_TAG, "onBoltFileFileTransferComplete", fileTransfer, folderTransfer, BoltFileTransferManager.TransferStatus.describe(status));

        // Only pull and delete transfers are started by this class; push-style completions are
        // logged and feed no event.
        FileTransfer.TransferType transferType = fileTransfer.getTransferType();

        switch (transferType) {
            case PUSH:
            case PUSH_DELTA:
            case TWO_WAY_MD5:
                Log2.e(LOG_TAG, "onBoltFileFileTransferComplete unexpected transferType", transferType);
                break;

            case PULL:
            case PULL_DELTA:
                // Both outcomes report the transfer's remote path: event 6 when the status counts
                // as finished, event 7 otherwise.
                String localPath = fileTransfer.getRemotePath();
                if (BoltFileTransferManager.TransferStatus.isFinished(status)) {
                    syncMachine.handleEventWithString(6, localPath);
                } else {
                    syncMachine.handleEventWithString(7, localPath);
                }
                break;

            case DELETE:
                // A delete first reports 100 through event 10, the event used for pull progress,
                // then reports success (8) or failure (9) with the remote path.
                syncMachine.handleEventWithInteger(10, 100);

                String remotePath = fileTransfer.getRemotePath();
                if (BoltFileTransferManager.TransferStatus.isFinished(status)) {
                    syncMachine.handleEventWithString(8, remotePath);
                } else {
                    syncMachine.handleEventWithString(9, remotePath);
                }
                break;
        }
    }

    private void onFileTransferProgress(@NonNull FileTransfer fileTransfer, final int progress) {

        synchronized (syncState) {
            // Progress for any transfer other than the current one is dropped. Only the check is
            // locked, so the transfer may be replaced before event 10 is fed.
            if ((syncState.transfer == null) || !syncState.transfer.equals(fileTransfer)) {
                Log2.w(LOG_TAG, "onBoltFileFileTransferProgress unexpected transfer", fileTransfer);
                return;
            }
        }

        Log2.v(LOG_TAG, "onBoltFileFileTransferProgress", fileTransfer.getRemotePath(), progress);
        syncMachine.handleEventWithInteger(10, progress);
    }


    // SM Callbacks --------------------------------------------------------------------------------

    /**
     * Handle SM request to delete {@code localPath}
     */
    @AnyThread
    private boolean handleDeleteFile(@NonNull String localPath) {
        // Returns false only when the host has no file processor. Otherwise any outstanding
        // transfer is replaced, with a warning, and true is returned as soon as the delete is
        // started, not when it finishes.
        Log2.v(LOG_TAG, "<< onSmDeleteFile", localPath);

        BoltFileProcessor boltFile = getHost().getFileProcessor();
        if (boltFile == null) {
            Log2.e(LOG_TAG, "onSmDeleteFile no boltFile");
            return false;
        }

        File file = new File(localPath);

        synchronized (syncState) {
            if (syncState.transfer != null) {
                Log2.w(LOG_TAG, "onSmDeleteFile overriding fileTransfer", syncState.transfer);
            }

            syncState.transfer = FileTransfer.delete(file);

            boltFile.startFileTransfer(LOG_TAG, syncState.transfer);
            return true;
        }
    }

    /**
     * Handle SM request to cancel {@link #handleDeleteFile(String)}
     */
    @AnyThread
    private boolean handleDeleteFileCancel() {
        // All three cancel handlers only log and return false, so the machine always sees a cancel
        // request as failed.
        Log2.e(LOG_TAG, "<< onSmDeleteFileCancel NOT IMPLEMENTED");
        return false;
    }

    /**
     * Handle SM request for list of files in path {@code remotePath} up to {@code depth} deep
     * <br>
     * When completed, {@link BoltFileTransferManager} will callback to {@link #onFileInfos(FileQuery, Collection)} with result
     */
    @AnyThread
    private boolean handleFileInfo(@NonNull String remotePath, @NonNull Integer depth) {
        // lastSyncTime is stamped before the processor check, so it changes even when no query can
        // be sent.
        Log2.v(LOG_TAG, "<< onSmFileInfo", remotePath, " depth", depth);

        lastSyncTime = TimeInstant.now().format2("MM/dd HH:mm");

        BoltFileProcessor boltFile = getHost().getFileProcessor();
        if (boltFile == null) {
            Log2.e(LOG_TAG, "onSmFileInfo no boltFile");
            return false;
        }

        // The query is stored before startQuery, so a reply that arrives at once still matches in
        // onFileInfos. addListener runs on every request, and its behaviour on duplicates belongs
        // to the transfer manager. The result of startQuery is returned to the machine as-is.
        synchronized (syncState) {
            syncState.query     = FileQuery.forFiles(remotePath);
            syncState.query.setDepth(depth);

            boltFile.getFileTransfer().addListener(fileListener);
            boolean sent = boltFile.getFileTransfer().startQuery(LOG_TAG, syncState.query);

            Log2.v_or_e(LOG_TAG, sent, "onSmFileInfo sendGetFileInfos", LogFormat.okOrFailed(sent));
            return sent;
        }
    }

    /**
     * Handle SM request to cancel {@link #handleFileInfo(String, Integer)}
     */
    @AnyThread
    private boolean handleFileInfoCancel() {
        Log2.e(LOG_TAG, "<< onSmFileInfoCancel NOT IMPLEMENTED");
        return false;
    }

    /**
     * Handle SM callback to alert listeners of overall progress @ {@code progressPercent} (0-100%) {@code message}
     * at {@code currentStep} (0-based) of {@code totalSteps}
     */
    @AnyThread
    private boolean handleProgress(@NonNull String message, int progressPercent, int currentStep, int totalSteps) {
        // currentStep is 0-based, so complete is true only on the last step: step 2 of 3 gives 2+1
        // == 3. The finished flag that SyncMachine receives is not used.
        boolean complete = (currentStep+1 == totalSteps);

        Log2.v(LOG_TAG, "<< onSmProgress progressPercent=",
                progressPercent + " message=" + message,
                "currentStep=" + currentStep);

        synchronized (syncState) {
            syncState.progress = progressPercent;
        }

        // progressMessage is written outside the lock, unlike syncState.progress.
        progressMessage = message;
        SyncBroadcastReceiver.sendSyncProgress(getContext(), getName(), message, progressPercent, currentStep, complete);
        return true;
    }

    /**
     * Handle SM request to pull a file, given as {@code localPath=remotePath}
     */
    @AnyThread
    private boolean handlePullFile(@NonNull String pair) {
        Log2.v(LOG_TAG, "<< onSmPullFile", pair);

        // The pair is split on "=" into local then remote, so "x=y" pulls y into x. Input with no
        // "=" returns false before any transfer starts, and parts after a second "=" are ignored.
        String[] split = pair.split("=");
        if (split.length < 2) {
            return false;
        }

        String localPath = split[0];
        String remotePath = split[1];

        BoltFileProcessor boltFile = getHost().getFileProcessor();
        if (boltFile == null) {
            Log2.e(LOG_TAG, "onSmPullFile no boltFile");
            return false;
        }

        synchronized (syncState) {
            File remoteFile = new File(remotePath);
            File localFile = new File(localPath);
            // A delta pull replaces the outstanding transfer without the warning that
            // handleDeleteFile logs. The transfer is queued rather than started, and true means
            // queued, not pulled.
            syncState.transfer = FileTransfer.pullDelta(remoteFile, localFile);

            BoltFileTransferManager fm = boltFile.getFileTransfer();
            fm.addListener(fileListener);
            fm.queueTransfer(LOG_TAG, syncState.transfer);
            return true;
        }
    }

    /**
     * Handle SM request to cancel pending {@link #handlePullFile(String)} request
     */
    @AnyThread
    private boolean handlePullFileCancel() {
        Log2.e(LOG_TAG, "<< onSmPullFileCancel NOT IMPLEMENTED");
        return false;
    }

    /**
     * Handle SM request to alert listeners of completed sync
     */
    @AnyThread
    private boolean handleSyncComplete(int syncType, @NonNull final String tmpLogFolder, final int appSyncResult) {

        // All work is posted to a NamedHandler and true is returned at once, so the machine
        // continues before results are stored, the broadcast is sent or uploads are registered.
        NamedHandler namedHandler = new NamedHandler(LOG_TAG);
        namedHandler.post(new Runnable() {

            @Override
            public void run() {
                // syncType selects which result field to update: 0 app, 1 crash, 2 workout. Other
                // values update none but are still broadcast and tracked.
                switch (syncType) {
                    case 0:
                        RnnrLogsProcessor.this.appSyncResult = appSyncResult;
                        break;

                    case 1:
                        RnnrLogsProcessor.this.crashSyncResult = appSyncResult;
                        break;

                    case 2:
                        RnnrLogsProcessor.this.workoutSyncResult = appSyncResult;
                        break;
                }

                SyncBroadcastReceiver.sendSyncComplete(getContext(), getName(), syncType, appSyncResult);

                long syncCompleteStartMs = TimePeriod.upTimeMs();

                // Only result code 14 counts as success. Any other code is stored, broadcast and
                // sent to analytics, but registers no uploads.
                boolean success = appSyncResult == 14;
                String appSyncResultDescr = CruxLogSyncResult.toString(appSyncResult);
                Log2.v_or_e(LOG_TAG, success, "<< onSmSyncComplete syncType", syncType, tmpLogFolder, appSyncResultDescr);

                {   // track analytics event
                    int deviceNum = getHost().getType();
                    StdAnalyticsManager.trackEvent(new ElemntLogPullEvent(deviceNum, appSyncResultDescr, logUploadEnabled));
                }

                if (!success) { return; }

                File tmpFolder = new File(tmpLogFolder);
                if (!tmpFolder.isDirectory()) {
                    Log2.e(LOG_TAG, "onSmSyncComplete tmpLogFolder not folder", tmpFolder);
                    return;
                }

                // A negative cloud device id for this sensor stops the upload step; the result has
                // already been stored and broadcast.
                int cloudDeviceId;
                {
                    int sensorId = getSensorId();
                    cloudDeviceId = StdCfgManager.getInstance().getCloudDeviceId(null, sensorId);
                    if (cloudDeviceId < 0) {
                        StdSensor sensor = StdSensorManager.getInstance().getSensorById(sensorId);
                        Log2.e(LOG_TAG, "onSmSyncComplete no cloudDeviceId", sensorId, cloudDeviceId, sensor);
                        return;
                    }
                }

                // The firmware name comes from the connection status of the config processor; when
                // that processor or the name is missing, "0.0.0" is sent.
                String version;
                {
                    BoltCfgProcessor settings = getHost().getCfgProcessor();
                    version = settings != null ? settings.getConnectionStatus().getFirmwareName() : null;
                    if (version == null) {
                        version = "0.0.0";
                    }
                }

                String deviceModel = getHost().getModelName();

                String logType;
                switch (syncType) {
                    case 0:
                        logType = "Application";
                        break;

                    case 1:
                        logType = "Crash";
                        break;

                    case 2:
                        logType = "Workout";
                        break;

                    default:
                        logType = "";
                        break;
                }

                // Files are split into groups, each paired with the earliest date parsed from its
                // file names. The list starts with one empty group so visitFile always has a group
                // to add to.
                final AtomicReference<TimeInstant> earliestTimeRef = new AtomicReference<>(null);
                final List<List<File>> logFileGroups = new ArrayList<>();
                logFileGroups.add(new ArrayList<File>());
                final List<TimeInstant> timeInstants = new ArrayList<>();

                List<File> logFiles = null;
                FileUtils.walkFiles(tmpFolder, new FileUtils.FileVisitor() {
                    @Override
                    public void visitDirectory(@NonNull File f) {
                        // A directory closes the current group only if a dated file has been seen
                        // since the last close. It then records that earliest time, opens a new
                        // group and clears the running minimum. A directory before any dated file
                        // does nothing.
                        TimeInstant earliestTime = earliestTimeRef.get();
                        if (earliestTime == null) {
                            Log2.e(LOG_TAG, "onSmSyncComplete earliestTimeRef is null");
                            return;
                        }

                        timeInstants.add(earliestTime);

                        List<File> lastGroup = logFileGroups.get(logFileGroups.size()-1);
                        if (lastGroup == null) {
                            Log2.e(LOG_TAG, "onSmSyncComplete logList is null");
                            return;
                        }

                        logFileGroups.add(new ArrayList<File>());
                        earliestTimeRef.set(null);
                    }

                    @Override
                    public void visitFile(@NonNull File f) {
                        List<File> lastGroup = logFileGroups.get(logFileGroups.size()-1);
                        List<File> logList = lastGroup != null ? lastGroup : new ArrayList<File>();

                        logList.add(f);

                        Date date = null;
                        synchronized (DATE_FORMAT) {
                            try {
                                // parse reads the date from the start of the name in yyyy_MM_dd
                                // form. A name that does not start that way is still kept in the
                                // group, but it does not affect the group's time.
                                date = DATE_FORMAT.parse(f.getName());
                            } catch (ParseException e) {
                                Log2.e(LOG_TAG, "onSmSyncComplete ParseException", f);
                                e.printStackTrace();
                            }
                        }

                        if (date != null) {
                            TimeInstant time = TimeInstant.fromDate(date);

                            long millis = time.getEpochMillis();
                            TimeInstant earliestTime = earliestTimeRef.get();
                            // Keeps the smallest epoch time in the current group, so the upload is
                            // stamped with the oldest file's day.
                            if (earliestTime == null || (millis < earliestTime.getEpochMillis())) {
                                earliestTimeRef.set(time);
                            }
                        } else {
                            Log2.e(LOG_TAG, "onSmSyncComplete no date", f);
                        }
                    }
                });

                // Crash logs regroup only the first group. Each name is cut at its last
                // underscore, so "A_B_C" and "A_B_D" share key "A_B", and the key is then parsed
                // as yyyy_MM_dd_HHmmss for that group's time. A name without an underscore makes
                // lastIndexOf return -1, and substring then throws.
                if (syncType == 1) {
                    // Crash logs are grouped by the time prefix of their file names
                    List<File> tmpList = logFileGroups.get(0);
                    if (tmpList != null) {
                        Map<String, List<File>> tmpMap = new HashMap<>();
                        for (File mFile : tmpList) {
                            String fileName = mFile.getName();
                            String time = fileName.substring(0, fileName.lastIndexOf("_"));

                            List<File> list = tmpMap.get(time);
                            list = list != null ? list : new ArrayList<File>();
                            list.add(mFile);
                            tmpMap.put(time, list);
                        }

                        // The directory-based groups are discarded before the crash groups are
                        // added; timeInstants is not cleared here. HashMap iteration order decides
                        // the order in which crash groups are added.
                        logFileGroups.clear();

                        for (Map.Entry<String, List<File>> entry : tmpMap.entrySet()) {
                            if (entry == null) {
                                Log2.e(LOG_TAG, "onSumSyncComplete crash log kvp was null");
                                continue;
                            }

                            String key = entry.getKey();
                            if (key == null) {
                                Log2.e(LOG_TAG, "onSumSyncComplete crash log key was null");
                                continue;
                            }

                            logFileGroups.add(entry.getValue());
                            timeInstants.add(TimeInstant.parseWithPattern("yyyy_MM_dd_HHmmss", key));
                        }
                    }
                } else {
                    // For other types, the running earliest time of the last group closes it. It
                    // may be null if that group had no dated file.
                    timeInstants.add(earliestTimeRef.get());
                }

                // Groups and times are paired by index. A group is uploaded only when it has files
                // and a non-null time at the same index; extra groups with no time are skipped.
                if (!logFileGroups.isEmpty() && !timeInstants.isEmpty()) {
                    int numGroups = logFileGroups.size();

                    boolean anyRegistered = false;

                    // Should be same size but whatever
                    for (int i = 0; i < numGroups; i++) {
                        logFiles = logFileGroups.get(i);

                        TimeInstant timeInstant = i < timeInstants.size() ? timeInstants.get(i) : null;

                        if (logFiles != null && timeInstant != null && logFiles.size() > 0) {
                            String modelOptional;
                            String seshId;
                            if (syncType == 2) {
                                File f = logFiles.get(0);

                                int monIteration;
                                String[] split;
                                // Workout file names need at least five underscore-separated
                                // parts, and the fifth is the iteration. For "a_b_c_d_7" the label
                                // is "Workout 7 log" and iteration 7 is looked up. A fifth part
                                // that is not a number keeps that label but sets the iteration to
                                // -1.
                                if (f != null && (split = f.getName().split("_")).length >= 5) {
                                    try {
                                        monIteration = Integer.parseInt(split[4]);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        Log2.e(LOG_TAG, "onSmSyncComplete workout NumberFormatException", split[4]);
                                        monIteration = -1;
                                    }
                                    modelOptional = logType + " " + split[4] + " log";
                                } else {
                                    modelOptional = logType;
                                    monIteration = -1;
                                }

                                StdPeriodDao eqListDao;
                                CloudWorkoutDao sesh;
                                int cloudId;
                                // A session id is attached only when the iteration maps to a
                                // stored period, that period's workout key maps to a cloud
                                // workout, and that workout has a positive cloud id. Any missing
                                // link sends null.
                                if (monIteration != -1 && (eqListDao = StdPeriodDao.queryWorkout(getName(), monIteration)) != null
                                        && (sesh = CloudWorkoutDao.findByWorkoutToken(eqListDao.getWorkoutKey())) != null
                                        && (cloudId = sesh.getObjectCloudId()) > 0) {
                                    seshId = String.valueOf(cloudId);
                                } else {
                                    seshId = null;
                                }
                            } else {
                                modelOptional = logType;
                                seshId = null;
                            }
                            // Each group is registered on its own, with syncType as a string. The
                            // flag logged is the running OR over groups so far, not just this
                            // group's result.
                            anyRegistered |= DeviceLogSyncManager.getInstance().registerLogUpload(logFiles, timeInstant, cloudDeviceId, deviceModel, version,
                                    modelOptional, seshId, String.valueOf(syncType));
                            Log2.v_or_e(LOG_TAG, anyRegistered, "onSmSyncComplete registerLogUpload", LogFormat.okOrFailed(anyRegistered));
                        }
                    }

                    Log2.v(LOG_TAG, "onSmSyncComplete took", TimePeriod.msSince(syncCompleteStartMs), "ms");
                } else {
                    Log2.e(LOG_TAG, "onSmSyncComplete no logFiles");
                }
            }
        });

        return true;
    }

    // -----------------------------------------------------------------------------------------------

    @Override
    public void onUpdate(long upTimeMs) {
        // Every tick feeds event 1 before the other checks.
        super.onUpdate(upTimeMs);

        syncMachine.handleEvent(1);

        {
            // upTimeMs is used as it stands, so the mock interaction runs only on ticks where it
            // is an exact multiple of 30, for example 30000 but not 30001. A firmware update in
            // progress then feeds event 12 through onUserInteraction.
            long seconds = upTimeMs;
            if (seconds % 30 == 0) {
                // If FWU is in progress, mock a user interaction
                RnnrFwuProcessor fwuProcessor = getHost().getFwuProcessor();
                if (fwuProcessor != null && fwuProcessor.getStatus().isInProgress()) {
                    Log2.v(LOG_TAG, "onPoll FWU in progress, mock an interaction");
                    onUserInteraction();
                }
            }
        }


        // Local hours 0, 6, 12 and 18 qualify. The first tick in such an hour feeds event 13 and
        // sets the latch; the first tick in any other hour clears it, so 6:00 fires once and 12:00
        // can fire again.
        boolean shouldExecute = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) % 6 == 0;
        if (shouldExecute) {
            if (!hourlyTriggered) {
                syncMachine.handleEvent(13);
                hourlyTriggered = true;
            }
        } else {
            hourlyTriggered = false;
        }
    }

    // -----------------------------------------------------------------------------------------------

    public void forceStart() {
        Log2.v(LOG_TAG, "forceStart");
        // Manual start feeds event 11; the machine decides whether a sync is already running.
        syncMachine.handleEvent(11);
    }

    @NonNull
    public String getProgressMessage() {
        return progressMessage;
    }

    /**
     * Returns the stored code's CruxLogSyncResult text for types 0 to 2, and "NONE" for any other
     * type. The codes start at 0 before any sync completes.
     */
    @NonNull
    public String getSyncResult(int syncType) {
        switch (syncType) {
            case 0:
                return CruxLogSyncResult.toString(appSyncResult);
            case 1:
                return CruxLogSyncResult.toString(crashSyncResult);
            case 2:
                return CruxLogSyncResult.toString(workoutSyncResult);
            default:
                return "NONE";
        }
    }

    @NonNull
    public String getLastSyncTime() {
        return lastSyncTime;
    }


    @Nullable
    public Integer getSyncProgress() {
        // Read under the same lock handleProgress uses. It starts at 0, so it never returns null
        // even though it is annotated as nullable.
        synchronized (syncState) {
            return syncState.progress;
        }
    }

    /**
     * Connecting re-runs registerListeners, including the flag check and event 2. Any other state
     * feeds event 3 and detaches both receivers, so config and workout events stop until the next
     * connect.
     */
    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        Log2.v(LOG_TAG, "onConnectionStateChanged", connectionState);
        super.onConnectionStateChanged(connectionState);

        if (connectionState.isConnected()) {
            registerListeners();
        } else {
            syncMachine.handleEvent(3);
            configListener.detach();
            workoutStateListener.detach();
        }
    }

    // -----------------------------------------------------------------------------------------------

    @Override
    @NonNull protected String getName2() {
        // Returns the same text as LOG_TAG.
        return "BCProcessorRnnrLogs";
    }

    /**
     * Handle user interaction
     */
    public void onUserInteraction() {
        Log2.v(LOG_TAG, "onUserInteraction");

        // Feeds event 12, also used for config interaction-time changes and the mock interaction
        // during firmware updates.
        syncMachine.handleEvent(12);
    }

    // -----------------------------------------------------------------------------------------------

    private static class SyncState {
        /**
         * transfer and query identify the one outstanding request, so its callbacks can be matched
         * by equality. progress holds the last percent reported by the machine.
         */
        @Nullable FileTransfer transfer;
        @Nullable FileQuery query;

        int progress;
    }

    /**
     * Each CruxLogSyncSm callback is forwarded unchanged to the matching handle* method, whose
     * boolean result goes back to the machine. It is an inner class so those handlers can use the
     * processor's host and state.
     */
    private class SyncMachine extends CruxLogSyncSm {
        @AnyThread
        public SyncMachine(@NonNull String tmpLogFolder, @NonNull String boltName) {
            super(tmpLogFolder, boltName);
        }

        @Override
        protected boolean onProgress(@NonNull String message,
                                     int progressPercent,
                                     int currentStep,
                                     int totalSteps,
                                     boolean finished) {
            return RnnrLogsProcessor.this.handleProgress(message, progressPercent, currentStep, totalSteps);
        }

        @Override
        protected boolean onSyncComplete(int syncType,
                                         @NonNull String tmpLogFolder,
                                         int syncResult) {
            return RnnrLogsProcessor.this.handleSyncComplete(syncType, tmpLogFolder, syncResult);
        }

        @Override
        protected boolean onFileInfo(@NonNull String remotePath, @NonNull Integer depth) {
            return RnnrLogsProcessor.this.handleFileInfo(remotePath, depth);
        }

        @Override
        protected boolean onFileInfoCancel() {
            return RnnrLogsProcessor.this.handleFileInfoCancel();
        }

        @Override
        protected boolean onPullFile(@NonNull String pullLocalRemote) {
            return RnnrLogsProcessor.this.handlePullFile(pullLocalRemote);
        }

        @Override
        protected boolean onPullFileCancel() {
            return RnnrLogsProcessor.this.handlePullFileCancel();
        }

        @Override
        protected boolean onDeleteFile(@NonNull String deleteLocalPath) {
            return RnnrLogsProcessor.this.handleDeleteFile(deleteLocalPath);
        }

        @Override
        protected boolean onDeleteFileCancel() {
            return RnnrLogsProcessor.this.handleDeleteFileCancel();
        }
    }
}
