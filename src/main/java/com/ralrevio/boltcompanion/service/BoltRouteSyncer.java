/*
 * Keeps local saved routes and a Bolt device's routes in step. startSyncRoutes2Way asks the device
 * for routes changed since the last sync time and, if the send succeeds, remembers the sync id.
 * When checkSyncRoutes receives prefs carrying that id, it runs a two-way merge on a background
 * task and hands the routes to send to onRoutesSynced. Prefs with any other id are copied into the
 * local store one way. Subclasses supply the id, the request and the delivery. onRouteChanged
 * sends a single changed route unless this syncer made the change itself.
 */
package com.ralrevio.boltcompanion.service;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.cloud.RouteDao;
import app.util.SharedPrefs;
import app.util.TimedAsyncTask;
import app.log.Log2;
import app.log.LogFormat;
import app.env.ThreadChecker;
import app.units.TimeInstant;

import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.route.CruxRoute;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public abstract class BoltRouteSyncer {

    @NonNull
    private static final String TAG = "BCRouteSyncer";

    /**
     * Prefixed with the syncer name, so several syncers keep separate times in one store.
     * resetLastSyncTimes clears the whole store, which resets every syncer.
     */
    private static final String LAST_SYNC_TIME_KEY = "lastSyncTimeMs";

    @NonNull
    private static SharedPrefs createPrefStore(@NonNull Context context) {
        return new SharedPrefs(context, TAG);
    }

    /**
     * The outcome of comparing a local route with a device route: push, pull or nothing, each with
     * a create or update variant.
     */
    static class SyncAction {

        public static final int NONE         = 0; // Equal update times
        public static final int PUSH_UPDATE_TIME  = 1; // Local route is newer
        public static final int PUSH_CREATE = 2;
        public static final int PULL_UPDATE_TIME = 3;
        public static final int PULL_CREATE = 4;

        @IntDef({NONE, PUSH_UPDATE_TIME, PUSH_CREATE, PULL_UPDATE_TIME, PULL_CREATE})
        @Retention(RetentionPolicy.SOURCE)
        public @interface SyncActionDef {
        }

        @NonNull
        static String actionToString(@SyncActionDef int action) {
            switch (action) {
                case NONE:
                    return "NONE";
                case PUSH_UPDATE_TIME:
                    return "PUSH_UPDATE_TIME";
                case PUSH_CREATE:
                    return "PUSH_CREATE";
                case PULL_UPDATE_TIME:
                    return "PULL_UPDATE_TIME";
                case PULL_CREATE:
                    return "PULL_CREATE";
            }
            Log2.reportAssertion(action);
            return "UNKNOWN_" + action;
        }
    }

    /**
     * A missing side means the route is created on the other side. When both exist, update times
     * decide: local 2000 and remote 1500 gives PUSH_UPDATE_TIME, and equal times give NONE. Both
     * null reports an assertion and returns NONE.
     */
    private static int compareRouteUpdate(@Nullable RouteDao routeDao, @Nullable CruxRoute cruxRoute) {
        if (routeDao == null || cruxRoute == null) {
            if (routeDao != null) {
                return SyncAction.PUSH_CREATE;
            } else if (cruxRoute != null) {
                return SyncAction.PULL_CREATE;
            } else {
                Log2.reportAssertion();
                return SyncAction.NONE;
            }
        }

        long routeDaoUpdatedTimeMs = routeDao.getUpdateTimeMs();
        long cruxRouteUpdateTimeMs = cruxRoute.getUpdateTimeMs();
        if (routeDaoUpdatedTimeMs > cruxRouteUpdateTimeMs) {
            return SyncAction.PUSH_UPDATE_TIME;
        }
        if (routeDaoUpdatedTimeMs < cruxRouteUpdateTimeMs) {
            return SyncAction.PULL_UPDATE_TIME;
        }
        return SyncAction.NONE;
    }

    /**
     * Removes every saved route with the same token. Because Objects.equals is used, null tokens
     * match each other.
     */
    private static void removeMatchingRoute(@Nullable RouteDao localRoute, @NonNull List<RouteDao> localSavedRoutes) {
        if (localRoute == null)
            return;

        for (Iterator<RouteDao> iterator = localSavedRoutes.iterator(); iterator.hasNext(); ) {
            RouteDao savedRouteDao = iterator.next();
            if (Objects.equals(savedRouteDao.getRouteToken(), localRoute.getRouteToken()))
                iterator.remove();
        }
    }

    public static void resetLastSyncTimes(@NonNull Context context) {
        Log2.warn(TAG, "resetLastSyncTimes");
        createPrefStore(context).clear2();
    }

    /**
     * -1 means no two-way sync is waiting. It is read and written only while holding syncState.
     */
    private static class SyncState {
        int pendingSyncId = -1;
    }

    @NonNull
    private final SyncState syncState = new SyncState();
    @NonNull
    private final SharedPrefs prefStore;
    @NonNull
    private final String lastSyncTimeKey;

    public BoltRouteSyncer(@NonNull Context context, @NonNull String name) {
        prefStore = createPrefStore(context);
        lastSyncTimeKey = name + "-" + LAST_SYNC_TIME_KEY;
    }

    /**
     * Each device route overwrites or creates its local copy with the device's update time. TAG is
     * passed as the source, which is the tag onRouteChanged skips.
     */
    private void syncRoutes1Way(@NonNull List<CruxRoute> remoteRoutes) {
        Log2.verbose(TAG, "syncRoutes1Way syncing", remoteRoutes.size(), "remoteRoutes");

        for (CruxRoute cruxRoute : remoteRoutes) {
            RouteDao localRoute = RouteDao.queryByRouteId(cruxRoute.getCruxRouteId());

            if (localRoute == null)
                localRoute = new RouteDao();

            localRoute.fromCruxRoute(cruxRoute);
            localRoute.commit(cruxRoute.getUpdateTimeMs(), TAG);
            Log2.verbose(TAG, "syncRoutes1Way localRoute created/updated", localRoute);
        }
    }

    /**
     * Sync local saved routes with bolt. Runs on background thread.
     */
    @NonNull
    @WorkerThread
    private CruxBoltPrefs syncRoutes2Way(@NonNull CruxBoltPrefs boltPrefs) {
        ThreadChecker.assertNotOnMainThread();

        // Read before any work. syncTimeMs becomes the new last sync time only once the merge
        // completes.
        long lastSyncTimeMs = getLastSyncTimeMs();
        long syncTimeMs = TimeInstant.currentMillis();
        List<CruxRoute> remoteRoutes = boltPrefs.getCruxRoutes();
        // This starts as the list to send to the device. The loop removes routes the device
        // already has current or that were just pulled, and adds back newer local ones.
        List<RouteDao> localSavedRoutes = RouteDao.queryByUser(lastSyncTimeMs);

        Log2.verbose(TAG, "syncRoutes2Way lastSyncTimeMs=" + lastSyncTimeMs);
        Log2.verbose(TAG, "syncRoutes2Way syncing", localSavedRoutes.size(), "localSavedRoutes", remoteRoutes.size(), "remoteRoutes");

        for (CruxRoute cruxRoute : remoteRoutes) {
            // See if route exists, sync it and mark it as updated
            RouteDao localRoute = RouteDao.queryByRouteId(cruxRoute.getCruxRouteId());

            @SyncAction.SyncActionDef int syncAction = compareRouteUpdate(localRoute, cruxRoute);
            Log2.verbose(TAG, "syncRoutes2Way syncAction=" + SyncAction.actionToString(syncAction), localRoute, cruxRoute);

            switch (syncAction) {
                case SyncAction.NONE:
                    // Equal times mean the device is already current, so the route is not sent.
                    removeMatchingRoute(localRoute, localSavedRoutes);
                    break;

                case SyncAction.PUSH_UPDATE_TIME:
                case SyncAction.PUSH_CREATE:
                    // Removing before adding keeps one copy in the list. It also ensures a newer
                    // local route is sent even if the query above did not return it.
                    removeMatchingRoute(localRoute, localSavedRoutes);
                    localSavedRoutes.add(localRoute);
                    break;

                case SyncAction.PULL_UPDATE_TIME:
                case SyncAction.PULL_CREATE:
                    if (localRoute == null)
                        localRoute = new RouteDao();

                    localRoute.fromCruxRoute(cruxRoute);
                    localRoute.commit(cruxRoute.getUpdateTimeMs(), TAG);
                    removeMatchingRoute(localRoute, localSavedRoutes);
                    Log2.verbose(TAG, "syncRoutes2Way localRoute created/updated", localRoute);
                    break;

                default:
                    break;
            }
        }

        // Batch of routes filtered to be sent to bolt
        CruxBoltPrefs newPrefs = new CruxBoltPrefs();
        Log2.verbose(TAG, "syncRoutes2Way sending", localSavedRoutes.size(), "localSavedRoutes");
        for (RouteDao localSaveRoute : localSavedRoutes) {
            Log2.verbose(TAG, "syncRoutes2Way sending", localSaveRoute);
            newPrefs.registerRoute(localSaveRoute.toCruxRoute());
        }

        prefStore.putLong2(lastSyncTimeKey, syncTimeMs);
        return newPrefs;
    }

    @SuppressLint("StaticFieldLeak")
    public void checkSyncRoutes(int syncId, @NonNull CruxBoltPrefs prefs) {
        synchronized (syncState) {
            if (syncState.pendingSyncId == syncId) {
                // If waiting for bolt to start a bgSync, send them our list of updated routes
                syncState.pendingSyncId = -1;

                new TimedAsyncTask<Void, Void, CruxBoltPrefs>(TAG, "checkSyncRoutes") {

                    @Override
                    @NonNull
                    protected CruxBoltPrefs onBackground(@NonNull Void[] unused) {
                        return syncRoutes2Way(prefs);
                    }

                    @Override
                    protected void onComplete(@Nullable CruxBoltPrefs routesToSend, boolean success) {
                        // The success flag is not checked; the result goes straight to the
                        // subclass.
                        onRoutesSynced(routesToSend);
                    }

                }.start();
            } else {
                // Otherwise this is a routes change from bolt, copy them in
                List<CruxRoute> cruxRoutes = prefs.getCruxRoutes();

                if (!cruxRoutes.isEmpty()) {
                    new TimedAsyncTask<Void, Void, Void>(TAG, "checkSyncRoutes") {

                        @Override
                        @Nullable
                        protected Void onBackground(@NonNull Void[] voids) {
                            syncRoutes1Way(cruxRoutes);
                            return null;
                        }

                    }.start();
                }
            }
        }
    }

    public long getLastSyncTimeMs() {
        return prefStore.getLong(lastSyncTimeKey, 0);
    }

    /**
     * Changes tagged with TAG come from this syncer's own commits and are skipped. Otherwise the
     * callback's route, if any, is sent alone; a null route sends nothing.
     */
    public void onRouteChanged(int routeId, @Nullable String sourceTag) {
        if (TAG.equals(sourceTag))
            return; // We saved the route, ignore

        Log2.verbose(TAG, ">> CloudRouteDao queryDbId in onRouteChanged", routeId);
        RouteDao.deleteByCloudId(routeId, new RouteDao.RouteListCallback() {
            @Override
            public void onLoad(@Nullable RouteDao routeDao) {
                boolean isSuccess = routeDao != null;
                Log2.verboseOrError(TAG, isSuccess, "<< CloudRouteDao onComplete in onRouteChanged", routeId, routeDao);

                if (!isSuccess) return;

                CruxBoltPrefs toSend = new CruxBoltPrefs();
                CruxRoute cruxRoute = routeDao.toCruxRoute();
                toSend.registerRoute(cruxRoute);
                onRoutesSynced(toSend);
            }
        });
    }

    protected abstract int getSyncId();

    public void startSyncRoutes2Way() {
        Log2.verbose(TAG, "sendStartSyncRoutes2Way");

        int syncId = getSyncId();
        long lastSyncTimeMs = getLastSyncTimeMs();
        boolean sendResult = sendGetRouteCfg(syncId, lastSyncTimeMs);
        Log2.verboseOrError(TAG, sendResult, "sendStartSyncRoutes2Way onSendGetRouteCfg_V2", LogFormat.okOrFailed(sendResult));

        // The pending id is recorded only after a successful send. A failed send leaves any
        // earlier pending id in place.
        if (sendResult) {
            synchronized (syncState) {
                syncState.pendingSyncId = syncId;
            }
        }
    }

    protected abstract void onRoutesSynced(@NonNull CruxBoltPrefs routesToSend);

    protected abstract boolean sendGetRouteCfg(int id, long fromTimeMs);
}
