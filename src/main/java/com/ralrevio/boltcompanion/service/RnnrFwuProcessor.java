/*
 * Connects a firmware-upgrade state machine to the device's file transfer, configuration, workout
 * and network services and to an HTTP downloader. Host callbacks and listener events become
 * numbered events passed to the state machine through handleEvent. The state machine asks for work
 * through the overrides in FwuStateMachine, which run version and package downloads, unzipping,
 * remote file queries, deletions and folder pushes, and report results back as further events.
 * Session data shared by these paths lives in one SessionState object and is read and written only
 * while holding its lock. Connecting and disconnecting attach and detach the listeners, and the
 * constructor runs the same connect steps.
 */
package com.ralrevio.boltcompanion.service;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.storage.AppFileManager;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.crux.product_specific.rnnr.CruxRnnrFwuResult;
import com.ralrevio.crux.product_specific.rnnr.CruxRnnrFwuSm;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.analytics.events.ElemntFwuPushEvent;
import app.analytics.events.FwuDownloadEvent;
import app.analytics.events.StdAnalyticsManager;
import app.config2.FileManager;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.sensor.processor.BoltFileProcessor;
import app.sensor.processor.DeviceInfoProcessor;
import app.sensor.std.SensorFwuStatus;
import app.bolt.sync.BoltCfgManager.CfgChangeReceiver;
import app.json.FileUtils;
import app.json.ZipHelper;
import app.receiver.ConnectivityReceiver;
import app.log.Log2;
import app.log.LogFormat;
import app.http.NetworkUtils;
import app.util.TimedAsyncTask;
import app.units.TimeInstant;
import app.util2.TypeConverter;
import hardware.connector.DeviceStatus.ConnectionState;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltFileTransferManager;
import app.bolt.transfer.BoltFileTransferManager.TransferListener;
import app.bolt.transfer.BoltFileTransferManager.RemoteFileEntry;
import app.bolt.transfer.BoltFileTransferManager.TransferStatus;
import app.bolt.transfer.BoltWorkoutControl.WorkoutState;
import app.bolt.transfer.FileQuery;
import app.bolt.transfer.FileTransfer;
import app.bolt.transfer.FileTransfer.TransferType;
import app.bolt.transfer.FolderTransfer;
import app.device.api.DeviceInformation.InfoType;
import app.download.Downloader2;

public class RnnrFwuProcessor extends BoltManagerBase {

	/**
	 * Also returned by getName2 and used as the tag of the unzip task.
	 */
	@NonNull
	private static final String LOG_TAG = "BCProcessorRnnrFwu";

    /**
     * Passed with every query, deletion and folder push, and checked by fileTransferListener so
     * callbacks for transfers started under any other tag are ignored.
     */
    @NonNull
    private static final String USER_TAG = "BCProcessorRnnrFwu";

    /**
     * Sent to the state machine with event 31 in sendDeviceStatus.
     */
    private static final int POLL_INTERVAL = 30;

    /**
     * Timeout sent by sendDeviceStatus when isUserInFocus is false.
     */
    private static final int IDLE_TIMEOUT = 0;

    /**
     * Timeout sent by sendDeviceStatus when isUserInFocus is true.
     */
    private static final int ACTIVE_TIMEOUT = 300;

    /**
     * onBoltAppCheckDone is called after each change to progress or recommended version and on
     * completion; getStdDeviceInfoProcessor lets the constructor pick up a hardware revision
     * learned before this processor existed.
     */
    public interface ProcessorHost extends BoltManagerHost {

        void onBoltAppCheckDone();

        @Nullable
        DeviceInfoProcessor getStdDeviceInfoProcessor();
    }

    /**
     * Each override forwards the state machine's request to the matching private method of the
     * outer processor and returns that method's boolean to the state machine unchanged.
     */
    private class FwuStateMachine extends CruxRnnrFwuSm {

        /**
         * The role given to the RnnrFwuProcessor constructor arrives here as isCompanion; the
         * other two base-class arguments are fixed.
         */
        FwuStateMachine(int isCompanion) {
            super(0, "", isCompanion);
        }

        @Override
        protected boolean onComplete(int result) {
            return RnnrFwuProcessor.this.onUpgradeComplete(result);
        }

        @Override
        protected boolean onDeleteFiles(@NonNull String filePaths) {
            return RnnrFwuProcessor.this.deleteFiles(filePaths);
        }

        @Override
        protected boolean onFetchFileInfos(@NonNull String rootPath, int mode) {
            return RnnrFwuProcessor.this.fetchFileInfos(rootPath, mode);
        }

        @Override
        protected boolean onFetchFileInfosCancel() {
            return RnnrFwuProcessor.this.cancelFetchFileInfos();
        }

        @Override
        protected boolean onFetchPackage(@NonNull String url) {
            return RnnrFwuProcessor.this.fetchPackageFromNet(url);
        }

        @Override
        protected boolean onFetchPackageCancel() {
            return RnnrFwuProcessor.this.cancelFetchPackage();
        }

        @Override
        protected boolean onFetchVersion(@NonNull String url) {
            return RnnrFwuProcessor.this.fetchVersion(url);
        }

        @Override
        protected boolean onFetchVersionCancel() {
            return RnnrFwuProcessor.this.cancelFetchVersion();
        }

        @Override
        protected boolean onNetworkCheck() {
            return RnnrFwuProcessor.this.checkNetwork();
        }

        @Override
        protected boolean onProgress(int state, int progress) {
            return RnnrFwuProcessor.this.reportProgress(state, progress);
        }

