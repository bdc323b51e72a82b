/*
 * Pulls daily 24/7 FIT files from a connected Bolt into a local folder, then copies any new or
 * changed FIT files into the current user's FIT folder. A Crux247FileSyncSm subclass drives the
 * sync: it asks for file listings and pulls through callbacks, and the transfer listener feeds
 * query results, progress and completions back into it. SyncState holds the active query and
 * transfer, the newest day code and the last sync time. Every read and write of SyncState is
 * guarded by its own monitor. Syncs start on connect, on poll, or when the workout list fragment
 * is shown. A finished sync broadcasts an intent that SyncCompleteReceiver subclasses handle.
 */
package com.ralrevio.boltcompanion.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.json.FileUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import app.units.TimePeriod;
import hardware.connector.DeviceStatus;
import app.bolt.transfer.BoltFileTransferManager;
import app.bolt.transfer.FileQuery;
import app.bolt.transfer.FileTransfer;
import app.bolt.transfer.FolderTransfer;
import broadcast.BroadcastSender;
import app.cloud.CloudId;
import app.config2.FileManager;
import app.sensor.processor.BoltFileProcessor;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;
import app.summary.DaySummaryBuilder;
import com.ralrevio.crux._247.Crux247Utils;
import com.ralrevio.crux.product_specific.rnnr.Crux247FileSyncSm;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.ui.workouthistory.WorkoutListFragment;

import java.io.File;
import java.util.Collection;

/**
 * Pulls 24/7 FIT files from the Bolt and copies them to the user's FIT folder.
 */
@SuppressWarnings("SpellCheckingInspection")
public class Processor247FitPuller extends BoltManagerBase {

    /**
     * Used as the log tag, as the tag passed with every query and transfer, and as the prefix of
     * the broadcast action. The listener ignores callbacks whose tag differs.
     */
    @NonNull
    private static final String TAG = "BCProcessor247FitPuller";

    //////////////////////////////////////////////////////////////////////////////////////////
    // SYNC COMPLETE RECEIVER
    //////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("WeakerAccess")
    public static class SyncCompleteReceiver extends BroadcastSender {

        /**
         * The action is built from TAG, so only intents sent by broadcastSyncComplete below match
         * this receiver.
         */
        private static final String ACTION_PREFIX = TAG + ".";

        private static final String ACTION_SYNC_COMPLETE = ACTION_PREFIX + "RNNR_247_SYNC_COMPLETE";

        /**
         * Registers just the sync-complete action, so onIntentReceived only ever sees that action.
         */
        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(ACTION_SYNC_COMPLETE);
        }

        /**
         * Intents without a boltId extra are dropped. A missing lastSyncResult extra reads as 0.
         */
        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            String boltId = intent.getStringExtra("boltId");
            if (boltId == null) return;

