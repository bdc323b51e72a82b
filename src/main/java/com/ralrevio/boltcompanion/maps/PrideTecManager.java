/*
 * Keeps in memory one PrideTec for each map version that the known Bolts report. A background task
 * rebuilds that set when a Bolt reports a version and when a Bolt disconnects or is disconnecting.
 * The task gathers the required versions and loads each missing pack from its local file,
 * downloading the file first when loading fails. It then drops packs no longer required and writes
 * the result back under the lock on the shared state. A delete broadcast removes a pack's file and
 * its entry. Only one refresh runs at a time; requests made during a run collapse into a single
 * follow-up run.
 */
package com.ralrevio.boltcompanion.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.TimedAsyncTask;
import app.log.Log2;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.receiver.ConnectivityReceiver;
import app.receiver.SimpleReceiver;
import app.pridetec.PrideTec;
import app.pridetec.PrideTecFileDownloader;
import hardware.connector.DeviceStatus;
import broadcast.BroadcastSender;
import app.config2.FileManager;

import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltCfgMapsProcessor;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.storage.AppFileManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one PrideTec in memory for each map version reported by known Bolts. It downloads pack
 * files that are missing and frees packs whose version is no longer reported.
 */
public class PrideTecManager extends StdManager {

    @NonNull
    private static final String LOG_TAG = "BCPrideTecManager";
    @NonNull
    private static final PrefixLogger logger = new PrefixLogger(LOG_TAG);

    @SuppressLint("StaticFieldLeak")
    private static PrideTecManager instance;