        @Override
        protected boolean onPushPackage(@NonNull String fromDir) {
            return RnnrFwuProcessor.this.pushPackage(fromDir);
        }

        @Override
        protected boolean onPushPackageCancel() {
            return RnnrFwuProcessor.this.cancelPushPackage();
        }

        @Override
        protected boolean onRecommendedVersion(@NonNull String recommendedVersion) {
            return RnnrFwuProcessor.this.setRecommendedVersion(recommendedVersion);
        }

        @Override
        protected boolean onSendUpgradeAction(int state) {
            return RnnrFwuProcessor.this.sendUpgradeAction(state);
        }

        @Override
        protected boolean onSendVersionQuery() {
            return RnnrFwuProcessor.this.sendVersionQuery();
        }
    }

    @NonNull
    private final FwuStateMachine stateMachine;

    /**
     * Turns per-file percentages from a folder push into the number of bytes newly sent since the
     * previous call, not a percentage; the state machine receives that delta as progress.
     */
    private static class FileProgressTracker {

        /**
         * File named by the previous call, compared with equals; null until the first call.
         */
        FileTransfer lastFile;

        /**
         * Local size of lastFile, read once when that file first appears.
         */
        long lastSize;

        int lastPercent;

        /**
         * For the same file the result is size times the percent gained; for a new file it is the
         * unsent rest of the previous file plus the new file's share. Example: file A of 1000
         * bytes at 30 gives 300, then A at 70 gives 400, then B of 500 bytes at 20 gives 300 left
         * from A plus 100, so 400.
         */
        int calcProgress(@NonNull FileTransfer file, int percent) {
            long progress = 0;

            if (lastFile != null && lastFile.equals(file)) {
                // A percent lower than the last one is clamped to zero, so progress never goes
                // negative for the same file.
                int dPercent = percent - lastPercent;
                if (dPercent < 0)
                    dPercent = 0;

                progress += lastSize * dPercent / 100L;
            } else {

                if (lastFile != null) {
                    // Bytes of the previous file not yet counted, since its last reported percent
                    // may have been below 100.
                    progress += (int) (lastSize * (100 - lastPercent) / 100L);
                }

                lastFile = file;
                lastSize = file.getLocalSize();
                progress += lastSize * percent / 100L;
            }

            lastPercent = percent;
            return (int) progress;
        }
    }

    /**
     * Every read and write of these fields in the processor happens inside synchronized
     * (sessionState), so download callbacks, transfer callbacks and getStatus see consistent
     * values.
     */
    private static class SessionState {

        /**
         * Remote root path of the last file info query.
         */
        @Nullable
        String fetchPath;

        /**
         * The pending file info query.
         */
        @Nullable
        FileQuery pendingQuery;

        /**
         * The folder push in progress.
         */
        @Nullable
        FolderTransfer pendingPush;

        /**
         * Cancel flag returned by Downloader2.downloadAsync for the latest version or package
         * download; cancelFetchPackage and cancelFetchVersion both set it and clear it, so either
         * acts on whichever download was started last.
         */
        @Nullable
        AtomicBoolean fetchDownloader;

        /**
         * All file deletions in progress.
         */
        @NonNull
        final Set<FileTransfer> deletions = new HashSet<>();

        /**
         * Progress percent, -1 when no upgrade is running.
         */
        int progress = -1;
        
        /**
         * Last version passed to onAppVersionReceived, reported by getStatus.
         */
        @Nullable
        String appVersion;

        /**
         * Set by setRecommendedVersion and cleared by onUpgradeComplete.
         */
        @Nullable
        String recommendedVersion;

        @NonNull
        final FileProgressTracker progressTracker = new FileProgressTracker();
    }

    /**
     * Text form of the last completion result, empty until an upgrade completes.
     */
    @NonNull
    private String lastResult = "";

    @NonNull
    private final SessionState sessionState = new SessionState();

    /**
     * Replaced with the current time at each fetchVersion call, whether or not that download later
     * succeeds.
     */
    @NonNull
    private String lastSyncTime = "Not synced yet (this connection)";

    /**
     * Set from autoUpdate; selects ACTIVE_TIMEOUT or IDLE_TIMEOUT in sendDeviceStatus and is
     * reported with the push and download analytics events.
     */
    private boolean isUserInFocus;

    public RnnrFwuProcessor(@NonNull ProcessorHost host, int role, boolean autoUpdate) {
        super(host);
        // Created before handleConnect because that call and sendDeviceStatus send events to it;
        // the listener fields are field initializers, so they already exist once super(host)
        // returns.
        stateMachine = new FwuStateMachine(role);
        this.isUserInFocus = autoUpdate;

        // Runs the same steps as onConnectionStateChanged does on a connection, without checking
        // the connection state first.
        handleConnect();

        Context context = host.getContext();
        cfgListener.attach(context);
        workoutListener.attach(context);

        sendDeviceStatus();

        // The device's hardware revision and version may be known before the processor is
        // registered, so it was not here to receive them
        DeviceInfoProcessor deviceInfo = host.getStdDeviceInfoProcessor();
        String hardwareRevision = deviceInfo != null ? deviceInfo.getDeviceInfo(InfoType.HARDWARE_REVISION) : null;
        if (hardwareRevision != null) onMessage(InfoType.HARDWARE_REVISION, hardwareRevision);
        // A version already stored for this host's short name is replayed through
        // onAppVersionReceived, which also records it in sessionState.appVersion.
        String version = app.bolt.sync.BoltCfgManager.getInstance2().getBoltAppVersion2(host.getShortName());
        if (version != null) onAppVersionReceived(version);
    }

