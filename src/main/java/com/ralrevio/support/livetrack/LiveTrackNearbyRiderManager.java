/*
 * Keeps a map of nearby LiveTrack riders for the logged-in cloud user and tells listeners when it
 * changes. Each time tick drives a small state machine that moves between disabled, enabled and
 * tracking, based on the login, the live-tracking setting and whether a workout is active. Every
 * 30th tick also asks the cloud for riders around the current location. Results are merged into
 * the shared rider map under its lock, and new riders get an increasing rank. A
 * NearbyRidersReceiver broadcast then tells observers to re-read the list through getNearbyRiders,
 * while a share-site listener attached in onStart3 and detached in onStop clears or refreshes the
 * list when the vendor cloud login is removed or updated.
 */
package com.ralrevio.support.livetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;

import app.http.NetResult;
import app.log.PrefixLogger;
import app.util2.SafeList;
import broadcast.BroadcastSender;
import app.cloud.CloudId;
import app.cloud.CloudLiveTrackRider;
import app.cloud.CloudJsonObject;
import app.config2.StdCfgManager;
import app.geo.StdLocationManager;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;

import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteDataStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitors the location and if there are other LiveTrackers near by.
 */
public class LiveTrackNearbyRiderManager extends StdManager {

    @NonNull
    private static final String TAG = "StdLiveTrackNearbyRiderManager";


    @NonNull
    private static final PrefixLogger L = new PrefixLogger(TAG);


    @SuppressLint("StaticFieldLeak")
    private static LiveTrackNearbyRiderManager sInstance;

    //
    // PollState - driven by the time tick, moves between disabled, enabled and tracking
    //

    private static abstract class PollState {

        /**
         * Time of the first tick this state saw; -1 means none yet. Each transition creates a new
         * state object, so elapsed time restarts at zero in every state.
         */
        long mStartTime = -1L;

        void tick(long nowMs) {
            // The first tick anchors the start, so ticks at 100 and then 130 give elapsed times of
            // 0 and 30.
            if (mStartTime == -1L) mStartTime = nowMs;
            long elapsedMs = nowMs - mStartTime;

            poll(elapsedMs);
        }

        abstract void poll(long elapsedMs);
    }

    private class TrackingState extends PollState {

        private final PrefixLogger L = new PrefixLogger(TAG + "-Tracking");

        @Override
        void poll(long elapsedMs) {
            // The setting is checked before the workout, so turning live tracking off mid-workout
            // goes straight to disabled.
            if (!StdCfgManager.getInstance().isLiveTrackingEnabled()) {
                L.v("onPoll user disabled live tracking");
                mState = new DisabledState();

            } else if (getActiveWorkout() == null) {
                L.v("onPoll workout stopped");
                mState = new EnabledState();
            }
        }
    }

    private class EnabledState extends PollState {

        private final PrefixLogger L = new PrefixLogger(TAG + "-Enabled");

        @Override
        void poll(long elapsedMs) {
            // Checks the login through the share-site store first, then the setting, then whether
            // a workout has started.
            if (mShareSiteDataStore.getCloudId() == null) {
                L.v("onPoll user logged off");
                mState = new DisabledState();

            } else if (!StdCfgManager.getInstance().isLiveTrackingEnabled()) {
                L.v("onPoll user disabled live tracking");
                mState = new DisabledState();

            } else if (getActiveWorkout() != null) {
                mState = new TrackingState();
            }
        }
    }

    private class DisabledState extends PollState {

        private final PrefixLogger L = new PrefixLogger(TAG + "-Disabled");

        @Override
        void poll(long elapsedMs) {
            // Clears the rider list on every tick while disabled, so stale riders are dropped
            // after logout or when tracking is turned off; no change broadcast is sent here.
            synchronized (mNearbyRiders) {
                mNearbyRiders.riders.clear();
            }
            // Both a cloud login and the live-tracking setting are needed before leaving the
            // disabled state.
            if (mShareSiteDataStore.getCloudId() != null && StdCfgManager.getInstance().isLiveTrackingEnabled()) {
                L.v("onPoll enabled");
                mState = new EnabledState();
            }
        }
    }


