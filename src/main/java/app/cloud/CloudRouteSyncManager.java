/*
 * Keeps the user's local RouteDao rows and the cloud CloudRoute records in step. performSync runs
 * on a worker thread after several gate checks. It loads local and remote routes changed since the
 * stored last-sync time and hands both lists to syncRoutes. syncRoutes classifies each remote
 * route with getSyncAction, downloads and commits the routes the remote side wins, and trims the
 * local list down to routes that still need pushing, which it then uploads or deletes remotely.
 * Route changes made elsewhere and a debug broadcast feed back in as sync requests or route
 * adoption; both receivers are attached in onStart3 and detached in onStop.
 */
package app.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.FileManager;
import app.env.ThreadChecker;
import app.http.NetResult;
import app.http.NetworkUtils;
import app.log.Log2;
import app.receiver.SimpleReceiver;
import app.units.TimeInstant;
import app.units.TimePeriod;

import com.ralrevio.crux.route.CruxRouteId;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Responsible for synchronizing the user's local/remote CloudRoute.
 *
 *         Uses a standard protocol which goes something like this
 * <pre>
 * On cloud log-on, adopt orphaned routes then upload
 * On route change, upload changes made locally
 * On sync, check for changes on both sides taking the newest changes downloading if needed
 * </pre>
 *
 */
public class CloudRouteSyncManager extends CloudSyncManager {

    @NonNull
    private static final String LOG_TAG = "StdCloudRouteSyncManager";

    /**
     * Holds the route id syncRoutes is working on. It is set before each download or upload and
     * reset to null once both loops finish.
     */
    @NonNull
    private final AtomicReference<CruxRouteId> currentRouteId = new AtomicReference<>();

    /**
     * The same tag is passed to the base class, used as the originator on every commit below, and
     * forms part of the required config flag name.
     */
    public CloudRouteSyncManager(@NonNull Context context) {
        super(context, LOG_TAG);
    }

    /**
     * @return the sync action code for the given local/remote pair.
     */
    private static int getSyncAction(@Nullable RouteDao localDao, @Nullable CloudRoute remoteDao, @NonNull File routesDir) {
        // Returns a numeric action code, and the trailing comments name each case; this method
        // only produces codes 0 to 9. When both sides exist, a remote deletion is checked first,
        // so a deleted remote is never compared by time.
        if (localDao != null && remoteDao != null) {

            if (remoteDao.isDeleted()) { // CloudRoute was deleted, make sure we delete it too
                return localDao.isDeleted()                 // nothing to do if both are deleted
                        ? 0
                        : 7;
            }

            // Despite the name, this tests whether the remote route's file is already present in
            // the local routes directory. remoteHasFile tests whether the cloud record points at
            // an uploaded file.
            File remoteFile = remoteDao.getRouteFile(routesDir);
            boolean remoteFileExists = (remoteFile.isFile()); // Route already exists locally
            boolean remoteHasFile = remoteDao.getFileUrl() != null;
            if (remoteFileExists && remoteHasFile) {
                // The local update time and the remote version are compared as plain longs. For
                // example, local 2000 against remote 1500 gives 1, so the local copy is pushed;
                // local 1500 against remote 2000 gives 4, so the remote copy is downloaded.
                long localUpdateTime = localDao.getUpdateTimeMs();
                long remoteUpdateTime = remoteDao.getVersion();

                if (localUpdateTime > remoteUpdateTime) {
                    return 1;  // our file is newer, update remote
                } else if (localUpdateTime < remoteUpdateTime) {
                    return 4;   // remote file is newer, download it
                } else {
                    return 0;    // Proactive shortcut
                }
            } else if (remoteFileExists) {
                return 2;    // CloudRoute has no file, upload ours
            } else if (remoteHasFile) {
                return 5;    // Route file is missing locally, download it
            } else {
                Log2.caution(LOG_TAG, "getSyncAction neither local/remote has a route file", localDao, remoteDao);
                return 9;
            }
        } else if (localDao != null) {
            return localDao.isDeleted()         // nothing to do if previously deleted
                    ? 8
                    : 3;    // Route is new locally
        } else if (remoteDao != null) {
            return remoteDao.isDeleted()        // nothing to do if previously deleted
                    ? 8
                    : 6;    // New CloudRoute appeared from the cloud
        } else {
            // Reached only when both arguments are null; it is reported and mapped to the same
            // code as the case where neither side has a file.
            Log2.reportAssertion();
            return 9;    // can't be!
        }
    }

