/*
 * Keeps an EPO file on a connected Bolt up to date by driving an EpoSm state machine with numbered
 * events and carrying out the actions it asks for. Events come from periodic onUpdate ticks,
 * connection changes, a connectivity receiver, the Bolt file-transfer listener and an async
 * downloader. The machine's callbacks check the network, query a remote path, delete expired
 * remote files one at a time, download a new file to a temp location and push it next to the
 * queried path. The shared EpoState is guarded by synchronized (state), and progress is broadcast
 * through EpoProgressReceiver.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.storage.AppFileManager;
import com.ralrevio.crux.product_specific.rnnr.CruxRnnrEpoSm;

import app.log.Log2;
import app.log.LogFormat;
import app.http.NetworkUtils;
import app.receiver.ConnectivityReceiver;
import app.util2.TypeConverter;
import hardware.connector.DeviceStatus;
import app.device.api.DeviceInformation.InfoType;
import app.bolt.transfer.BoltFileTransferManager;
import app.bolt.transfer.FileQuery;
import app.bolt.transfer.FileTransfer;
import app.bolt.transfer.FolderTransfer;
import app.download.Downloader2;
import broadcast.BroadcastSender;
import app.config2.FileManager;
import app.sensor.processor.BoltFileProcessor;
import app.sensor.processor.DeviceInfoProcessor;

import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Built with an EpoHost; the constructor sets the hardware version and then starts the state
 * machine unless the disable flag is set.
 */
public class RnnrEpoProcessor extends BoltManagerBase {

    /**
     * Serves as the log tag, the transfer tag that the listener callbacks filter on, the broadcast
     * action prefix and the value of getName2.
     */
    private static final String TAG_NAME = "BCProcessorRnnrEpo";

    @NonNull
    private static final String TAG = TAG_NAME;

    /**
     * Monitors connectivity and notifies when network is connected.
     */
    @NonNull
    private final ConnectivityReceiver networkListener = new ConnectivityReceiver() {
        // Attached only by onNetworkCheck when offline; detaching after sending event 2 makes each
        // attach deliver at most one event.
        @Override
        protected void onConnected() {
            Log2.d(TAG, "<< NetworkIntentListener onNetworkConnected");
            epoSm.handleEvent(2);
            networkListener.detach();
        }
    };

