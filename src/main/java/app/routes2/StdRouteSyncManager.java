/*
 * Keeps a list of route providers and syncs them one after another on a background task,
 * broadcasting the start and completion of the whole run and of each provider. A queue collects
 * the providers to sync. Requests that arrive while a run is active only add to that queue, and
 * the running loop drains it until it is empty. All shared state lives in one SyncState object,
 * which also serves as the lock. The time of the last successful provider sync is stored in shared
 * preferences.
 */
package app.routes2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.log.LogFormat;
import app.route.provider.RouteProvider;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.SharedPrefs;
import app.util2.SafeList;
import broadcast.BroadcastSender;

import com.ralrevio.crux.route.CruxRouteProviderType;
import com.ralrevio.support.managers.StdManager;

import java.util.ArrayList;
import java.util.List;

public class StdRouteSyncManager extends StdManager {

    /**
     * Guarded by synchronizing on the instance itself. current is the provider being synced, or
     * null between providers and after the queue empties.
     */
    private static class SyncState {

        @NonNull
        final List<RouteProvider> providers = new ArrayList<>();

        @NonNull
        final SafeList<RouteProvider> queue = new SafeList<>();

        @Nullable
        RouteProvider current;

        boolean syncing = false;

    }

    private static final String TAG = "StdRouteSyncManager";

    private final @NonNull SyncState state = new SyncState();

    private final @NonNull Context ctx;
    private final @NonNull SharedPrefs prefs;

