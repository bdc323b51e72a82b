/*
 * Keeps a device's GPS positioning assist data current by feeding a state machine with inputs and
 * carrying out the work it asks for: fetch the assist file list from the cloud, download the
 * chosen file to a temp file, then push it to the device. The inputs are configuration changes,
 * network changes, connection state, hardware revision and periodic onUpdate polls. The state
 * machine's callbacks share a PendingTransfer under its own lock. onFetch records the remote
 * folder, onPushFile needs that folder to build and queue the transfer, and the transfer listener
 * acts only on callbacks for that same transfer. Fetch and push progress go out as broadcasts, and
 * outcomes are sent as analytics events.
 */
package com.ralrevio.boltcompanion.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltFileTransferManager;
import app.bolt.transfer.BoltFileTransferManager.RemoteFileEntry;
import app.bolt.transfer.BoltFileTransferManager.TransferStatus;
import app.bolt.transfer.FileQuery;
import app.bolt.transfer.FileTransfer;
import app.bolt.transfer.FileTransfer.TransferType;
import app.bolt.transfer.FolderTransfer;
import app.device.api.DeviceInformation.InfoType;
import hardware.connector.DeviceStatus.ConnectionState;
import app.download.Downloader2;
import app.receiver.ConnectivityReceiver;
import app.util.TimedAsyncTask;
import app.log.Log2;
import app.log.LogFormat;
import app.util2.TypeConverter;
import app.units.TimeInstant;
import app.http.NetworkUtils;
import app.sensor.processor.DeviceInfoProcessor;
import app.sensor.processor.BoltFileProcessor;
import app.analytics.events.StdAnalyticsManager;
import app.analytics.events.ElemntGpsPosAssistEvent;
import app.analytics.events.GpsPosAssistDownloadEvent;
import app.cloud.CloudId;
import app.cloud.CloudGpsPosAssFile;
import app.config2.FileManager;
import broadcast.BroadcastSender;
import com.ralrevio.boltcompanion.ui.onboarding.BCOnboardingActivity;
import com.ralrevio.crux.product_specific.rnnr.CruxRnnrGpsPosAssistSm;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads and pushes GPS positioning assist data.
 * Sends progress broadcasts updates.
 */
public class RnnrGpsPosAssistProcessor extends BoltManagerBase {

    /**
     * Doubles as the transfer tag passed to queueTransfer, so the listener can tell this
     * processor's transfers apart from others on the same manager.
     */
    @NonNull
    private final static String TAG = "BCProcessorRnnrGpsPosAssist";

    /**
     * Static, so it is shared by every instance; the last constructor or setOnboardingComplete
     * call decides it for all of them.
     */
    private static boolean onboardingComplete;

    /**
     * Serves as the lock for its own fields; every read or write of transfer, remotePath and
     * progressPercent happens inside synchronized (transferState).
     */
    @NonNull
    private final PendingTransfer transferState = new PendingTransfer();

    /**
     * Re-evaluates whether assist is requested when the assist-request setting changes for this
     * host.
     */
    @NonNull
    private final BoltCfgManager.CfgChangeReceiver cfgListener = new BoltCfgManager.CfgChangeReceiver() {
        @Override
        protected void onBoltCfgChanged(@Nullable String hostName, int cfgId, @NonNull DeviceSetting setting, @Nullable String value) {
            // Callbacks arrive for every host, so changes for other devices are dropped here.
            if (!getHost().getShortName().equals(hostName)) return;

            switch (setting) {
                case GPS_POS_ASSIST_DATA_REQ:
                    Log2.verbose(TAG, "<< BCCfgManager onBoltCfgChanged", setting);
                    updateAssistRequested();
                    break;
            }
        }
    };

    /**
     * Re-reads connectivity on any network state change; previous and current are not used.
     */
    @NonNull
    private final ConnectivityReceiver networkListener = new ConnectivityReceiver() {
        @Override
        protected void onNetworkStateChanged(@NonNull NetworkInfo.State previous, @NonNull NetworkInfo.State current) {
            Log2.debug(TAG, "<< NetworkIntentListener onNetworkConnectionStateChanged");
            updateNetworkAvailable();
        }
    };