    /**
     * Added to the host's file transfer in onFileInfo and onPushFile; it only acts on callbacks
     * tagged TAG_NAME whose transfer or query matches the one held in state.
     */
    @NonNull
    private final BoltFileTransferManager.TransferListener fileListener =
            new BoltFileTransferManager.TransferListener() {

                @Override
                public void onTransferProgress(@NonNull String tag, @NonNull FileTransfer transfer, @Nullable FolderTransfer folder, int status) {
                    if (!tag.equals(TAG_NAME)) return;
                    Log2.d(TAG, "<< BoltFile onFileTransferProgress", transfer.getRemotePath(), status);

                    synchronized (state) {
                        // Only the transfer most recently stored in state.transfer counts, so
                        // progress from a replaced or foreign transfer is logged and dropped.
                        if (state.transfer == null || !state.transfer.equals(transfer)) {
                            Log2.e(TAG, "onFileTransferProgress unexpected", state.transfer, transfer);
                            return;
                        }

                        setProgress(status, false);
                    }

                    // Event 15 is sent after the lock is released, once the progress has been
                    // recorded.
                    epoSm.handleEvent(15);
                }

                @Override
                public void onFolderTransferProgress(@NonNull String tag, @NonNull FolderTransfer folder, int status) {

                }

                @Override
                public void onFolderTransferCancelled(@NonNull String tag, @NonNull FolderTransfer folder) {

                }

                @Override
                public void onTransferComplete(@NonNull String tag, @NonNull FileTransfer transfer, @Nullable FolderTransfer folder, int status) {
                    if (!tag.equals(TAG_NAME)) return;
                    Log2.d(TAG, "<< BoltFile onFileTransferComplete", transfer, folder, BoltFileTransferManager.TransferStatus.describe(status));

                    synchronized (state) {
                        if (state.transfer == null || !state.transfer.equals(transfer)) {
                            Log2.e(TAG, "onFileTransferComplete unexpected", state.transfer);
                            return;
                        }

                        // A finished push sends the dedicated push-ok event; any other status
                        // sends 10. Deletions run one after another: for paths "a,b,c",
                        // deleteCount is 3, each finished delete bumps deleteIndex and starts the
                        // next, and after the third deleteIndex is 3 >= 3, so event 13 is sent. A
                        // delete that does not finish sends 14 and ends the chain.
                        FileTransfer.TransferType type = transfer.getTransferType();
                        switch (type) {
                            case PUSH:
                                if (BoltFileTransferManager.TransferStatus.isFinished(status)) {
                                    epoSm.handleEventPushEpoOk();
                                } else {
                                    epoSm.handleEvent(10);
                                }
                                break;
                            case DELETE:
                                if (BoltFileTransferManager.TransferStatus.isFinished(status)) {
                                    state.deleteIndex++;
                                    if (state.deleteIndex >= state.deleteCount) { // Done with deleting files
                                        epoSm.handleEvent(13);
                                    } else {
                                        // Starts the next deletion, which replaces state.transfer
                                        // so the next callback matches it.
                                        if (state.expiredPaths != null && state.deleteIndex < state.expiredPaths.length) {
                                            registerDeletion(state.expiredPaths[state.deleteIndex]);
                                        }
                                    }
                                } else {
                                    epoSm.handleEvent(14);
                                }
                                break;
                            case PUSH_DELTA:
                            case PULL:
                            case PULL_DELTA:
                            case TWO_WAY_MD5:
                                // This class only starts push and delete transfers, so other types
                                // are just logged.
                                Log2.e(TAG, "onFileTransferComplete unexpected transferType", type);
                                break;
                        }
                    }
                }

                @Override
                public void onQueryCancelled(@NonNull String tag, @NonNull FileQuery query) {
                }

                @Override
                public void onQueryComplete(@NonNull String tag, @NonNull FileQuery query, @Nullable Collection<BoltFileTransferManager.RemoteFileEntry> files) {
                    if (!tag.equals(TAG_NAME)) return;
                    Log2.d(TAG, "<< BoltFile onFileInfos", query);

                    synchronized (state) {
                        // Only the query stored by onFileInfo is accepted.
                        if (!query.equals(state.remoteInfo)) {
                            Log2.e(TAG, "onFileInfos unexpected", state.remoteInfo);
                            return;
                        }

                        if (files == null) { // Couldn't get fileInfos
                            Log2.w(TAG, "onFileInfos null");
                            epoSm.handleEvent(6);
                        } else {
                            Log2.d(TAG, "onFileInfos", files.size(), "fileInfos");

                            // Each entry becomes "path=0,", so files /a and /b give "/a=0,/b=0,"
                            // with a trailing comma, which goes to the machine with event 5.
                            StringBuilder b = new StringBuilder();
                            for (BoltFileTransferManager.RemoteFileEntry fileInfo : files) {
                                String filePath = fileInfo.getPath();
                                Log2.d(TAG, "onFileInfos",filePath);
                                b.append(filePath).append("=").append(0).append(",");
                            }
                            epoSm.handleEventWithString(5, b.toString());
                        }
                    }
                }
            };

    /**
     * Holds the data shared by the state-machine callbacks, the transfer listener and setProgress;
     * every access shown takes the lock on this object.
     */
    private static class EpoState {
        @Nullable
        String remotePath;
        @Nullable
        FileQuery remoteInfo;
        /**
         * Null when no operation is reporting progress: completion and connection loss both clear
         * it.
         */
        @Nullable
        Integer percent;
        @Nullable
        String[] expiredPaths;
        /**
         * Position in expiredPaths of the deletion in flight; deleteCount is that array's length.
         */
        int deleteIndex;
        int deleteCount;
        /**
         * The single pending push or delete; each new one overwrites it, so callbacks for older
         * transfers no longer match.
         */
        @Nullable
        FileTransfer transfer;
    }

    @NonNull
    private final EpoState state = new EpoState();

    /**
     * Broadcasts and receives EPO upgrade progress for a Bolt.
     */
    public static class EpoProgressReceiver extends BroadcastSender {

        private static final String ACTION_PREFIX = TAG_NAME + ".";

        private static final String ACTION_PROGRESS = ACTION_PREFIX + "EPO_UPGRADE_PROGRESS";

        /**
         * Used by setProgress; the Bolt id is the processor's getName value.
         */
        private static void sendProgress(@NonNull Context context, @NonNull String boltId,
                                         int progressPercent, boolean complete) {
            Intent intent = new Intent(ACTION_PROGRESS);
            intent.putExtra("boltId", boltId);
            intent.putExtra("progressPercent", progressPercent);
            intent.putExtra("complete", complete);
            sendIntent(context, intent);
        }