    @NonNull
    private final ShareSiteDataStore.SiteChangeReceiver mAuthListener = new ShareSiteDataStore.SiteChangeReceiver() {
        @Override
        protected void onSiteRemoved(@NonNull ShareSite auth) {
            // Only the vendor cloud site matters; on its removal the list is emptied and observers
            // are told while the lock is still held.
            if (auth.isVendorCloud()) {
                L.debug("<< ShareSiteDataStore onAuthDel", auth);
                synchronized (mNearbyRiders) {
                    mNearbyRiders.riders.clear();
                    NearbyRidersReceiver.broadcastNearbyRidersChanged(getAppContext());
                }
            }
        }

        @Override
        protected void onSiteUpdated(@NonNull ShareSite auth) {
            if (auth.isVendorCloud()) {
                L.debug("<< ShareSiteDataStore onAuthSet", auth);
                // A new or updated vendor cloud login refreshes the list at once instead of
                // waiting for the next 30th tick.
                requestNearbyRiders();
            }
        }
    };


    /**
     * Holds the rider map, keyed by user id, and the busy flag; the instance is also the lock that
     * guards both.
     */
    private static class NearbyRiderStore {
        /**
         * True while a nearby search is outstanding, so overlapping searches are refused.
         */
        boolean busy;
        @SuppressLint("UseSparseArrays")
        @NonNull
        final Map<Integer, CloudLiveTrackRider> riders = new HashMap<>();
    }

    @NonNull
    private final NearbyRiderStore mNearbyRiders = new NearbyRiderStore();

    /**
     * Next rank for a rider seen for the first time; it only increases, so ranks follow the order
     * in which riders first appeared.
     */
    private int mNextSequence = 0;

    @NonNull
    private final ShareSiteDataStore mShareSiteDataStore;

    /**
     * Starts disabled; the first tick moves to enabled if the user is already logged in with
     * tracking on.
     */
    @NonNull
    private PollState mState = new DisabledState();

    public LiveTrackNearbyRiderManager(@NonNull Context appContext) {
        super(appContext);
        mShareSiteDataStore = new ShareSiteDataStore(appContext);
    }

    /**
     * Login and location are read before the busy flag is taken, so a missing one returns without
     * leaving the flag set.
     */
    private void requestNearbyRiders() {
        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            L.v("checkPullNearbyRidersPhase1 no cloud id");
            return;
        }

        Location location = StdLocationManager.getInstance().getLocation();
        if (location == null) {
            L.v("checkPullNearbyRidersPhase1 no location");
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        synchronized (mNearbyRiders) {
            if (mNearbyRiders.busy) {
                L.warn("checkPullNearbyRidersPhase1 busy");
                return;
            }
            // Test and set happen in one locked block, so two callers cannot both start a search.
            mNearbyRiders.busy = true;
        }

        L.debug(">> CloudLiveTrackRider sendGetNearby in checkPullNearbyRidersPhase1");
        // Searches with a radius argument of 100000 around the current latitude and longitude.
        CloudLiveTrackRider.searchNearby(cloudId, latitude, longitude, 100000,
                new CloudJsonObject.CloudObjectCallback<CloudLiveTrackRider>() {

                    @Override
                    public void onSuccess(@NonNull NetResult result, @NonNull SafeList<CloudLiveTrackRider> riders) {
                        L.debugOrError(result.isSuccessful(), "<< CloudLiveTrackRider onComplete in checkPullNearbyRidersPhase1", result, riders.size());
                        // The busy flag is cleared whether or not the search succeeded, but only a
                        // successful result changes the list.
                        if (result.isSuccessful()) mergeNearbyRiders(riders);
                        synchronized (mNearbyRiders) {
                            mNearbyRiders.busy = false;
                        }
                    }
                });
    }

