/*
 * Hosts a Mapbox map with its own loading spinner and "go to my location" button, and mirrors the
 * host's lifecycle calls through a four-state machine so that each MapView lifecycle step reaches
 * super once and in order. While started, three broadcast receivers (selected route, live workout
 * state, workout transfers) ask the object manager to refresh what it draws. The object manager's
 * events come back here to drive the spinner, the host callbacks and handler-coalesced camera
 * refreshes. The map arrives asynchronously after onCreate: mapboxMap is null until then, work can
 * be queued with runWhenMapReady, and the setters that need the map refuse to run without it. When
 * a BitmapSink is set, the view stays invisible and renders debounced snapshots instead of showing
 * the map.
 */
package com.ralrevio.support.map;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralrevio.boltcompanion.R;
import app.geo.StdLocationManager;
import app.routes2.StdRouteManager;
import app.route.sync.RouteImpl;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;
import app.fit.session.WorkoutTransferStateManager;
import app.util.DisplayUtils;
import app.log.Log2;
import app.env.NamedHandler;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.support.managers.LifecycleListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * - Monitors WorkoutLiveStateManager and refreshes the live workout on the map
 * - Monitors StdRouteManager and refreshes the selected route on the map
 *
 */
public class StdMapView extends MapView implements LifecycleListener {

    /**
     * putConfigInIntent stores the whole config Bundle as an intent extra under this key, and
     * getBundleFromIntent reads it back with the same key.
     */
    private static final String BUNDLE_KEY = "bundle";

    /**
     * Each key inside the config Bundle is written by buildConfigBundle and read by configure, so
     * a key changed in one place must change in both.
     */
    private static final String SHOW_SELECTED_ROUTE_KEY = "showSelectedRoute";
    private static final String SHOW_LIVE_WORKOUT_KEY = "showLiveWorkout";
    private static final String SHOW_GO_TO_BUTTON_KEY = "showGoToButton";
    private static final String SHOW_USER_KEY = "setShowUser";
    @NonNull
    private static final String SESSION_INDEX_KEY = "sessionIndex";
    private static final String GESTURES_ENABLED_KEY = "setGesturesEnabled";
    @NonNull
    private static final String SHOW_MARKERS_KEY = "showMarkers";
    private static final String STD_WORKOUT_ID_KEY = "stdWorkoutId";
    private static final String CRUX_ROUTE_ID_KEY = "cruxRouteId";
    @NonNull
    private static final String OVERLAY_WORKOUT_KEY = "overlayWorkout";

    /**
     * The object manager's onRouteFailed invokes this listener with the route name and its cache
     * flag.
     */
    public interface PathAddedListener {
        void onPathAdded(@NonNull String pathName,
                         boolean isCached);
    }

    /**
     * buildBitmapNow delivers map snapshots here; setting a sink through setBitmapFactoryMode puts
     * the view into bitmap mode.
     */
    public interface BitmapSink {
        void onBitmapReady(@NonNull Bitmap bitmap);
    }

    /**
     * Host hooks where only onMapReady must be implemented. onPolylineAdded and onPathUpdated are
     * forwarded from the object manager, and onMapClick from the map's click listener. onMapReady
     * runs once the map arrives, or at once from setCallbacks if the map is already ready.
     */
    public abstract static class MapCallbacks {

        public void onPolylineAdded(@NonNull String pathName,
                                    @NonNull PolylineOptions polyline) {
        }

        public void onPathUpdated(@NonNull String pathName,
                                  @NonNull RouteImpl path) {
        }

        public void onMapClick(@NonNull LatLng latlng) {
        }

        public abstract void onMapReady(@NonNull StdMapView stdMapView);

    }

    /**
     * This default means the callbacks field is never null, so forwarding needs no null checks
     * before setCallbacks is called.
     */
    @NonNull
    private final static MapCallbacks NO_OP_CALLBACK = new MapCallbacks() {
        @Override
        public void onMapReady(@NonNull StdMapView stdMapView) {
        }
    };

    /**
     * Records how far the MapView lifecycle has been passed to super, in the order DESTROYED,
     * CREATED, STARTED, RESUMED. The lifecycle overrides use it to ignore repeated calls and to
     * replay any skipped steps.
     */
    private enum ViewState {DESTROYED, CREATED, STARTED, RESUMED}

    @Nullable
    private ProgressBar progressBar;

    @Nullable
    private FloatingActionButton goToButton;

    @Nullable
    private BitmapSink bitmapSink;

    @Nullable
    private PathAddedListener pathAddedListener;

    /**
     * Set in the getMapAsync callback and cleared by releaseMap; a non-null value is the "map
     * ready" test used throughout.
     */
    @Nullable
    private MapboxMap mapboxMap;

    /**
     * Holds the names of tasks the object manager reports as running, and the spinner shows while
     * the set is non-empty. Because it is a set, a name started twice counts once.
     */
    @NonNull
    private final Set<String> pendingRequests = new HashSet<>();