    /**
     * Mutates localRoutes, so callers must pass a modifiable list. After the first loop, the list
     * holds only routes that must be pushed: ones the local side won, plus leftovers no remote
     * record matched. lastSyncTimeMs is only logged here.
     */
    private void syncRoutes(@NonNull CloudId cloudId, long lastSyncTimeMs,
                            @NonNull List<RouteDao> localRoutes, @NonNull List<CloudRoute> remoteRoutes) {
        // Without a routes directory no file can be located, downloaded or uploaded, so the sync
        // is abandoned before anything changes.
        File routesDir = FileManager.getInstance().getRoutesDir();
        if (routesDir == null) {
            Log2.error(LOG_TAG, "syncRoutes FS error");
            return;
        }

        Log2.verbose(LOG_TAG, "syncRoutes lastSyncTimeMs=", lastSyncTimeMs);
        Log2.notice(LOG_TAG, "syncRoutes syncing", localRoutes.size(), "localRoutes", remoteRoutes.size(), "remoteRoutes");

        for (CloudRoute remoteRoute : remoteRoutes) {
            final int syncAction;
            RouteDao localRoute;

            // Each remote route is matched to its local row by cloud id; a null result means the
            // route is new from the cloud.
            localRoute = RouteDao.queryByCloudId(remoteRoute.getId());
            syncAction = getSyncAction(localRoute, remoteRoute, routesDir);

            Log2.info(LOG_TAG, "syncRoutes syncAction=" + SyncResult.nameOf(syncAction), localRoute, remoteRoute);

            switch (syncAction) {
                case 1:
                case 2:
                case 3:
                case 10:
                    // Calling removeSameId before add keeps one entry per route, so a route
                    // already in the query result is not uploaded twice.
                    removeSameId(localRoute, localRoutes);
                    localRoutes.add(localRoute); // Push to remote
                    break;
                // The remote side wins for these codes. Code 7 is a remote deletion, so it skips
                // the download and goes straight to copying the remote fields.
                case 4:
                case 5:
                case 6:
                case 7:
                    CruxRouteId routeId = remoteRoute.getRouteId();
                    currentRouteId.set(routeId);

                    // Create DB route if needed
                    if (localRoute == null) {
                        RouteDao routeDao = new RouteDao(routeId);
                        routeDao.setUserCloudId(cloudId.getServerId());
                        localRoute = routeDao;
                    }

                    if (!remoteRoute.isDeleted()) {
                        Log2.verbose(LOG_TAG, "syncRoutes downloading file", remoteRoute);
                        NetResult downloadResult = remoteRoute.downloadFile(routesDir);    // download the file
                        Log2.verboseOrError(LOG_TAG, downloadResult.isSuccessful(), "syncRoutes download", downloadResult);
                        // When a download fails, the route is dropped from the push list and its
                        // row is left unchanged, so the local copy is not uploaded during this
                        // pass.
                        if (!downloadResult.isSuccessful()) {
                            removeSameId(localRoute, localRoutes);
                            break;
                        }
                    } else {    // We don't need to waste time downloading the file for a deleted route
                        Log2.verbose(LOG_TAG, "syncRoutes remoteRoute deleted, skipping download", remoteRoute);
                    }

                    // Updates the route DB fields with the remote fields
                    localRoute.copyFrom(remoteRoute);
                    // The commit is stamped with the remote version rather than a local time. It
                    // is tagged with LOG_TAG, the originator that routeListener skips.
                    localRoute.commit(remoteRoute.getVersion(), LOG_TAG);

                    removeSameId(localRoute, localRoutes);
                    Log2.verbose(LOG_TAG, "syncRoutes localRoute created/updated", localRoute);
                    break;
                // These codes need no transfer, but any matching local entry is still removed so
                // the second loop does not upload it.
                case 0:
                case 8:
                case 9:
                case 11:
                case 12:
                    if (localRoute != null) {
                        removeSameId(localRoute, localRoutes);
                    }
                    break;
                default:
                    break;
            }
        }

        Log2.info(LOG_TAG, "syncRoutes sending", localRoutes.size(), "localRoutes");

        // Every route still in the list is pushed: deleted rows are deleted remotely, and the rest
        // are uploaded with their file.
        for (RouteDao localRoute : localRoutes) {
            currentRouteId.set(localRoute.getRouteId());

            if (localRoute.isDeleted()) {
                int cloudId2 = localRoute.getObjectCloudId();
                // A route without a positive object cloud id has no remote record, so there is
                // nothing to delete.
                if (cloudId2 <= 0) {
                    Log2.verbose(LOG_TAG, "syncRoutes nothing to delete", localRoute);
                    continue;
                }
                Log2.verbose(LOG_TAG, "syncRoutes deleting", localRoute);
                // A positive return is used as the commit version. Zero or less counts as a
                // failure, and the local row is left uncommitted.
                long deletedAt = CloudRoute.deleteRoute(cloudId, cloudId2);
                if (deletedAt > 0) {
                    Log2.verbose(LOG_TAG, "syncRoutes delete OK", localRoute);
                    localRoute.commit(deletedAt, LOG_TAG);
                } else {
                    Log2.severe(LOG_TAG, "syncRoutes delete FAILED", localRoute);
                }
            } else {
                File file = localRoute.routeFileIn(routesDir);

                Log2.verbose(LOG_TAG, "syncRoutes sending", localRoute);
                CloudJsonObject cloudRoute = CloudRoute.createRoute(cloudId, localRoute, file);
                if (cloudRoute != null) {
                    Log2.verbose(LOG_TAG, "syncRoutes send OK", cloudRoute);
                    // The returned id and version are written back, so the next sync can find this
                    // row through queryByCloudId.
                    localRoute.setObjectCloudId(cloudRoute.getId());
                    localRoute.commit(cloudRoute.getVersion(), LOG_TAG);
                } else {
                    Log2.severe(LOG_TAG, "syncRoutes send FAILED", localRoute);
                }
            }
        }

        currentRouteId.set(null);
    }

