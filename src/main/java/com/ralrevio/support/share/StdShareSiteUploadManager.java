/*
 * Queues workout uploads to share sites and runs them one at a time. Each request becomes a queue
 * item keyed by workout and site code. Sites that take FIT files directly get an item that is also
 * persisted as JSON in shared preferences; other sites get a memory-only item that holds a decoded
 * workout. startNextUpload makes one item current, and background pre-checks decide whether it
 * starts; the site client's UploadListener callbacks then remove it, record the result through
 * UpdateCloudUploadTask, broadcast an event and start the next item. Startup, reconnects and
 * finished cloud syncs reload the persisted queue.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.ShareSiteClient.UploadStatus;

import app.http.NetworkUtils;
import app.log.Log2;
import app.receiver.ConnectivityReceiver;
import app.receiver.SimpleReceiver;
import app.util.SharedPrefs;
import app.analytics.events.StdAnalyticsManager;
import app.analytics.events.WorkoutSharesEvent;
import broadcast.BroadcastSender;
import app.cloud.CloudId;
import app.cloud.CloudSyncManager;
import app.cloud.CloudWorkoutSyncManager;
import app.cloud.CloudWorkoutUpload;
import app.cloud.CloudWorkoutUploadDao;
import app.cloud.CloudWorkoutUploadLock;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.config2.StdDatabaseManager;
import app.config2.StdDeviceIdManager;
import app.fit.session.FitFile;
import app.fit.session.StdPeriod;
import app.fit.session.StdPeriodDao;
import app.fit.session.StdPeriodDao.PeriodCallback;
import app.fit.session.StdSessionManager.SessionEvent;
import app.fit.session.StdSessionManager.SessionNotifier;
import app.fit.session.Workout;
import app.fit.session.WorkoutFit;
import app.fit.session.WorkoutId;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles uploading workouts to share sites.
 * <p>
 * <li>Will auto-upload to a site based on a user setting.
 * <li>Offers {@link #registerUploadForAutoSites(WorkoutId, boolean, boolean)} to upload to share sites that are enabled for
 * auto-upload.
 * <li>Offers {@link #registerUploadForSite(WorkoutId, boolean, ShareSite)} to upload to a specific
 * site
 */
public class StdShareSiteUploadManager extends StdManager implements ShareSiteClient.UploadListener {

    @NonNull
    private static final String TAG = "StdShareSiteUploadManager";