    /**
     * Looks the manager up through StdApp on first use and returns the cached reference
     * afterwards.
     */
    @NonNull
    public static PrideTecManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(PrideTecManager.class);
        }
        return instance;
    }

    /**
     * Serves both as the holder of all shared fields and as the lock that guards them; every read
     * or write of its fields below happens inside synchronized (state).
     */
    private final PrideTecState state = new PrideTecState();

    /**
     * task is non-null exactly while a refresh runs. pending records that a refresh was requested
     * during that run. deletedWhileRunning collects versions deleted during the run so its
     * write-back cannot bring them back.
     */
    private static class PrideTecState {
        RefreshRequiredMapPacksTask task;
        boolean pending;
        @SuppressLint("UseSparseArrays")
        @NonNull Map<Integer, PrideTec> loadedMapPacks = new HashMap<>();
        @NonNull Set<Integer> deletedWhileRunning = new HashSet<>();
    }

    /**
     * Repeated calls during a run only set pending again, so any number of requests made while a
     * task runs leads to at most one more run.
     */
    @SuppressLint({"UseSparseArrays", "StaticFieldLeak"})
    private void refreshRequiredMapPacksAsync(@NonNull String reason) {
        synchronized (state) {
            if (state.task != null) {
                Log2.debug(LOG_TAG, "refreshRequiredMapPacksAsync", reason, "already running, mark pending");
                state.pending = true;
            } else {
                Log2.verbose(LOG_TAG, "refreshRequiredMapPacksAsync", reason);
                state.task = new RefreshRequiredMapPacksTask(LOG_TAG);
                state.task.start();
            }
        }
    }

    /**
     * Does the whole refresh on a background thread and works on a private copy of the map. Other
     * threads see the change only at the final write-back.
     */
    private class RefreshRequiredMapPacksTask extends TimedAsyncTask<Void, Void, Void> {

        @NonNull
        static final String TAG = LOG_TAG + "-RefreshRequiredMapPacksTask";

        public RefreshRequiredMapPacksTask(@NonNull String logTag) {
            super(logTag, "RefreshRequiredMapPacksTask");
        }

        @SuppressLint("UseSparseArrays")
        @Override
        @Nullable
        protected Void onBackground(@NonNull Void[] params) {
            // Also passed to PrideTec.loadSync and to the loaded broadcast.
            final Context context = getAppContext();

            // Get list of required PrideTec versions
            final ArrayList<BoltDevice> bolts = BCSensorManager.getInstance4().getBolts(true);

            // A Set removes duplicates, so two Bolts that both report version 3 produce one
            // required entry. Bolts whose version is null add nothing.
            final Set<Integer> requiredVersions = new HashSet<>();

            for (BoltDevice bolt : bolts) {
                Integer mapVersion = bolt.getBoltVersion();
                if (mapVersion != null) {
                    requiredVersions.add(mapVersion);
                }
            }

            // Clone the currently loaded MapPacks
            final Map<Integer, PrideTec> loadedMapPacks;
            // Readers of getPrideTec keep seeing the previous set until the copy is written back at
            // the end of this run.
            synchronized (state) {
                loadedMapPacks = new HashMap<>(state.loadedMapPacks);
            }

            Log2.info(TAG, "doInBackground syncing", requiredVersions.size(), "required", loadedMapPacks.size(), "loaded");

            for (Integer version : requiredVersions) {
                // A pack that is already loaded is kept as it is and is neither reloaded from disk
                // nor downloaded again.
                if (loadedMapPacks.containsKey(version)) {
                    Log2.verbose(TAG, "doInBackground already loaded", version);
                    continue;
                }

                // With no file path the version is skipped for this run and stays unloaded until a
                // later refresh.
                final File prideTecFile = AppFileManager.getInstance3().getPrideTecFile(version);
                if (prideTecFile == null) {
                    Log2.error(TAG, "doInBackground FS error", version);
                    continue;
                }

                PrideTec prideTec;

                // First try to load PrideTec locally
                if (prideTecFile.isFile()) {
                    // A file that exists but fails to load falls through to the download below,
                    // which writes over the same file.
                    prideTec = PrideTec.loadSync(context, null, version);
                } else {
                    prideTec = null;
                }

                if (prideTec != null) {
                    // Load local PrideTec success
                    Log2.verbose(TAG, "doInBackground load OK", version);
                } else {
                    // Load local PrideTec failed

                    Log2.debug(TAG, "doInBackground need to fetch", version, prideTecFile);

                    // A failed download leaves prideTec null, so the version is logged as failed
                    // and is not added.
                    final boolean downloaded = PrideTecFileDownloader.downloadSync(version, prideTecFile);
                    Log2.verboseOrError(TAG, downloaded, "doInBackground", LogFormat.okOrFailed(downloaded), version);

                    if (downloaded) {
                        prideTec = PrideTec.loadSync(context, null, version);
                        if (prideTec != null) {
                            Log2.verbose(TAG, "doInBackground load OK", version);
                        }
                    }
                }

                // The loaded broadcast goes out before the shared map is updated at the end of the
                // run. A receiver that calls getPrideTec immediately may still get null.
                if (prideTec != null) {
                    loadedMapPacks.put(version, prideTec);
                    PrideTecManager.PrideTecBroadcasts.broadcastPrideTecLoaded(context, version);
                } else {
                    Log2.error(TAG, "doInBackground failed to fetch/load", version);
                }
            }

            // Removes packs whose version no Bolt reports any more. For example, with {3, 5}
            // loaded and {5} required, entry 3 is removed and only 5 is kept.
            final Iterator<Map.Entry<Integer, PrideTec>> iterator = loadedMapPacks.entrySet().iterator();

            while (iterator.hasNext()) {
                final Map.Entry<Integer, PrideTec> entry = iterator.next();
                if (requiredVersions.contains(entry.getKey())) {
                    continue;
                }

                Log2.verbose(TAG, "doInBackground freeing", entry.getValue());
                iterator.remove(); // unload unused PrideTec
            }

            Log2.debug(TAG, "doInBackground", loadedMapPacks.size(), "loaded MapPacks");
            synchronized (state) {
                // Drops versions that the delete receiver removed after the copy was taken.
                // Without this step the stale copy would restore a pack whose file was just
                // deleted.
                loadedMapPacks.keySet().removeAll(state.deletedWhileRunning);
                // Clearing and refilling inside one lock means getPrideTec never sees a
                // half-replaced map.
                state.loadedMapPacks.clear();
                state.loadedMapPacks.putAll(loadedMapPacks);
            }

            return null;
        }

        @Override
        protected void onComplete(@Nullable Void aVoid, boolean cancelled) {
            // Runs whether or not the task was cancelled. The nested call re-enters the lock that
            // is already held and, since task is now null, starts a fresh run at once.
            synchronized (state) {
                state.task = null;
                state.deletedWhileRunning.clear();
                if (state.pending) {
                    state.pending = false;
                    refreshRequiredMapPacksAsync("refreshRequiredMapPacksPending");
                }
            }
        }
    }

    //**********************************************************************************************
    // StdManager Lifecycle
    //**********************************************************************************************

    public PrideTecManager(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStart3() {
        // Attaches the three receivers whose events trigger a refresh or a delete; onStop detaches
        // the same three.
        final Context context = getAppContext();
        processorListener.attach(context);
        connectionListener.attach(context);
        deleteReceiver.attach(context);
    }

    @Override
    protected void onStop() {
        processorListener.detach();
        connectionListener.detach();
        deleteReceiver.detach();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Nullable
    public PrideTec getPrideTec(int prideTecVersion) {
        // Returns null for a version that is not loaded, including one whose load finished but
        // whose run has not yet written back.
        synchronized (state) {
            return state.loadedMapPacks.get(prideTecVersion);
        }
    }


    //**********************************************************************************************
    // Listeners
    //**********************************************************************************************

    @NonNull
    private final BoltCfgMapsProcessor.MapSyncReceiver processorListener = new BoltCfgMapsProcessor.MapSyncReceiver() {

        @Override
        protected void onPrideTecVersion(@NonNull String logTag, int prideTecVersion) {
            Log2.debug(LOG_TAG, "<< BCProcessorBoltCfgMaps onPrideTecVersion", logTag, prideTecVersion);
            // Each reported version triggers a refresh and does not add the version directly. The
            // task reads the versions from the Bolts itself.
            refreshRequiredMapPacksAsync("onPrideTecVersion");
        }
    };

    @NonNull
    private final BoltDevice.RomUpgradeReceiver connectionListener = new BoltDevice.RomUpgradeReceiver() {

        @Override
        protected void onConnectionStateChanged(int deviceType,
                                                @NonNull DeviceStatus.ConnectionState connectionState) {
            Log2.debug(LOG_TAG, "<< BCBolt onConnectionStateChanged", deviceType, connectionState);

            // Only disconnects trigger a refresh, so that packs no longer needed can be freed;
            // connecting and other states are ignored.
            switch (connectionState) {
                case DISCONNECTING:
                case DISCONNECTED:
                    refreshRequiredMapPacksAsync("onConnectionStateChanged");
                    break;

                default:
                    break;
            }
        }
    };

    @NonNull
    private final SimpleReceiver deleteReceiver = new SimpleReceiver() {

        private static final String ACTION_PREFIX = "com.ralrevio.boltcompanion.maps.BCPrideTecManager.";

        private static final String ACTION_DEL_MAP_PACK_FILE = ACTION_PREFIX + "DEL_MAP_PACK_FILE";

        @Override
        protected void onIntentReceived(@NonNull String action,
                                        @NonNull Intent intent) {
            logger.warn("onReceive", action);

            switch (action) {
                case ACTION_DEL_MAP_PACK_FILE:
                    // An intent without a version extra acts on version 1.
                    final int version = intent.getIntExtra("version", 1);

                    final File prideTecFile = FileManager.getInstance().getPrideTecFile(version);
                    if (prideTecFile == null) {
                        logger.error("onReceive FS error");
                        return;
                    }

                    // exists() is checked first, so a missing file gives ok == false without
                    // trying to delete it.
                    boolean ok = prideTecFile.exists() && prideTecFile.delete();

                    logger.verboseOrError(ok, "onReceive delete", LogFormat.okOrFailed(ok), prideTecFile);

                    // Removes the live entry at once. If a refresh is running, the version is also
                    // recorded so that the write-back of that run does not restore it.
                    synchronized (state) {
                        state.loadedMapPacks.remove(version);
                        if (state.task != null) {
                            state.deletedWhileRunning.add(version);
                        }
                    }
                    // Sent even when the file delete failed, because the in-memory entry has been
                    // removed in either case.
                    PrideTecManager.PrideTecBroadcasts.broadcastPrideTecDeleted(getAppContext(), version);
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(ACTION_DEL_MAP_PACK_FILE);
        }
    };

    @NonNull
    private final ConnectivityReceiver networkListener = new ConnectivityReceiver() {

        @Override
        protected void onConnected() {
            logger.info("<< NetworkIntentListener onNetworkConnected");
            // Detaches itself on the first connection, so it reacts to at most one connection
            // event per attach.
            networkListener.detach();
        }
    };


    //**********************************************************************************************
    // Broadcasts
    //**********************************************************************************************

    public static class PrideTecBroadcasts extends BroadcastSender {

        private static final String LOG_PREFIX = "BCPrideTecManager.";

        private static final String ACTION_MAP_PACK_LOADED = LOG_PREFIX + "MAP_PACK_LOADED";

        private static final String ACTION_MAP_PACK_DELETED = LOG_PREFIX + "MAP_PACK_DELETED";

        /**
         * Public, so other code can announce a deletion; the loaded broadcast is private and sent
         * only by the refresh task.
         */
        public static void broadcastPrideTecDeleted(@NonNull Context context,
                                                   int prideTecVersion) {
            final Intent intent = new Intent(ACTION_MAP_PACK_DELETED);
            intent.putExtra("prideTecVersion", prideTecVersion);
            sendIntent(context, intent);
        }

        private static void broadcastPrideTecLoaded(@NonNull Context context,
                                                   int prideTecVersion) {
            final Intent intent = new Intent(ACTION_MAP_PACK_LOADED);
            intent.putExtra("prideTecVersion", prideTecVersion);
            sendIntent(context, intent);
        }

        //******************************************************************************************
        // Receiver
        //******************************************************************************************

        @Override
        protected void onIntentReceived(@NonNull String action,
                                        @NonNull Intent intent) {
            switch (action) {
                case ACTION_MAP_PACK_LOADED:
                    // -1 marks a missing extra; such intents are logged and dropped without
                    // calling the hook.
                    int prideTecVersionLoaded = intent.getIntExtra("prideTecVersion", -1);
                    if (prideTecVersionLoaded == -1) {
                        Log2.warn(LOG_TAG, "onReceive", action, "bad args");
                    } else {
                        onPrideTecLoaded(prideTecVersionLoaded);
                    }
                    break;

                case ACTION_MAP_PACK_DELETED:
                    int prideTecVersion = intent.getIntExtra("prideTecVersion", -1);
                    if (prideTecVersion == -1) {
                        Log2.warn(LOG_TAG, "onReceive", action, "bad args");
                    } else {
                        onPrideTecDeleted(prideTecVersion);
                    }
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(ACTION_MAP_PACK_LOADED);
            intentFilter.addAction(ACTION_MAP_PACK_DELETED);
        }

        /**
         * Empty hooks that subclasses override to react to pack loads and deletions.
         */
        protected void onPrideTecLoaded (int prideTecVersionLoaded) {
        }

        protected void onPrideTecDeleted(int prideTecVersion) {
        }
    }
}
