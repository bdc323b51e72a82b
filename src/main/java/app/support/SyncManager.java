/*
 * Runs registered SyncProviders one at a time on a background task and records when the last
 * successful partial sync finished. syncAllProviders puts matching providers in a pending queue
 * and calls syncPendingProviders. That method sets a syncing flag so only one loop runs, and the
 * loop pops providers until the queue is empty. The lists and the flag live in a SyncState object
 * whose monitor guards them. Subclasses can follow progress through the empty hook methods.
 */
package app.support;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.log.LogFormat;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.SharedPrefs;
import app.util2.SafeList;

import com.ralrevio.support.managers.StdManager;

import java.util.ArrayList;

public class SyncManager extends StdManager {

    @NonNull
    private final static String TAG = "StdSyncManager";

    /**
     * providers holds every registered provider, and pendingProviders holds those waiting for the
     * running or next loop. currentProvider is the one the loop is working on, and it is null once
     * the queue runs dry.
     */
    private static class SyncState {

        @NonNull
        final SafeList<SyncProvider> providers = new SafeList<>();

        @NonNull
        final SafeList<SyncProvider> pendingProviders = new SafeList<>();

        boolean syncing = false;

        @Nullable
        SyncProvider currentProvider;

    }

    @NonNull
    private final SyncState syncState = new SyncState();

    @NonNull
    private final SharedPrefs lastSyncStore;

    @NonNull
    private final PrefixLogger LOG;

    public SyncManager(@NonNull Context context, @NonNull String suffix) {
        super(context);

        // Each suffix gets its own preferences file and log prefix, so managers with different
        // suffixes keep separate last sync times.
        lastSyncStore = new SharedPrefs(context, TAG + "-" + suffix);
        LOG = new PrefixLogger(TAG + "-" + suffix);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void onStart3() {
    }

    @Override
    protected void onStop() {
    }

    public void addProvider(@NonNull SyncProvider provider) {
        LOG.info("addProvider", provider);
        synchronized (syncState) {
            syncState.providers.add(provider);
        }
    }

    public void deleteAllNetworkProviderLocal() {
        ArrayList<SyncProvider> local;
        synchronized (syncState) {
            // This is the provider list itself, not a copy. Every network provider has its local
            // data deleted, whether or not it is authorized.
            local = syncState.providers;
        }

        for (SyncProvider provider : local) {
            if (provider.isNetwork()) {
                LOG.info("deleteAllNetworkProviderLocal deleting", provider);
                provider.deleteLocalData();
            }
        }
    }

    public long getLastSyncTimeMs() {
        // Returns -1 when no successful partial sync has been recorded.
        return lastSyncStore.getLong("lastSyncTimeMs", -1L);
    }

    @Nullable
    public SyncProvider getCurrentProvider() {
        synchronized (syncState) {
            return syncState.currentProvider;
        }
    }

    public boolean hasSyncableProviders() {
        synchronized (syncState) {
            for (SyncProvider provider : syncState.providers) {
                // Only providers that are both network and authorized count.
                if (provider.isNetwork() && provider.isAuthorized()) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isSyncInProgress() {
        synchronized (syncState) {
            return syncState.syncing;
        }
    }

    /**
     * A null filter matches every provider; a non-null onlyNetwork is compared against isNetwork.
     */
    public void syncAllProviders(@Nullable Boolean onlyNetwork, @Nullable Boolean onlyFullSync) {
        LOG.info("syncAllProviders onlyNetwork=" + onlyNetwork);

        synchronized (syncState) {
            for (SyncProvider provider : syncState.providers) {
                // A null filter matches everything. For example, onlyNetwork=true with
                // onlyFullSync=null queues every network provider, full sync or not.
                boolean matchNetwork = (onlyNetwork == null) || (onlyNetwork.booleanValue() == provider.isNetwork());
                boolean matchOnlyFullSync = (onlyFullSync == null) || (onlyFullSync.booleanValue() == provider.isFullSync());
                boolean match = matchNetwork && matchOnlyFullSync;

                if (match) {
                    // addUnique keeps a provider from being queued twice while it is still
                    // pending.
                    if (syncState.pendingProviders.addUnique(provider)) {
                        LOG.info("syncAllProviders added", provider);
                    } else {
                        LOG.info("syncAllProviders already added", provider);
                    }
                }
            }

            // This is called with the lock held. Java monitors are reentrant, so
            // syncPendingProviders' own synchronized block does not block here.
            syncPendingProviders();
        }
    }

    private void syncPendingProviders() {
        synchronized (syncState) {
            // A running loop keeps popping the queue, and onPostExecute checks the queue again.
            // Providers added now are therefore still synced.
            if (syncState.syncing) {
                LOG.warn("syncPendingProviders sync already in progress");
                return;
            }

            syncState.syncing = true;
        }

        enqueueTask(new BackgroundTask<Void>("StdSyncManager-syncPendingProviders") {

            @Nullable
            @Override
            protected Void doInBackground() {
                onSyncBegin();

                for (; ; ) {
                    SyncProvider provider;

                    synchronized (syncState) {
                        // currentProvider is updated under the lock, so getCurrentProvider shows
                        // the provider being worked on. When the queue is empty it becomes null
                        // and the loop ends.
                        syncState.currentProvider = syncState.pendingProviders.popFirst();
                        provider = syncState.currentProvider;
                    }

                    if (provider == null) {
                        break;
                    } else if (!provider.isAuthorized()) {
                        int deleted = provider.deleteLocalData();
                        LOG.info("syncPendingProviders not authorized deleted", deleted);
                    } else {
                        onProviderSyncStarting(provider);

                        long ts = TimePeriod.upTimeMs();

                        LOG.info("syncPendingProviders sync", provider);
                        boolean success = provider.performSync();
                        LOG.infoOrError(success, "syncPendingProviders sync", provider, LogFormat.okOrFailed(success), "took",
                                TimePeriod.msSince(ts), "ms");

                        // onProviderSynced runs whether the sync succeeded or failed.
                        onProviderSynced(provider);

                        if (success) {
                            // Only successful syncs of providers that are not full syncs update
                            // lastSyncTimeMs.
                            if (!provider.isFullSync()) {
                                lastSyncStore.putLong2("lastSyncTimeMs", TimeInstant.currentMillis());
                            }
                        }

                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(@Nullable Void aVoid) {
                synchronized (syncState) {
                    // The flag is cleared before the queue is checked again, so
                    // syncPendingProviders can start a new loop.
                    syncState.syncing = false;
                }

                onSyncComplete();

                synchronized (syncState) {
                    // Providers queued after the loop found the queue empty still need a loop.
                    if (!syncState.syncing && !syncState.pendingProviders.isEmpty()) {
                        syncPendingProviders();
                    }
                }
            }

        });
    }

    /**
     * Called on the background thread once for each loop, before the first provider is popped.
     */
    @WorkerThread
    protected void onSyncBegin() {
    }

    protected void onProviderSyncStarting(@NonNull SyncProvider provider) {
    }

    protected void onProviderSynced(@NonNull SyncProvider provider) {
    }

    protected void onSyncComplete() {
    }

}