    public StdRouteSyncManager(@NonNull Context ctx) {
        super(ctx);
        this.ctx = ctx;
        // Preferences named RouteSyncManager hold lastSyncDate.
        prefs = new SharedPrefs(ctx, "RouteSyncManager");
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * No work on start or stop; syncing only begins through the sync methods below.
     */
    @Override
    protected void onStart3() {

    }

    @Override
    protected void onStop() {

    }

    /**
     * requiresNetwork filters the providers: null queues all of them, true only those that require
     * network, false only those that do not. addUnique keeps a provider from being queued twice.
     * If a run is already active, its loop picks up the newly queued providers, so no second task
     * is started.
     */
    @androidx.annotation.MainThread
    private void syncAllProviders(@Nullable Boolean requiresNetwork) {
        synchronized (state) {
            for (RouteProvider provider : state.providers) {
                boolean enabledOrDisabled = ((requiresNetwork == null) || (requiresNetwork == provider.requiresNetwork()));

                if (enabledOrDisabled) {
                    if (state.queue.addUnique(provider)) {
                        Log2.info(TAG, "syncAllProviders added", provider);
                    } else {
                        Log2.info(TAG, "syncAllProviders already added", provider);
                    }
                }
            }

            if (state.syncing) {
                Log2.warn(getLogTag(), "syncAllProviders already syncing");
                return;
            }

            // Set under the lock before the task is enqueued, so a call arriving in between sees
            // the run as active.
            state.syncing = true;

            enqueueTask(new BackgroundTask<Void>(getLogTag() + "-syncAllProviders") {

                @Override
                protected @Nullable Void doInBackground() {
                    SyncBroadcastReceiver.sendSyncStarted(ctx);

                    for (; ; ) {
                        RouteProvider providerToSync;

                        synchronized (state) {
                            // A null from popFirst ends the loop and leaves current null.
                            state.current = state.queue.popFirst();
                            providerToSync = state.current;
                        }

                        if (providerToSync == null) {
                            break;
                        }

                        int cruxProviderType = providerToSync.getType();
                        String logProviderType = CruxRouteProviderType.toString(cruxProviderType);

                        // Unauthorized providers are skipped without any per-provider broadcasts.
                        // Their local routes are deleted and the number deleted is only logged.
                        if (!providerToSync.isAuthorized()) {
                            int nRoutesDeleted = providerToSync.deleteLocalRoutes();
                            Log2.debug(TAG, "syncAllProviders not authorized", logProviderType, "deleted=" + nRoutesDeleted);
                            continue;
                        }

                        // Only authorized providers get the per-provider started and complete
                        // broadcasts, which are sent whether the sync succeeds or fails.
                        SyncBroadcastReceiver.sendProviderSyncStarted(ctx, cruxProviderType);
                        long syncStart = TimePeriod.upTimeMs();
                        Log2.info(TAG, "syncAllProviders sync", cruxProviderType);
                        boolean ok = providerToSync.sync(ctx);
                        Log2.infoOrError(TAG, ok,"syncAllProviders sync", logProviderType,
                                LogFormat.okOrFailed(ok),"took " + TimePeriod.msSince(syncStart) + "ms");
                        SyncBroadcastReceiver.sendProviderSyncComplete(ctx, cruxProviderType);

                        // Updated after every successful provider, so it records the latest
                        // success even if later providers fail.
                        if (ok)
                            prefs.putLong2("lastSyncDate", TimeInstant.currentMillis());
                    }
                    return null;
                }

                // Clears the flag and sends the run-complete broadcast after the loop finishes.
                @Override
                protected void onPostExecute(@Nullable Void result) {
                    synchronized (state) {
                        state.syncing = false;
                    }
                    SyncBroadcastReceiver.sendSyncComplete(ctx);
                }
            });
        }
    }

    @Override
    public void onStatusChanged(int status) {
        // Status 2 cancels any sync in progress.
        if (status == 2) {
            Log2.error(TAG, "onSystemMemoryLevelChanged memory critical: cancelRouteSync");
            cancelSync();
        }
    }

    public void addProvider(@NonNull RouteProvider routeProvider) {
        Log2.info(TAG, "addProvider", routeProvider);
        synchronized (state) {
            state.providers.add(routeProvider);
        }
    }

    /**
     * Empties the queue and asks the running provider to stop. With nothing left queued, the loop
     * ends once the current provider returns.
     */
    public void cancelSync() {
        Log2.verbose(TAG, "cancelSync");
        synchronized (state) {
            state.queue.clear();
            if (state.current != null) {
                state.current.cancelSync();
            }
        }
    }

    public long getLastSyncDate() {
        synchronized (state) {
            // Returns -1 when no successful sync has been recorded.
            return prefs.getLong("lastSyncDate", -1);
        }
    }

    @MainThread
    @Nullable
    public RouteProvider findProvider(int cruxProviderType) {
        synchronized (state) {
            for (RouteProvider plugin : state.providers) {
                if (plugin.getType() == cruxProviderType) {
                    return plugin;
                }
            }
        }
        return null;
    }

    @NonNull
    public List<RouteProvider> getProviders() {
        synchronized (state) {
            // Returns a copy, so callers can iterate without holding the lock.
            return new ArrayList<>(state.providers);
        }
    }

    public int getCurrentProviderType() {
        synchronized (state) {
            if (state.current != null) {
                return state.current.getType();
            } else {
                // 0XFFFF marks that no provider is being synced.
                return 0XFFFF;
            }
        }
    }

    /**
     * True only if some provider both requires network and is authorized; providers that do not
     * require network are not counted.
     */
    public boolean hasEnabledProvider() {
        synchronized (state) {
            for (RouteProvider plugin : state.providers) {
                if (plugin.requiresNetwork() && plugin.isAuthorized()) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Checks only the first provider of the type; an unknown type reports false.
     */
    public boolean isProviderAuthorized(int cruxProviderType) {
        synchronized (state) {
            for (RouteProvider plugin : state.providers) {
                if (plugin.getType() == cruxProviderType) {
                    return plugin.isAuthorized();
                }
            }
        }
        return false;
    }

    public boolean isSyncing() {
        synchronized (state) {
            return state.syncing;
        }
    }

    @MainThread
    public void syncAll() {
        syncAllProviders(null);
    }

    /**
     * Syncs only the providers that require network.
     */
    public void syncAutoProviders() {
        syncAllProviders(true);
    }

    @MainThread
    public void syncManualProviders() {
        // Syncs only the providers that do not require network.
        syncAllProviders(false);
    }

    /**
     * Sends the four sync broadcasts through static helpers and, in a subclass, turns received
     * ones into calls to the empty hook methods below. Provider events carry the provider type in
     * the providerType extra.
     */
    public static class SyncBroadcastReceiver extends BroadcastSender {

        private static final String ACTION_PREFIX = "com.ralrevio.support.routes.StdRouteSyncManager.";

        private static final String ACTION_SYNC_STARTED = ACTION_PREFIX + "SYNC_STARTED";

        private static final String ACTION_SYNC_COMPLETE = ACTION_PREFIX + "SYNC_COMPLETE";

        private static final String ACTION_PROVIDER_SYNC_STARTED = ACTION_PREFIX + "PROVIDER_SYNC_STARTED";

        private static final String ACTION_PROVIDER_SYNC_COMPLETE = ACTION_PREFIX + "PROVIDER_SYNC_COMPLETE";

        public static void sendSyncStarted(@NonNull Context ctx) {
            Intent intent = new Intent(ACTION_SYNC_STARTED);
            sendIntent(ctx, intent);
        }

        public static void sendSyncComplete(@NonNull Context ctx) {
            Intent intent = new Intent(ACTION_SYNC_COMPLETE);
            sendIntent(ctx, intent);
        }

        public static void sendProviderSyncStarted(@NonNull Context ctx, int cruxProviderType) {
            Intent intent = new Intent(ACTION_PROVIDER_SYNC_STARTED);
            intent.putExtra("providerType", cruxProviderType);
            sendIntent(ctx, intent);
        }

        public static void sendProviderSyncComplete(@NonNull Context ctx, int cruxProviderType) {
            Intent intent = new Intent(ACTION_PROVIDER_SYNC_COMPLETE);
            intent.putExtra("providerType", cruxProviderType);
            sendIntent(ctx, intent);
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_SYNC_STARTED);
            filter.addAction(ACTION_SYNC_COMPLETE);
            filter.addAction(ACTION_PROVIDER_SYNC_COMPLETE);
            filter.addAction(ACTION_PROVIDER_SYNC_STARTED);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case ACTION_SYNC_STARTED:
                    onSyncStarted();
                    break;
                case ACTION_SYNC_COMPLETE:
                    onSyncComplete();
                    break;
                case ACTION_PROVIDER_SYNC_STARTED: {
                    int cruxProviderType = intent.getIntExtra("providerType",-1);
                    // A missing providerType extra reads as -1, and the event is dropped without
                    // calling the hook.
                    if (cruxProviderType == -1) {
                        return;
                    }
                    onProviderSyncStarted(cruxProviderType);
                    break;
                }
                case ACTION_PROVIDER_SYNC_COMPLETE: {
                    int cruxProviderType = intent.getIntExtra("providerType",-1);
                    if (cruxProviderType == -1) {
                        return;
                    }
                    onProviderSyncComplete(cruxProviderType);
                    break;
                }
            }
        }

        protected void onSyncStarted() {
        }

        protected void onSyncComplete() {
        }

        protected void onProviderSyncStarted(int cruxProviderType) {
        }

        protected void onProviderSyncComplete(int cruxProviderType) {
        }
    }

}