    /**
     * Sends the same event that a change of the device's LAST_INTERACTION_TIME_SEC setting raises
     * in cfgListener, so both routes reach the state machine alike.
     */
    public void onUserInteraction() {
        Log2.d(LOG_TAG, "onUserInteraction");
        stateMachine.handleEvent(26);
    }

    /**
     * The returned value is handleEvent's boolean, passed straight to the caller.
     */
    public boolean upgradeFirmware() {
        Log2.d(LOG_TAG, "upgradeFirmware");
        return stateMachine.handleEvent(15);
    }

    public void start(boolean fetchVersions) {
        Log2.d(LOG_TAG, "start");

        // Seeds the state machine through the same event onAppVersionReceived uses: product types
        // 0, 1, 4 and 5 get "WF0-0", type 3 gets "0.0.0", and any other type is skipped.
        if (fetchVersions) {
            int productType = getHost().getType();

            switch (productType) {
                case 0:
                case 1:
                    stateMachine.handleEvent(18, "WF0-0");
                    break;
                case 4:
                case 5:
                    stateMachine.handleEvent(18, "WF0-0");
                    break;
                case 3:
                    stateMachine.handleEvent(18, "0.0.0");
                    break;
                default:
            }
        }

        // Sent whether or not versions were seeded.
        stateMachine.handleEvent(23);
    }

    @NonNull
    public SensorFwuStatus getStatus() {
        int upgradeState;

        int progress1;
        int progress2;
        String appVersion;
        String recommendedVersion;

        // Read outside the lock; progress and both versions are then copied together under the
        // lock.
        upgradeState = stateMachine.getUpgradeState();
        
        synchronized (sessionState) {
            progress1 = sessionState.progress;
            // Both progress values of SensorFwuStatus get the same sessionState.progress, which is
            // -1 when no upgrade runs.
            progress2 = sessionState.progress;
            appVersion = sessionState.appVersion;
            recommendedVersion = sessionState.recommendedVersion;
        }

        return new SensorFwuStatus(upgradeState, progress1, progress2, appVersion, recommendedVersion);
    }

    @NonNull
    public String getLastResult() {
        return lastResult;
    }

    @NonNull
    public String getLastSyncTime() {
        return lastSyncTime;
    }

    // OVERRIDES

    @Override
    public void onUpdate(long timestamp) {
        // Runs the base-class update first, then forwards the update to the state machine without
        // the timestamp.
        super.onUpdate(timestamp);
        stateMachine.handleEvent(12);
    }

    void onAppVersionReceived(@NonNull String stdVersion) {
        Log2.d(LOG_TAG, "onBoltAppVersionReceivedFromElemnt", stdVersion);

        // Stored before the event is raised, so the value is already in place when the state
        // machine reacts to it.
        synchronized (sessionState) {
            sessionState.appVersion = stdVersion;
        }

        stateMachine.handleEvent(18, stdVersion);
    }

    void onUpgradeStateReceived(int upgradeState) {
        Log2.d(LOG_TAG, "onUpgradeStateReceivedFromElemnt", CruxBoltUpgradeState.toString(upgradeState));
        // The device's value is passed unchanged; CruxBoltUpgradeState only formats it for the
        // log.
        stateMachine.handleEvent(27, upgradeState);
    }

    @Override
    public void onConnectionStateChanged(@NonNull ConnectionState connectionState) {
        Log2.d(LOG_TAG, "onConnectionStateChanged", connectionState);

        super.onConnectionStateChanged(connectionState);

        // A connection repeats the constructor's connect steps; any state that is not connected
        // sends event 2 and detaches the config and workout listeners.
        if (connectionState.isConnected()) {
            handleConnect();

            Context context = getHost().getContext();
            cfgListener.attach(context);
            workoutListener.attach(context);

            sendDeviceStatus();

        } else {
            stateMachine.handleEvent(2);
            cfgListener.detach();
            workoutListener.detach();
        }

        // Checked separately because a state can be neither connected nor disconnected, and in
        // that case a network wait set up by checkNetwork stays armed.
        if (connectionState.isDisconnected()) {
            networkListener.detach();
        }
    }

    /**
     * Only the hardware revision is used; when parseInteger gives null the value is logged as
     * invalid and no event is sent.
     */
    @Override
    public void onMessage(@NonNull InfoType infoType, @NonNull String value) {
        switch (infoType) {
            case HARDWARE_REVISION:
                Integer hardwareRevision = TypeConverter.parseInteger(value);
                if (hardwareRevision != null) {
                    Log2.d(LOG_TAG, "onDeviceInfo", infoType, value);
                    stateMachine.handleEvent(22, hardwareRevision.intValue());
                } else {
                    Log2.e(LOG_TAG, "onDeviceInfo invalid", infoType, value);
                }
                break;
            default:
                break;
        }
    }

    // LISTENERS

    @NonNull
    private final ConnectivityReceiver networkListener = new ConnectivityReceiver() {

        // Attached by checkNetwork when no network is available; on a connection it sends one
        // event and detaches itself, so later connections are not reported until it is attached
        // again.
        @Override
        protected void onConnected() {
            Log2.d(LOG_TAG, "<< NetworkIntentListener onNetworkConnected");
            stateMachine.handleEvent(3);
            networkListener.detach();
        }
    };