        /**
         * Override hook for receivers; the default does nothing.
         */
        protected void onProgress(@NonNull String boltId, int progressPercent, boolean complete) {
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            String boltId = intent.getStringExtra("boltId");

            // Intents without a boltId are ignored before the action is looked at.
            if (boltId == null) return;

            switch (action) {
                case ACTION_PROGRESS:
                    // Missing extras fall back to 0 percent and not complete.
                    int progressPercent = intent.getIntExtra("progressPercent", 0);
                    boolean complete = intent.getBooleanExtra("complete", false);
                    onProgress(boltId, progressPercent, complete);
                    break;
                default:

            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(ACTION_PROGRESS);
        }
    }

    /**
     * Adds the device-info source that updateHwVersion reads the hardware revision from.
     */
    public interface EpoHost extends BoltManagerHost {
        @Nullable
        DeviceInfoProcessor getStdDeviceInfoProcessor();
    }

    // State machine driving the EPO update
    private class EpoSm extends CruxRnnrEpoSm {

        /**
         * Set to true to cancel the running download.
         */
        @Nullable
        AtomicBoolean downloadCancel;

        /**
         * The filename is the EPO prefs file path, or an empty string when AppFileManager returns
         * none.
         */
        public EpoSm(@NonNull String filename, int epoExpiryDays) {
            super(filename, epoExpiryDays);
        }

        /**
         * Receives a comma-separated list, splits it and starts only the first deletion;
         * onTransferComplete chains the rest. Returns true even when that first deletion cannot be
         * started.
         */
        @Override
        protected boolean onDeleteExpired(@NonNull String paths) {
            Log2.d(TAG, "<< CruxRnnrEpoSm onDeleteExpired", paths);

            synchronized (state) {
                state.expiredPaths = paths.split(",");
                state.deleteIndex = 0;
                state.deleteCount = state.expiredPaths.length;
                if (state.expiredPaths.length > 0) {
                    registerDeletion(state.expiredPaths[0]);
                }
            }
            return true;
        }

        @Override
        protected boolean onDeleteExpiredCancel() {
            // Cancelling a deletion is not supported, so this reports failure.
            Log2.e(TAG, "<< CruxRnnrEpoSm onDeleteExpiredCancel NOT IMPLEMENTED");
            return false;
        }

        @Override
        protected boolean onFetchEpo(@NonNull String epoUrl) {
            Log2.d(TAG, "<< CruxRnnrEpoSm onFetchEpo epoUrl=" + epoUrl);
            // Takes the text after the last '/', e.g. "a/b/c.bin" gives "c.bin"; with no slash,
            // lastIndexOf is -1 and the whole string is used.
            String filename = epoUrl.substring(epoUrl.lastIndexOf('/') + 1);

            final File target = FileManager.getInstance().getTempFile(filename);
            if (target == null) {
                Log2.e(TAG, "onFetchEpo FS error", filename);
                return false;
            }

            // A leftover temp file is removed first; if it cannot be removed the fetch fails with
            // false.
            if (target.exists()) {
                if (!target.delete()) {
                    Log2.e(TAG, "onFetchEpo delete FAILED", target);
                    return false;
                }
            }


            Log2.d(TAG, ">> Downloader downloadAsync in onFetchEpo");

            // The download runs asynchronously: success sends event 7 with the target's absolute
            // path, failure sends 8, and progress goes through setProgress, which caps it at 99.
            downloadCancel = Downloader2.downloadAsync(epoUrl, target, new Downloader2.Callback() {
                @Override
                protected void onComplete2(@NonNull Downloader2.DownloadResult downloadResult) {
                    Log2.d(TAG, "<< Downloader downloadAsync onComplete in onFetchEpo", downloadResult);
                    if (downloadResult.isSuccess()) {
                        String filename = target.getAbsolutePath();
                        epoSm.handleEventWithString(7, filename);
                    } else {
                        epoSm.handleEvent(8);
                    }

                    downloadCancel = null;
                }

                @Override
                protected void onProgress(int percent) {
                    setProgress(percent, false);
                }
            });

            return true;
        }

        @Override
        protected boolean onFetchEpoCancel() {
            Log2.d(TAG, "<< CruxRnnrEpoSm onFetchEpoCancel");
            // Sets the returned flag to stop the download and drops the reference so a later
            // cancel does nothing.
            if (downloadCancel != null) {
                downloadCancel.set(true);
                downloadCancel = null;
            }

            return true;
        }