    /**
     * Registered in onPushFile; it turns push progress and completion into progress broadcasts and
     * state machine events.
     */
    @NonNull
    private final BoltFileTransferManager.TransferListener fileTransferListener = new BoltFileTransferManager.TransferListener() {

        @Override
        public void onTransferProgress(@NonNull String tag, @NonNull FileTransfer transfer, @Nullable FolderTransfer folderTransfer, int percent) {
            // Only transfers queued under TAG are handled; other tags are ignored.
            if (!TAG.equals(tag)) return;

            Log2.debug(TAG, "<< BoltFile onFileTransferProgress", transfer.getRemotePath(), percent);

            synchronized (transferState) {
                // Progress for any transfer other than the one onPushFile recorded is logged and
                // ignored, and no event is sent.
                if ((transferState.transfer == null) || !transferState.transfer.equals(transfer)) {
                    Log2.error(TAG, "onFileTransferProgress unexpected", transferState.transfer, transfer);
                    return;
                }

                updateProgress(percent, false, "PUSHING");
            }

            // Sent outside the lock and only after the transfer matched.
            posAssistSm.handleEvent(9);
        }

        @Override
        public void onTransferComplete(@NonNull String tag, @NonNull FileTransfer fileTransfer, @Nullable FolderTransfer folderTransfer, int status) {
            if (!TAG.equals(tag)) return;

            String statusStr = TransferStatus.describe(status);
            Log2.debug(TAG, "<< BoltFile onFileTransferComplete", fileTransfer, folderTransfer, statusStr);

            synchronized (transferState) {
                // An unmatched completion is reported as an analytics event as well as logged,
                // which progress does not do.
                if ((transferState.transfer == null) || !transferState.transfer.equals(fileTransfer)) {
                    Log2.error(TAG, "onFileTransferComplete unexpected", transferState.transfer);
                    reportEvent("PUSH-UNEXPECTED_FILE");
                    return;
                }

                TransferType transferType = fileTransfer.getTransferType();

                switch (transferType) {
                    case PUSH:
                        // A finished status goes to the success handler; any other status goes to
                        // the state machine as an event and is reported with its description, e.g.
                        // "PUSH-" plus the described status.
                        if (TransferStatus.isFinished(status)) {
                            posAssistSm.handleEventPushPosAssOk();
                        } else {
                            posAssistSm.handleEvent(7);
                            reportEvent("PUSH-" + statusStr);
                        }
                        break;

                    // Only PUSH transfers are ever queued here, so the other types are just
                    // logged.
                    case DELETE:
                    case PULL:
                    case PULL_DELTA:
                    case PUSH_DELTA:
                    case TWO_WAY_MD5:
                        Log2.error(TAG, "onFileTransferComplete unexpected transferType", transferType);
                        break;
                }
            }
        }

        // The query and folder callbacks are required by the listener interface but have no use
        // here.
        @Override
        public void onQueryComplete(@NonNull String tag, @NonNull FileQuery query, @Nullable Collection<RemoteFileEntry> entries) {
        }

        @Override
        public void onQueryCancelled(@NonNull String s, @NonNull FileQuery fileQuery) {
        }

        @Override
        public void onFolderTransferProgress(@NonNull String s, @NonNull FolderTransfer fileTransfers, int i) {
        }

        @Override
        public void onFolderTransferCancelled(@NonNull String s, @NonNull FolderTransfer fileTransfer) {
        }
    };

    /**
     * Created once in the constructor; it holds all assist-flow state, while this class only feeds
     * it inputs.
     */
    @NonNull
    private final PosAssistStateMachine posAssistSm; // Immutable

    /**
     * Stamped in onFetch with "MM/dd HH:mm"; it keeps this text until the first fetch.
     */
    private String lastSyncTime = "Not synced yet (this connection)";