    /**
     * Filled lazily by getInstance from StdApp.getManager.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdShareSiteUploadManager instance;

    @NonNull// LISTENERS
    private final CloudWorkoutSyncManager.CloudSyncFinishedReceiver cloudSyncListener = new CloudWorkoutSyncManager.CloudSyncFinishedReceiver() {
        @Override
        protected void onSyncFinished(boolean hadError) {
            Log2.verbose(TAG, "onCloudWorkoutSyncFinished", hadError);
            // Reloads the persisted entries into the live queue, so items that failed with a
            // retryable status get another attempt.
            uploadQueue.restoreQueue();
            checkNextUpload();
        }
    };
    @NonNull
    private final ConnectivityReceiver networkListener = new ConnectivityReceiver() {
        @Override
        protected void onConnected() {
            Log2.info(TAG, "<< NetworkIntentListener onNetworkConnected");
            uploadQueue.restoreQueue();
            checkNextUpload();
        }
    };
    boolean forceCloudIdEnabled;

    @NonNull
    private final SimpleReceiver intentReceiver = new SimpleReceiver() {
        private static final String PREFIX = "com.ralrevio.support.share.ShareSiteUploadService.";
        private static final String ACTION_RETRY = PREFIX + "RETRY";
        private static final String ACTION_LIST = PREFIX + "LIST";
        private static final String ACTION_UPLOAD = PREFIX + "UPLOAD";
        private static final String ACTION_UPLOAD_LAST = PREFIX + "UPLOAD_LAST";
        private static final String ACTION_AUTH = PREFIX + "AUTH";

        @SuppressLint("MissingPermission")
        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warn(TAG, "onReceive", action);
            switch (action) {
                case ACTION_RETRY:
                    // A retry is only run while no items are live.
                    if (uploadQueue.isLiveQueueEmpty()) {
                        uploadQueue.restoreQueue();
                        checkNextUpload();
                    } else {
                        Log2.error(TAG, "onReceive cannot RETRY now, upload in progress");
                    }
                    break;
                // Logs each site's auth state, then the live items, then every persisted entry
                // parsed back into an item; entries that fail to parse are logged as FAILED and
                // skipped.
                case ACTION_LIST:
                    Log2.warn(TAG, "======== SITES =========");
                    for (ShareSite site : ShareSite.VALUES) {
                        if (siteAuth.isAuthorized(site)) {
                            Log2.warn(TAG, site, "AUTH");
                        } else {
                            Log2.warn(TAG, site, "NOT_AUTH");
                        }
                    }
                    Log2.warn(TAG, "==================================");
                    Log2.warn(TAG, "======== LIVE =========");
                    // Uses the same monitor as UploadQueue so the map can't change during
                    // iteration.
                    synchronized (uploadQueue.state) {
                        for (UploadQueueItem uploadQueueItem : uploadQueue.state.items.values()) {
                            Log2.warn(TAG, uploadQueueItem);
                        }
                    }
                    Log2.warn(TAG, "======== PREFS =========");
                    // Reads shared preferences without the state lock; non-string values are
                    // ignored.
                    for (Entry<String, ?> entry : uploadQueue.persistentQueue.getPreferences().getAll().entrySet()) {
                        Object value = entry.getValue();
                        if (value instanceof String) {
                            try {
                                JSONObject json = new JSONObject((String) value);
                                UploadQueueItem uploadQueueItem = parseQueueItem(json);
                                Log2.warn(TAG, uploadQueueItem);
                            } catch (JSONException e) {
                                Log2.error(TAG, "FAILED", value);
                            }
                        }
                    }
                    Log2.warn(TAG, "=================");
                    break;
                case ACTION_UPLOAD:
                    // woId is a workout number on this device, paired with this app's token, so
                    // only local workouts can be addressed; the -1 default marks a missing extra.
                    final int woId = intent.getIntExtra("woId", -1);
                    if (woId < 0) {
                        Log2.error(TAG, "onReceive invalid woId", woId);
                        return;
                    }
                    final String woToken = StdDeviceIdManager.getInstance().getAppToken();
                    // The lookup is asynchronous, so registration happens in the callback. It
                    // includes every authorized site and skips the duplicate check, so a workout
                    // uploaded before is sent again.
                    StdPeriodDao.observeWorkout(new WorkoutId(woToken, woId), new PeriodCallback() {
                        @Override
                        public void onResult(@Nullable StdPeriodDao workout) {
                            Log2.verbose(TAG, "<< StdPeriodDao onComplete");
                            if (workout == null) {
                                Log2.error(TAG, "onReceive workout not found", woId);
                                return;
                            }

                            registerUploadForAutoSites(workout.getWorkoutId(), true, true);
                        }
                    });
                    break;
                case ACTION_UPLOAD_LAST:
                    // Each workout passed to the callback is registered the same way as
                    // ACTION_UPLOAD.
                    StdPeriodDao.observeWorkoutsByDevice(StdDeviceIdManager.getInstance().getAppToken(), false, new PeriodCallback() {
                        @Override
                        public void onResult(@Nullable StdPeriodDao workout) {
                            Log2.verbose(TAG, "<< StdPeriodDao onComplete");
                            if (workout != null) {
                                registerUploadForAutoSites(workout.getWorkoutId(), true, true);
                            } else {
                                Log2.error(TAG, "onReceive last workout not found");
                            }
                        }
                    });
                    break;
                case ACTION_AUTH:
                    // site is a ShareSite code; how value1 and value2 are used depends on the
                    // site's auth mode.
                    int siteType = intent.getIntExtra("site", -1);
                    String value1 = intent.getStringExtra("value1");
                    String value2 = intent.getStringExtra("value2");
                    ShareSite site = ShareSite.fromCode(siteType);
                    if (site != null) {
                        AuthMode authMode = site.getAuthType();
                        // Username/password needs both values. OAUTH with both values sets both
                        // tokens, and OAUTH with only value1 sets the access token. Any other
                        // combination, including a missing value1, clears the site's stored auth.
                        if ((authMode == AuthMode.USERNAME_PASSWORD) && (value1 != null) && (value2 != null)) {
                            Log2.info(TAG, "onReceive setUsernamePassword", site);
                            siteAuth.setUsernamePassword(site, value1, value2);
                        } else if ((authMode == AuthMode.OAUTH) && (value1 != null) && (value2 != null)) {
                            Log2.info(TAG, "onReceive setAccessToken", site);
                            siteAuth.setTokens(site, value1, value2);
                        } else if ((authMode == AuthMode.OAUTH) && (value1 != null)) {
                            Log2.info(TAG, "onReceive setAccessToken", site);
                            siteAuth.setAccessToken(site, value1);
                        } else {
                            Log2.info(TAG, "onReceive delete", site);
                            siteAuth.clearSite(siteType);
                        }
                    } else {
                        Log2.error(TAG, "onReceive failed to get share site type", siteType);
                        // An unknown code is followed by a log of every known site and its code.
                        for (ShareSite siteType2 : ShareSite.VALUES) {
                            Log2.info(TAG, "ShareSiteType", siteType2, "code=", siteType2.getCode());
                        }
                    }
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_RETRY);
            filter.addAction(ACTION_LIST);
            filter.addAction(ACTION_UPLOAD);
            filter.addAction(ACTION_UPLOAD_LAST);
            filter.addAction(ACTION_AUTH);
        }
    };
    @NonNull
    private final SessionNotifier sessionListener = new SessionNotifier() {
        @Override
        protected void onSessionEvent(@NonNull WorkoutId stdWorkoutId, @NonNull SessionEvent sessionEvent, @Nullable String nwStatus) {
            if (sessionEvent == SessionEvent.STOP) {
                Log2.debug(TAG, "<< StdSessionManager onSessionEvent", stdWorkoutId, sessionEvent);
                onWorkoutStopped(stdWorkoutId);
            }
        }
    };

    /**
     * Per-site auth store: the register methods read authorized and auto-upload sites from it, and
     * ACTION_AUTH changes it.
     */
    @NonNull
    protected final ShareSiteDataStore siteAuth;

    @NonNull
    private final UploadQueue uploadQueue;

    /**
     * Only builds the stores; listeners are attached in onStart3, and the persisted queue is
     * loaded in onStartup.
     */
    public StdShareSiteUploadManager(@NonNull Context appContext) {
        super(appContext);
        siteAuth = new ShareSiteDataStore(appContext);
        uploadQueue = new UploadQueue(appContext);
        forceCloudIdEnabled = FileManager.isFlagEnabled("cfg_CloudId_ForceCloudId");
    }

    /**
     * Checks the live map again before calling the hook, because items may be added after
     * startNextUpload returned false.
     */
    private void checkAllUploadsFinished() {
        if (!uploadQueue.isLiveQueueEmpty()) {
            Log2.verbose(TAG, "checkAllUploadsFinished waiting on uploads");
            return;
        }
        onAllUploadsFinished();
        Log2.verbose(TAG, "checkAllUploadsFinished finished");
    }

    @NonNull
    private UploadQueueItem parseQueueItem(@NonNull JSONObject json) throws JSONException {
        String stdClass = json.getString("class");
        if (stdClass.equals("UploadQueueItemFit")) {
            return new UploadQueueItemFit(json);
        }
        throw new JSONException("Invalid class " + stdClass);
    }