        @Override
        protected boolean onFileInfo(@NonNull String remotePath) {
            Log2.d(TAG, "<< CruxRnnrEpoSm onFileInfo", remotePath);

            // Fails with false when the host has no file processor.
            BoltFileProcessor host = getHost().getFileProcessor();
            if (host == null) {
                Log2.e(TAG, "onFileInfo no boltFile");
                return false;
            }

            synchronized (state) {
                state.remotePath = remotePath;
                // Remembers the path because onPushFile later uses it as the destination
                // directory; the query object is kept so onQueryComplete can match it.
                state.remoteInfo = FileQuery.forFiles(state.remotePath);
                host.getFileTransfer().addListener(fileListener);
                // The machine gets startQuery's result; the outcome itself arrives later in
                // onQueryComplete.
                boolean result = host.getFileTransfer().startQuery(TAG_NAME, state.remoteInfo);
                Log2.logResult(TAG, result, "onFileInfo sendGetFileInfos", LogFormat.resultString(result));
                return result;
            }
        }

        @Override
        protected boolean onFileInfoCancel() {
            Log2.e(TAG, "<< CruxRnnrEpoSm onFileInfoCancel NOT IMPLEMENTED");
            return false;
        }

        @Override
        protected boolean onNetworkCheck() {
            boolean isOnline = NetworkUtils.isOnline(getContext());
            Log2.d(TAG, "<< CruxRnnrEpoSm onNetworkCheck networkAvailable=" + isOnline);
            // While offline the receiver is attached so a later connection sends event 2.
            if (!isOnline) {
                networkListener.attach(getContext());
            }
            return isOnline;
        }

        @Override
        protected boolean onPushFile(@NonNull String sourcePath) {
            Log2.d(TAG, "<< CruxRnnrEpoSm onPushFile", sourcePath);

            BoltFileProcessor host = getHost().getFileProcessor();
            if (host == null) {
                Log2.e(TAG, "onPushFile no boltFile");
                return false;
            }

            synchronized (state) {
                // onPushFile depends on an earlier onFileInfo having stored remotePath.
                if (state.remotePath == null) {
                    Log2.e(TAG, "onPushFile no remote path");
                    return false;
                }
                // The destination keeps the source's file name, e.g. source "/tmp/x.bin" with
                // remotePath "/EPO" gives "/EPO/x.bin".
                String filename = sourcePath.substring(sourcePath.lastIndexOf('/') + 1);
                File source = new File(sourcePath);
                File dest = new File(state.remotePath + "/" + filename);

                state.transfer = FileTransfer.push(source, dest);
                host.getFileTransfer().addListener(fileListener);
                host.getFileTransfer().queueTransfer(TAG_NAME, state.transfer);
            }

            return true;
        }

        @Override
        protected boolean onPushFileCancel() {
            Log2.e(TAG, "<< CruxRnnrEpoSm onPushFileCancel NOT IMPLEMENTED");
            return false;
        }

        @Override
        protected boolean onUpToDate(@NonNull Integer epoStartTime, @NonNull Integer epoDuration) {
            Log2.d(TAG, "<< CruxRnnrEpoSm onUpToDate epoStartTime=", epoStartTime, ", epoDuration=", epoDuration);

            synchronized (state) {
                // Broadcasts 100 as complete and resets percent to null.
                setProgress(100, true);
            }
            return true;
        }
    }

    @NonNull
    private final EpoSm epoSm;

    /**
     * Makes event 12 fire once per 3 o'clock hour instead of on every tick in that hour.
     */
    private boolean scheduledCheckDone = false;

    public RnnrEpoProcessor(@NonNull EpoHost host, int epoExpiryDays) {
        super(host);

        File epoFile = AppFileManager.getInstance3().getEpoPrefsFile(host.getShortName());
        String filename = epoFile != null ? epoFile.getPath() : "";

        epoSm = new EpoSm(filename, epoExpiryDays);

        // The hardware version is set before startIfEnabled so the machine has it when it starts.
        updateHwVersion();
        startIfEnabled();
    }

    private void startIfEnabled() {
        // Checked on every call, so the flag blocks both the start at construction and the restart
        // on each connect.
        if (FileManager.isFlagEnabled("cfg_BCProcessorRnnrEpo_Disable")) {
            Log2.w(TAG, "handleOnConnect SM disabled");
            return;
        }
        epoSm.handleOnConnect();
    }

    /**
     * Get the progress percent for the current operation.
     */
    @Nullable
    public Integer getPercent() {
        synchronized (state) {
            return state.percent;
        }
    }

    /**
     * Ticks the state machine and sends a scheduled tick once
     * when the hour of day becomes 3.
     */
    @Override
    public void onUpdate(long time) {
        super.onUpdate(time);

        // Event 1 is sent on every tick, whatever the time.
        epoSm.handleEvent(1);

        Calendar cal = Calendar.getInstance();
        // Uses the local clock: ticks at 02:59, 03:00, 03:30 and 04:00 send event 12 only at
        // 03:00, skip 03:30 because the flag is set, and clear the flag at 04:00.
        boolean schedule = cal.get(Calendar.HOUR_OF_DAY) == 3;
        if (schedule) {
            if (!scheduledCheckDone) {
                epoSm.handleEvent(12);
                scheduledCheckDone = true;
            }
        } else {
            scheduledCheckDone = false;
        }
    }