    @Override
    @androidx.annotation.CallSuper
    protected void onStart3() {
        // The base start runs first, then both receivers attach to the application context; onStop
        // detaches them after the base stop.
        super.onStart3();
        Context appContext = getAppContext();
        routeListener.attach(appContext);
        adbReceiver2.attach(appContext);
    }

    @androidx.annotation.CallSuper
    @Override
    protected void onStop() {
        super.onStop();
        routeListener.detach();
        adbReceiver2.detach();
    }

    @Override
    protected void onCloudIdChanged(boolean logOn) {
        super.onCloudIdChanged(logOn);

        // Log-on adopts pending routes and then requests a sync; log-off adds nothing here.
        if (logOn) {    // Queue up a sync if we just logged back in
            adoptOrphansAndSync(true, "cloud log on");
        }
    }

    /**
     * This method is final and returns false, so no subclass can turn it on. The log-on sync comes
     * from onCloudIdChanged instead.
     */
    @Override
    protected final boolean isSyncOnCloudLogOnEnabled() {
        return false;
    }

    @androidx.annotation.WorkerThread
    @Override
    protected Object performSync(@NonNull String reason) {
        // This method blocks on database queries and network calls, so it refuses to run on the
        // main thread.
        ThreadChecker.assertNotOnMainThread();

        Log2.verbose(LOG_TAG, "onSync", reason);
        long startTs = TimePeriod.upTimeMs();

        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.warn(LOG_TAG, "onSync no cloudId");
            return null;
        }

        // Each gate, including the flag named "cfg_" plus the log tag, returns without touching
        // the stored sync time.
        if (!FileManager.isFlagEnabled("cfg_" + LOG_TAG)) {
            Log2.debug(LOG_TAG, "onSync need cfg file " + "cfg_" + LOG_TAG);
            return null;
        }

        if (cloudId.getType() != 1) {    // 1 is staging
            Log2.warn(LOG_TAG, "onSync only available on STAGING");
            return null;
        }

        if (!NetworkUtils.isOnline(getAppContext())) {
            Log2.warn(LOG_TAG, "onSync no network");
            return null;
        }

        // Sync the changes since the last sync
        long syncCurrentMs;
        // The new sync time is captured before the queries and transfers run. Anything changed
        // while they run is therefore newer than the saved time and is picked up by the next sync.
        long lastSyncTimeMs = getLastSyncTimeMs(cloudId);