    /**
     * Registered with the transfer manager by fetchFileInfos and pushPackage; every callback
     * except onFolderTransferProgress drops calls with a different user tag and forwards the rest.
     */
    @NonNull
    private final TransferListener fileTransferListener = new TransferListener() {

        @Override
        public void onQueryComplete(@NonNull String userTag, @NonNull FileQuery query, @Nullable Collection<RemoteFileEntry> fileInfos) {
            if (!USER_TAG.equals(userTag))
                return;

            RnnrFwuProcessor.this.onFileInfos(query, fileInfos);
        }

        // A cancelled query reaches the state machine as a progress event with value 0 through
        // onFileInfosProgress.
        @Override
        public void onQueryCancelled(@NonNull String userTag, @NonNull FileQuery query) {
            if (!USER_TAG.equals(userTag))
                return;

            RnnrFwuProcessor.this.onFileInfosProgress(query);
        }

        @Override
        public void onTransferProgress(@NonNull String userTag, @NonNull FileTransfer transfer, @Nullable FolderTransfer folderTransfer, int percent) {
            if (!USER_TAG.equals(userTag))
                return;

            RnnrFwuProcessor.this.onFileTransferProgress(transfer, folderTransfer, percent);
        }

        @Override
        public void onTransferComplete(@NonNull String userTag, @NonNull FileTransfer transfer, @Nullable FolderTransfer folderTransfer, int status) {
            if (!USER_TAG.equals(userTag))
                return;

            RnnrFwuProcessor.this.onFileTransferComplete(transfer, folderTransfer, status);
        }

        // Folder-level percentages are not used; progress comes from the per-file callbacks
        // through FileProgressTracker.
        @Override
        public void onFolderTransferProgress(@NonNull String userTag, @NonNull FolderTransfer folderTransfer, int percent) {

        }

        // Handed to onFolderTransferComplete, the only place the folder-done event is raised.
        @Override
        public void onFolderTransferCancelled(@NonNull String userTag, @NonNull FolderTransfer folderTransfer) {
            if (!USER_TAG.equals(userTag))
                return;

            RnnrFwuProcessor.this.onFolderTransferComplete(folderTransfer);
        }
    };

    @NonNull
    private final CfgChangeReceiver cfgListener = new CfgChangeReceiver() {

        // Profile and release channel changes for any device id resend all device status values;
        // other keys are ignored.
        @Override
        protected void onCfgChanged(@Nullable String deviceId, int eventId, @NonNull ProfileSettingKey key, @Nullable String newValue) {
            switch (key) {
                case APP_PROFILE:
                case RELEASE_CHANNEL:
                    Log2.d(LOG_TAG, "<< BCCfgManager onCfgChanged", key);
                    sendDeviceStatus();
                    break;
            }
        }

        // Raises the same event as onUserInteraction.
        @Override
        protected void onBoltCfgChanged(@Nullable String deviceId, int eventId, @NonNull DeviceSetting key, @Nullable String value) {
            switch (key) {
                case LAST_INTERACTION_TIME_SEC:
                    Log2.d(LOG_TAG, "<< BCCfgManager onBoltCfgChanged", key);
                    stateMachine.handleEvent(26);
                    break;
            }
        }
    };

    @NonNull
    private final BoltWorkoutProcessor.LiveBroadcastReceiver workoutListener = new BoltWorkoutProcessor.LiveBroadcastReceiver() {
        @Override
        protected void onWorkoutStatusChanged(@NonNull String id, int flags, @NonNull WorkoutState workoutState) {
            // Workouts of other devices are skipped by comparing the id with getName();
            // WorkoutState.NONE and every other state map to two different events.
            if (!id.equals(getName()))
                return;
            Log2.d("<< BCProcessorBoltWorkout onWorkoutStatusChanged", id, flags, workoutState);
            if (workoutState == WorkoutState.NONE) {
                stateMachine.handleEvent(28);
            } else {
                stateMachine.handleEvent(29);
            }
        }
    };

    // STATE MACHINE HANDLERS

    private boolean onUpgradeComplete(int result) {
        // Completion resets the session: the result text is kept in lastResult and sent to
        // analytics with the product type and isUserInFocus, the recommended version is cleared,
        // progress returns to -1, and the host is notified while the lock is held.
        final String trackingResult = CruxRnnrFwuResult.toString(result);

        Log2.d(LOG_TAG, "onSmComplete", trackingResult);
        lastResult = trackingResult;
        StdAnalyticsManager.trackEvent(new ElemntFwuPushEvent(getHost().getType(), trackingResult, isUserInFocus));

        synchronized (sessionState) {
            sessionState.recommendedVersion = null;
            sessionState.progress = -1;
            getHost().onBoltAppCheckDone();
        }

        // result 3 removes the downloaded package directory
        if (result == 3) {

            // The same directory fetchPackageFromNet uses as rootFwuDir, so this removes every
            // stored package; a null directory skips the deletion.
            File rootFwuDirectory = AppFileManager.getInstance3().getFwuZipDir(null);
            Log2.d(LOG_TAG, "onSmComplete deleting", rootFwuDirectory);

            if (rootFwuDirectory != null) {
                FileUtils.deleteFolder(rootFwuDirectory);
            }
        }

        // Returns true whether or not the deletion ran.
        return true;
    }