    /**
     * Request an update of the RNNR EPO.
     */
    public void requestEpoUpdate() {
        // Event 11 asks the machine for an update on demand.
        epoSm.handleEvent(11);
    }

    @NonNull
    @Override
    protected EpoHost getHost() {
        return (EpoHost) super.getHost();
    }

    /**
     * Starts the state machine on connect and resets it when the connection is lost.
     */
    @Override
    public void onConnectionStateChanged(@NonNull DeviceStatus.ConnectionState connectionState) {
        Log2.d(TAG, "onConnectionStateChanged", connectionState);

        super.onConnectionStateChanged(connectionState);

        // Any state that is not connected resets the machine and clears percent without a
        // broadcast.
        if (connectionState.isConnected()) {
            startIfEnabled();
        } else {
            epoSm.handleOnConnectionLost();
            synchronized (state) {
                state.percent = null;
            }
        }

        // The network receiver is only detached for a disconnected state, not for every state that
        // is not connected.
        if (connectionState.isDisconnected()) {
            networkListener.detach();
        }
    }

    /**
     * Updates the hardware version when the hardware revision is received.
     */
    @Override
    public void onMessage(@NonNull InfoType infoType, @NonNull String infoVal) {

        switch (infoType) {
            case HARDWARE_REVISION:
                Log2.v(TAG, "onDeviceInfo", infoType, infoVal);
                updateHwVersion();
                break;

            default:
                break;
        }
    }

    /**
     * Internal method to set the current percent and notify
     * that it has changed to any registered receivers.
     */
    private void setProgress(int percent2, boolean complete) {
        // Completion forces 100; otherwise the value is capped at 99, so an incomplete 100 is
        // reported as 99. There is no lower bound.
        int percent = complete ? 100 : Math.min(percent2, 99);

        synchronized (state) {
            // Repeats of the stored percent are not broadcast; because completion stores null,
            // every completion is broadcast.
            boolean changed = !(state.percent != null && state.percent == percent);

            if (changed) {
                state.percent = complete ? null : percent;
                EpoProgressReceiver.sendProgress(getContext(), getName(), percent, complete);
            }
        }
    }

    /**
     * Starts deleting the given remote file on the Bolt.
     */
    private boolean registerDeletion(@Nullable String remoteFilePath) {
        // Returns false without touching state when there is no file processor or no path.
        BoltFileProcessor boltFileProcessor = getHost().getFileProcessor();

        if (boltFileProcessor == null) {
            Log2.e(TAG, "registerFileDeletion no boltFile");
            return false;
        }

        if (remoteFilePath == null) {
            Log2.e(TAG, "registerFileDeletion remoteFilePath null");
            return false;
        }

        File filePath = new File(remoteFilePath);

        synchronized (state) {
            // Storing the transfer before starting it lets onTransferComplete recognise this
            // deletion.
            state.transfer = FileTransfer.delete(filePath);
            boltFileProcessor.startFileTransfer(TAG_NAME, state.transfer);
        }

        return true;
    }

    /**
     * Passes the connected device's hardware revision to epoSm.
     *
     * <p>Called on construction and when the hardware revision is received.</p>
     */
    private void updateHwVersion() {
        DeviceInfoProcessor di = getHost().getStdDeviceInfoProcessor();
        if (di == null) {
            Log2.e(TAG, "updateHwVersion no StdDeviceInfoProcessor");
            return;
        }

        // A missing, empty or unparsable revision is logged and leaves the machine's hardware
        // version unchanged.
        String hwVersionStr = di.getDeviceInfo(InfoType.HARDWARE_REVISION);
        if (hwVersionStr == null || hwVersionStr.isEmpty()) {
            Log2.e(TAG, "updateHwVersion no hwVersionStr");
            return;
        }

        Integer hwVersion = TypeConverter.parseInteger(hwVersionStr);
        if (hwVersion == null) {
            Log2.e(TAG, "updateHwVersion invalid hwVersionStr", hwVersionStr);
            return;
        }

        Log2.v(TAG, "updateHwVersion", InfoType.HARDWARE_REVISION, hwVersion);

        epoSm.setHwVersion(hwVersion);
    }

    @Override
    @NonNull
    protected String getName2() {
        return TAG_NAME;
    }
}