    /**
     * Set by onComplete to "SUCCESS" or "FAILURE"; "NONE" until then.
     */
    private String lastResult = "NONE";

    /**
     * Passed into every analytics event this processor creates.
     */
    private final boolean reportEnabled;

    /**
     * The listeners are attached before the state machine exists, and the inputs are pushed into
     * it only after it is built.
     */
    public RnnrGpsPosAssistProcessor(@NonNull ProcessorHost host, int sensorId, boolean reportEnabled) {
        super(host);
        this.reportEnabled = reportEnabled;

        Context context = getContext();
        RnnrGpsPosAssistProcessor.onboardingComplete = BCOnboardingActivity.isOnboardingComplete(context, 2);

        cfgListener.attach(context);
        networkListener.attach(context);

        posAssistSm = new PosAssistStateMachine(sensorId);
        // At construction the processor assumes a live connection; onConnectionStateChanged
        // corrects this later.
        posAssistSm.setSensorConnected(true); // We assume we are connected during construction
        // These three calls give the state machine its starting inputs before the first poll.
        updateAssistRequested();
        updateHwVersion();
        updateNetworkAvailable();
    }

    /**
     * Sends a broadcast only when the clamped value differs from the stored one, so repeated
     * percentages cause no extra broadcasts.
     */
    private void updateProgress(int percent, boolean complete, @NonNull String step) {
        Log2.verbose(TAG, "onProgressChanged", percent, complete, step);

        // An incomplete step is capped at 99 so only completion shows 100; e.g. percent 100 with
        // complete false gives 99, and any percent with complete true gives 100.
        int progressPercent = complete ? 100 : Math.min(percent, 99);

        // Only broadcast when the progress value changes
        synchronized (transferState) {
            // A null stored value always counts as a change, so the first update after completion
            // or a disconnect always broadcasts.
            boolean progressChanged = ((transferState.progressPercent == null) || (transferState.progressPercent != progressPercent));
            if (progressChanged) {
                // Completion stores null rather than 100, which lets the next run start
                // broadcasting again from any value.
                transferState.progressPercent = complete ? null : progressPercent;
                ProgressBroadcastReceiver.sendProgressBroadcast(getContext(), getHostName(), progressPercent, complete, step);
            }
        }
    }

    /**
     * Tags a named step or failure with the host's sensor id for analytics.
     */
    private void reportEvent(@NonNull String name) {
        int sensorId = getHost().getSensorId();
        StdAnalyticsManager.trackEvent(new ElemntGpsPosAssistEvent(sensorId, name, reportEnabled));
    }

    /**
     * Reports the overall outcome as a boolean, separate from the named events.
     */
    private void reportFetchResult(boolean fetchedSuccessfully) {
        int sensorId = getHost().getSensorId();
        StdAnalyticsManager.trackEvent(new ElemntGpsPosAssistEvent(sensorId, fetchedSuccessfully, reportEnabled));
    }

    /**
     * Updates only the flag; running processors see the change when updateAssistRequested runs
     * next.
     */
    public static void setOnboardingComplete(boolean complete) {
        onboardingComplete = complete;
    }

    /**
     * Each failure (no processor, empty revision, non-numeric text) logs and returns, leaving the
     * state machine's hardware version as it was.
     */
    private void updateHwVersion() {
        DeviceInfoProcessor deviceInfo = getHost().getStdDeviceInfoProcessor();
        if (deviceInfo == null) {
            Log2.error(TAG, "updateHwVersion no StdDeviceInfoProcessor");
            return;
        }

        String hwVersionStr = deviceInfo.getDeviceInfo(InfoType.HARDWARE_REVISION);
        if ((hwVersionStr == null) || hwVersionStr.isEmpty()) {
            Log2.error(TAG, "updateHwVersion no hwVersionStr");
            return;
        }

        // parseInteger yields null for text that does not parse, which is handled below.
        Integer hwVersion = TypeConverter.parseInteger(hwVersionStr);
        if (hwVersion == null) {
            Log2.error(TAG, "updateHwVersion invalid hwVersionStr", hwVersionStr);
            return;
        }

        Log2.verbose(TAG, "updateHwVersion", InfoType.HARDWARE_REVISION, hwVersion);
        posAssistSm.setHwVersion(hwVersion);
    }