    /**
     * Holds actions queued by runWhenMapReady before the map existed; they run in insertion order
     * and are cleared inside onMapReady.
     */
    @NonNull
    private final List<Runnable> pendingActions = new ArrayList<>();

    /**
     * Coalesces camera and object refreshes and delays snapshots; the refreshes are posted with no
     * delay.
     */
    @NonNull
    private final NamedHandler handler = new NamedHandler("StdMapView");

    /**
     * scheduleCameraRefresh posts this when markers change or user display is toggled.
     */
    @NonNull
    private final Runnable refreshCameraRunnable = new Runnable() {
        @Override
        public void run() {
            cameraManager.onObjectsAddRemoved();
        }
    };

    /**
     * scheduleObjectRefresh posts this when the user marker moves.
     */
    @NonNull
    private final Runnable refreshObjectsRunnable = new Runnable() {
        @Override
        public void run() {
            cameraManager.onObjectsUpdated();
        }
    };

    @NonNull
    private ViewState viewState = ViewState.DESTROYED;

    @NonNull
    private MapCallbacks callbacks = NO_OP_CALLBACK;

    /**
     * The camera manager reads the location, map and object manager through these overrides. It
     * therefore sees mapboxMap as it is at call time, which is null before the map is ready and
     * after release.
     */
    @NonNull
    private final StdMapViewCameraManager cameraManager = new StdMapViewCameraManager() {
        @Nullable
        @Override
        protected LatLng getCurrentLocation() {
            return StdMapView.this.getLocation();
        }

        @Nullable
        @Override
        protected MapboxMap getMapboxMap() {
            return mapboxMap;
        }

        @NonNull
        @Override
        protected StdMapViewObjectManager getOverlayProvider() {
            return objectManager;
        }
    };

    /**
     * setLogTag replaces this with a "StdMapView-" prefix; logs written before that call use this
     * default.
     */
    @NonNull
    private String logTag = "StdMapView";

    /**
     * Routes the object manager's events back into the view. Task start and end drive the spinner,
     * marker changes and user moves schedule camera or object refreshes, polylines and loaded
     * routes go to the host callbacks, and route failures go to pathAddedListener.
     */
    @NonNull
    private final StdMapViewObjectManager objectManager = new StdMapViewObjectManager() {
        @Override
        protected void onRouteFailed(@NonNull String routeName,
                                     boolean fromCache) {
            if (pathAddedListener != null)
                pathAddedListener.onPathAdded(routeName, fromCache);
        }

        @Override
        protected void onMarkersChanged() {
            Log2.verbose(logTag, "<< StdMapViewObjectManager onObjectsAddRemoved");
            scheduleCameraRefresh();
        }

        @Override
        protected void onUserMarkerMoved() {
            Log2.verbose(logTag, "<< StdMapViewObjectManager onObjectsUpdated");
            scheduleObjectRefresh();
        }

        @Override
        protected void onPolylineAdded(@NonNull String routeName,
                                       @NonNull PolylineOptions polyline) {
            callbacks.onPolylineAdded(routeName, polyline);
        }

        @Override
        protected void onRouteLoaded(@NonNull String routeName,
                                     @NonNull RouteImpl path) {
            callbacks.onPathUpdated(routeName, path);
        }

        @Override
        protected void onTaskStarted(@NonNull String taskName) {
            addPendingRequest(taskName);
        }

        @Override
        protected void onTaskEnded(@NonNull String taskName) {
            removePendingRequest(taskName);
        }

        @NonNull
        @Override
        protected Context getContext() {
            return StdMapView.this.getContextNonNull();
        }

        @Nullable
        @Override
        protected LatLng getUserLatLng() {
            return StdMapView.this.getLocation();
        }

        @Nullable
        @Override
        protected MapboxMap getMapView() {
            return mapboxMap;
        }
    };

    /**
     * Attached in onStart and detached in onStop; each selected-route change asks the object
     * manager to redraw that route.
     */
    @NonNull
    private final StdRouteManager.SelectedRouteBroadcast routeManager = new StdRouteManager.SelectedRouteBroadcast() {
        @Override
        protected void onSelectedRouteChanged() {
            Log2.verbose(logTag, "<< StdRouteManager onSelectedRouteChanged");
            objectManager.refreshSelectedRoute();
        }
    };