    private void mergeNearbyRiders(@NonNull List<CloudLiveTrackRider> incomingRiders) {
        L.debug("checkPullNearbyRidersPhase2", incomingRiders.size(), "riders on server");

        synchronized (mNearbyRiders) {
            // Starts as a copy of the current map; every rider still reported by the server is
            // removed from it, so what remains are riders that dropped off and must be deleted.
            Map<Integer, CloudLiveTrackRider> incomingMap = new HashMap<>(mNearbyRiders.riders);

            for (CloudLiveTrackRider incomingRider : incomingRiders) {
                int userId = incomingRider.getUserId();
                CloudLiveTrackRider existingRider = mNearbyRiders.riders.get(userId);
                // For example, with riders 1 and 2 stored and the server returning 2 and 3: 3 is
                // added with the next rank, 2 keeps its existing entry and rank, and 1 stays in
                // the copy and is removed, leaving 2 and 3.
                if (existingRider == null) {
                    incomingRider.setRank(mNextSequence++);
                    mNearbyRiders.riders.put(userId, incomingRider);
                } else {
                    incomingMap.remove(userId);
                }
            }

            for (Map.Entry<Integer, CloudLiveTrackRider> entry : incomingMap.entrySet()) {
                CloudLiveTrackRider riderToDelete = entry.getValue();
                int userId = riderToDelete.getUserId();
                mNearbyRiders.riders.remove(userId);
            }
        }

        // Broadcast after every successful merge, even when nothing changed.
        NearbyRidersReceiver.broadcastNearbyRidersChanged(getAppContext());
    }

    //
    // StdManager
    //

    /**
     * @return the singleton instance
     */
    @NonNull
    public synchronized static LiveTrackNearbyRiderManager getInstance() {
        if (sInstance == null) {
            // Fetched lazily from the app's manager registry; the method is synchronized, so
            // concurrent first calls see one lookup.
            sInstance = StdApp.getManager(LiveTrackNearbyRiderManager.class);
        }
        return sInstance;
    }

    @Override
    public void onTimeTick(long tick) {
        mState.tick(tick);

        // Every tick advances the state machine, but a search is triggered only on ticks divisible
        // by 30, whatever the current state.
        if (tick % 30 == 0) {
            requestNearbyRiders();
        }
    }

    @Override
    public @CallSuper
    void onStart3() {
        L.debug("onStart");
        Context context = getAppContext();

        mAuthListener.attach(context);
    }

    @Override
    public @CallSuper
    void onStop() {
        L.debug("onStop");

        mAuthListener.detach();
    }

    @Override
    protected @NonNull
    String getLogTag() {
        return TAG;
    }

    @NonNull
    public List<CloudLiveTrackRider> getNearbyRiders() {
        synchronized (mNearbyRiders) {
            // Builds a new list from the map values while holding the lock; its order follows the
            // map, not the rank.
            return new SafeList<>(mNearbyRiders.riders.values());
        }
    }

    @Nullable
    private WorkoutId getActiveWorkout() {
        // A workout from the ELEMNT source wins; a local workout is used only when none is found.
        WorkoutId workoutId = WorkoutLiveStateManager.getInstance().findWorkoutBySource(WorkoutLiveStateManager.WorkoutSource.ELEMNT);
        if (workoutId != null) return workoutId;
        return WorkoutLiveStateManager.getInstance().findWorkoutBySource(WorkoutLiveStateManager.WorkoutSource.LOCAL);
    }

    /**
     * Send this when the nearby riders changes.
     */
    public static class NearbyRidersReceiver extends BroadcastSender {

        /**
         * The broadcast action is this tag plus a suffix; only the enclosing class can send it,
         * because the sending method is private.
         */
        private static final String TAG = "StdLiveTrackNearbyRiderManager";

        private static final String NEARBY_RIDERS_CHANGED_ACTION = TAG + "NEARBY_RIDERS_CHANGED";

        private static void broadcastNearbyRidersChanged(@NonNull Context context) {
            sendIntent(context, new Intent(NEARBY_RIDERS_CHANGED_ACTION));
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {

                case NEARBY_RIDERS_CHANGED_ACTION:
                    onNearbyRidersChanged();
                    break;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(NEARBY_RIDERS_CHANGED_ACTION);
        }

        /**
         * Empty hook; subclasses override it to re-read getNearbyRiders.
         */
        protected void onNearbyRidersChanged() {
        }
    }
}