        syncCurrentMs = TimeInstant.currentMillis();

        List<RouteDao> localRoutes = RouteDao.queryUserRoutesNotDeleted(lastSyncTimeMs);

        Log2.info(LOG_TAG, "onSync", localRoutes.size(), "localRoutes");

        List<CloudRoute> remoteRoutes = CloudRoute.fetchAll(cloudId, lastSyncTimeMs);

        Log2.info(LOG_TAG, "onSync", remoteRoutes.size(), "remoteRoutes");

        // Update the user's routes with the differences
        syncRoutes(cloudId, lastSyncTimeMs, localRoutes, remoteRoutes);

        // The time is saved once syncRoutes returns, even when some uploads or deletes logged
        // failures.
        setLastSyncTimeMs(cloudId, syncCurrentMs);

        long tookMs = TimePeriod.msSince(startTs);
        Log2.info(LOG_TAG, "onSync took", tookMs, "ms");

        return null;
    }

    @SuppressLint("StaticFieldLeak")
    protected void adoptOrphansAndSync(final boolean syncAfter, @NonNull final String reason) {
        final CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.debug(LOG_TAG, "adoptOrphansAndSync no cloudId");
            return;
        }

        // This value is read once, and the callbacks use the captured copy even if the current
        // cloud id changes before they run.
        final int cloudServerId = cloudId.getServerId();

        Log2.debug(LOG_TAG, ">> CloudRouteDao queryOrphaned in adoptOrphanedRoute");
        // Routes pending upload arrive asynchronously. onLoad assigns each one to the current
        // user, and onResult queues a sync only when syncAfter is true.
        RouteDao.requestPendingUpload(new RouteDao.RouteCallback() {
            @Override
            public void onResult(@NonNull List<RouteDao> routeDaos) {
                Log2.debug(LOG_TAG, "<< CloudRouteDao onComplete in adoptOrphansAndSync");
                {
                    if (syncAfter) {
                        requestSyncAfter(reason + "-adoptOrphansAndSync", 0);
                    }
                }
            }

            @Override
            public void onLoad(@NonNull List<RouteDao> routeDaos) {
                Log2.verbose(LOG_TAG, "<< CloudRouteDao onPreComplete in adoptOrphanedRoute", routeDaos.size());
                for (RouteDao routeDao : routeDaos) {
                    Log2.verbose(LOG_TAG, "adoptOrphanedRoute", routeDao);
                    routeDao.setUserCloudId(cloudServerId);
                    // The commit uses -1 as the version and LOG_TAG as the originator, so
                    // routeListener does not request a sync for each adopted route.
                    routeDao.commit(-1, LOG_TAG);
                }
            }
        });
    }

    /**
     * Debug broadcast receiver for a single action; that action adopts routes without a sync
     * afterwards.
     */
    @NonNull
    private final SimpleReceiver adbReceiver2 = new SimpleReceiver() {
        static final String actionPrefix = "com.ralrevio.support.cloud.StdCloudRouteSyncManager.";
        static final String adoptOrphansAction = actionPrefix + "ADOPT_ORPHANS";

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(adoptOrphansAction);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent data) {
            Log2.alert(LOG_TAG, "<< ADB", action);
            switch (action) {
                case adoptOrphansAction:
                    adoptOrphansAndSync(false, "ADB ADOPT_ORPHANS"); // No sync after
                    break;
                // Any other action is logged as a failure and ignored.
                default:
                    Log2.critical(LOG_TAG, "onReceive", action, "FAILED");
                    break;
            }
        }
    };

    /**
     * Turns route changes made elsewhere into sync requests. Changes whose originator is LOG_TAG
     * come from this manager's own commits and are skipped, so a sync's own writes do not request
     * another sync.
     */
    @NonNull
    private final RouteDao.RouteReceiver routeListener = new RouteDao.RouteReceiver() {
        @Override
        protected void onChanged(int routeId, @Nullable String originator) {
            // Ignore changes made by this manager itself
            if (LOG_TAG.equals(originator)) {
                return;
            }

            Log2.verbose(LOG_TAG, "<< CloudRouteDao onRouteChanged", routeId);
            requestSync("CloudRouteDao onRouteChanged");
        }
    };

    @Override
    @NonNull
    protected String getLogTag() {
        return LOG_TAG;
    }
}