    @NonNull
    public static synchronized StdShareSiteUploadManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(StdShareSiteUploadManager.class);
        }
        return instance;
    }

    /**
     * Shared finish path for onSuccess and onError. The queue is updated first, clearing
     * currentItem and removing the item; then the event is broadcast and checkNextUpload starts
     * the next item. Calling checkNextUpload earlier would find currentItem still set and start
     * nothing.
     */
    private void onUploadFinished(@NonNull WorkoutId stdWorkoutId, @NonNull ShareSite shareSiteType, @Nullable String shareSiteWorkoutId, @Nullable ShareSiteUploadError uploadError) {
        Log2.info(TAG, "onUploadFinished", stdWorkoutId, shareSiteType, shareSiteWorkoutId, uploadError);
        boolean noErr = uploadError == null;
        uploadQueue.onUploadFinished(shareSiteWorkoutId, uploadError, stdWorkoutId);
        if (noErr) {
            ShareUploadEvents.broadcastUploadSuccess(getAppContext(), stdWorkoutId, shareSiteType, shareSiteWorkoutId);
        } else {
            ShareUploadEvents.broadcastUploadFailed(getAppContext(), shareSiteType, stdWorkoutId, uploadError);
        }
        checkNextUpload();
    }

    /**
     * Picks the item type by client. A FitUploadShare gets a persisted FIT item. Other clients
     * need the FIT decoded into a workout now, and a decode failure returns false without
     * queueing. After each add, checkNextUpload starts the item unless another one is already
     * current.
     */
    private boolean registerFitUpload(@NonNull FitFile fitFile, @NonNull ShareSiteClient uploader, boolean skipDuplicateCheck) {
        Log2.info(TAG, "registerUpload_StdFitFileToShareSite", uploader, fitFile, "skipDuplicateCheck=" + skipDuplicateCheck);
        if (uploader instanceof FitUploadShare) {
            Log2.info(TAG, "registerUpload_StdFitFileToShareSite", uploader, "supports direct FIT upload");
            FitUploadShare fitUploader = (FitUploadShare) uploader;
            uploadQueue.addItem(new UploadQueueItemFit(fitFile, fitUploader, skipDuplicateCheck));
        } else {
            Log2.info(TAG, "registerUpload_StdFitFileToShareSite", uploader, "doesn't supports direct FIT upload, converting to StdWorkout");
            WorkoutFit workout = WorkoutFit.loadWorkout(fitFile);
            if (workout == null) {
                Log2.error(TAG, "registerUpload_StdFitFileToShareSite decodeSyncUseDb FAILED");
                return false;
            }
            uploadQueue.addItem(new UploadQueueItemStdWorkout(workout, uploader, skipDuplicateCheck));
        }
        checkNextUpload();
        return true;
    }

    // HELPERS
    @NonNull
    private static String buildQueueKey(@NonNull ShareSite shareSiteType, @NonNull WorkoutId stdWorkoutId) {
        // For example, app token "abc", workout number 12 and site code 3 give "abc-12-3". There
        // is one key per workout and site, so a second item for the same pair replaces the first
        // in the live map and in shared preferences.
        return buildWorkoutKey(stdWorkoutId) + "-" + shareSiteType.getCode();
    }

    @NonNull
    private static String buildWorkoutKey(@NonNull WorkoutId stdWorkoutId) {
        // This prefix is shared by all site keys of a workout; removeQueueItems matches on it.
        return stdWorkoutId.getAppToken() + "-" + stdWorkoutId.getWorkoutNum();
    }

    /**
     * Loads persisted items into the live map and starts one, so uploads queued before a restart
     * resume.
     */
    @Override
    public void onStartup() {
        Log2.info(TAG, "onAllStarted");
        super.onStartup();
        uploadQueue.restoreQueue();
        checkNextUpload();
    }

    @Override
    @CallSuper
    protected void onStart3() {
        Log2.info(TAG, "onStart");
        Context appContext = getAppContext();
        networkListener.attach(appContext);
        sessionListener.attach(appContext);
        cloudSyncListener.attach(appContext);
        intentReceiver.attach(appContext);
    }

    @Override
    @CallSuper
    protected void onStop() {
        Log2.info(TAG, "onStop");
        networkListener.detach();
        sessionListener.detach();
        cloudSyncListener.detach();
        intentReceiver.detach();
    }

    @AnyThread
    protected void checkNextUpload() {
        if (!uploadQueue.startNextUpload()) {
            // All uploads finished (complete or failed)
            checkAllUploadsFinished();
        }
    }

    @CallSuper
    @Override
    public void onProgress(@NonNull WorkoutId stdWorkoutId, @NonNull ShareSite shareSite, int progressPercent) {
        Log2.verbose(TAG, "onUploadProgress", progressPercent);
        ShareUploadEvents.broadcastUploadProgress(getAppContext(), shareSite, stdWorkoutId, progressPercent);
    }

    @AnyThread
    public boolean isUploadPersisted(@NonNull WorkoutId workoutId, @NonNull ShareSite shareSite) {
        return uploadQueue.isPersisted(workoutId, shareSite);
    }

    @AnyThread
    public boolean isUploadLive(@NonNull WorkoutId workoutId, @NonNull ShareSite shareSite) {
        return uploadQueue.isLive(workoutId, shareSite);
    }

    /**
     * Queued items count as active, not only the running one.
     */
    public boolean hasActiveUploads() {
        return !uploadQueue.isLiveQueueEmpty();
    }

    @Override
    @CallSuper
    public void onStep(@NonNull WorkoutId workoutId, @NonNull ShareSite shareSite, int value) {
        Log2.verbose(TAG, "onExportProgress", value);
    }

    /**
     * The stop-event path uses only auto-upload sites and keeps the duplicate check, so a workout
     * already marked uploaded is skipped in the pre-checks.
     */
    protected void onWorkoutStopped(@NonNull WorkoutId stdWorkoutId) {
        if (StdCfgManager.getInstance().isAutoUploadEnabled(null)) {
            Log2.debug(TAG, "onWorkoutStopped registering", stdWorkoutId);
            registerUploadForAutoSites(stdWorkoutId, false, false);
        } else {
            Log2.error(TAG, "onWorkoutStopped", stdWorkoutId, "auto upload disabled");
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @AnyThread
    @Nullable
    protected ShareSiteClient.UploadStatus checkSiteSupportsWorkout(@NonNull ShareSite shareSite, @NonNull StdPeriod wo) {
        if (!shareSite.acceptsCode(wo.getCruxWorkoutType())) {
            return ShareSiteClient.UploadStatus.SITE_NOT_SUPPORT_WORKOUT_TYPE;
        }

        if (shareSite.isLinkable()) {
            boolean hasLatLon = (wo.getValue(CruxDataType.LAT, CruxAvgType.FIRST) != null)
                    && (wo.getValue(CruxDataType.LON, CruxAvgType.FIRST) != null);
            boolean hasLatLonGps = (wo.getValue(CruxDataType.LAT_GPS, CruxAvgType.FIRST) != null)
                    && (wo.getValue(CruxDataType.LON_GPS, CruxAvgType.FIRST) != null);
            boolean hasLatLonAny = hasLatLon || hasLatLonGps;
            if (!hasLatLonAny) {
                return ShareSiteClient.UploadStatus.SITE_REQUIRES_LOCATIONS;
            }
        }

        return null;
    }

    /**
     * Request a share site upload for all applicable share sites.
     * The upload will not happen straight away.
     * It will be added to a queue to be processed asynchronously.
     *
     * @return true if any uploads were registered.
     */
    public boolean registerUploadForAutoSites(@NonNull WorkoutId stdWorkoutId, boolean includeManuallyEnabled, boolean skipDuplicateCheck) {

        final ArrayList<ShareSite> shareSiteTypes;

        // includeManuallyEnabled widens the set from auto-upload sites to every authorized site.
        if (includeManuallyEnabled) {
            shareSiteTypes = siteAuth.getAuthorizedSites();
        } else {
            shareSiteTypes = siteAuth.getAutoUploadSites();
        }

        if (shareSiteTypes.isEmpty()) {
            Log2.warn(TAG, "registerUpload_StdWorkoutIdToAllAuto no share sites auto-upload enabled");
            return false;
        }

        // registerUploadForSites removes entries from the list it is given.
        return registerUploadForSites(stdWorkoutId, skipDuplicateCheck, shareSiteTypes);
    }

    /**
     * Wraps the site in a new list; the boolean result is dropped, so callers can't tell whether
     * the upload was queued.
     */
    public void registerUploadForSite(@NonNull WorkoutId stdWorkoutId, boolean skipDuplicateCheck, @NonNull ShareSite shareSiteType) {
        ArrayList<ShareSite> shareSiteTypes = new ArrayList<>();
        shareSiteTypes.add(shareSiteType);
        registerUploadForSites(stdWorkoutId, skipDuplicateCheck, shareSiteTypes);
    }

    /**
     * Queue an upload of the workout's FIT file to the share sites.
     *
     * @return true if any uploads were registered.
     */
    @AnyThread
    protected boolean registerUploadForSites(@NonNull WorkoutId stdWorkoutId, boolean skipDuplicateCheck, @NonNull ArrayList<ShareSite> shareSiteTypes) {
        // Both lookups run before site filtering, so a missing FIT directory or file fails the
        // request for every site.
        final File fitFilesDir = FileManager.getInstance().getFitDir();
        if (fitFilesDir == null) {
            Log2.error(TAG, "registerUpload_StdWorkoutIdToShareSiteTypes FS error");
            return false;
        }

        // The same FitFile object is shared by every site's item.
        FitFile fitFile = FitFile.queryFirstByKey(fitFilesDir, stdWorkoutId);
        if (fitFile == null) {
            Log2.error(TAG, "registerUpload_StdWorkoutIdToShareSiteTypes FIT not found", stdWorkoutId);
            return false;
        }

        final Context appContext = getAppContext();

        // Filters in place and drops null sites, sites that can't export, and pairs already in the
        // live map. A pair that is only in shared preferences and not live is not filtered here.
        for (Iterator<ShareSite> itr = shareSiteTypes.iterator(); itr.hasNext(); ) {

            final ShareSite shareSiteType = itr.next();

            if (shareSiteType == null) {
                Log2.error(TAG, "registerUpload_StdWorkoutIdToShareSiteTypes shareSiteType is null");
                itr.remove();
            } else if (!shareSiteType.isExportable()) {
                Log2.warn(TAG, "registerUpload_StdWorkoutIdToShareSiteTypes not an upload provider", shareSiteType);
                itr.remove();
            } else if (isUploadLive(stdWorkoutId, shareSiteType)) {
                Log2.warn(TAG, "registerUpload_StdWorkoutIdToShareSiteTypes already queued", shareSiteType, stdWorkoutId);
                itr.remove();
            }
        }

        // False when every site was filtered out.
        if (shareSiteTypes.isEmpty()) return false;

        // True if at least one site was queued; for example, one FIT site queued and one decode
        // failure still give true.
        boolean anyQueued = false;
        for (ShareSite shareSiteType : shareSiteTypes) {
            // A new client is created for each site on each request, and the item keeps it until
            // the upload ends.
            ShareSiteClient uploader = shareSiteType.createShareTarget(appContext);
            boolean queued = registerFitUpload(fitFile, uploader, skipDuplicateCheck);
            anyQueued |= queued;
        }

        return anyQueued;
    }

    /**
     * Matches by workout prefix in both the live map and shared preferences.
     */
    protected void removeUploadsForWorkout(@NonNull WorkoutId stdWorkoutId) {
        uploadQueue.removeQueueItems(stdWorkoutId);
    }

    @Override
    @CallSuper
    public void onSuccess(@NonNull WorkoutId workoutId, @NonNull ShareSite shareSite, @Nullable String shareSiteWorkoutId) {
        Log2.info(TAG, "onUploadSuccess", shareSite, shareSiteWorkoutId);
        onUploadFinished(workoutId, shareSite, shareSiteWorkoutId, null);
        StdAnalyticsManager.trackEvent(new WorkoutSharesEvent(getAppContext(), shareSite, UploadStatus.SUCCESS));

    }

    @Override
    @CallSuper
    public void onError(@NonNull WorkoutId workoutId, @NonNull ShareSite shareSite, @NonNull ShareSiteUploadError error) {
        Log2.error(TAG, "onUploadFailed", workoutId, shareSite, error);
        onUploadFinished(workoutId, shareSite, null, error);
        StdAnalyticsManager.trackEvent(new WorkoutSharesEvent(getAppContext(), shareSite, error.getType()));

    }

    @AnyThread
    protected void onAllUploadsFinished() {
    }

    /**
     * Item for clients that take FIT files directly; it is the only kind written to shared
     * preferences, and it stores the FIT file's absolute path.
     */
    private class UploadQueueItemFit extends UploadQueueItem {

        @NonNull
        final FitFile fitFile;

        UploadQueueItemFit(@NonNull FitFile fitFile, @NonNull FitUploadShare uploader, boolean skipDuplicateCheck) {
            super(uploader, skipDuplicateCheck);
            this.fitFile = fitFile;
        }

        /**
         * The base constructor recreates the client from the site code; if the FIT file can't be
         * opened, this throws and restoreQueue logs and skips the entry.
         */
        UploadQueueItemFit(@NonNull JSONObject json) throws JSONException {
            super(json);
            String stdFitFilePath = json.getString("stdFitFilePath");
            File stdFitFile = new File(stdFitFilePath);

            FitFile theFitFile = FitFile.fromFile(stdFitFile);
            if (theFitFile == null) {
                throw new JSONException("Invalid stdFitFile " + stdFitFile);
            }
            this.fitFile = theFitFile;
        }

        @Override
        public boolean isDirectUpload() {
            return true;
        }

        /**
         * The id comes from the FIT file, so a rebuilt item gets the same queue key it had before
         * a restart.
         */
        @Override
        @NonNull
        WorkoutId getWorkoutId() {
            return fitFile.getKey();
        }

        @Override
        @Nullable
        protected UploadStatus checkWorkoutPreconditions(@NonNull StdPeriodDao workout) {
            ShareSite shareSite = uploader.getAccount();
            return checkSiteSupportsWorkout(shareSite, workout);
        }

        /**
         * Expects the client to be a FitUploadShare; the manager receives its progress and result
         * callbacks.
         */
        @Override
        void startUpload() {
            FitUploadShare fitUploader = (FitUploadShare) uploader;
            fitUploader.uploadFitFile2(fitFile, StdShareSiteUploadManager.this);
        }

        @Override
        @NonNull
        JSONObject toJson() throws JSONException {
            JSONObject json = super.toJson();
            json.put("stdFitFilePath", fitFile.getFile().getAbsolutePath());
            json.put("class", "UploadQueueItemFit");
            return json;
        }

        @Override
        @NonNull
        public String toString() {
            return "UploadQueueItemFit [stdFitFile=" + fitFile + " " + super.toString() + "]";
        }
    }

    /**
     * Memory-only item holding a decoded workout. It is never persisted, so restarts drop it.
     */
    private class UploadQueueItemStdWorkout extends UploadQueueItem {

        @NonNull
        final Workout workout;

        public UploadQueueItemStdWorkout(@NonNull Workout workout, @NonNull ShareSiteClient uploader, boolean skipDuplicateCheck) {
            super(uploader, skipDuplicateCheck);
            this.workout = workout;
        }

        @Override
        public boolean isDirectUpload() {
            return false;
        }

        @Override
        @NonNull
        WorkoutId getWorkoutId() {
            return workout.getStdWorkoutId();
        }

        /**
         * Ignores the database row passed in and checks the decoded workout's segment instead.
         */
        @Override
        @Nullable
        protected UploadStatus checkWorkoutPreconditions(@NonNull StdPeriodDao workout) {
            ShareSite shareSite = uploader.getAccount();
            StdPeriod stdPeriod = this.workout.getWorkoutSegment();
            return checkSiteSupportsWorkout(shareSite, stdPeriod);
        }

        /**
         * A missing temp directory is reported through onError with IO_ERROR, so the item still
         * finishes and the queue moves on.
         */
        @Override
        void startUpload() {
            File tempFitDir = FileManager.getInstance().getTempDir();
            if (tempFitDir == null) {
                ShareSiteUploadError error = new ShareSiteUploadError(UploadStatus.IO_ERROR, "File system error");
                onError(getWorkoutId(), getShareSiteType(), error);
                Log2.error(TAG, "startUpload FS error");
            } else {
                uploader.upload(workout, tempFitDir, StdShareSiteUploadManager.this);
            }
        }

        @Override
        @NonNull
        JSONObject toJson() throws JSONException {
            // addItem calls toJson only for direct uploads, so this throw is not reached from
            // there.
            throw new JSONException("Cannot JSON-ize UploadQueueItemStdWorkout");
        }

        @Override
        @NonNull
        public String toString() {
            return "UploadQueueItemStdWorkout [" + workout + " " + super.toString() + "]";
        }
    }

    /**
     * Base of a queued upload: the client, which also gives the site, the duplicate-check flag,
     * and the id of any remote lock taken during the pre-checks.
     */
    private abstract class UploadQueueItem {

        @NonNull
        final ShareSiteClient uploader;

        final boolean skipDuplicateCheck;

        /**
         * Stays -1 until checkAndStartUpload is granted a remote lock; onUploadFinished passes it
         * on so that PushCloudUploadTask deletes the lock if the upload fails.
         */
        int lockedSummaryId = -1;

        public abstract boolean isDirectUpload();

        UploadQueueItem(@NonNull ShareSiteClient uploader, boolean skipDuplicateCheck) {
            this.uploader = uploader;
            this.skipDuplicateCheck = skipDuplicateCheck;
        }

        /**
         * lockedSummaryId is not persisted, so a restored item starts with -1.
         */
        UploadQueueItem(@NonNull JSONObject json) throws JSONException {
            int shareSiteTypeCode = json.getInt("shareSite");
            ShareSite shareSiteType = ShareSite.fromCode(shareSiteTypeCode);
            if (shareSiteType == null) {
                throw new JSONException("Invalid shareSiteTypeCode " + shareSiteTypeCode);
            }
            this.uploader = shareSiteType.createShareTarget(getAppContext());
            this.skipDuplicateCheck = json.getBoolean("skipDuplicateCheck");
        }

        @AnyThread
        @NonNull
        abstract WorkoutId getWorkoutId();

        @AnyThread
        @Nullable
        protected abstract UploadStatus checkWorkoutPreconditions(@NonNull StdPeriodDao workout);

        /**
         * Runs the checks on the database task queue and returns a skip status, or null to upload.
         * The order is network, workout row, site support, then, unless skipDuplicateCheck is set,
         * the local record, login, summary id and remote lock. A non-null result goes to onError
         * and finishes the item like a failed upload.
         */
        @AnyThread
        void checkAndStartUpload() {
            final ShareSite shareSite = uploader.getAccount();
            final String tag = TAG + "checkStartUpload " + shareSite;

            StdDatabaseManager.getInstance().enqueueTask(new BackgroundTask<UploadStatus>("checkStartUpload_" + shareSite) {
                @Override
                @Nullable
                protected UploadStatus doInBackground() {
                    if (!NetworkUtils.isOnline(getAppContext())) {
                        Log2.error(tag, "network not available");
                        return UploadStatus.NO_NETWORK;
                    }

                    // A missing workout row is reported as IO_ERROR.
                    StdPeriodDao workout = StdPeriodDao.queryWorkoutOf(getWorkoutId());
                    if (workout == null) {
                        Log2.reportAssertion("checkStartUpload queryWorkout FAILED");
                        return UploadStatus.IO_ERROR;
                    }

                    UploadStatus shouldSkip = checkWorkoutPreconditions(workout);
                    if (shouldSkip != null) {
                        Log2.error(tag, "doPreChecks FAILED", shouldSkip);
                        return shouldSkip;
                    }

                    // A forced upload skips both duplicate checks and never takes a lock.
                    if (skipDuplicateCheck) {
                        Log2.info(TAG, "skipDuplicateCheck, do upload");
                        return null;
                    }

                    // Check local DB for upload, skip if found
                    CloudWorkoutUploadDao workoutUpload = CloudWorkoutUploadDao.queryByShareSite(workout.getSummaryCloudId(), workout.getWorkoutKey(), shareSite);
                    // getState is compared with the record-state UploadStatus class, not the
                    // ShareSiteClient one this task returns.
                    if ((workoutUpload != null) && (workoutUpload.getState().equals(com.ralrevio.support.share.UploadStatus.UPLOADED.getKey()))) {
                        Log2.info(tag, "local upload found, skipping");
                        return UploadStatus.SKIP_UPLOAD;
                    }

                    // With no logged-in user there is no remote lock to ask for, so the upload
                    // goes ahead.
                    CloudId cloudId = CloudId.getCurrent();
                    if (cloudId == null) {
                        Log2.info(TAG, "not logged in, do upload");
                        return null;
                    }

                    // A missing summary id (0 or less) while a sync is running or scheduled defers
                    // the item with the summary-id-missing status; with no sync pending, the next
                    // check lets it upload unlocked.
                    if (workout.getSummaryCloudId() <= 0) {
                        CloudSyncManager syncManager = CloudWorkoutSyncManager.getInstance();
                        if (syncManager.isSyncing() || syncManager.isSyncScheduled()) {
                            Log2.verbose(tag, "summaryId missing, pending workout sync");
                            return UploadStatus.WAHOO_CLOUD_WORKOUT_SUMMARY_ID_MISSING;
                        }
                    }

                    if (workout.getSummaryCloudId() <= 0) {
                        Log2.verbose(tag, "summaryId missing, no pending workout sync, do upload");
                        return null;
                    }

                    // Try to lock the remote upload
                    CloudWorkoutUploadLock uploadLock = CloudWorkoutUploadLock.fetchLock(cloudId, workout.getSummaryCloudId(), shareSite.getRemoteSite().getId());
                    // A null lock response uploads anyway, and a granted lock is kept for release
                    // on failure. A refused lock skips the item: as SKIP_NO_WORKOUT_UPLOAD_LOCK
                    // when there is no remote record, otherwise as SKIP_UPLOAD after the remote
                    // record is copied into the local table.
                    if (uploadLock == null) {
                        Log2.info(TAG, "workout sync failed, do upload");
                        return null;
                    } else if (uploadLock.isGranted()) {
                        Log2.info(tag, "lock granted, do upload");
                        // Set on the background thread and read later by onUploadFinished under
                        // the state lock.
                        UploadQueueItem.this.lockedSummaryId = uploadLock.getId();
                        return null;
                    } else {
                        // Lock not granted
                        CloudWorkoutUpload remoteUpload = uploadLock.getWorkoutUpload();
                        if (remoteUpload == null) {
                            Log2.info(tag, "lock NOT granted, no remote upload, skipping");
                            return UploadStatus.SKIP_NO_WORKOUT_UPLOAD_LOCK;
                        }
                        Log2.info(tag, "remote upload found for share site", remoteUpload);
                        if (workoutUpload == null) {
                            workoutUpload = new CloudWorkoutUploadDao();
                        }
                        workoutUpload.copyFrom(remoteUpload);
                        workoutUpload.commitAsync(-1, tag + "_checkStartUpload");
                        Log2.info(tag, "remote found, local updated, skipping");
                        return UploadStatus.SKIP_UPLOAD;
                    }
                }

                @Override
                protected void onPostExecute(@Nullable UploadStatus skipReason) {
                    // Null starts the upload after a 0% progress event; any skip status goes
                    // through onError, which runs the normal finish path and starts the next item.
                    if (skipReason == null) {
                        getManager().onProgress(getWorkoutId(), getShareSiteType(), 0);
                        startUpload();
                    } else {
                        getManager().onError(getWorkoutId(), shareSite, new ShareSiteUploadError(skipReason));
                    }
                }
            });
        }

        @NonNull
        String getQueueKey() {
            return buildQueueKey(getShareSiteType(), getWorkoutId());
        }

        @AnyThread
        abstract void startUpload();

        @NonNull
        ShareSite getShareSiteType() {
            return uploader.getAccount();
        }

        final StdShareSiteUploadManager getManager() {
            return StdShareSiteUploadManager.this;
        }

        @NonNull
        JSONObject toJson() throws JSONException {
            // Base fields read back by the JSON constructor; subclasses add their own fields and
            // the class tag.
            JSONObject json = new JSONObject();
            json.put("shareSite", uploader.getAccount().getCode());
            json.put("skipDuplicateCheck", skipDuplicateCheck);
            return json;
        }

        @Override
        @NonNull
        public String toString() {
            return "UploadQueueItem [" + uploader + " skipDuplicateCheck=" + skipDuplicateCheck + "]";
        }
    }

    /**
     * Holds the live map and the current item under the state monitor, plus a shared-preferences
     * copy of direct items under the same keys. The live map is the work list; shared preferences
     * survive restarts and restoreQueue reloads them.
     */
    private class UploadQueue {

        /**
         * At most one item is current, and it stays in items until onUploadFinished removes it.
         */
        class QueueState {
            @NonNull
            final Map<String, UploadQueueItem> items = new HashMap<>();

            @Nullable
            UploadQueueItem currentItem = null;
        }

        @NonNull
        final QueueState state = new QueueState();

        @NonNull
        final SharedPrefs persistentQueue;

        UploadQueue(@NonNull Context appContext) {
            persistentQueue = new SharedPrefs(appContext, "ShareSiteUploadService-UploadQueue2");
        }

        /**
         * A key that already exists replaces the earlier item; the broadcast and the JSON write
         * happen outside the lock.
         */
        void addItem(@NonNull UploadQueueItem item) {
            Log2.info(TAG, "UploadQueue add", item);
            String queueKey = item.getQueueKey();

            synchronized (state) {
                // Always add to the live queue
                state.items.put(queueKey, item);
            }

            ShareUploadEvents.broadcastUploadQueued(getAppContext(), item.getWorkoutId(), item.getShareSiteType());

            // Also add serializable item to the persistent queue
            if (item.isDirectUpload()) {
                try {
                    JSONObject jsonItem = item.toJson();
                    String jsonString = jsonItem.toString();
                    Log2.info(TAG, "UploadQueue add json", jsonString);
                    persistentQueue.putString2(queueKey, jsonString);
                } catch (JSONException e) {
                    Log2.error(TAG, "UploadQueue add JSONException", e);
                    e.printStackTrace();
                }
            }
        }

        @AnyThread// Returns true if an upload is running or was started
        boolean startNextUpload() {
            synchronized (state) {
                if (state.currentItem != null) {
                    Log2.info(TAG, "checkStartNextUpload task already running");
                    return true;
                }

                if (liveQueueSize() > 0) {
                    Log2.info(TAG, "checkStartNextUpload starting next task");
                    // Takes the first item in HashMap iteration order, which is not registration
                    // order. checkAndStartUpload only enqueues a task, so the lock does not cover
                    // the pre-checks.
                    state.currentItem = state.items.values().iterator().next();
                    state.currentItem.checkAndStartUpload();
                    return true;
                }

                Log2.info(TAG, "checkStartNextUpload no more tasks");
                return false;
            }
        }

        boolean isLiveQueueEmpty() {
            synchronized (state) {
                return state.items.isEmpty();
            }
        }

        @AnyThread   // Is upload in the persistent queue?
        boolean isPersisted(@NonNull WorkoutId workoutId, @NonNull ShareSite shareSite) {
            synchronized (state) {
                return persistentQueue.contains(buildQueueKey(shareSite, workoutId));
            }
        }

        @AnyThread   // Is upload in the live queue?
        boolean isLive(@NonNull WorkoutId workoutId, @NonNull ShareSite shareSite) {
            synchronized (state) {
                return state.items.containsKey(buildQueueKey(shareSite, workoutId));
            }
        }

        @SuppressLint("StaticFieldLeak")
        void onUploadFinished(@Nullable String shareSiteWorkoutId, @Nullable ShareSiteUploadError uploadFailedReason, @NonNull WorkoutId stdWorkoutId) {
            Log2.info(TAG, "onUploadFinished", shareSiteWorkoutId, uploadFailedReason, stdWorkoutId);
            final UploadStatus status;
            if (uploadFailedReason == null) {
                status = UploadStatus.SUCCESS;
            } else {
                status = uploadFailedReason.getType();
            }
            boolean isRetryable = status.isRetryable();

            synchronized (state) {
                if (state.currentItem == null) {
                    Log2.error(TAG, "onUploadFinished currentItem null");
                    return;
                }

                // Read under the lock before currentItem is cleared; the update task receives
                // these values.
                final int summaryLockId = state.currentItem.lockedSummaryId;
                final WorkoutId currentItemWorkoutId = state.currentItem.getWorkoutId();
                final ShareSite shareSite = state.currentItem.uploader.getAccount();

                // Update local cloud DB
                StdDatabaseManager.getInstance().enqueueTask(new UpdateCloudUploadTask("StdShareSiteUploadManager-onUploadFinished_UpdateCloudUpload", status, currentItemWorkoutId, shareSite, shareSiteWorkoutId, summaryLockId));

                // Remove from persisted upload queue if it will not be retried
                if (!isRetryable) {
                    Log2.infoOrError(TAG, (status == UploadStatus.SUCCESS), "UploadQueue onUploadFinished", status.toString(), "removing", state.currentItem);
                    persistentQueue.remove2(state.currentItem.getQueueKey());
                }

                state.items.remove(state.currentItem.getQueueKey());

                state.currentItem = null;
            }
        }

        /**
         * Reloads persisted items into the live map and keeps memory-only items. currentItem is
         * left as it is.
         */
        void restoreQueue() {
            synchronized (state) {
                // Direct items are dropped and rebuilt from shared preferences, so finished ones
                // disappear and retryable ones come back as new objects. A rebuilt entry with the
                // current item's key is removed by key when that item finishes.
                for (Iterator<UploadQueueItem> itr = state.items.values().iterator(); itr.hasNext(); ) {
                    if (itr.next().isDirectUpload()) {
                        itr.remove();
                    }
                }
                // Restore queue from persistent storage
                Set<? extends Entry<String, ?>> entries = persistentQueue.getPreferences().getAll().entrySet();
                Log2.info(TAG, "UploadQueue", entries.size(), "persistent entries found");
                for (Entry<String, ?> entry : entries) {
                    Object value = entry.getValue();
                    if (value instanceof String) {
                        try {
                            JSONObject json = new JSONObject((String) value);
                            Log2.info(TAG, "UploadQueue adding", json);
                            // Entries that fail to parse are logged and skipped.
                            UploadQueueItem item = parseQueueItem(json);
                            String queueKey = item.getQueueKey();
                            state.items.put(queueKey, item);
                        } catch (JSONException e) {
                            Log2.error(TAG, "UploadQueue JSONException", e);
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        void removeQueueItems(@NonNull WorkoutId stdWorkoutId) {
            // Queue keys are "<workoutKey>-<siteCode>"
            String qItemWorkoutKey = buildWorkoutKey(stdWorkoutId) + "-";
            synchronized (state) {
                for (Iterator<Entry<String, UploadQueueItem>> itr = state.items.entrySet().iterator(); itr.hasNext(); ) {
                    Entry<String, UploadQueueItem> entry = itr.next();
                    String qItemKey = entry.getKey();
                    if (qItemKey.startsWith(qItemWorkoutKey)) {
                        Log2.info(TAG, "removeQueueItem removing item from liveQueue", qItemKey);
                        itr.remove();
                    }
                }
            }
            // Shared preferences are scanned outside the state lock.
            for (String qItemKey : persistentQueue.getKeys()) {
                if (qItemKey.startsWith(qItemWorkoutKey)) {
                    Log2.info(TAG, "removeQueueItem removing item from persistentQueue", qItemKey);
                    persistentQueue.remove2(qItemKey);
                }
            }
        }

        int liveQueueSize() {
            synchronized (state) {
                return state.items.size();
            }
        }
    }

    /**
     * Sends and receives the four upload broadcasts. The static methods fill intents with the
     * workout id and the ShareSite; a receiver subclass overrides the empty on* hooks, which
     * onIntentReceived calls after unpacking the extras.
     */
    public static class ShareUploadEvents extends BroadcastSender {

        private static final String PREFIX = "StdShareSiteUploadManager.";

        private static final String ACTION_UPLOAD_SUCCESS = PREFIX + "UPLOAD_SUCCESS";
        private static final String ACTION_UPLOAD_FAILED = PREFIX + "UPLOAD_FAILED";
        private static final String ACTION_UPLOAD_PROGRESS = PREFIX + "UPLOAD_PROGRESS";
        private static final String ACTION_UPLOAD_QUEUED = PREFIX + "UPLOAD_QUEUED";

        @NonNull
        private static Intent buildIntent(@NonNull String action, @NonNull WorkoutId stdWorkoutId, @NonNull ShareSite shareSiteType) {
            Intent intent = new Intent(action);
            // Read back with getSerializableExtra and cast to ShareSite on receive.
            intent.putExtra("shareSiteType", shareSiteType);
            stdWorkoutId.putInIntent(intent, "stdWorkoutId");
            return intent;
        }

        private static void broadcastUploadFailed(@NonNull Context appContext, @NonNull ShareSite shareSite, @NonNull WorkoutId stdWorkoutId, @NonNull ShareSiteUploadError uploadError) {
            Intent intent = buildIntent(ACTION_UPLOAD_FAILED, stdWorkoutId, shareSite);
            intent.putExtra("errType", uploadError.getType());
            sendIntent(appContext, intent);
        }

        private static void broadcastUploadProgress(@NonNull Context appContext, @NonNull ShareSite shareSite, @NonNull WorkoutId stdWorkoutId, int progressPercent) {
            Intent intent = buildIntent(ACTION_UPLOAD_PROGRESS, stdWorkoutId, shareSite);
            intent.putExtra("percent", progressPercent);
            sendIntent(appContext, intent);
        }

        private static void broadcastUploadQueued(@NonNull Context appContext, @NonNull WorkoutId stdWorkoutId, @NonNull ShareSite shareSite) {
            Intent intent = buildIntent(ACTION_UPLOAD_QUEUED, stdWorkoutId, shareSite);
            sendIntent(appContext, intent);
        }

        private static void broadcastUploadSuccess(@NonNull Context appContext, @NonNull WorkoutId stdWorkoutId, @NonNull ShareSite shareSite, @Nullable String shareSiteWorkoutId) {
            Intent intent = buildIntent(ACTION_UPLOAD_SUCCESS, stdWorkoutId, shareSite);
            // When the extra is left out, the receiver passes null as the site workout id.
            if (shareSiteWorkoutId != null) {
                intent.putExtra("siteWorkoutId", shareSiteWorkoutId);
            }
            sendIntent(appContext, intent);
        }

        protected void onUploadSucceeded(@NonNull WorkoutId stdWorkoutId, @NonNull ShareSite shareSiteType, @Nullable String shareSiteWorkoutId) {
        }

        protected void onUploadFailed(@NonNull WorkoutId stdWorkoutId, @NonNull ShareSite shareSiteType, @NonNull UploadStatus uploadError) {
        }

        protected void onUploadProgress(@NonNull WorkoutId stdWorkoutId, @NonNull ShareSite shareSiteType, int progressPercent) {
        }

        protected void onUploadQueued(@NonNull WorkoutId stdWorkoutId, @NonNull ShareSite shareSiteType) {
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            WorkoutId stdWorkoutId = WorkoutId.fromIntent(intent, "stdWorkoutId");
            ShareSite shareSiteType = (ShareSite) intent.getSerializableExtra("shareSiteType");
            // Intents without a workout id or site are dropped before dispatch.
            if ((stdWorkoutId == null) || (shareSiteType == null)) {
                Log2.error(TAG, "onReceive bad args", stdWorkoutId, shareSiteType);
                return;
            }
            switch (action) {
                case ShareUploadEvents.ACTION_UPLOAD_SUCCESS: {
                    final String shareSiteWorkoutId = intent.getStringExtra("siteWorkoutId");
                    onUploadSucceeded(stdWorkoutId, shareSiteType, shareSiteWorkoutId);
                }
                break;
                case ShareUploadEvents.ACTION_UPLOAD_FAILED: {
                    UploadStatus errType = (UploadStatus) intent.getSerializableExtra("errType");
                    if (errType == null) {
                        Log2.error(TAG, "onReceive errType null");
                        return;
                    }
                    onUploadFailed(stdWorkoutId, shareSiteType, errType);
                }
                break;
                case ShareUploadEvents.ACTION_UPLOAD_PROGRESS: {
                    // -1 when the percent extra is missing.
                    final int percent = intent.getIntExtra("percent", -1);
                    onUploadProgress(stdWorkoutId, shareSiteType, percent);
                }
                break;
                case ShareUploadEvents.ACTION_UPLOAD_QUEUED: {
                    onUploadQueued(stdWorkoutId, shareSiteType);
                }
                break;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_UPLOAD_SUCCESS);
            filter.addAction(ACTION_UPLOAD_FAILED);
            filter.addAction(ACTION_UPLOAD_PROGRESS);
            filter.addAction(ACTION_UPLOAD_QUEUED);
        }
    }

}