    /**
     * Splits the comma-separated list from the state machine and starts one delete transfer per
     * path, recording each in sessionState.deletions so onFileTransferComplete can tell when the
     * last one ends. Example: "a,b" starts two deletions, and "a,b," also gives two because split
     * drops trailing empty strings. Earlier pending deletions are forgotten first. Returns false
     * when there is no file processor.
     */
    private boolean deleteFiles(@NonNull String filePaths) {

        Log2.d(LOG_TAG, "onSmDeleteFiles");

        BoltFileProcessor boltFile = getHost().getFileProcessor();
        if (boltFile == null) {
            Log2.e(LOG_TAG, "onSmDeleteFiles no boltFile");
            return false;
        }

        String[] deletePaths = filePaths.split(",");

        Log2.d(LOG_TAG, "onSmDeleteFiles registering", deletePaths.length, "deletions");

        synchronized (sessionState) {
            sessionState.deletions.clear();

            for (String path : deletePaths) {
                Log2.d(LOG_TAG, "onSmDeleteFiles registering", path);
                FileTransfer fileTransfer = FileTransfer.delete(new File(path));
                sessionState.deletions.add(fileTransfer);
                boltFile.startFileTransfer(USER_TAG, fileTransfer);
            }

            return true;
        }
    }

    /**
     * Builds a query on rootPath with depth 255, adding MD5 for mode 1 or CRC32 for mode 2 and
     * neither for other modes. The query is kept as pendingQuery so onFileInfos can match the
     * reply, and rootPath is kept as fetchPath, which pushPackage needs later. Returns whether
     * startQuery accepted the query, or false with no file processor.
     */
    private boolean fetchFileInfos(@NonNull String rootPath, int mode) {

        Log2.d(LOG_TAG, "onSmFetchFileInfos", rootPath, mode);

        BoltFileProcessor boltFile = getHost().getFileProcessor();
        if (boltFile == null) {
            Log2.e(LOG_TAG, "onSmFetchFileInfos no boltFile");
            return false;
        }

        synchronized (sessionState) {
            sessionState.fetchPath = rootPath;
            sessionState.pendingQuery = FileQuery.forFiles(sessionState.fetchPath);
            sessionState.pendingQuery.setDepth(255);
            switch (mode) {
                case 1:
                    sessionState.pendingQuery.withMd5();
                    break;
                case 2:
                    sessionState.pendingQuery.withCrc32();
                    break;
            }

            BoltFileTransferManager fileMgr = boltFile.getFileTransfer();

            fileMgr.addListener(fileTransferListener);
            boolean ok = fileMgr.startQuery(USER_TAG, sessionState.pendingQuery);
            Log2.check(LOG_TAG, ok, "onSmFetchFileInfos sendGetFileInfos", LogFormat.okOrFailed(ok));
            return ok;
        }
    }

    private boolean cancelFetchFileInfos() {
        Log2.e(LOG_TAG, "onSmFetchFileInfosCancel NOT IMPLEMENTED");
        return true;
    }

    /**
     * Shares fetchDownloader with cancelFetchVersion; returns false when no download flag is
     * recorded.
     */
    private boolean cancelFetchPackage() {
        Log2.d(LOG_TAG, "onSmFetchPackageCancel");

        // Cancel a download in progress
        synchronized (sessionState) {
            AtomicBoolean fetchDownloader = sessionState.fetchDownloader;
            if (fetchDownloader != null) {
                fetchDownloader.set(true);
                sessionState.fetchDownloader = null;
                return true;
            }
        }

        return false;
    }

    /**
     * Takes the last two slash-separated parts of the URL as the local package directory and file
     * name, so ".../v2/pkg.zip" gives directory v2 and name pkg.zip; a URL without a slash fails.
     * A package already on disk is unzipped at once; otherwise stored packages are cleared and the
     * file is downloaded. Returns true when the unzip or download was started; the outcome arrives
     * later as event 6 or 7.
     */
    private boolean fetchPackageFromNet(@NonNull String packageUrl) {

        Log2.d(LOG_TAG, "onSmFetchPackageFromNet", packageUrl);

        AppFileManager appFiles = AppFileManager.getInstance3();
        String[] parts = packageUrl.split("/");

        int length = parts.length;
        if (length < 2) {
            Log2.e(LOG_TAG, "onSmFetchPackageFromNet invalid packageUrl", packageUrl);
            return false;
        }

        String packageDir = parts[length - 2];
        String packageName = parts[length - 1];

        // Temporary directory per host short name that receives the unzipped package.
        final File fwuTempDir = appFiles.getTempSubDirectory("RnnrFwu/" + getHost().getShortName());
        final File dlDirectory = appFiles.getFwuZipDir(packageDir);
        final File rootFwuDir = appFiles.getFwuZipDir(null);

        if (dlDirectory == null || fwuTempDir == null || rootFwuDir == null) {
            Log2.e(LOG_TAG, "onSmFetchPackageFromNet FS error");
            return false;
        }

        // first check whether the specified package was already downloaded
        final File destFile = new File(dlDirectory, packageName);
        // Reusing a package already on disk skips the download, so a repeated fetch of the same
        // URL goes straight to unzipping.
        if (destFile.isFile()) {
            Log2.d(LOG_TAG, "onSmFetchPackageFromNet already downloaded", destFile);
            unzipPackageAsync(destFile, fwuTempDir);
        } else {
            Log2.d(LOG_TAG, "onSmFetchPackageFromNet need to download", destFile);
            // Earlier packages under the root directory are removed before the new download; the
            // result is only logged.
            Log2.d(LOG_TAG, "onSmFetchPackageFromNet", FileUtils.deleteFolder(rootFwuDir, false), "zips deleted");

            Log2.d(LOG_TAG, ">> Downloader downloadAsync in onSmFetchPackageFromNet");

            AtomicBoolean downloader = Downloader2.downloadAsync(packageUrl, destFile, new Downloader2.Callback() {
                @Override
                protected void onProgress(int percent) {
                    // Each percent is stored as session progress, the host is notified and the
                    // state machine gets event 30, all while the lock is held.
                    synchronized (sessionState){
                        sessionState.progress = percent;
                        getHost().onBoltAppCheckDone();
                        Log2.d(LOG_TAG, "onProgress sending progress to state machine");
                        stateMachine.handleEvent(30);
                    }
                }

                @Override
                protected void onComplete2(@NonNull Downloader2.DownloadResult result) {
                    // A failed download sends event 7 and deletes the partial file, so the next
                    // fetch does not find it with isFile and downloads again.
                    boolean success = result.isSuccess();
                    Log2.check(LOG_TAG, success, "<< Downloader downloadAsync onComplete in onSmFetchPackageFromNet", result);

                    if (success) {
                        unzipPackageAsync(destFile, fwuTempDir);
                    } else {
                        stateMachine.handleEvent(7);
                        boolean deleted2 = destFile.delete();
                        Log2.check(LOG_TAG, deleted2, "onSmFetchPackageFromNet delete", LogFormat.okOrFailed(deleted2), destFile);
                    }
                }
            });

            synchronized (sessionState) {
                sessionState.fetchDownloader = downloader;
            }

        }

        return true;
    }