    /**
     * Attached and detached together with the route receiver. Both a state change and a not-live
     * event call refreshLiveWorkout with false, passing the triggering event's name as the reason
     * string.
     */
    @NonNull
    private final WorkoutLiveStateManager.LiveStateReceiver liveStateManager = new WorkoutLiveStateManager.LiveStateReceiver() {

        @Override
        protected void onLiveStateChanged(@NonNull WorkoutId workoutId,
                                          @NonNull WorkoutLiveStateManager.LiveState liveState,
                                          @NonNull WorkoutLiveStateManager.WorkoutSource source) {
            Log2.verbose(logTag, "<< StdWorkoutLiveStateManager onLiveWorkoutStateChanged", workoutId);
            objectManager.refreshLiveWorkout(false, "onLiveWorkoutStateChanged");
        }

        @Override
        protected void onNotLive(@NonNull WorkoutId workoutId) {
            Log2.verbose(logTag, "<< StdWorkoutLiveStateManager onNotLive", workoutId);
            objectManager.refreshLiveWorkout(false, "onNotLive");
        }
    };

    /**
     * Decides which teardown releases the map: onDestroy when true (activity owner), onDestroyView
     * when false (fragment owner).
     */
    private boolean ownedByActivity = true;
    private boolean isSnapshotPending;

