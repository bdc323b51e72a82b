/*
 * Keeps an in-memory cache of the account's live-track links in step with the cloud, and starts
 * automatic posting of a share link when a workout goes live. fetchLinks replaces the cache on
 * startup, on login change, and when the network returns after an offline attempt; createLink and
 * deleteLink add or remove single entries in their background callbacks. checkSendAutoPosts gates
 * on config and battery permission before handing off to AutoPostCheckCallback. Whenever a check
 * cannot go ahead, the workout is stored in state.pendingWorkout, which each time tick takes out
 * and retries. Access to the pending workout and the links list is guarded by synchronized(state).
 */
package com.ralrevio.support.livetrack;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;

import app.util2.ListWrapper;
import app.util2.SafeList;
import app.http.NetResult;
import app.http.NetworkUtils;
import app.log.Log2;
import app.receiver.ConnectivityReceiver;
import app.units.TimeInstant;
import app.util.SharedPrefs;
import app.cloud.StdCloudManager;
import app.cloud.CloudId;
import app.cloud.CloudLiveTrackLink;
import app.cloud.CloudJsonObject;
import app.config2.StdCfgManager;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;

import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.support.managers.PermissionChecker;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.Objects;

public class LiveTrackLinksManager extends StdManager {

    /**
     * The url is non-null only when the result is SUCCESS; failures pass the failing result with a
     * null url.
     */
    public interface LinkCreateCallback {
        void onUrl(@NonNull NetResult result, @Nullable String url);
    }

    @SuppressLint("StaticFieldLeak")
    private static LiveTrackLinksManager instance;

    @NonNull
    private static final String TAG = "StdLiveTrackLinksManager";

    /**
     * Shared with the package's callbacks and used as the lock object for both fields below.
     */
    @NonNull
    final AppStorage state = new AppStorage();

    static class AppStorage {

        /**
         * Holds at most one workout; a later deferral overwrites an earlier one.
         */
        @Nullable
        WorkoutId pendingWorkout;

        @NonNull
        final SafeList<CloudLiveTrackLink> links = new SafeList<>();

        private AppStorage() {}
    }

    /**
     * Preferences named by TAG; the auto-post callbacks keep the last sent workout number per app
     * token here.
     */
    @NonNull
    final SharedPrefs store;

    @NonNull
    private final WorkoutListener workoutListener = new WorkoutListener();

    private class WorkoutListener extends WorkoutLiveStateManager.LiveStateReceiver {