    /**
     * Downloads the version file into a temp file named from the device name in lowercase with
     * spaces turned into underscores, so "Unit A" gives btle_fwu_version_unit_a.json. On success
     * the file's path goes to the state machine with event 4; on failure event 5 is sent, a report
     * with URL, path and result goes to analytics, and the file is deleted. A download event is
     * tracked in both cases.
     */
    private boolean fetchVersion(@NonNull String versionUrl) {
        Log2.d(LOG_TAG, "onSmFetchVersion", versionUrl);

        lastSyncTime = TimeInstant.now().format2("MM/dd HH:mm");

        String filename = "btle_fwu_version_" + getName().toLowerCase().replace(" ", "_") + ".json";
        final File cacheFile = FileManager.getInstance().getTempFile(filename);

        if (cacheFile == null) {
            Log2.e(LOG_TAG, "onSmFetchVersion FS error");
            return false;
        }

        // Any existing copy is removed before the download; a failed removal is only logged as a
        // warning.
        if (cacheFile.exists()) {
            boolean deleted = cacheFile.delete();
            if (!deleted) {
                Log2.w(LOG_TAG, "onSmFetchVersion delete FAILED", cacheFile);
            }
        }

        Log2.d(LOG_TAG, ">> Downloader downloadAsync in onSmFetchVersion");

        AtomicBoolean downloader = Downloader2.downloadAsync(versionUrl, cacheFile, new Downloader2.Callback() {
            @Override
            protected void onComplete2(@NonNull Downloader2.DownloadResult result) {

                boolean success = result.isSuccess();
                Log2.check(LOG_TAG, success, "<< Downloader downloadAsync onComplete in onSmFetchVersion", result);

                String versionFilePath = cacheFile.getAbsolutePath();

                if (success) {
                    stateMachine.handleEvent(4, versionFilePath);
                } else {
                    stateMachine.handleEvent(5);
                    String msg = "= FWU DOWNLOAD REPORT =\n\n" +
                            "versionUrl:: " + versionUrl + "\n" +
                            "versionFilePath:: " + versionFilePath + "\n" +
                            "result:: " + result.toString() + "\n";

                    StdAnalyticsManager.trackErrorWithReason(filename + " download failed", msg);
                    boolean deleted = cacheFile.delete();
                    Log2.check(LOG_TAG, deleted, "onSmFetchVersion delete", LogFormat.okOrFailed(deleted), cacheFile);
                }

                StdAnalyticsManager.trackEvent(new FwuDownloadEvent(result.toString(), isUserInFocus));
            }
        });

        // Replaces any flag left by an earlier version or package download.
        synchronized (sessionState) {
            sessionState.fetchDownloader = downloader;
        }

        return true;
    }

    /**
     * Same logic as cancelFetchPackage, since both use the one fetchDownloader field.
     */
    private boolean cancelFetchVersion() {
        Log2.d(LOG_TAG, "onSmFetchVersionCancel");

        // Cancel a download in progress
        synchronized (sessionState) {
            AtomicBoolean fetchDownloader = sessionState.fetchDownloader;
            if (fetchDownloader != null) {
                fetchDownloader.set(true);
                sessionState.fetchDownloader = null;
                return true;
            }
        }

        return false;
    }

    /**
     * When offline it attaches networkListener so the state machine hears when a connection
     * appears; when online nothing is attached.
     */
    private boolean checkNetwork() {
        boolean networkAvailable = NetworkUtils.isOnlineWithFilter(getContext(), false);
        Log2.d(LOG_TAG, "onSmNetworkCheck networkAvailable=" + networkAvailable);
        if (!networkAvailable) {
            networkListener.attach(getContext());
        }
        return networkAvailable;
    }

    /**
     * Stores the value for getStatus and notifies the host after the lock is released; the state
     * argument is used only for logging.
     */
    private boolean reportProgress(int state, int progress) {
        Log2.d(LOG_TAG, "onSmProgress", CruxBoltUpgradeState.toString(state), progress);

        synchronized (sessionState) {
            sessionState.progress = progress;
        }

        getHost().onBoltAppCheckDone();
        return true;
    }

