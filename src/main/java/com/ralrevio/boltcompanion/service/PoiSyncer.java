/*
 * Keeps points of interest in the local CloudPoi store and on a device in step. startSync records
 * a pending sync id and asks the device, through the subclass's sendGetPoiCfg, for POIs changed
 * since the last sync time, which is stored per device name in shared preferences. checkSyncPois
 * takes device responses: one carrying the pending id is merged two ways on a background task, and
 * the resulting POIs are passed to onSyncComplete; any other non-empty response is only written
 * into the local store. onPoiChanged forwards single local edits that did not come from this
 * class. syncState holds the pending id and is the lock that guards it across threads.
 */
package com.ralrevio.boltcompanion.service;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.cloud.CloudPoi;
import app.env.ThreadChecker;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import app.util.SharedPrefs;
import app.util.TimedAsyncTask;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPoi;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public abstract class PoiSyncer {

    @NonNull
    private static final String TAG = "BCPoiSyncer";

    private static final String LAST_SYNC_TIME_KEY = "lastSyncTimeMs";

    /**
     * Every instance opens the same preferences file named by TAG; only the keys differ per
     * device.
     */
    @NonNull
    private static SharedPrefs openPrefs(@NonNull Context context) {
        String prefsName = TAG;
        return new SharedPrefs(context, prefsName);
    }

    /**
     * Clears the last sync time of every device at once, so each next sync falls back to 0.
     */
    public static void resetLastSyncTimes(@NonNull Context context) {
        Log2.warn(TAG, "resetLastSyncTimes");
        openPrefs(context).clear2();
    }

    /**
     * Outcome codes returned by resolveSyncAction and switched on in mergeTwoWay.
     */
    static class SyncAction {

        /**
         * The local and remote POI have the same update time.
         */
        public static final int NONE = 0;

        /**
         * The local POI is newer than the remote POI.
         */
        public static final int PUSH_UPDATE_TIME = 1;

        /**
         * The local POI exists but the remote POI doesn't.
         */
        public static final int PUSH_CREATE = 2;

        /**
         * The remote POI is newer than the local POI.
         */
        public static final int PULL_UPDATE_TIME = 3;

        /**
         * The remote POI exists but the local POI doesn't.
         */
        public static final int PULL_CREATE = 4;

        /**
         * Gives log names; an unknown value is reported as an assertion and described as
         * "UNKNOWN_" plus the number.
         */
        @NonNull
        static String describe(@SyncActionDef int syncAction) {
            switch (syncAction) {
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
            Log2.reportAssertion(syncAction);
            return "UNKNOWN_" + syncAction;
        }

        @IntDef({
                NONE,
                PUSH_UPDATE_TIME,
                PUSH_CREATE,
                PULL_UPDATE_TIME,
                PULL_CREATE,
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface SyncActionDef {
        }
    }

    private static class SyncState {
        /**
         * -1 means no two-way sync response is awaited.
         */
        int pendingSyncId = -1;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Instance
    //////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    private final SyncState syncState = new SyncState();

    @NonNull
    private final String syncKey;

    @NonNull
    private final SharedPrefs prefs;

    public PoiSyncer(@NonNull Context context, @NonNull String deviceName) {
        this.prefs = openPrefs(context);
        // For example a device named "bolt1" stores its time under "bolt1-lastSyncTimeMs".
        this.syncKey = deviceName + "-" + LAST_SYNC_TIME_KEY;
    }

    /**
     * Supplies the id sent with the next request and later matched against responses.
     */
    protected abstract int nextSyncId();

    /**
     * Returns whether the request was queued; false makes startSync roll back the pending id.
     */
    protected abstract boolean sendGetPoiCfg(int syncId, long lastSyncTimeMs);

    /**
     * Receives the POIs to hand to the device after a merge or a single local change.
     */
    protected abstract void onSyncComplete(@NonNull CruxBoltPrefs cruxBoltPrefs);

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Sync
    //////////////////////////////////////////////////////////////////////////////////////////////

    private static int resolveSyncAction(@Nullable CloudPoi localPoi, @Nullable CruxBoltPoi remotePoi) {
        final int syncAction;

        // The newer update time wins; for example local 2000 ms and remote 1500 ms gives
        // PUSH_UPDATE_TIME, and equal times give NONE. Both null is reported as an assertion and
        // treated as NONE.
        if (localPoi != null && remotePoi != null) {
            long localUpdateTimeMs = localPoi.getUpdateTimeMs();
            long remoteUpdateTimeMs = remotePoi.getUpdateTimeMs();
            if (localUpdateTimeMs > remoteUpdateTimeMs) {
                syncAction = SyncAction.PUSH_UPDATE_TIME;
            } else if (localUpdateTimeMs < remoteUpdateTimeMs) {
                syncAction = SyncAction.PULL_UPDATE_TIME;
            } else {
                syncAction = SyncAction.NONE;
            }
        } else if (localPoi != null) {
            syncAction = SyncAction.PUSH_CREATE;
        } else if (remotePoi != null) {
            syncAction = SyncAction.PULL_CREATE;
        } else {
            Log2.reportAssertion();
            syncAction = SyncAction.NONE;
        }

        return syncAction;
    }

    /**
     * Removes every entry with the same token as localPoi; a null localPoi leaves the list
     * untouched.
     */
    private static void removeMatching(@Nullable CloudPoi localPoi, @NonNull List<CloudPoi> localPois) {
        if (localPoi == null) return;

        Iterator<CloudPoi> i = localPois.iterator();
        while (i.hasNext()) {
            CloudPoi thisPoi = i.next();
            if (Objects.equals(thisPoi.getToken(), localPoi.getToken())) {
                i.remove();
            }
        }
    }

    /**
     * Each remote POI overwrites or creates the local POI with the same token, whatever their
     * update times, and is committed with the remote update time and TAG as source, the source
     * onPoiChanged skips.
     */
    private void applyRemotePois(@NonNull List<CruxBoltPoi> remotePois) {

        Log2.verbose(TAG, "syncPois1Way syncing", remotePois.size(), "remotePois");

        for (CruxBoltPoi remotePoi : remotePois) {
            CloudPoi localPoi = CloudPoi.findByToken(remotePoi.getToken());
            if (localPoi == null) {
                localPoi = new CloudPoi();
            }

            localPoi.copyFrom(remotePoi);
            localPoi.commit(remotePoi.getUpdateTimeMs(), TAG);
            Log2.verbose(TAG, "syncPois1Way localPoi created/updated", localPoi);
        }
    }

    @NonNull
    @WorkerThread
    private CruxBoltPrefs mergeTwoWay(@NonNull CruxBoltPrefs cruxBoltPrefs) {
        // Runs database queries, so it must stay off the main thread.
        ThreadChecker.assertNotOnMainThread();

        long lastSyncTimeMs = getLastSyncTimeMs();

        // Captured before reading the lists and stored at the end as the next last sync time.
        long href = TimeInstant.currentMillis();
        final List<CruxBoltPoi> remotePois = cruxBoltPrefs.getCruxBoltPois();
        // Starts as the list to send; the loop below drops POIs the device already has current and
        // adds ones to push.
        final List<CloudPoi> localSavedPois = CloudPoi.listVisibleByUser(lastSyncTimeMs);

        Log2.verbose(TAG, "syncPois2Way lastSyncTimeMs=" + lastSyncTimeMs);
        Log2.verbose(TAG, "syncPois2Way syncing", localSavedPois.size(), "localSavedPois", remotePois.size(), "remotePois");

        for (CruxBoltPoi remotePoi : remotePois) {
            CloudPoi localPoi = CloudPoi.findByToken(remotePoi.getToken());

            int syncAction = resolveSyncAction(localPoi, remotePoi);
            Log2.verbose(TAG, "syncPois2Way syncAction=" + SyncAction.describe(syncAction), localPoi, remotePoi);

            switch (syncAction) {
                case SyncAction.NONE:
                    // Already equal on both sides, so it is not sent.
                    removeMatching(localPoi, localSavedPois);
                    break;

                case SyncAction.PULL_UPDATE_TIME:
                case SyncAction.PULL_CREATE:
                    if (localPoi == null) {
                        localPoi = new CloudPoi();
                    }
                    localPoi.copyFrom(remotePoi);
                    localPoi.commit(remotePoi.getUpdateTimeMs(), TAG);
                    // Just taken from the device, so it is not sent back.
                    removeMatching(localPoi, localSavedPois);
                    Log2.verbose(TAG, "syncPois2Way localPoi created/updated", localPoi);
                    break;

                case SyncAction.PUSH_UPDATE_TIME:
                case SyncAction.PUSH_CREATE:
                    removeMatching(localPoi, localSavedPois);
                    // In the push cases resolveSyncAction guarantees localPoi is non-null;
                    // removing first leaves exactly one copy in the list.
                    localSavedPois.add(localPoi);
                    break;
            }
        }

        CruxBoltPrefs toBeSentPrefs = new CruxBoltPrefs();

        Log2.verbose(TAG, "syncPois2Way sending", localSavedPois.size(), "localSavedPois");
        for (CloudPoi localPoi : localSavedPois) {
            Log2.verbose(TAG, "syncPois2Way sending", localPoi);
            toBeSentPrefs.registerPoi(localPoi.toBoltPoi());
        }

        // The sync time is saved only when the merge runs to the end; an exception here leaves the
        // previous time.
        prefs.putLong2(syncKey, href);

        return toBeSentPrefs;
    }

    /**
     * A response whose id equals the pending id is merged two ways; the pending id is cleared
     * first, so a repeated response with the same id takes the one-way path. Only a non-null merge
     * result is passed to onSyncComplete.
     */
    @SuppressLint("StaticFieldLeak")
    public void checkSyncPois(final int receivedSyncId, @NonNull final CruxBoltPrefs cruxBoltPrefs) {

        synchronized (syncState) {
            if (syncState.pendingSyncId == receivedSyncId) {

                syncState.pendingSyncId = -1;

                Log2.verbose(TAG, ">> AsyncTask executeOnExecutor in checkSyncPois");
                new TimedAsyncTask<Void, Void, CruxBoltPrefs>(TAG, "checkSyncPois") {

                    @NonNull
                    @Override
                    protected CruxBoltPrefs onBackground(@NonNull Void[] params) {
                        return mergeTwoWay(cruxBoltPrefs);
                    }

                    @Override
                    protected void onComplete(@Nullable CruxBoltPrefs toBeSentPrefs, boolean transientFailure) {
                        if (toBeSentPrefs != null) {
                            onSyncComplete(toBeSentPrefs);
                        }
                    }

                }.start();


            } else {
                final List<CruxBoltPoi> cruxBoltPois = cruxBoltPrefs.getCruxBoltPois();

                // An empty unsolicited response starts no task.
                if (!cruxBoltPois.isEmpty()) {
                    // Not waiting for a (two way) sync response therefore just add the POIs from the unsolicited response
                    new TimedAsyncTask<Void, Void, Void>(TAG, "checkSyncPois") {

                        @Nullable
                        @Override
                        protected Void onBackground(@NonNull Void[] params) {
                            applyRemotePois(cruxBoltPois);
                            return null;
                        }
                    }.start();
                }
            }
        }
    }

    public long getLastSyncTimeMs() {
        // A device that has never synced reads 0.
        return prefs.getLong(syncKey, 0); // 0 means no last sync
    }

    public void onPoiChanged(final int dbId, @Nullable String source) {
        // Changes committed by this class carry TAG as source and are not echoed back.
        if (TAG.equals(source)) return;

        Log2.verbose(TAG, ">> CloudPoiDao queryDbId in onPoiChanged", dbId);
        CloudPoi.queryById(dbId, new CloudPoi.PoiUpdateCallback() {
            @Override
            public void onLoad(@Nullable CloudPoi localPoi) {
                Log2.verboseOrError(TAG, localPoi != null, "<< CloudPoiDao onComplete in onPoiChanged", dbId, localPoi);
                if (localPoi == null) return;

                // POIs whose type is 1 are not forwarded.
                if (localPoi.getPoiType() == 1) {
                    Log2.verbose(TAG, "onComplete in onPoiChanged localPoi not sent");
                    return;
                }

                CruxBoltPrefs cruxBoltPrefs = new CruxBoltPrefs();
                cruxBoltPrefs.registerPoi(localPoi.toBoltPoi());
                onSyncComplete(cruxBoltPrefs);
            }
        });
    }

    /**
     * Requests the POI config from the device and, if the request was sent, remembers the sync id so the
     * matching response is merged two ways.
     */
    public void startSync() {
        Log2.verbose(TAG, "sendStartSyncPois2Way");

        // Each call takes a new id, so a response to an older request no longer matches.
        int syncId = nextSyncId();

        long lastSyncTimeMs = getLastSyncTimeMs();

        // The pending id is recorded before sending so that a quick response still matches it.
        // A failed send restores the previous value.
        final int previousSyncId;
        synchronized (syncState) {
            previousSyncId = syncState.pendingSyncId;
            syncState.pendingSyncId = syncId;
        }

        boolean queued = sendGetPoiCfg(syncId, lastSyncTimeMs);

        Log2.verboseOrError(TAG, queued, "sendStartSyncPois2Way onSendGetPoiCfg_V2", LogFormat.okOrFailed(queued));

        if (!queued) {
            synchronized (syncState) {
                // Restores only when no newer startSync or matching response has replaced the id
                // in the meantime.
                if (syncState.pendingSyncId == syncId) {
                    syncState.pendingSyncId = previousSyncId;
                }
            }
        }
    }
}