    /**
     * Every constructor runs initView, so the spinner and the go-to button exist before any other
     * method is called.
     */
    public StdMapView(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public StdMapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public StdMapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * initView runs before setLogTag here, so its "init" log line uses the default tag.
     */
    public StdMapView(@NonNull Context context,
                      boolean ownedByActivity,
                      @NonNull String logTag,
                      @NonNull MapCallbacks mapCallbacks) {
        super(context);
        initView(context, null, 0);
        setLogTag(logTag);
        setCallbacks(ownedByActivity, mapCallbacks);
    }

    /**
     * @param ownedByActivity true if this StdMapView is owned by the activity, not by the fragment.
     */
    public void setCallbacks(boolean ownedByActivity,
                             @NonNull MapCallbacks callbacks) {
        // Stores both the callbacks and the ownership flag. If the map is already ready,
        // onMapReady is called at once; otherwise the getMapAsync callback in onCreate calls it
        // later.
        this.callbacks = callbacks;
        setIsOwnedByActivity(ownedByActivity);
        if (mapboxMap != null) {
            // If we are called after onMapReady() then call callbacks.onMapReady() directly.
            callbacks.onMapReady(this);
        }
    }

    public boolean isBitmapSinkSet() {
        return bitmapSink != null;
    }

    /**
     * Tells the camera manager whether the user location is shown and how many polylines exist,
     * and the camera manager picks the target from those. The go-to button's click listener calls
     * this.
     */
    public void goToMyLocation() {
        final boolean shouldFollowLocation = objectManager.isUserLocationEnabled();
        final int polylineCount = objectManager.polylineCount();
        cameraManager.onGoToClicked(shouldFollowLocation, polylineCount);
    }

    /**
     * Subclasses may override this; by default it forwards every map click to the host callbacks.
     */
    protected void onMapClicked(@NonNull LatLng latLng) {
        callbacks.onMapClick(latLng);
    }

    @NonNull
    private Context getContextNonNull() {
        return getContext();
    }

    /**
     * First try getting the location of the primary live workout.
     * If none is found then get the last location from StdLocationManager.
     *
     * @return the location or null.
     */
    @Nullable
    private LatLng getLocation() {
        // Prefers the primary live workout's position, so the camera tracks the workout rather
        // than the phone whenever both are known.
        final WorkoutLiveStateManager liveStateManager = WorkoutLiveStateManager.getInstance();
        final WorkoutId primaryWorkout = liveStateManager.findPrimaryWorkout();
        // A primary workout without a location falls back to StdLocationManager. Altitude is carried
        // into the LatLng.
        if (primaryWorkout != null) {
            final LatLng location = liveStateManager.getLocation(primaryWorkout);
            if (location != null) {
                return location;
            }
        }

        Location location = StdLocationManager.getInstance().getLocation();
        if (location == null) {
            return null;
        } else {
            return new LatLng(location.getLatitude(), location.getLongitude(), location.getAltitude());
        }
    }

    /**
     * Does nothing until the map is ready. In map mode every call polls the object manager; in
     * bitmap mode only every tenth call does.
     */
    public void onMapMoved() {
        if (mapboxMap == null) return;

        // The counter is incremented before the test, so with a sink set the calls numbered 10,
        // 20, 30 and so on poll, while calls 1 to 9 do not.
        ++moveCount;
        if (bitmapSink == null || moveCount % 10 == 0) {
            // Report back every 10th message when generating a bitmap
            // Report back ALWAYS when in mapView mode
            objectManager.onPoll();
        }
    }

    /**
     * Counts onMapMoved calls for throttling in bitmap mode; nothing resets it.
     */
    private int moveCount = 0;

    /**
     * Runs the action synchronously when the map exists. Otherwise it is queued and runs after
     * callbacks.onMapReady in the next map-ready callback. After releaseMap, actions queue again
     * until a new map arrives.
     */
    public void runWhenMapReady(@NonNull Runnable runnable) {
        if (mapboxMap != null) {
            runnable.run();
        } else {
            pendingActions.add(runnable);
        }
    }

    /**
     * Tears down from whatever state was reached by replaying the missing super calls in order
     * through case fall-through. From RESUMED it calls onPause, onStop and then onDestroy. It
     * clears mapboxMap, so later setters refuse to run, and a second call finds DESTROYED and only
     * logs.
     */
    private void releaseMap() {
        switch (viewState) {

            case DESTROYED:
                Log2.error(logTag, "onPause unexpected state", viewState);
                break;

            case RESUMED:
                Log2.error(logTag, "onDestroyMe forgot to call onPause");
                super.onPause();
                // fall through

            case STARTED:
                Log2.error(logTag, "onDestroyMe forgot to call onStop");
                super.onStop();
                // fall through

            case CREATED:
                super.onDestroy();
                viewState = ViewState.DESTROYED;
                mapboxMap = null;
                break;
        }
    }

    /**
     * Runs whenever the camera goes idle. The view starts INVISIBLE, so in map mode the first idle
     * reveals it only after the camera has settled. In bitmap mode the view stays hidden and a
     * snapshot is scheduled instead.
     */
    private void onCameraMoveComplete() {
        if (mapboxMap == null) {
            Log2.error(logTag, "onMapCameraMoveComplete no map");
            return;
        }
        if (bitmapSink == null) {
            Log2.verbose(logTag, "onMapCameraMoveComplete set VISIBLE");
            setVisibility(VISIBLE);
        } else {
            Log2.verbose(logTag, "onMapCameraMoveComplete creating bitmap (soon)");
            scheduleBitmapBuild();
        }
    }

    /**
     * Wraps the Bundle from buildConfigBundle under BUNDLE_KEY, so configureFromIntent on the
     * receiving side can read it back.
     */
    public static void putConfigInIntent(@NonNull Intent intent,
                                         boolean showSelectedRoute,
                                         boolean showLiveWorkout,
                                         boolean isShowUser,
                                         boolean showGoToButton,
                                         boolean isGesturesEnabled,
                                         boolean isShowMarkers,
                                         @Nullable WorkoutId stdWorkoutId,
                                         int initialSessionIndex,
                                         @Nullable CruxRouteId routeId,
                                         boolean isOverlayWorkout) {
        intent.putExtra(BUNDLE_KEY, buildConfigBundle(showSelectedRoute, showLiveWorkout, isShowUser, showGoToButton,
                isGesturesEnabled, isShowMarkers, stdWorkoutId, initialSessionIndex, routeId, isOverlayWorkout));
    }

    /**
     * The session index is stored only together with a workout id, and each id writes itself under
     * its own key. Null ids leave their keys absent, so configure then reads them as null.
     */
    @NonNull
    public static Bundle buildConfigBundle(boolean showSelectedRoute,
                                           boolean showLiveWorkout,
                                           boolean isShowUser,
                                           boolean showGoToButton,
                                           boolean isGesturesEnabled,
                                           boolean isShowMarkers,
                                           @Nullable WorkoutId stdWorkoutId,
                                           int initialSessionIndex,
                                           @Nullable CruxRouteId routeId,
                                           boolean isOverlayWorkout) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_SELECTED_ROUTE_KEY, showSelectedRoute);
        bundle.putBoolean(SHOW_LIVE_WORKOUT_KEY, showLiveWorkout);
        bundle.putBoolean(SHOW_GO_TO_BUTTON_KEY, showGoToButton);
        bundle.putBoolean(SHOW_USER_KEY, isShowUser);
        bundle.putBoolean(GESTURES_ENABLED_KEY, isGesturesEnabled);
        bundle.putBoolean(SHOW_MARKERS_KEY, isShowMarkers);
        bundle.putBoolean(OVERLAY_WORKOUT_KEY, isOverlayWorkout);
        if (stdWorkoutId != null) {
            stdWorkoutId.saveToBundle(bundle, STD_WORKOUT_ID_KEY);
            bundle.putInt(SESSION_INDEX_KEY, initialSessionIndex);
        }
        if (routeId != null) {
            routeId.populateBundle(bundle, CRUX_ROUTE_ID_KEY);
        }
        return bundle;
    }

    /**
     * Removing before posting collapses a burst into a single run on the next handler turn. For
     * example, three marker changes handled in one message produce one onObjectsAddRemoved call.
     */
    private void scheduleCameraRefresh() {
        handler.removeCallbacks(refreshCameraRunnable);
        handler.post(refreshCameraRunnable);
    }

    private void scheduleObjectRefresh() {
        handler.removeCallbacks(refreshObjectsRunnable);
        handler.post(refreshObjectsRunnable);
    }

    /**
     * Visibility is recomputed from the set rather than toggled. For example, starting "a" twice
     * and ending it once hides the spinner, because the set holds "a" only once.
     */
    private void addPendingRequest(@NonNull String taskName) {
        pendingRequests.add(taskName);
        if (progressBar != null) {
            progressBar.setVisibility(pendingRequests.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private void removePendingRequest(@NonNull String taskName) {
        pendingRequests.remove(taskName);
        if (progressBar != null) {
            progressBar.setVisibility(pendingRequests.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Logs a warning and does nothing if the button is missing. Otherwise it uses the
     * FloatingActionButton show and hide methods instead of setVisibility.
     */
    public void setGoToButtonVisible(boolean visible) {
        Log2.verbose(logTag, "showGoToButton", visible);
        if (goToButton == null) {
            Log2.warn(logTag, "showGoToButton mGoToMyLocationButton is null");
            return;
        }

        if (visible) {
            goToButton.show();
        } else {
            goToButton.hide();
        }
    }

    public void setGoToButtonMargins(int left, int top, int right, int bottom) {
        if (goToButton == null) {
            Log2.warn(logTag, "setGoToButtonMargins mGoToMyLocationButton is null");
            return;
        }

        // The cast relies on the FrameLayout params that initView installs.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) goToButton.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        params.setMargins(left, top, right, bottom);
        // Gravity is reapplied so the margins always measure from the bottom-end corner.
        params.gravity = Gravity.BOTTOM | Gravity.END;
        goToButton.setLayoutParams(params);
    }

    /**
     * Returns this so the call can be chained.
     */
    @NonNull
    public StdMapView setLogTag(@NonNull String logTag) {
        this.logTag = "StdMapView-" + logTag;
        return this;
    }

    @NonNull
    public StdMapViewCameraManager getCameraManager() {
        return cameraManager;
    }

    @NonNull
    public StdMapViewObjectManager getObjectManager() {
        return objectManager;
    }

    /**
     * @param savedInstanceState If the fragment is re-created from a previous saved state (which may be null if no previous state).
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.verbose(logTag, "onCreate");
        // Only DESTROYED passes onCreate to super; a repeated onCreate logs an error but still
        // falls through to request the map below.
        switch (viewState) {
            case DESTROYED:
                super.onCreate(savedInstanceState);
                viewState = ViewState.CREATED;
                break;
            case CREATED:
            case STARTED:
            case RESUMED:
                Log2.error(logTag, "onCreate unexpected state", viewState);
                break;
        }

        Log2.verbose(logTag, ">> MapView getMapAsync in onCreate");
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                Log2.verbose(logTag, "<< MapView onMapReady in onCreate");
                // The map is stored first so that callbacks.onMapReady and the queued actions find
                // it non-null and the map-dependent setters work.
                StdMapView.this.mapboxMap = mapboxMap;

                final UiSettings uiSettings = mapboxMap.getUiSettings();
                // The Mapbox logo and the attribution are hidden in the map's own UI settings.
                uiSettings.setLogoEnabled(false);
                uiSettings.setAttributionEnabled(false);
                mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11");

                mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public boolean onMapClick(@NonNull LatLng latLng) {
                        onMapClicked(latLng);
                        // Returning true marks the click as consumed after it has been forwarded
                        // to the host.
                        return true;
                    }
                });
                mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {
                    @Override
                    public void onMoveBegin(@NonNull com.mapbox.android.gestures.MoveGestureDetector detector) {
                        // Only the start of a drag is reported; the camera manager gets one
                        // onMapScroll call per gesture.
                        cameraManager.onMapScroll();
                    }

                    @Override
                    public void onMove(@NonNull com.mapbox.android.gestures.MoveGestureDetector detector) {

                    }

                    @Override
                    public void onMoveEnd(@NonNull com.mapbox.android.gestures.MoveGestureDetector detector) {

                    }
                });
                mapboxMap.addOnCameraIdleListener(new MapboxMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        onCameraMoveComplete();
                    }
                });

                // The host's onMapReady runs before the queued actions, so host setup comes first.
                callbacks.onMapReady(StdMapView.this);

                // Actions run in the order they were queued. If one calls runWhenMapReady, the map
                // is already set, so that action runs inline and is not added to the list while it
                // is being iterated. The list is cleared only after the loop.
                for (Runnable pendingAction : pendingActions) {
                    pendingAction.run();
                }
                pendingActions.clear();
            }
        });

        // The user marker icon is set during onCreate itself, without waiting for the map.
        objectManager.setUserMarkerIcon(getContextNonNull());
    }

    @Override
    public void onDestroy() {
        // Acts only for activity-owned views; fragment-owned views release the map in
        // onDestroyView instead.
        if (ownedByActivity) {
            Log2.verbose(logTag, "onDestroy");
            releaseMap();
            Log2.verbose(logTag, "onDestroy done");
        }
    }

    @Override
    public void onDestroyView() {
        if (!ownedByActivity) {
            Log2.verbose(logTag, "onDestroyView");
            releaseMap();
            Log2.verbose(logTag, "onDestroyView done");
        }
    }

    @Override
    public void onLowMemory() {
        // Forwards low-memory events to MapView only while a map exists.
        if (mapboxMap == null) {
            Log2.warn(logTag, "onLowMemory no map");
            return;
        }
        Log2.verbose(logTag, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onPause() {
        Log2.verbose(logTag, "onPause");
        // Only RESUMED passes to super, moving the state back to STARTED; any other state just
        // logs.
        switch (viewState) {

            case DESTROYED:
            case CREATED:
            case STARTED:
                Log2.error(logTag, "onPause unexpected state", viewState);
                break;

            case RESUMED:
                super.onPause();
                viewState = ViewState.STARTED;
                break;
        }
    }

    @Override
    public void onResume() {
        Log2.verbose(logTag, "onResume");
        // Replays skipped steps through case fall-through. From DESTROYED it calls
        // super.onCreate(null), super.onStart and super.onResume, ending in RESUMED. That path
        // calls the super methods directly, not this class's onCreate.
        switch (viewState) {

            case DESTROYED:
                Log2.warn(logTag, "onResume forgot to call onCreate()");
                super.onCreate(null);

            case CREATED:
                Log2.warn(logTag, "onResume forgot to call onStart()");
                super.onStart();

            case STARTED:
                super.onResume();
                viewState = ViewState.RESUMED;
                break;

            case RESUMED:
                Log2.error(logTag, "onCreate unexpected state", viewState);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log2.verbose(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Log2.verbose(logTag, "onStart");
        // From DESTROYED it falls through to also call super.onCreate(null) before starting. A
        // repeated onStart only logs.
        switch (viewState) {
            case DESTROYED:
                Log2.warn(logTag, "onStart forgot to call onCreate()");
                super.onCreate(null);

            case CREATED:
                super.onStart();
                viewState = ViewState.STARTED;
                break;

            case STARTED:
            case RESUMED:
                Log2.error(logTag, "onCreate unexpected state", viewState);
                break;
        }

        Context context = getContextNonNull();
        // The receivers are attached on every call, whatever the state was, and onStop detaches
        // them.
        routeManager.attach(context);
        liveStateManager.attach(context);
        transferStateManager.attach(context);
    }

    @Override
    public void onStop() {
        Log2.verbose(logTag, "onStop");
        // From RESUMED it pauses first and then stops; either path ends in CREATED.
        switch (viewState) {
            case DESTROYED:
            case CREATED:
                Log2.error(logTag, "onPause unexpected state", viewState);
                break;

            case RESUMED:
                Log2.error(logTag, "onStop forgot to call onPause");
                super.onPause();
                // fall through

            case STARTED:
                super.onStop();
                viewState = ViewState.CREATED;
                break;
        }
        // The receivers are detached even when the state check above only logged.
        routeManager.detach();
        liveStateManager.detach();
        transferStateManager.detach();
    }

    /**
     * Each setter needs the map, so before onMapReady all four report an assertion and change
     * nothing.
     */
    public void setAllGesturesEnabled(boolean isGesturesEnabled) {
        Log2.verbose(logTag, "setAllGesturesEnabled", isGesturesEnabled);
        setRotateGesturesEnabled(isGesturesEnabled);
        setTiltGesturesEnabled(isGesturesEnabled);
        setZoomGesturesEnabled(isGesturesEnabled);
        setScrollGesturesEnabled(isGesturesEnabled);
    }

    /**
     * @param bitmapSink a non-null sink to receive map snapshots.
     */
    public void setBitmapFactoryMode(@Nullable BitmapSink bitmapSink) {
        this.bitmapSink = bitmapSink;
    }

    public void setFollowCurrentLocation(boolean isFollowCurrentLocation) {
        cameraManager.setFollowCurrentLocation(isFollowCurrentLocation);
    }

    /**
     * Called with true if this StdMapViewParent is owned by an activity.
     * Called with false if this StdMapViewParent is owned by a fragment.
     * <p>
     * Default is true.
     * <p>
     * Defines when this view will self destruct.
     *
     * @param ownedByActivity true if this StdMapViewParent is owned by the activity, not by the fragment.
     */
    public void setIsOwnedByActivity(boolean ownedByActivity) {
        Log2.verbose(logTag, "setIsOwnedByActivity", ownedByActivity);
        this.ownedByActivity = ownedByActivity;
    }

    public void setPathAddedCallback(@Nullable PathAddedListener pathAddedListener) {
        this.pathAddedListener = pathAddedListener;
    }

    /**
     * The gesture setters share one pattern: without a map they report an assertion and return.
     * Otherwise they update the map's UI settings.
     */
    public void setRotateGesturesEnabled(boolean isRotateGesturesEnabled) {
        Log2.verbose(logTag, "setRotateGesturesEnabled", isRotateGesturesEnabled);
        if (mapboxMap == null) {
            Log2.reportAssertion("Call after StdMapViewParent.onMapReady()");
            return;
        }
        mapboxMap.getUiSettings().setRotateGesturesEnabled(isRotateGesturesEnabled);
    }

    public void setScrollGesturesEnabled(boolean isScrollGesturesEnabled) {
        Log2.verbose(logTag, "setScrollGesturesEnabled", isScrollGesturesEnabled);
        if (mapboxMap == null) {
            Log2.reportAssertion("Call after StdMapViewParent.onMapReady()");
            return;
        }
        mapboxMap.getUiSettings().setScrollGesturesEnabled(isScrollGesturesEnabled);
    }

    /**
     * Switches between the satellite and street style URLs; a missing map is logged as an error
     * rather than reported as an assertion.
     */
    public void setShowSatelliteView(boolean showSatelliteView) {
        if (mapboxMap == null) {
            Log2.error(logTag, "setShowSatelliteView no map");
            return;
        }
        mapboxMap.setStyle(showSatelliteView ? "mapbox://styles/mapbox/satellite-v9" : "mapbox://styles/mapbox/streets-v11");
    }

    /**
     * Updates both the camera manager's showUser field and the object manager's user-location
     * flag, then schedules a camera refresh so the framing reflects the change.
     */
    public void setShowUser(boolean showUser) {
        Log2.verbose(logTag, "setShowUser", showUser);
        if (mapboxMap == null) {
            Log2.reportAssertion("Call after StdMapViewParent.onMapReady()");
            return;
        }
        cameraManager.showUser = showUser;
        objectManager.setUserLocationEnabled(showUser);
        scheduleCameraRefresh();
    }

    public void setTiltGesturesEnabled(boolean isTiltGesturesEnabled) {
        Log2.verbose(logTag, "setTiltGesturesEnabled", isTiltGesturesEnabled);
        if (mapboxMap == null) {
            Log2.reportAssertion("Call after StdMapViewParent.onMapReady()");
            return;
        }
        mapboxMap.getUiSettings().setTiltGesturesEnabled(isTiltGesturesEnabled);
    }

    public void setZoomGesturesEnabled(boolean isZoomGesturesEnabled) {
        Log2.verbose(logTag, "setZoomGesturesEnabled", isZoomGesturesEnabled);
        if (mapboxMap == null) {
            Log2.reportAssertion("Call after StdMapViewParent.onMapReady()");
            return;
        }
        mapboxMap.getUiSettings().setZoomGesturesEnabled(isZoomGesturesEnabled);
    }

    @NonNull
    @Override
    public String toString() {
        return "StdMapView []";
    }

    /**
     * Builds the overlay children. The map view itself stays invisible until the first camera idle
     * in map mode.
     */
    private void initView(@NonNull Context context,
                          @Nullable AttributeSet attrs,
                          int defStyleAttr) {
        Log2.verbose(logTag, "init");

        setVisibility(INVISIBLE);

        {
            // The indeterminate spinner is centred and starts GONE, and it appears only while
            // pendingRequests is non-empty.
            this.progressBar = new ProgressBar(context);
            this.progressBar.setIndeterminate(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            this.progressBar.setLayoutParams(params);
            addView(this.progressBar);
            this.progressBar.setVisibility(GONE);
        }

        goToButton = new FloatingActionButton(context);
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The go-to button sits at the bottom-end with 24 dp right and 50 dp bottom margins,
            // and it starts hidden until setGoToButtonVisible(true).
            params.setMargins(0, 0, DisplayUtils.dpToPx(context, 24), DisplayUtils.dpToPx(context, 50));
            params.gravity = Gravity.BOTTOM | Gravity.END;
            goToButton.setLayoutParams(params);
            goToButton.setImageResource(R.drawable.ic_location_searching_white_48px);
            goToButton.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.gray1)));
            goToButton.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
            addView(goToButton);
            goToButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToMyLocation();
                }
            });
            goToButton.hide();
        }
    }

    /**
     * An intent without the extra yields an empty Bundle. In that case every flag is false, the
     * index is -1 and both ids are null, so the button is hidden, gestures are disabled and
     * nothing is added.
     */
    public void configureFromIntent(@NonNull Intent intent) {
        final Bundle bundle = getBundleFromIntent(intent);
        configure(bundle);
    }

    /**
     * Absent keys default to false, -1 or null. setShowUser and the gesture setters refuse to run
     * without the map, so this belongs after onMapReady, for example inside runWhenMapReady.
     */
    public void configure(@NonNull Bundle bundle) {
        final boolean showUser = bundle.getBoolean(SHOW_USER_KEY, false);
        final boolean showSelectedRoute = bundle.getBoolean(SHOW_SELECTED_ROUTE_KEY, false);
        final boolean showLiveWorkout = bundle.getBoolean(SHOW_LIVE_WORKOUT_KEY, false);
        final boolean showGoToButton = bundle.getBoolean(SHOW_GO_TO_BUTTON_KEY, false);
        final boolean isGesturesEnabled = bundle.getBoolean(GESTURES_ENABLED_KEY, false);
        final boolean isShowMarkers = bundle.getBoolean(SHOW_MARKERS_KEY, false);
        final WorkoutId stdWorkoutId = WorkoutId.fromBundle(bundle, STD_WORKOUT_ID_KEY);
        final int initialSessionIndex = bundle.getInt(SESSION_INDEX_KEY, -1);
        final CruxRouteId routeId = CruxRouteId.fromBundle(bundle, CRUX_ROUTE_ID_KEY);
        final boolean isOverlayWorkout = bundle.getBoolean(OVERLAY_WORKOUT_KEY, false);

        Log2.info(logTag, "configure showUser", showUser);
        Log2.info(logTag, "configure showSelectedRoute", showSelectedRoute);
        Log2.info(logTag, "configure showLiveWorkout", showLiveWorkout);
        Log2.info(logTag, "configure showGoToButton", showGoToButton);
        Log2.info(logTag, "configure setGesturesEnabled", isGesturesEnabled);
        Log2.info(logTag, "configure showMarkers", isShowMarkers);
        Log2.info(logTag, "configure stdWorkoutId", stdWorkoutId);
        Log2.info(logTag, "configure sessionIndex", initialSessionIndex);
        Log2.info(logTag, "configure cruxRouteId", routeId);
        Log2.info(logTag, "configure overlayWorkout", isOverlayWorkout);

        setShowUser(showUser);
        objectManager.setShowSelectedRoute(showSelectedRoute);
        objectManager.setShowLiveWorkout(showLiveWorkout);
        setGoToButtonVisible(showGoToButton);
        setAllGesturesEnabled(isGesturesEnabled);
        // The workout and the route are added only when their ids were present, and isShowMarkers
        // applies to both.
        if (stdWorkoutId != null) {
            objectManager.addWorkout(stdWorkoutId, initialSessionIndex, isShowMarkers, true, isOverlayWorkout);
        }
        if (routeId != null) {
            objectManager.addRoute(routeId, isShowMarkers, true);
        }
    }

    /**
     * Never returns null: a missing extra becomes a new empty Bundle.
     */
    @NonNull
    public static Bundle getBundleFromIntent(@NonNull Intent intent) {
        Bundle bundle = intent.getBundleExtra(BUNDLE_KEY);
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }

    /**
     * The snapshot is produced asynchronously. The callback checks the map again because it may
     * have been released meanwhile, and checks the sink because it may have been cleared.
     */
    private void buildBitmapNow() {
        if (mapboxMap == null) {
            Log2.error(logTag, "buildBitmapNow no map");
            return;
        }
        Log2.verbose(logTag, ">> MapBoxMap snapshot in buildBitmapNow");
        mapboxMap.snapshot(new MapboxMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(@NonNull Bitmap snapshot) {
                Log2.verbose(logTag, "<< MapBoxMap onSnapshotReady in buildBitmapNow");
                if (mapboxMap == null) {
                    return;
                }
                if (bitmapSink != null) {
                    bitmapSink.onBitmapReady(snapshot);
                }
            }
        });
    }

    /**
     * A 1000 ms debounce, where each new request restarts the delay. For example, a camera idle at
     * 0 ms and a transfer at 400 ms give one snapshot at about 1400 ms. Nothing is posted without
     * both a map and a sink.
     */
    private void scheduleBitmapBuild() {
        if (mapboxMap != null && bitmapSink != null) {
            handler.removeCallbacks(buildBitmapRunnable);
            handler.postDelayed(buildBitmapRunnable, 1000);
        }
    }

    @NonNull
    private final Runnable buildBitmapRunnable = new Runnable() {
        @Override
        public void run() {
            buildBitmapNow();
        }
    };

    /**
     * After each transfer part, the live workout is refreshed with true as the first argument. The
     * snapshot is skipped only when the live workout is not shown and the transferred workout is
     * the primary live one; otherwise a debounced snapshot is scheduled.
     */
    @NonNull
    private final WorkoutTransferStateManager.TransferStateReceiver transferStateManager = new WorkoutTransferStateManager.TransferStateReceiver() {
        @Override
        protected void onTransferPartComplete(@NonNull WorkoutId workoutId,
                                              boolean isEntireWorkout,
                                              @NonNull String exportKey,
                                              int partIndex) {
            Log2.verbose(logTag, "<< StdWorkoutTransferStateManager onTransferPartComplete", workoutId,
                    "isComplete=" + isEntireWorkout);

            objectManager.refreshLiveWorkout(true, "onTransferPartComplete");

            if (!objectManager.isLiveWorkoutShown() && workoutId.equals(WorkoutLiveStateManager.getInstance().findPrimaryWorkout())) {
                return;
            }
            scheduleBitmapBuild();
        }
    };
}