    /**
     * Pushes the current online status; the state machine also polls isNetworkAvailable on its
     * own.
     */
    private void updateNetworkAvailable() {
        posAssistSm.setNetworkAvailable(NetworkUtils.isOnline(getContext()));
    }

    /**
     * Drives the state machine's timed behaviour from the host's update tick.
     */
    @Override
    public void onUpdate(long diffMs) {
        super.onUpdate(diffMs);
        posAssistSm.onPoll();
    }

    /**
     * Sends event code 8 to the state machine; whether it acts depends on its current state.
     */
    public void requestPositioningAssist() {
        posAssistSm.handleEvent(8);
    }

    @NonNull
    public String getLastResult() {
        return lastResult;
    }

    @NonNull
    public String getLastSyncTime() {
        return lastSyncTime;
    }

    /**
     * Narrows the host type so getStdDeviceInfoProcessor is reachable.
     */
    @Override
    @NonNull
    protected ProcessorHost getHost() {
        return (ProcessorHost) super.getHost();
    }

    /**
     * Null means no transfer progress is tracked: none has started, it has completed, or the
     * device disconnected.
     */
    @Nullable
    public Integer getProgressPercent() {
        synchronized (transferState) {
            return transferState.progressPercent;
        }
    }

    /**
     * Returns the state machine's own state text.
     */
    @NonNull
    public String getSmState() {
        return posAssistSm.getState();
    }

    /**
     * Assist counts as requested only when the device setting asks for it and onboarding is done.
     */
    public void updateAssistRequested() {
        boolean fromCfg = BoltCfgManager.getInstance2().isGpsPosAssistDataReq(getHostName());

        // Non-short-circuit &, so both sides are always evaluated; the result matches && here
        // since both are plain booleans.
        boolean enable = fromCfg & onboardingComplete;
        posAssistSm.setGpsPositioningAssistanceRequested(enable);
    }

    /**
     * Listeners are attached while connected and detached on disconnect; the connected flag is
     * passed to the state machine before either happens.
     */
    @Override
    public void onConnectionStateChanged(@NonNull ConnectionState newState) {
        super.onConnectionStateChanged(newState);

        boolean connected = newState.isConnected();
        Context context = getContext();

        posAssistSm.setSensorConnected(connected);

        if (connected) {
            cfgListener.attach(context);
            networkListener.attach(context);
        } else {
            // On disconnect the stored progress is cleared, so the next update broadcasts whatever
            // value it has.
            networkListener.detach();
            cfgListener.detach();
            synchronized (transferState) {
                transferState.progressPercent = null;
            }
        }
    }