    /**
     * Needs fetchPath set by an earlier fetchFileInfos, and returns false without it. The query on
     * fromDir uses depth 255 and is paired with fetchPath in FolderTransfer.push. The push is kept
     * as pendingPush so onFileTransferProgress can match callbacks against it, and the result of
     * registerFolderTransfer is returned.
     */
    private boolean pushPackage(@NonNull String fromDir) {
        Log2.d(LOG_TAG, "onSmPushPackage", fromDir);

        BoltFileProcessor boltFile = getHost().getFileProcessor();
        if (boltFile == null) {
            Log2.e(LOG_TAG, "onSmPushPackage no boltFile");
            return false;
        }

        synchronized (sessionState) {

            if (sessionState.fetchPath == null) {
                Log2.e(LOG_TAG, "onSmPushPackage no remote path");
                return false;
            }

            FileQuery query = FileQuery.forFiles(fromDir);
            File localFile = new File(sessionState.fetchPath);
            query.setDepth(255);

            sessionState.pendingPush = FolderTransfer.push(query, localFile);

            boltFile.getFileTransfer().addListener(fileTransferListener);
            return boltFile.getFileTransfer().registerFolderTransfer(USER_TAG, sessionState.pendingPush);
        }
    }

    /**
     * Cancels and forgets pendingPush; returns false when nothing is pending or there is no file
     * processor.
     */
    private boolean cancelPushPackage() {
        BoltFileProcessor boltFile = getHost().getFileProcessor();
        if (boltFile == null) {
            Log2.e(LOG_TAG, "onSmPushPackageCancel no boltFile");
            return false;
        }

        synchronized (sessionState) {
            if (sessionState.pendingPush != null) {
                boltFile.getFileTransfer().cancelFolderTransfer(sessionState.pendingPush);
                sessionState.pendingPush = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Stored for getStatus; the host is notified after the lock is released.
     */
    private boolean setRecommendedVersion(@NonNull String stdVersion) {
        Log2.d(LOG_TAG, "onSmRecommendedVersion", stdVersion);

        synchronized (sessionState) {
            sessionState.recommendedVersion = stdVersion;
        }
        getHost().onBoltAppCheckDone();

        return true;
    }

    private boolean sendUpgradeAction(int event) {
        Log2.d(LOG_TAG, "onSmSendUpgradeAction", event);

        BoltCfgProcessor boltCfg = getHost().getCfgProcessor();
        if (boltCfg == null) {
            Log2.e(LOG_TAG, "onSmSendUpgradeAction no boltCfg");
            return false;
        }

        // The state machine receives the result of sendUpgradeAction for the given value. With no
        // settings available it receives false.
        return boltCfg.sendUpgradeAction(event);
    }

    private boolean sendVersionQuery() {
        Log2.d(LOG_TAG, "onSmSendVersionQuery ");
        return true;
    }

    /**
     * Sends, in order, the profile and release channel stored for this device name, POLL_INTERVAL,
     * and ACTIVE_TIMEOUT or IDLE_TIMEOUT chosen by isUserInFocus. Called on connect and whenever
     * cfgListener sees a profile or channel change.
     */
    private void sendDeviceStatus() {
        StdCfgManager cfg = StdCfgManager.getInstance();

        String boltId = getName();
        int profile = cfg.getAppProfile(boltId);
        String channel = cfg.getReleaseChannel(boltId);

        stateMachine.handleEvent(24, profile);
        stateMachine.handleEvent(25, channel);

        stateMachine.handleEvent(31, POLL_INTERVAL);
        if (isUserInFocus) {
            stateMachine.handleEvent(32, ACTIVE_TIMEOUT);
        } else {
            stateMachine.handleEvent(32, IDLE_TIMEOUT);
        }
    }

    private void handleConnect() {
        // The flag blocks only the connect event; callers still attach listeners and send device
        // status.
        if (FileManager.isFlagEnabled("cfg_BCProcessorRnnrFwu_Disable")) {
            Log2.w(LOG_TAG, "handleOnConnect SM disabled");
            return;
        }

        stateMachine.handleEvent(1);
    }

    // BOLT EVENTS

    private void onFileInfos(@NonNull FileQuery query, @Nullable Collection<RemoteFileEntry> fileInfos) {
        // Replies for any query other than pendingQuery are dropped. Otherwise each entry becomes
        // path=hash followed by a comma, preferring MD5 over CRC32 in hex: a.bin with CRC 255 and
        // no MD5 gives "a.bin=ff,". An entry with neither hash gives "path=,", and a null
        // collection sends an empty string.
        Log2.d(LOG_TAG, "onBoltFileFileInfos", query);

        synchronized (sessionState) {
            if (!query.equals(sessionState.pendingQuery)) {
                Log2.e(LOG_TAG, "onBoltFileFileInfos unexpected", sessionState.pendingQuery);
                return;
            }

            StringBuilder msg = new StringBuilder();

            if (fileInfos != null) {
                Log2.d(LOG_TAG, "onBoltFileFileInfos", fileInfos.size(), "fileInfos");

                for (RemoteFileEntry fileInfo : fileInfos) {

                    String filePath = fileInfo.getPath();
                    String md5 = fileInfo.getMd5();
                    boolean hasMd5 = (md5 != null);
                    Long crc32 = fileInfo.getCrc();
                    boolean hasCrc32 = (crc32 != null);

                    Log2.d(LOG_TAG, "onBoltFileFileInfos", filePath, (hasMd5 ? md5 : "no-md5"), (hasCrc32 ? crc32 : "no-crc32"));

                    msg.append(filePath).append("=");

                    if (hasMd5) {
                        msg.append(md5);
                    } else if (hasCrc32) {
                        msg.append(Long.toHexString(crc32));
                    }

                    msg.append(",");
                }
            } else {
                Log2.w(LOG_TAG, "onBoltFileFileInfos null");
            }

            stateMachine.handleEvent(8, msg.toString());
        }
    }

    private void onFileInfosProgress(@NonNull FileQuery query) {
        synchronized (sessionState) {
            // The match is checked under the lock, but the event is sent after the lock is
            // released.
            if (!query.equals(sessionState.pendingQuery)) {
                Log2.w(LOG_TAG, "onBoltFileFileInfosProgress unexpected query", query);
                return;
            }
        }

        stateMachine.handleEvent(21, 0);
    }

    /**
     * The status code is only logged. Deletions are counted down and pushes reuse the progress
     * path; other transfer types are ignored.
     */
    private void onFileTransferComplete(@NonNull FileTransfer transfer, @Nullable FolderTransfer folderTransfer, int statusCode) {
        Log2.d(LOG_TAG, "onBoltFileFileTransferComplete", transfer, folderTransfer, TransferStatus.describe(statusCode));

        TransferType type = transfer.getTransferType();

        switch (type) {
            case DELETE:
                boolean allDeletionsComplete;

                synchronized (sessionState) {

                    // A completion that arrives with no pending deletions sends no event.
                    if (sessionState.deletions.isEmpty()) {
                        Log2.e(LOG_TAG, "onBoltFileFileTransferComplete no deletions");
                        return;
                    }

                    sessionState.deletions.remove(transfer);

                    Log2.d(LOG_TAG, "onBoltFileFileTransferComplete", sessionState.deletions.size(), "deletions remaining");

                    allDeletionsComplete = sessionState.deletions.isEmpty();
                }

                // Sent for each deletion; the all-deleted event follows only when the set has
                // become empty.
                stateMachine.handleEvent(21, 100);

                if (allDeletionsComplete) {
                    stateMachine.handleEvent(19);
                }
                break;

            case PUSH:
                // Passing 100 makes the tracker count the file's remaining bytes as sent.
                onFileTransferProgress(transfer, folderTransfer, 100);
        }
    }

    private void onFileTransferProgress(@NonNull FileTransfer transfer, @Nullable FolderTransfer folderTransfer, int percent) {
        Log2.d(LOG_TAG, "onBoltFileFileTransferProgress", transfer.getRemotePath(), percent);
        int progress;

        synchronized (sessionState) {
            // Only callbacks for the current pendingPush are counted; any other folder transfer,
            // or none, is logged and ignored.
            if (sessionState.pendingPush == null || !sessionState.pendingPush.equals(folderTransfer)) {
                Log2.e(LOG_TAG, "onBoltFileFileTransferProgress unexpected", sessionState.pendingPush, folderTransfer);
                return;
            }

            progress = sessionState.progressTracker.calcProgress(transfer, percent);
        }

        stateMachine.handleEvent(21, progress);
    }

    private void onFolderTransferComplete(@NonNull FolderTransfer folderTransfer) {
        Log2.d(LOG_TAG, "onBoltFileFolderTransferComplete", folderTransfer.getFolder().getName(), folderTransfer);
        // Raised for the folder callback that fileTransferListener forwards here.
        stateMachine.handleEvent(10);
    }

    /**
     * Unzips the package into fwuTempDir in the background and sends the resulting directory with
     * event 6. A null result from unzipFile or any exception sends event 7 and deletes the
     * package, so the next fetchPackageFromNet downloads it again.
     */
    @SuppressLint("StaticFieldLeak")
    private void unzipPackageAsync(@NonNull final File packageFile, @NonNull final File fwuTempDir) {
        new TimedAsyncTask<Void, Void, String>(LOG_TAG, "onPackageFileAvailable") {

            @Override
            @Nullable
            protected String onBackground(@NonNull Void[] params) {
                String extractedDir;

                boolean fwuExtracted = false;

                try {

                    File extractDir = ZipHelper.unzipFile(packageFile, fwuTempDir);

                    // A null directory from unzipFile counts as failure, the same as an exception.
                    fwuExtracted = (extractDir != null);
                    Log2.check(LOG_TAG, fwuExtracted, "onPackageFileAvailable unzipFile", LogFormat.okOrFailed(fwuExtracted));
                } catch (Exception e) {
                    Log2.e(LOG_TAG, "onPackageFileAvailable Exception", e);
                    e.printStackTrace();
                }

                if (fwuExtracted) {
                    extractedDir = fwuTempDir.getPath();

                    // use the 'update' subfolder if present
                    String updateDir = extractedDir + "/update";
                    File updateDirFile = new File(updateDir);

                    // An archive with an update folder at its top extracts to fwuTempDir/update,
                    // and that path is passed on instead of fwuTempDir.
                    if (updateDirFile.isDirectory()) {
                        extractedDir = updateDir;
                    }
                } else {
                    extractedDir = null;
                }

                return extractedDir;
            }

            @Override
            protected void onComplete(@Nullable String result, boolean cancelled) {
                boolean ok = (result != null);

                Log2.check(LOG_TAG, ok, "onPackageFileAvailable", LogFormat.okOrFailed(ok));

                if (ok) {
                    stateMachine.handleEvent(6, result);
                } else {
                    stateMachine.handleEvent(7);

                    boolean deleted = packageFile.delete();
                    Log2.check(LOG_TAG, deleted, "onPackageFileAvailable delete", LogFormat.okOrFailed(deleted), packageFile);
                }
            }
        }.start(new Void[0]);
    }

    /**
     * Narrows the base host to ProcessorHost, the type the constructor requires.
     */
    @NonNull
    @Override
    protected ProcessorHost getHost() {
        return (ProcessorHost) super.getHost();
    }

    @NonNull
    @Override
    protected String getName2() {
        return LOG_TAG;
    }
}
