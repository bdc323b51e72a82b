/*
 * Base for managers that keep local data in step with the cloud: it turns startup, cloud log-on,
 * network reconnection and debug broadcasts into debounced sync requests and leaves the sync
 * itself to subclasses. A request posts a delayed runnable on syncHandler, each new one replacing
 * the last; when it fires, runSync consults onPreSync, claims the single syncing flag and enqueues
 * a background task that calls performSync and then onSyncComplete. onStart3 attaches the three
 * listeners, and onStop detaches them and drops any pending run. Per-server last-sync times and
 * named fail counts live in a SharedPrefs store.
 */
package app.cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;
import androidx.annotation.WorkerThread;

import app.config2.BaseEntity;
import app.env.NamedHandler;
import app.log.Log2;
import app.receiver.ConnectivityReceiver;
import app.receiver.SimpleReceiver;
import app.util.SharedPrefs;

import com.ralrevio.support.managers.StdManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CloudSyncManager extends StdManager {

    /**
     * Store keys are these prefixes plus a suffix, e.g. server id 42 gives "lastSyncTimeMs-42";
     * resetLastSyncTimes deletes by prefix, so fail counts survive it.
     */
    private static final String FAIL_COUNT_PREFIX = "failCount-";
    private static final String LAST_SYNC_PREFIX = "lastSyncTimeMs-";

    /**
     * Serves as both the lock and the flag it guards; syncing is read or written only inside
     * synchronized (syncState).
     */
    private static class SyncFlag {
        boolean syncing = false;
    }

    @NonNull
    private final SyncFlag syncState = new SyncFlag();

    /**
     * True from the moment requestSyncAfter posts a run until that run fires or onStop cancels it.
     */
    @NonNull
    private final AtomicBoolean syncPending = new AtomicBoolean(false);

    @NonNull
    private final SharedPrefs store;

    @NonNull
    private final NamedHandler syncHandler;

    @NonNull
    private final StdCloudManager.CloudIdChangedReceiver cloudIdListener = new StdCloudManager.CloudIdChangedReceiver() {
        @Override
        protected void onCloudIdChanged(boolean isLoggedOn) {
            Log2.v(getLogTag(), "<< StdCloudManager onCloudIdChanged isLoggedOn=" + isLoggedOn);
            CloudSyncManager.this.onCloudIdChanged(isLoggedOn);
        }
    };

    @NonNull
    private final ConnectivityReceiver networkListener = new ConnectivityReceiver() {
        @Override
        protected void onConnected() {
            Log2.i(getLogTag(), "<< NetworkIntentListener onNetworkConnected");
            if (isSyncOnNetworkConnectedEnabled()) {
                requestSync("onNetworkConnected");
            } else {
                Log2.v(getLogTag(), "onNetworkConnected syncOnNetworkConnected disabled");
            }
        }
    };

    /**
     * Debug hook: a broadcast must carry a "tag" extra contained in this manager's log tag, so one
     * broadcast can target chosen managers, e.g. tag "Sync" reaches every manager whose log tag
     * contains "Sync".
     */
    @NonNull
    private final SimpleReceiver adbReceiver = new SimpleReceiver() {

        static final String ACTION_PREFIX = "com.ralrevio.support.cloud.StdCloudSyncManager.";

        static final String ACTION_SYNC = ACTION_PREFIX + "SYNC";
        static final String ACTION_SYNC_ALL = ACTION_PREFIX + "SYNC_ALL";

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            String tag = intent.getStringExtra("tag");
            if (tag == null) {
                return;
            }
            if (!getLogTag().contains(tag)) {
                return;
            }
            Log2.w(getLogTag(), "<< ADB", action);
            switch (action) {
                case ACTION_SYNC:
                    onSyncSoonFromAdb(false);
                    break;
                case ACTION_SYNC_ALL:
                    onSyncSoonFromAdb(true);
                    break;
                default:
                    Log2.e(getLogTag(), "onReceive", action, "FAILED");
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_SYNC);
            filter.addAction(ACTION_SYNC_ALL);
        }
    };

    @SuppressWarnings("WeakerAccess")
    protected CloudSyncManager(@NonNull Context context, @NonNull String sharedPrefsPath) {
        super(context);
        store = new SharedPrefs(context, sharedPrefsPath);
        syncHandler = new NamedHandler(getLogTag() + "-SyncHandler");
    }

    @NonNull
    protected Context getContext() {
        return getAppContext();
    }

    /**
     * Returns the largest of the given time and the times of the given objects.
     */
    protected static long getLatestTimeMs(long timeMs, @NonNull List<? extends CloudJsonObject> objects) {
        // An empty list returns timeMs unchanged; each object's getVersion value is what gets
        // compared as its time.
        for (CloudJsonObject object : objects) {
            long objectTimeMs = object.getVersion();
            if (objectTimeMs > timeMs) {
                timeMs = objectTimeMs;
            }
        }
        return timeMs;
    }

    /**
     * Removes every entry whose id matches the given entity's id.
     *
     * @return true if anything was removed
     */
    protected static boolean removeSameId(@NonNull BaseEntity entity,
                                          @NonNull List<? extends BaseEntity> list) {
        int id = entity.getId();
        // Removal goes through the iterator so the list can change mid-loop without a
        // ConcurrentModificationException, and every match is removed, not just the first; the
        // list must support remove.
        Iterator<? extends BaseEntity> iterator = list.iterator();
        boolean removed = false;
        while (iterator.hasNext()) {
            if (iterator.next().getId() == id) {
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    @Override
    @CallSuper
    public void onStartup() {
        super.onStartup();
        if (isSyncOnAllStartedEnabled()) {
            requestSync("onAllStarted");
        } else {
            Log2.v(getLogTag(), "onAllStarted syncOnAllStarted disabled");
        }
    }

    //
    // start and stop listeners
    //

    @Override
    @CallSuper
    protected void onStart3() {
        Context context = getAppContext();
        cloudIdListener.attach(context);
        networkListener.attach(context);
        adbReceiver.attach(context);
    }

    /**
     * Pending runs are dropped, but a sync already handed to enqueueTask is left alone and its
     * syncing flag clears only in onPostExecute.
     */
    @Override
    @CallSuper
    protected void onStop() {
        cloudIdListener.detach();
        networkListener.detach();
        adbReceiver.detach();
        syncHandler.removeCallbacksAndMessages(null);
        syncPending.set(false);
    }

    @AnyThread
    public boolean isSyncScheduled() {
        return syncPending.get();
    }

    @AnyThread
    public boolean isSyncing() {
        synchronized (syncState) {
            return syncState.syncing;
        }
    }

    //
    // Handle API calls
    //

    @AnyThread
    public void requestSync(@NonNull final String reason) {
        requestSyncAfter(reason, getSyncDelayMs());
    }

    @AnyThread
    public void requestSyncAfter(@NonNull final String reason, int syncDelayMs) {
        Log2.v(getLogTag(), "syncSoon", reason);
        // Debounce: each request cancels the earlier pending run and restarts the delay, so with
        // the 10000 ms default, requests at 0 s, 2 s and 4 s give a single sync at 14 s carrying
        // the last reason.
        syncHandler.removeCallbacksAndMessages(null);
        syncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncPending.set(false);
                runSync(reason);
            }
        }, syncDelayMs);
        syncPending.set(true);
    }

    @SuppressLint("StaticFieldLeak")
    @AnyThread
    private void runSync(@NonNull final String reason) {

        Log2.v(getLogTag(), "syncNowAsync", reason);
        syncHandler.removeCallbacksAndMessages(null);
        syncPending.set(false);

        // onPreSync can veto before the flag is claimed, so an aborted request never marks the
        // manager as syncing.
        if (!onPreSync(reason)) {
            Log2.v(getLogTag(), "syncNowAsync onPreSync aborted the sync");
            return;
        }

        // Check and set happen under one lock, so a run arriving while another is in flight is
        // dropped with a warning rather than queued, and its reason is not retried.
        synchronized (syncState) {
            if (syncState.syncing) {
                Log2.w(getLogTag(), "syncNowAsync already syncing");
                return;
            }
            syncState.syncing = true;
        }

        enqueueTask(new BackgroundTask<Object>(getLogTag() + "-syncNowAsync") {

            @Override
            protected @Nullable Object doInBackground() {
                Object result = performSync(reason);
                return result;
            }

            @Override
            protected void onPostExecute(@Nullable Object result) {
                // The flag is cleared before onSyncComplete, so isSyncing already reads false
                // inside that callback.
                synchronized (syncState) {
                    syncState.syncing = false;
                }
                onSyncComplete(result);
            }
        });
    }

    @NonNull
    protected NetworkInfo.State getNetworkState() {
        return networkListener.getNetworkState();
    }

    @SuppressWarnings("SameReturnValue")
    protected boolean isSyncOnAllStartedEnabled() {
        return true;
    }

    protected boolean isSyncOnCloudLogOnEnabled() {
        return true;
    }

    protected boolean isSyncOnNetworkConnectedEnabled() {
        return true;
    }

    @NonNull
    protected SharedPrefs getStore() {
        return store;
    }

    /**
     * Debounce window used by requestSync, 10000 ms unless a subclass overrides it.
     */
    protected int getSyncDelayMs() {
        return 10000;
    }

    /**
     * Named integer codes; nameOf turns a code back into its constant's name, and an unknown code
     * asserts and comes back as "UNKNOWN_" plus the number.
     */
    public static class SyncResult {

        public static final int NONE_MATCH = 0;
        public static final int PUSH_UPDATE_TIME = 1;
        public static final int PUSH_NO_FILE = 2;
        public static final int PUSH_CREATE = 3;
        public static final int PULL_UPDATE_TIME = 4;
        public static final int PULL_NO_FILE = 5;
        public static final int PULL_CREATE = 6;
        public static final int PULL_DELETION = 7;
        public static final int NONE_SKIP_DELETED = 8;
        public static final int NONE_ERROR = 9;
        public static final int PUSH_DELETION = 10;
        public static final int NONE_PULL_DISABLED = 11;
        public static final int NONE_MATCH_DELETED = 12;

        @NonNull
        public static String nameOf(int result) {
            switch (result) {
                case NONE_MATCH:
                    return "NONE_MATCH";
                case PUSH_UPDATE_TIME:
                    return "PUSH_UPDATE_TIME";
                case PUSH_NO_FILE:
                    return "PUSH_NO_FILE";
                case PUSH_CREATE:
                    return "PUSH_CREATE";
                case PULL_UPDATE_TIME:
                    return "PULL_UPDATE_TIME";
                case PULL_NO_FILE:
                    return "PULL_NO_FILE";
                case PULL_CREATE:
                    return "PULL_CREATE";
                case PULL_DELETION:
                    return "PULL_DELETION";
                case NONE_SKIP_DELETED:
                    return "NONE_SKIP_DELETED";
                case NONE_ERROR:
                    return "NONE_ERROR";
                case PUSH_DELETION:
                    return "PUSH_DELETION";
                case NONE_PULL_DISABLED:
                    return "NONE_PULL_DISABLED";
                case NONE_MATCH_DELETED:
                    return "NONE_MATCH_DELETED";
                default:
                    Log2.assertion(result);
                    return "UNKNOWN_" + result;
            }
        }

        /**
         * Kept only in source and declares no elements.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {
        }
    }

    public long getLastSyncTimeMs(@Nullable CloudId cloudId) {
        // A null cloudId maps to server id 0, i.e. key "lastSyncTimeMs-0"; a key never written
        // reads as 0.
        long serverId = cloudId != null ? cloudId.getServerId() : 0;
        String key = LAST_SYNC_PREFIX + serverId;
        return store.getLong(key, 0);
    }

    /**
     * Example: with nothing stored, key "upload" becomes "failCount-upload", 1 is stored and 1
     * returned; nothing in this class resets the count.
     */
    protected int incrementFailCount(@NonNull String key) {
        String longKey = FAIL_COUNT_PREFIX + key;
        int failCount = store.getInt(longKey, 0) + 1;
        store.putInt2(longKey, failCount);
        return failCount;
    }

    protected void resetLastSyncTimes() {
        Log2.v(getLogTag(), "resetLastSyncTimeMs");
        for (String key : store.getKeys()) {
            if (key.startsWith(LAST_SYNC_PREFIX)) {
                store.remove2(key);
            }
        }
    }

    /**
     * Called when the cloud log-on state changes.
     */
    @CallSuper
    protected void onCloudIdChanged(boolean isLoggedOn) {
        // Only a log-on can trigger a sync; a log-off always takes the else branch.
        if (isLoggedOn && isSyncOnCloudLogOnEnabled()) {
            requestSync("cloud log on");
        } else {
            Log2.v(getLogTag(), "onCloudIdChanged syncOnCloudLogOn disabled");
        }
    }

    /**
     * Zero delay still goes through the handler and cancels any pending debounced run; with
     * resetLastSyncTimes set, every stored last-sync time is removed first, so getLastSyncTimeMs
     * then reads 0.
     */
    protected void onSyncSoonFromAdb(boolean resetLastSyncTimes) {
        Log2.v(getLogTag(), "onSyncSoonFromAdb syncAll=" + resetLastSyncTimes);
        if (resetLastSyncTimes) {
            resetLastSyncTimes();
        }
        requestSyncAfter("ADB-SYNC", 0);
    }

    protected void setLastSyncTimeMs(@Nullable CloudId cloudId, long lastSyncTimeMs) {
        long serverId = cloudId != null ? cloudId.getServerId() : 0;
        String key = LAST_SYNC_PREFIX + serverId;
        store.putLong2(key, lastSyncTimeMs);
    }

    /**
     * Called before the sync starts.
     *
     * @return if sync is to continue
     */
    @AnyThread
    protected boolean onPreSync(@NonNull String reason) {
        return true;
    }

    /**
     * Called on a background task to perform the sync.
     *
     * @return sync result
     */
    @WorkerThread
    @Nullable
    protected abstract Object performSync(@NonNull String reason);

    /**
     * Called with the sync result once the sync has finished.
     */
    @MainThread
    protected void onSyncComplete(@Nullable Object result) {
    }

    //
    // LOG TAG
    //

    @NonNull
    @Override
    protected abstract String getLogTag();
}