    /**
     * Only a hardware revision message triggers a re-read; the data argument is logged but the
     * value is read again from the device info processor.
     */
    @Override
    public void onMessage(@NonNull InfoType infoType, @NonNull String data) {
        switch (infoType) {
            case HARDWARE_REVISION:
                Log2.verbose(TAG, "onDeviceInfo", infoType, data);
                updateHwVersion();
                break;
        }
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    /**
     * Mutable holder for the current push; all access is guarded by synchronizing on the instance.
     */
    private static class PendingTransfer {
        @Nullable
        FileTransfer transfer;

        @Nullable
        String remotePath;

        @Nullable
        Integer progressPercent;
    }

    /**
     * Inner class, so its callbacks reach the outer processor's state, listeners and analytics
     * helpers.
     */
    private class PosAssistStateMachine extends CruxRnnrGpsPosAssistSm {

        @NonNull
        static final String SM_TAG = TAG + "-MyCruxRnnrGpsPosAssistSm";

        /**
         * Flag returned by Downloader2 for the running download; onFetchCancel sets it to true,
         * and it is null when nothing is downloading.
         */
        @Nullable
        AtomicBoolean activeDownload;

        PosAssistStateMachine(int sensorId) {
            super(sensorId);
        }

        /**
         * Checks connectivity live each time instead of using the value last pushed by
         * updateNetworkAvailable.
         */
        @Override
        protected boolean isNetworkAvailable() {
            return NetworkUtils.isOnline(getContext());
        }

        /**
         * Records the result and broadcasts a 100 percent completion, which also clears the stored
         * progress.
         */
        @Override
        protected boolean onComplete(@NonNull Boolean gpsPosAssisSuccess) {
            Log2.debug(SM_TAG, "<< CruxRnnrGpsPosAssistSm onComplete success=", gpsPosAssisSuccess);

            lastResult = gpsPosAssisSuccess ? "SUCCESS" : "FAILURE";
            synchronized (transferState) {
                updateProgress(100, true, "COMPLETE");
            }

            reportFetchResult(gpsPosAssisSuccess);
            if (gpsPosAssisSuccess) reportEvent("SUCCESS");

            // Returning true tells the base state machine the completion was handled.
            return true;
        }

        /**
         * Returns as soon as the background list fetch is started; the download and all later
         * results reach the state machine later as events.
         */
        @Override
        @SuppressLint("StaticFieldLeak")
        protected boolean onFetch(@NonNull final String remotePath) {
            Log2.debug(SM_TAG, "<< CruxRnnrGpsPosAssistSm onFetch", remotePath);

            // The sync time is stamped when a fetch starts, not when it succeeds.
            lastSyncTime = TimeInstant.now().format2("MM/dd HH:mm");
            synchronized (transferState) {
                // Stored for onPushFile, which cannot push without it.
                transferState.remotePath = remotePath;
            }

            // Without a cloud identity the fetch is refused at once by returning false, and
            // nothing is started.
            final CloudId cloudId = CloudId.getCurrent();
            if (cloudId == null) {
                Log2.error(SM_TAG, "onFetch no cloudId");
                reportEvent("FETCH-NO_CLOUD_ID");
                return false;
            }

            TimedAsyncTask<Void, Void, List<CloudGpsPosAssFile>> posAssFileTask = new TimedAsyncTask<Void, Void, List<CloudGpsPosAssFile>>(
                    SM_TAG, "onFetch") {
                @Override
                @Nullable
                protected List<CloudGpsPosAssFile> onBackground(@NonNull Void[] params) {
                    // Runs off the main thread; a null list is passed to onComplete and handled
                    // there.
                    List<CloudGpsPosAssFile> cloudGpsPosAssFiles = CloudGpsPosAssFile.fetchAll(cloudId);
                    if(cloudGpsPosAssFiles == null) {
                        Log2.error(SM_TAG, "onBackground cloudGpsPosAssFiles is null");
                    }
                    return cloudGpsPosAssFiles;
                }

                @Override
                protected void onComplete(@Nullable List<CloudGpsPosAssFile> cloudGpsPosAssFiles, boolean cancelled) {
                    Log2.verbose(SM_TAG, "onComplete cloudGpsPosAssFiles=", cloudGpsPosAssFiles);
                    // These early returns send analytics and a fetch-failed event to the state
                    // machine.
                    if (cloudGpsPosAssFiles == null) {
                        // Event code 5 is sent on every fetch failure path below, each with its
                        // own analytics name.
                        posAssistSm.handleEvent(5);
                        reportEvent("FETCH-FILE_NULL");
                        return;
                    }

                    String posAssUrl = null;
                    // The loop never breaks, so if several entries have the matching name, the
                    // last one's URL is used.
                    for (CloudGpsPosAssFile aFile : cloudGpsPosAssFiles) {
                        String fileName = aFile.optString("name");
                        if(fileName != null) {
                            if(fileName.equals("sonylle")) {
                                posAssUrl = aFile.getFileUrl();
                            }
                        }
                    }
                    Log2.verbose(SM_TAG, "onComplete posAssUrl=", posAssUrl);
                    if (posAssUrl == null) {
                        posAssistSm.handleEvent(5);
                        reportEvent("FETCH-URL_NULL");
                        return;
                    } else if (posAssUrl.isEmpty()) {
                        posAssistSm.handleEvent(5);
                        reportEvent("FETCH-URL_EMPTY");
                        return;
                    }

                    // The local file name is fixed, so each fetch reuses the same temp path.
                    String posAssFilename = "sonylle.sfat";
                    Log2.verbose(SM_TAG, "onComplete posAssFilename=", posAssFilename);

                    final File file = FileManager.getInstance().getTempFile(posAssFilename);
                    if (file == null) {
                        Log2.error(SM_TAG, "onFetch FS error", posAssFilename);
                        posAssistSm.handleEvent(5);
                        reportEvent("FETCH-FS_ERROR");
                        return;
                    }

                    // Any leftover file from an earlier run must be removed first; if that delete
                    // fails the fetch stops with the same failure event.
                    if (file.exists() && !file.delete()) {
                        Log2.error(SM_TAG, "onFetch delete FAILED", file);
                        posAssistSm.handleEvent(5);
                        reportEvent("FETCH-CANCELLED");
                        return;
                    }

                    Log2.debug(SM_TAG, ">> Downloader downloadAsync in onFetch");
                    // Copied into a final local so the download callback can include it in its
                    // error report.
                    final String finalPosAssUrl = posAssUrl;
                    activeDownload = Downloader2.downloadAsync(posAssUrl, file, new Downloader2.Callback() {
                        @Override
                        protected void onComplete2(@NonNull Downloader2.DownloadResult result) {
                            Log2.debug(SM_TAG, "<< Downloader downloadAsync onComplete in onFetch", result);
                            // On success the state machine gets event 4 with the file's absolute
                            // path, which later reaches onPushFile as localDst.
                            if (result.isSuccess()) {
                                String posAssFilePath = file.getAbsolutePath();
                                posAssistSm.handleEventWithString(4, posAssFilePath);
                            } else {
                                String errorMsg = "= GPS_POS_ASSIST DOWNLOAD REPORT =\n" +
                                        "\n" +
                                        "posAssUrl:: " + finalPosAssUrl + "\n" +
                                        "posAssFilePath:: " + file.getAbsolutePath() + "\n" +
                                        "result:: " + result.toString() + "\n";
                                StdAnalyticsManager.trackErrorWithReason("sonylle.sfat download failed", errorMsg);
                                posAssistSm.handleEvent(5);
                                reportEvent("FETCH-DOWNLOAD_FAILED");

                                // The partial file is removed after a failed download; the log
                                // level depends on whether the delete worked.
                                boolean deleted = file.delete();
                                Log2.verboseOrError(SM_TAG, deleted, "onFetch onComplete delete", LogFormat.okOrFailed(deleted), file);
                            }

                            // Cleared after both outcomes so a later cancel does not touch a
                            // finished download.
                            activeDownload = null;
                            StdAnalyticsManager.trackEvent(new GpsPosAssistDownloadEvent(result.toString(), reportEnabled));
                        }

                        // Download progress is sent with the "FETCHING" step and the same 99 cap
                        // as push progress.
                        @Override
                        protected void onProgress(int percentageComplete) {
                            updateProgress(percentageComplete, false, "FETCHING");
                        }
                    });

                }
            };
            posAssFileTask.start();

            return true;
        }

        /**
         * Setting the shared flag to true is the only signal to the download; the analytics event
         * is sent even if no download was active.
         */
        @Override
        protected boolean onFetchCancel() {
            Log2.debug(SM_TAG, "<< CruxRnnrGpsPosAssistSm onFetchCancel");
            if (activeDownload != null) {
                activeDownload.set(true);
                activeDownload = null;
            }

            reportEvent("FETCH_CANCELLED");
            return true;
        }

        /**
         * Needs both the file processor and the remote folder stored by onFetch; without either it
         * returns false and queues nothing.
         */
        @Override
        protected boolean onPushFile(@NonNull String localDst) {
            Log2.debug(SM_TAG, "<< CruxRnnrGpsPosAssistSm onPushFile", localDst);

            BoltFileProcessor boltFile = getHost().getFileProcessor();
            if (boltFile == null) {
                Log2.error(SM_TAG, "onPushFile no boltFile");
                reportEvent("PUSH-NO_BOLT_FILE");
                return false;
            }

            synchronized (transferState) {
                if (transferState.remotePath == null) {
                    Log2.error(SM_TAG, "onPushFile no remote path");
                    reportEvent("PUSH-NO_REMOTE_PATH");
                    return false;
                }

                // Takes the text after the last slash, e.g. "/tmp/a.sfat" becomes "a.sfat"; with
                // no slash, lastIndexOf gives -1 so the whole string is kept.
                String fileName = localDst.substring(localDst.lastIndexOf('/') + 1);
                File src = new File(localDst);
                File dst = new File(transferState.remotePath + "/" + fileName);
                // Recorded before queueing so the listener's equality check can match callbacks
                // that arrive early.
                transferState.transfer = FileTransfer.push(src, dst);

                BoltFileTransferManager boltFileTransfer = boltFile.getFileTransfer();
                // The listener is added before the transfer is queued so no callback is missed.
                boltFileTransfer.addListener(fileTransferListener);
                boltFileTransfer.queueTransfer(TAG, transferState.transfer);

                return true;
            }
        }

        @Override
        protected boolean onPushFileCancel() {
            Log2.error(SM_TAG, "<< CruxRnnrGpsPosAssistSm onPushFileCancel NOT IMPLEMENTED");
            return false;
        }
    }

    /**
     * Subclasses override onProgress to receive progress for any host; the intent action and
     * extras are private to this class.
     */
    public static class ProgressBroadcastReceiver extends BroadcastSender {

        private static final String EVENT_PREFIX = TAG + ".";
        private static final String ACTION_PROGRESS_CHANGED = EVENT_PREFIX + "UPGRADE_PROGRESS_CHANGED";

        /**
         * The complete flag is sent as the "complete" extra, which onIntentReceived reads back.
         */
        private static void sendProgressBroadcast(@NonNull Context context, @NonNull String hostName, int progressPercent, boolean fwUpgradeComplete, @NonNull String step) {
            Intent intent = new Intent(ACTION_PROGRESS_CHANGED);
            intent.putExtra("boltId", hostName);
            intent.putExtra("progressPercent", progressPercent);
            intent.putExtra("complete", fwUpgradeComplete);
            intent.putExtra("step", step);
            sendIntent(context, intent);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            String hostName = intent.getStringExtra("boltId");
            // Intents without a host id are dropped before the action is checked.
            if (hostName == null) return;

            switch (action) {
                case ACTION_PROGRESS_CHANGED:
                    int progressPercent = intent.getIntExtra("progressPercent", 0);
                    boolean complete = intent.getBooleanExtra("complete", false);
                    String step = intent.getStringExtra("step");
                    // Missing extras fall back to 0, false and an empty step, so onProgress never
                    // gets a null step.
                    onProgress(hostName, progressPercent, complete, (step != null) ? step : "");
                    break;
            }
        }

        /**
         * Final so subclasses cannot change which action is received.
         */
        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_PROGRESS_CHANGED);
        }

        /**
         * Does nothing by default.
         */
        protected void onProgress(@NonNull String hostName, int percentComplete, boolean complete, @NonNull String step) {
        }
    }

    /**
     * Adds the device info source that updateHwVersion reads the hardware revision from.
     */
    public interface ProcessorHost extends BoltManagerBase.BoltManagerHost {
        @Nullable
        DeviceInfoProcessor getStdDeviceInfoProcessor();
    }

}