        @Override
        protected void onLiveStateChanged(@NonNull WorkoutId workoutId, @NonNull WorkoutLiveStateManager.LiveState state,
                                          @NonNull WorkoutLiveStateManager.WorkoutSource source) {
            Log2.debug(TAG, "<< StdWorkoutLiveStateManager onLiveWorkoutStateChanged", workoutId, state, source);

            // Only LOCAL and ELEMNT sources trigger a check, and only while the state reports
            // live; all other sources are ignored.
            switch (source) {
                case LOCAL:
                case ELEMNT:
                    if (state.isLive()) {
                        checkSendAutoPosts(workoutId);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Attached only by fetchLinks when it finds no network, so the next connection retries the
     * fetch; detached again once an online fetch starts, or in onStop.
     */
    @NonNull
    private final ConnectivityReceiver networkListener = new ConnectivityReceiver() {
        @Override
        protected void onConnected() {
            Log2.verbose(TAG, "<< NetworkIntentListener onNetworkConnected");
            fetchLinks(null);
        }
    };

    @NonNull
    private final StdCloudManager.CloudIdChangedReceiver cloudIdListener = new StdCloudManager.CloudIdChangedReceiver() {
        @Override
        protected void onCloudIdChanged(boolean loggedIn) {
            // The cache is emptied before refetching, so links from the previous account do not
            // remain; if the new fetch cannot run, the list stays empty.
            synchronized (state) {
                state.links.clear();
            }
            fetchLinks(null);
        }
    };

    @NonNull
    public static LiveTrackLinksManager getInstance() {
        if (instance == null) {
            // Looked up from StdApp on the first call and cached in the static field.
            instance = StdApp.getManager(LiveTrackLinksManager.class);
        }
        return instance;
    }

    public LiveTrackLinksManager(@NonNull Context context) {
        super(context);
        store = new SharedPrefs(context, TAG);
    }

    @Override
    public void onStartup() {
        super.onStartup();
        fetchLinks(null);
    }

    @Override
    public void onTimeTick(long timeTick) {
        super.onTimeTick(timeTick);
        // Each tick retries any parked workout.
        sendPendingAutoPost();
    }

    @Override
    protected @CallSuper
    void onStart3() {
        Context context = getAppContext();
        // networkListener is not attached here; fetchLinks attaches it only when it is offline.
        workoutListener.attach(context);
        cloudIdListener.attach(context);
    }

    @Override
    protected @CallSuper
    void onStop() {
        workoutListener.detach();
        networkListener.detach();
        cloudIdListener.detach();

        // Clearing the pending workout stops a later tick from retrying it after stop.
        synchronized (state) {
            state.pendingWorkout = null;
        }
    }

    @AnyThread
    private void checkSendAutoPosts(@NonNull final WorkoutId workoutId) {

        StdCfgManager cfgManager = StdCfgManager.getInstance();

        // While live tracking is disabled, each tick takes the workout, calls back here, and parks
        // it again, so it is retried until tracking is enabled or the manager stops.
        if (!cfgManager.isLiveTrackingEnabled()) {
            synchronized (state) {
                state.pendingWorkout = workoutId;
            }
            return;
        }

        // Beta-plus profiles also need the doze permission; without it the workout is parked the
        // same way.
        if ((CruxAppProfileType.isBetaPlus(cfgManager.getAppProfile(null))) && !PermissionChecker.hasDozePermissions(getAppContext())) {
            Log2.warn(TAG, "checkSendAutoPosts DISABLED BETA+ no battery optimization");
            synchronized (state) {
                state.pendingWorkout = workoutId;
            }
            return;
        }

        StdPeriodDao.observeWorkout(workoutId, new AutoPostCheckCallback(this, workoutId));
    }

    private void sendPendingAutoPost() {
        WorkoutId pendingWorkout;
        synchronized (state) {
            // The workout is taken and cleared under the lock, so it is handed out only once. The
            // check itself runs outside the lock.
            if (state.pendingWorkout == null) return;
            pendingWorkout = state.pendingWorkout;
            state.pendingWorkout = null;
        }
        checkSendAutoPosts(pendingWorkout);
    }

    public void checkCreateShareUrl(@Nullable TimeInstant expiresAt, @NonNull final LinkCreateCallback callback) {

        // A cached link with the same expiry is returned at once as SUCCESS, with no network call.
        String url = getLinkUrl(expiresAt);

        if (url != null) {
            callback.onUrl(NetResult.SUCCESS, url);
            return;
        }

        final TimeInstant _expiresAt = expiresAt;

        Log2.verbose(TAG, ">> createLink in checkCreateShareUrl");
        createLink(expiresAt, new NetResult.ResultHandler() {
            @Override
            public void onResult(@NonNull NetResult result) {
                if (!result.isSuccessful()) {
                    Log2.error(TAG, "<< createLink onComplete in checkCreateShareUrl", result);
                    callback.onUrl(result, null);
                    return;
                }
                Log2.verbose(TAG, "<< createLink onComplete in checkCreateShareUrl", result);

                // The new link is expected in the cache, added by createLink's background branch.
                // If it is not found, the caller gets INVALID_JSON rather than SUCCESS.
                String url = getLinkUrl(_expiresAt);
                if (url == null) {
                    Log2.error(TAG, "checkCreateShareUrl unexpected null url");
                    callback.onUrl(NetResult.INVALID_JSON, null);
                    return;
                }
                callback.onUrl(NetResult.SUCCESS, url);
            }
        });
    }

    public void createLink(@Nullable TimeInstant expiresAt, @NonNull final NetResult.ResultHandler handler) {

        NetResult result;

        // When offline or logged out, both handler methods are called at once, background first,
        // with the same failing result.
        if (!NetworkUtils.isOnline(getAppContext())) {
            Log2.info(TAG, "createLink no network");
            result = NetResult.NETWORK_UNAVAILABLE;
            handler.onResultBackground(result);
            handler.onResult(result);
            return;
        }

        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.info(TAG, "createLink no cloudId");
            result = NetResult.NOT_LOGGED_IN;
            handler.onResultBackground(result);
            handler.onResult(result);
            return;
        }

        Log2.verbose(TAG, ">> CloudLiveTrackLink sendCreate in createLink");
        // In this listener, onError carries the background-phase result: it caches the created
        // link and calls onResultBackground. onSuccess only forwards the result to onResult.
        CloudLiveTrackLink.sendCreate(cloudId, expiresAt, new CloudJsonObject.CloudObjectListener<CloudLiveTrackLink>() {
            @Override
            public void onSuccess(@NonNull NetResult result, @Nullable CloudLiveTrackLink link) {
                Log2.verboseOrError(TAG, result.isSuccessful(), "<< CloudLiveTrackLink sendCreate onComplete in createLink", result);
                handler.onResult(result);
            }

            @Override
            public void onError(@NonNull NetResult result, @Nullable CloudLiveTrackLink link) {

                Log2.verboseOrError(TAG, result.isSuccessful(), "<< CloudLiveTrackLink sendCreate onPreComplete in createLink", result);
                // Only a successful result with a non-null link adds to the cache.
                if (result.isSuccessful()) {
                    if (link != null) {
                        synchronized (state) {
                            state.links.add(link);
                        }
                    }
                }

                handler.onResultBackground(result);
            }
        });
    }

    public void deleteLink(@NonNull final CloudLiveTrackLink link, @NonNull final NetResult.ResultHandler handler) {
        Log2.verbose(TAG, ">> CloudLiveTrackLink delete in deleteLink");
        link.sendDelete(new NetResult.ResultHandler() {
            @Override
            public void onResult(@NonNull NetResult result) {
                Log2.verboseOrError(TAG, result.isSuccessful(), "<< CloudLiveTrackLink delete onPreComplete in deleteLink", result);
                handler.onResult(result);
            }

            @Override
            public void onResultBackground(@NonNull NetResult result) {
                Log2.verboseOrError(TAG, result.isSuccessful(), "<< CloudLiveTrackLink delete onPreComplete in deleteLink", result);
                // The cache entry is removed only when the delete succeeded; a failure leaves the
                // link listed.
                if (result.isSuccessful()) {
                    synchronized (state) {
                        state.links.remove(link);
                    }
                }

                handler.onResultBackground(result);
            }
        });
    }

    public void fetchLinks(@Nullable final NetResult.ResultHandler handler) {

        Context context = getAppContext();
        NetResult result;

        CloudId cloudId = CloudId.getCurrent();
        // Unlike createLink, login is checked before network here; a logged-out call does not
        // register for a network retry.
        if (cloudId == null) {
            Log2.verbose(TAG, "fetchLinks no cloudId");
            // The handler is optional: internal triggers pass null and only the cache is updated.
            if (handler != null) {
                result = NetResult.NOT_LOGGED_IN;
                handler.onResultBackground(result);
                handler.onResult(result);
            }

            return;
        }

        if (!NetworkUtils.isOnline(context)) {
            Log2.verbose(TAG, "fetchLinks no network");
            if (handler != null) {
                result = NetResult.NETWORK_UNAVAILABLE;
                handler.onResultBackground(result);
                handler.onResult(result);
            }
            // A retry is registered only when the user is logged in but offline.
            networkListener.attach(context); // retry on network connect
            return;
        }

        // Once online, any earlier network-retry registration is dropped.
        networkListener.detach();

        Log2.verbose(TAG, ">> CloudLiveTrackLinks fetch in fetchLinks");
        CloudLiveTrackLink.sendGetAll(cloudId, new CloudJsonObject.CloudObjectCallback<CloudLiveTrackLink>() {
            @Override
            public void onSuccess(@NonNull NetResult result, @NonNull SafeList<CloudLiveTrackLink> links) {
                Log2.verboseOrError(TAG, result.isSuccessful(), "<< CloudLiveTrackLinks fetch onComplete in fetchLinks", result);
                if (handler != null) {
                    handler.onResult(result);
                }
            }

            @Override
            public void onError(@NonNull NetResult result, @NonNull SafeList<CloudLiveTrackLink> links) {
                boolean success = result.isSuccessful();
                Log2.verboseOrError(TAG, success, "<< CloudLiveTrackLinks fetch onPreComplete in fetchLinks", result);

                // On success the cache is replaced wholesale with the server's list; on failure
                // the old contents stay.
                if (success) {
                    synchronized (state) {
                        state.links.clear();
                        state.links.addAll(links);
                    }
                }

                if (handler != null) {
                    handler.onResultBackground(result);
                }
            }
        });
    }

    /**
     * Open to the callbacks of this package.
     */
    @Override
    protected Context getAppContext() {
        return super.getAppContext();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    protected @Nullable
    CloudLiveTrackLink findLink(@Nullable TimeInstant expiresAt) {
        synchronized (state) {
            for (CloudLiveTrackLink link : state.links) {
                // Returns the first link whose expiry equals the argument; a null argument matches
                // a link with no expiry.
                if (Objects.equals(expiresAt, link.getExpiresAt())) {
                    return link;
                }
            }
            return null;
        }
    }

    public @NonNull
    ListWrapper<CloudLiveTrackLink> getLinks() {
        synchronized (state) {
            // The wrapper is built while holding the lock.
            return new ListWrapper<>(state.links);
        }
    }

    protected @Nullable
    String getLinkUrl(@Nullable TimeInstant expiresAt) {
        CloudLiveTrackLink link = findLink(expiresAt);
        // Null when no cached link has this expiry.
        if (link == null) return null;
        return link.getUrl();
    }
}