            switch (action) {
                case ACTION_SYNC_COMPLETE: {
                    int lastSyncResult = intent.getIntExtra("lastSyncResult", 0);
                    onSyncComplete3(boltId, lastSyncResult);
                    return;
                }
            }
        }

        /**
         * Hook for subclasses; it does nothing here. boltId is the name the puller passed when
         * broadcasting, not a parsed device id.
         */
        protected void onSyncComplete3(@NonNull String boltId,
                                       int lastSyncResult) {

        }

        /**
         * The extra keys must match the ones read in onIntentReceived, or receivers drop the
         * intent or see a result of 0.
         */
        private static void broadcastSyncComplete(@NonNull Context context,
                                                  @NonNull String boltId,
                                                  int lastSyncResult) {
            Intent intent = new Intent(ACTION_SYNC_COMPLETE);
            intent.putExtra("boltId", boltId);
            intent.putExtra("lastSyncResult", lastSyncResult);
            BroadcastSender.sendIntent(context, intent);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // SM
    //////////////////////////////////////////////////////////////////////////////////////////

    private class FileSyncMachine extends Crux247FileSyncSm {

        /**
         * Each overridden callback forwards a machine request to a method of the outer puller. The
         * boolean it returns tells the machine whether the request was accepted.
         */
        public FileSyncMachine(@NonNull String boltId, @NonNull String appToken) {
            super(boltId, appToken);
        }

        @Override
        protected boolean onCancelFileInfos() {
            Log2.trace(TAG, "<< SM onCancelFileInfos");
            return cancelFileInfos();
        }

        @Override
        protected boolean onCancelPullFile() {
            Log2.trace(TAG, "<< SM onCancelPullFile");
            return cancelPullFile();
        }

        /**
         * hasErrors is not used; progress is only logged and always reported as accepted.
         */
        @Override
        protected boolean onProgress(@NonNull String percentage, int percent, boolean hasErrors) {
            return handleSmProgress(percentage, percent);
        }

        @Override
        protected boolean onRequestFileInfos(@NonNull String errorPrefix) {
            Log2.trace(TAG, "<< SM onRequestFileInfos");
            return requestFileInfos(errorPrefix);
        }

        /**
         * Forwards to requestPullFile, which returns true whenever a file processor exists.
         */
        @Override
        protected boolean onRequestPullFile(@NonNull String errorPrefix, @NonNull String path) {
            Log2.trace(TAG, "<< SM onRequestPullFile");
            return requestPullFile(errorPrefix);
        }

        /**
         * Hands off to handleSyncComplete, which starts the copy to the user folder and returns
         * before the copy runs.
         */
        @Override
        protected boolean onSyncComplete(int lastSyncResult) {
            Log2.trace(TAG, "<< SM onSyncComplete");
            return handleSyncComplete(lastSyncResult);
        }
    }

    /**
     * Created once in the constructor. Connection, poll, listing, pull and workout-state events
     * all go through this single machine.
     */
    @NonNull
    private final FileSyncMachine syncMachine;

    //////////////////////////////////////////////////////////////////////////////////////////
    // STATE
    //////////////////////////////////////////////////////////////////////////////////////////

    private static class SyncState {

        /**
         * Set just before a pull is queued. Cleared on completion or on cancel. Progress and
         * completion callbacks for any other transfer are ignored.
         */
        @Nullable
        FileTransfer activeTransfer;

        /**
         * Set when a listing query is started. Cleared when its result arrives or on cancel, so
         * late results of an older query are dropped.
         */
        @Nullable
        FileQuery activeQuery;

        /**
         * Last progress value reported for the active transfer. Nothing here reads it back.
         */
        int progress;

        /**
         * Counts syncs that finished with result code 14 only.
         */
        int completedSyncs;

        /**
         * Uptime in ms at the end of the last sync. -1 means no sync has finished yet, which
         * getLastSyncTime reports as -1.
         */
        long lastSyncTime = -1;

        /**
         * Highest day code seen in any listing. It only grows. requestFileInfos narrows its query
         * only while it is above 0.
         */
        int lastDayCode = -1;
    }

    /**
     * Also serves as the lock for all its own fields. Callbacks may arrive on transfer threads
     * while the machine and poll run elsewhere.
     */
    @NonNull
    private final SyncState syncState = new SyncState();

    //////////////////////////////////////////////////////////////////////////////////////////
    // BOLT FILE SYSTEM
    //////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final File boltFolder;

    //////////////////////////////////////////////////////////////////////////////////////////
    // WORKOUT LIVE LISTENER
    //////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final WorkoutLiveStateManager.LiveStateReceiver workoutLiveListener = new WorkoutLiveStateManager.LiveStateReceiver() {

        // Only events for workouts whose app token equals the host short name reach the machine.
        // Non-live states are ignored here and are left to onNotLive.
        @Override
        protected void onLiveStateChanged(@NonNull WorkoutId workoutId,
                                          @NonNull WorkoutLiveStateManager.LiveState liveState,
                                          @NonNull WorkoutLiveStateManager.WorkoutSource workoutSource) {
            Log2.traceArgs(TAG, "<< StdWorkoutLiveStateManager onLiveWorkoutStateChanged",
                    workoutId, workoutSource);
            if (getHost().getShortName().equals(workoutId.getAppToken())) {
                if (liveState.isLive()) {
                    syncMachine.handleWorkoutLive();
                }
            }
        }

        // Same app-token filter as above, so workouts from other sources do not resume syncing.
        @Override
        protected void onNotLive(@NonNull WorkoutId workoutId) {
            Log2.traceArg(TAG, "<< StdWorkoutLiveStateManager onNotLive", workoutId);
            if (getHost().getShortName().equals(workoutId.getAppToken())) {
                syncMachine.handleWorkoutNotLive();
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////
    // BOLT FILE LISTENER
    //////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final BoltFileTransferManager.TransferListener boltFileListener = new BoltFileTransferManager.TransferListener() {

        // Folder callbacks are not used, because this class only starts single-file queries and
        // pulls.
        @Override
        public void onFolderTransferProgress(@NonNull String tag, @NonNull FolderTransfer folderTransfer, int progress) {

        }

        // Progress for transfers started under other tags is ignored.
        @Override
        public void onTransferProgress(@NonNull String tag, @NonNull FileTransfer fileTransfer, @Nullable FolderTransfer folderTransfer, int progress) {
            if (!TAG.equals(tag)) return;
            handleFilePullProgress(fileTransfer, progress);
        }

        @Override
        public void onFolderTransferCancelled(@NonNull String tag, @NonNull FolderTransfer folderTransfer) {

        }

        // Completion is handled only for transfers started with this class's tag. The
        // active-transfer check follows in handleFilePullComplete.
        @Override
        public void onTransferComplete(@NonNull String tag, @NonNull FileTransfer fileTransfer, @Nullable FolderTransfer folderTransfer, int transferStatus) {
            if (!TAG.equals(tag)) return;
            Log2.trace(TAG, "<< BoltFile onFileTransferComplete");
            handleFilePullComplete(fileTransfer, transferStatus);
        }

        @Override
        public void onQueryCancelled(@NonNull String tag, @NonNull FileQuery fileQuery) {

        }

        // Query results from other tags are ignored. Null fileInfos is passed on and handled in
        // handleFileInfos.
        @Override
        public void onQueryComplete(@NonNull String tag, @NonNull FileQuery fileQuery, @Nullable Collection<BoltFileTransferManager.RemoteFileEntry> fileInfos) {
            if (!TAG.equals(tag)) return;
            Log2.trace(TAG, "<< BoltFile onFileInfos");
            handleFileInfos(fileQuery, fileInfos);
        }
    };

    /**
     * Turns a listing into machine file entries and raises the event after the lock is released,
     * so the machine's callbacks run without holding syncState. Example: listed files with day
     * codes 5, 7 and 6 and a previous lastDayCode of -1 leave lastDayCode at 7.
     */
    private void handleFileInfos(@NonNull FileQuery query,
                                 @Nullable Collection<BoltFileTransferManager.RemoteFileEntry> fileInfos) {

        Crux247FileSyncSm.FileEntry[] fileEntries;

        synchronized (syncState) {

            // A result for any query other than the active one is stale and must not reach the
            // machine.
            if (!query.equals(syncState.activeQuery)) {
                Log2.warn(TAG, "onBoltFileFileInfosReceived unexpected query", query);
                return;
            }

            // Cleared before the null check, so a null listing ends the query but the machine gets
            // no event for it.
            syncState.activeQuery = null;

            if (fileInfos == null) {
                Log2.warn(TAG, "onBoltFileFileInfosReceived no fileInfos", query);
                return;
            }

            Log2.debugArgs(TAG, "onBoltFileFileInfosReceived", query, fileInfos.size());

            fileEntries = new Crux247FileSyncSm.FileEntry[fileInfos.size()];

            int i = 0;
            for (BoltFileTransferManager.RemoteFileEntry fileInfo : fileInfos) {

                // The day code comes from the local file name of each entry, while the entry
                // itself keeps the remote path and size.
                int dayCode = DaySummaryBuilder.getDayCodeFromFile(fileInfo.getFile());
                Log2.debugDetails(TAG, "onBoltFileFileInfosReceived adding", fileInfo.getFile().getName(),
                        fileInfo.getSize() / 1000L + "kb", dayCode);

                fileEntries[i] = new Crux247FileSyncSm.FileEntry(fileInfo.getPath(), fileInfo.getSize());
                syncState.lastDayCode = Math.max(syncState.lastDayCode, dayCode);
                i++;
            }
        }

        syncMachine.handleReceivedFileInfosResponseEvent(fileEntries);
    }

    /**
     * Accepts only the active transfer and clears it under the lock. Then it checks the transfer
     * type and tells the machine whether the pull finished or failed.
     */
    private void handleFilePullComplete(@NonNull FileTransfer fileTransfer,
                                        int transferStatus) {

        synchronized (syncState) {

            if ((syncState.activeTransfer == null) || !syncState.activeTransfer.equals(fileTransfer)) {
                Log2.warn(TAG, "onBoltFileFilePullComplete unexpected transfer", fileTransfer);
                return;
            }

            syncState.activeTransfer = null;
        }

        // Only plain and delta pulls count. Other types are logged and the machine is not told,
        // even though the active transfer is already cleared.
        FileTransfer.TransferType transferType = fileTransfer.getTransferType();
        if (transferType != FileTransfer.TransferType.PULL && transferType != FileTransfer.TransferType.PULL_DELTA) {
            Log2.errorArg(TAG, "onBoltFileFilePullComplete unexpected transferType", transferType);
            return;
        }

        Log2.debugArgs(TAG, "onBoltFileFilePullComplete", fileTransfer, BoltFileTransferManager.TransferStatus.describe(transferStatus));
        String path = fileTransfer.getRemotePath();

        // Any status that isFinished rejects, such as a failure or cancel, is reported to the
        // machine as a failed pull.
        if (BoltFileTransferManager.TransferStatus.isFinished(transferStatus)) {
            Log2.debugArgs(TAG, "onBoltFileFilePullComplete", BoltFileTransferManager.TransferStatus.describe(transferStatus), path);
            syncMachine.handleFilePulledSuccessfully();
        } else {
            Log2.errorArgs(TAG, "onBoltFileFilePullComplete", BoltFileTransferManager.TransferStatus.describe(transferStatus), path);
            syncMachine.handleFilePullFailed();
        }
    }

    /**
     * Stores progress only for the active transfer. A false return from the machine is only
     * logged.
     */
    private void handleFilePullProgress(@NonNull FileTransfer fileTransfer,
                                        int progress) {

        synchronized (syncState) {

            if ((syncState.activeTransfer == null) || !syncState.activeTransfer.equals(fileTransfer)) {
                Log2.warn(TAG, "onFilePullComplete unexpected transfer", fileTransfer);
                return;
            }

            syncState.progress = progress;
        }

        if (!syncMachine.handleFilePullProgress(progress)) {
            Log2.error(TAG, "onFilePullProgress handleFilePullProgress FAILED");
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final StdFragment.VisibilityReceiver fragmentListener = new StdFragment.VisibilityReceiver() {

        // Reacts only to the workout list fragment becoming visible. Hiding it does nothing, and a
        // sync starts only if at least 30 s passed since the last one.
        @Override
        protected void onVisibilityChanged(@NonNull Class<? extends StdFragment> fragmentClass, boolean visible) {
            if (fragmentClass.equals(WorkoutListFragment.class)) {
                if (visible) {
                    Log2.info(TAG, "<< StdFragment onFragmentVisibilityChanged UIWorkoutListFragment visible");
                    startSyncIfDue("UIWorkoutListFragment-visible", 30);
                }
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE
    //////////////////////////////////////////////////////////////////////////////////////////

    public Processor247FitPuller(@NonNull BoltManagerHost host, @NonNull File boltFolder) {
        super(host);
        this.boltFolder = boltFolder;
        // The bolt folder path is passed as the machine's first argument, and the host short name
        // becomes the app token that the workout listener compares against.
        this.syncMachine = new FileSyncMachine(boltFolder.getPath(), host.getShortName());
        // Runs the connect handling at once, so the workout listener is attached and the machine
        // is told it is connected before the first poll.
        handleConnected();
    }

    /**
     * Also called on every connected state change, so attach and handleOnConnect can run more than
     * once over the object's life.
     */
    private void handleConnected() {
        Context context = getHost().getContext();
        workoutLiveListener.attach(context);

        if (!syncMachine.handleOnConnect()) {
            Log2.error(TAG, "onSensorConnected handleOnConnect FAILED");
        }
    }

    /**
     * The fragment listener lives only between onConnected and onDisconnected, so fragment
     * visibility cannot trigger syncs while disconnected.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        fragmentListener.attach(getContext());
    }

    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        fragmentListener.detach();
    }

    /**
     * The machine is polled on every update. The extra sync attempt only happens when nowMs is a
     * multiple of 30, so 90 qualifies and 95 does not.
     */
    @Override
    public void onUpdate(long nowMs) {
        super.onUpdate(nowMs);

        if (!syncMachine.handlePoll()) {
            Log2.error(TAG, "onPoll handlePoll FAILED");
        }

        if (0 == nowMs % 30) {
            // A value of 0 or more means the workout list fragment is visible. The 30 s gap in
            // startSyncIfDue still applies.
            if (StdFragment.getVisibleMillis(WorkoutListFragment.class) >= 0L) {
                startSyncIfDue("UIWorkoutListFragment-poll", 30);
            }
        }
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // API
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * How long it has been since we synced.
     */
    public long getLastSyncTime() {
        // Returns elapsed ms, not a timestamp. It is -1 until the first sync completes.
        synchronized (syncState) {
            if (syncState.lastSyncTime == -1L) return -1L;
            else return TimePeriod.msSince(syncState.lastSyncTime);
        }
    }

    /**
     * Always asks the machine, which decides whether a sync can start. A refusal is only logged.
     */
    public void startSync(@NonNull String reason) {
        Log2.info(TAG, "startSync reason=" + reason);

        if (!syncMachine.startSync()) {
            Log2.error(TAG, "startSync startSync FAILED");
        }
    }

    /**
     * Example with seconds = 30: 12000 ms since the last sync is too soon and skipped, 45000 ms
     * starts a sync, and -1, meaning never synced, always starts one.
     */
    public void startSyncIfDue(@NonNull String reason,
                               int seconds) {
        long msSinceLastSync = getLastSyncTime();
        if ((msSinceLastSync != -1) && (msSinceLastSync < seconds * 1000)) {
            Log2.infoArgs(TAG, "startSyncIfItsBeenAWhile", TimePeriod.fromMillis(msSinceLastSync), "too soon, reason=" + reason);
        } else {
            Log2.infoArgs(TAG, "startSyncIfItsBeenAWhile", TimePeriod.fromMillis(msSinceLastSync), "reason=" + reason);
            startSync(reason);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // CONNECTION
    //////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        // The base class sees the change first. A connected state reruns handleConnected, and any
        // other state reports loss to the machine.
        Log2.debugArg(TAG, "onConnectionStateChanged", connectionState);

        super.onConnectionStateChanged(connectionState);

        if (connectionState.isConnected()) {
            handleConnected();
        } else {
            if (!syncMachine.handleOnConnectLost()) {
                Log2.error(TAG, "onConnectionStateChanged handleOnConnectLost FAILED");
                workoutLiveListener.detach();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // SM
    //////////////////////////////////////////////////////////////////////////////////////////

    @androidx.annotation.AnyThread
    private boolean cancelFileInfos() {
        // Clearing the active query makes handleFileInfos drop its result if it still arrives. It
        // always reports success.
        Log2.debug(TAG, "onSmCancelFileInfos");

        synchronized (syncState) {
            syncState.activeQuery = null;
            return true;
        }
    }

    /**
     * Clearing the active transfer makes later progress and completion callbacks for it be
     * ignored. It always reports success.
     */
    @androidx.annotation.AnyThread
    private boolean cancelPullFile() {
        Log2.debug(TAG, "onSmCancelPullFile");

        synchronized (syncState) {
            syncState.activeTransfer = null;
            return true;
        }
    }

    /**
     * Progress from the machine is only logged and always accepted.
     */
    private boolean handleSmProgress(@NonNull String percentage, int percent) {
        Log2.debugArgs(TAG, "onSmProgress", percentage, percent);
        return true;
    }

    /**
     * Returns false without a file processor, otherwise whether the query was queued. The active
     * query is recorded before it starts, so a fast result still matches.
     */
    @androidx.annotation.AnyThread
    private boolean requestFileInfos(@NonNull String errorPrefix) {
        BoltFileProcessor boltFile = getHost().getFileProcessor();
        if (boltFile == null) {
            Log2.error(TAG, "onRequestFileInfosFromSm no boltFile");
            return false;
        }

        FileQuery query = FileQuery.forFiles(errorPrefix);

        // Only request file infos updated after the day before the last seen day code
        synchronized (syncState) {
            // Once a day code is known, only files updated after the start of the previous day are
            // listed. Example: lastDayCode 20 sets the reference to the time of day code 19.
            if (syncState.lastDayCode > 0) {
                TimeInstant updatedAfter = TimeInstant.ofEpochMillis(Crux247Utils.getTimeMsFromDayCode(syncState.lastDayCode - 1));

                query.setReference(updatedAfter);
                Log2.debugArgs(TAG, "onSmRequestFileInfos request todays file infos", syncState.lastDayCode,
                        "updatedAfter" + updatedAfter);
            } else {
                Log2.trace(TAG, "onSmRequestFileInfos request all file infos");
            }

            syncState.activeQuery = query;
        }

        // The listener is added before starting, so the completion callback cannot be missed.
        boltFile.getFileTransfer().addListener(boltFileListener);
        boolean queued = boltFile.getFileTransfer().startQuery(TAG, query);

        Log2.result(TAG, queued, "onRequestFileInfosFromSm sendGetFileInfos", LogFormat.okOrFailed(queued));
        return queued;
    }

    /**
     * Builds a delta pull of the given remote path into boltFolder. It becomes the active transfer
     * before being queued, so early callbacks match it. Returns true whenever a processor exists.
     */
    @androidx.annotation.AnyThread
    private boolean requestPullFile(@NonNull String path) {
        BoltFileProcessor boltFile = getHost().getFileProcessor();
        if (boltFile == null) {
            Log2.error(TAG, "onSmRequestPullFile no boltFile");
            return false;
        }

        synchronized (syncState) {
            File remoteFile = new File(path);
            syncState.activeTransfer = FileTransfer.pullDelta(remoteFile, boltFolder);

            BoltFileTransferManager boltFileTransferManager = boltFile.getFileTransfer();

            boltFileTransferManager.addListener(boltFileListener);

            boltFileTransferManager.queueTransfer(TAG, syncState.activeTransfer );
        }

        return true;
    }

    /**
     * Starts the copy to the user FIT folder as a background task and returns true at once. The
     * sync time is recorded and the broadcast sent only after the copy finishes.
     */
    @SuppressLint("StaticFieldLeak")
    private boolean handleSyncComplete(final int result) {
        Log2.debugArg(TAG, "onSmSyncComplete", Crux247FileSyncSm.Crux247FileSyncResult.toString(result));

        // Copy the FIT files in the bolt folder to the user's fit folder
        final File userFitDir = FileManager.getInstance().getUserFitDir(CloudId.getCurrent());

        // Single-element arrays let the anonymous visitor update the counts.
        final int[] skippedCount = {0};
        final int[] copiedCount = {0};
        final int[] failedCount = {0};

        Log2.trace(TAG, ">> THREAD post in onSmSyncComplete");
        getHost().registerManager(new StdManager.BackgroundTask<Void>(TAG) {

            @Override
            @Nullable
            protected Void doInBackground() {
                Log2.trace(TAG, "<< THREAD onBackground in onSmSyncComplete");

                FileUtils.walkFiles(boltFolder, new FileUtils.FileVisitor() {

                    @Override
                    public void visitFile(@NonNull File src) {
                        // Non-FIT files are neither copied nor counted.
                        if (!FileUtils.isFitFile(src)) return;

                        // A sibling marker file records that this source was copied. Its
                        // modification time is compared with the source.
                        File marker = new File(src.getPath() + ".copiedToUserFolder");
                        if (marker.isFile()) {
                            // A source rewritten after its marker, for example a lastModified of
                            // 2000 against a marker of 1000, loses its marker and is copied again.
                            if (src.lastModified() > marker.lastModified()) {
                                marker.delete();
                            }
                        }

                        if (marker.isFile()) {
                            ++skippedCount[0];
                        } else {
                            File dst = new File(userFitDir, src.getName());

                            // An existing destination is deleted first, so the copy writes a fresh
                            // file.
                            if (dst.isFile()) {
                                boolean deleted = dst.delete();
                                Log2.resultArgs(TAG, deleted, "onSmSyncComplete delete", LogFormat.okOrFailed(deleted), dst);
                            }

                            boolean copied = FileUtils.copyPath(src, dst).isSuccess();
                            Log2.resultDetails(TAG, copied, "onSmSyncComplete copy", LogFormat.okOrFailed(copied), src, dst);
                            if (copied) {
                                ++copiedCount[0];
                                // The marker is written only after a successful copy, so failed
                                // files are retried on the next sync.
                                FileUtils.writeString(marker, "");
                            } else {
                                ++failedCount[0];
                            }
                        }
                    }

                    @Override
                    public void visitDirectory(@NonNull File f) {

                    }
                });

                // Used only to choose the log result. Failures do not change what the machine is
                // told.
                boolean success = (failedCount[0] == 0);

                Log2.resultArgs(TAG, success, "onSmSyncComplete copiedFileCount=" + copiedCount[0],
                        "skippedFileCount=" + skippedCount[0], "failedFileCount=" + failedCount[0]);

                return null;
            }

            // Runs after the copy. lastSyncTime is set even when copies failed, so startSyncIfDue
            // counts its gap from here.
            @Override
            protected void onPostExecute(@Nullable Void aVoid) {
                synchronized (syncState) {
                    syncState.lastSyncTime = TimePeriod.upTimeMs();
                    if (result == 14) {
                        ++syncState.completedSyncs;
                    }
                }

                // The puller's name, not a device id, goes into the boltId extra of the broadcast.
                SyncCompleteReceiver.broadcastSyncComplete(Processor247FitPuller.this.getContext(),
                        Processor247FitPuller.this.getName(), result);
            }
        });

        return true;
    }
}
