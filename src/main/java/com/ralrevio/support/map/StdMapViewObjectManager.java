/*
 * Keeps Mapbox markers and polylines in step with a desired state held in this class. The desired
 * state is a list of marker wrappers flagged as wanted or unwanted and a key-to-PolylineOptions
 * map. Callers add or hide entries, then syncMarkers and syncPolylines compare that state with
 * what is on the map, add or remove the difference, and report changes through abstract callbacks.
 * Subclasses supply the context, the map (null until it is ready) and the user location. Routes,
 * live workouts and FIT workouts are loaded asynchronously into MapPath objects and drawn through
 * addStdMapPath, with start and end markers keyed "<key>-0" and "<key>-1".
 */
package com.ralrevio.support.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.util.TimedAsyncTask;
import app.log.Log2;
import app.log.LogFormat;
import com.ralrevio.boltcompanion.R;
import app.geo.PolylineCodec;
import app.routes2.BuildRouteTask;
import app.routes2.CrumbTrail;
import app.routes2.StdRouteManager;
import app.route.sync.ParseRoute;
import app.route.sync.RouteImpl;
import app.config2.FileManager;
import app.fit.session.FitFile;
import app.fit.session.StdPeriodDao;
import app.fit.session.StdSessionManager;
import app.fit.session.StdSessionWorkout;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.ralrevio.crux.fit.CruxFitParser;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("Convert2Lambda")
public abstract class StdMapViewObjectManager {

    /**
     * Fixed keys for the live workout, the user marker and the selected route; they share one key
     * space with route keys built by routeKey and keys passed in by callers.
     */
    private final static String CURRENT_WORKOUT_KEY = "#CurrentWorkout#";
    private final static String USER_MARKER_KEY = "#UserMarker#";
    private final static String SELECTED_ROUTE_KEY = "#SelectedRoute#";

    @NonNull private static final String TAG = "StdMapViewObjectManager";

    /**
     * Cached master path for the workout last loaded with showWorkout set, plus its swim flag;
     * doInBackground and onComplete in addWorkoutAsync read and write it only inside synchronized
     * blocks on this object.
     */
    private static class WorkoutState {

        /**
         * Path built from the whole FIT file; it is null until a build succeeds, and a null build
         * is retried on the next call.
         */
        @Nullable private MapPath stdMapPath;
        /**
         * The FIT file that stdMapPath was built from.
         */
        @Nullable private String stdMapPathFile;
        /**
         * Single-element array holding whether the last queried session is a swim; onComplete
         * reads it to pick the session path colour.
         */
        @NonNull private final boolean[] swimFlags = new boolean[]{false};

        private WorkoutState() {
        }

    }

    @NonNull
    private final WorkoutState workoutState = new WorkoutState();

    /**
     * One wrapper reused for the user location; it enters the markers list through addMarker and
     * leaves it whenever a sync finds it unwanted.
     */
    @NonNull
    private final StdMapViewMarker userMarker = new StdMapViewMarker(USER_MARKER_KEY, new MarkerOptions());

    /**
     * Desired markers; an entry stays here until a sync finds it unwanted, and only then is it
     * removed from the list and the map.
     */
    @NonNull
    private final List<StdMapViewMarker> markers = new ArrayList<>();

    /**
     * Desired polylines by key; put with an existing key replaces the entry, and syncPolylines
     * treats anything on the map that is not in here as unwanted.
     */
    @NonNull
    private final Map<String, PolylineOptions> polylines = new HashMap<>();

    private boolean showSelectedRoute;

    private boolean showLiveWorkout;

    private boolean userLocationEnabled;

    StdMapViewObjectManager() {
    }

    /*
     * Abstract
     */

    @NonNull
    protected abstract Context getContext();

    /**
     * Null until the map is ready; every sync method returns early on null, so state changes made
     * before then reach the map on the first later sync.
     */
    @Nullable
    protected abstract MapboxMap getMapView();

    @Nullable
    protected abstract LatLng getUserLatLng();

    protected abstract void onRouteLoaded(@NonNull String routeKey, @NonNull RouteImpl routeImpl);

    protected abstract void onMarkersChanged();

    protected abstract void onUserMarkerMoved();

    protected abstract void onPolylineAdded(@NonNull String key, @NonNull PolylineOptions polylineOptions);

    protected abstract void onTaskStarted(@NonNull String key);

    protected abstract void onTaskEnded(@NonNull String key);

    protected abstract void onRouteFailed(@NonNull String key, boolean isNavigating);

    /**
     * @param key       the marker id
     * @param iconResId must be R.drawable.xxxx
     */
    @NonNull
    static StdMapViewMarker createMarker(@NonNull Context ctx, @NonNull String key, @DrawableRes int iconResId, @Nullable LatLng locationLatLng,
                                         @Nullable String text) {
        // The icon is required; position and title are set only when given, so a null location
        // leaves the marker without a position.
        Icon icon = IconFactory.getInstance(ctx).fromResource(iconResId);

        MarkerOptions options = new MarkerOptions();

        options.icon(icon);

        if (locationLatLng != null) options.position(locationLatLng);

        if (text != null) options.title(text);

        return new StdMapViewMarker(key, options);
    }

    /**
     * Route key as "<provider type>:<provider id>"; removeRoute and addRoute must build the same
     * string so a route added here can be removed later.
     */
    private static String routeKey(@NonNull CruxRouteId cruxRouteId) {
        return cruxRouteId.getCruxRouteProviderType() + ":" + cruxRouteId.getProviderId();
    }

    public boolean isUserLocationEnabled() {
        return userLocationEnabled;
    }

    /*
     * Sync
     */

    /**
     * Called as appropriate when the Map is updated.
     */
    @SuppressWarnings("unused")
    void onPoll() {
        // Passes forceSync=false, so polling redraws a local live workout but never starts loading
        // a remote one.
        refreshLiveWorkout(false, "onPoll");
        updateUserMarker();
    }

    void refreshLiveWorkout(boolean forceSync, @NonNull String reason) {
        MapboxMap map = getMapView();
        if (map == null) {
            Log2.d(TAG, "refreshLiveWorkout no map", reason);
            return;
        }

        // Order of preference: a local current workout, then a remote workout found by lsm, then
        // removal; each branch either draws or clears CURRENT_WORKOUT_KEY before returning.
        if (!showLiveWorkout) {
            removeByKey(CURRENT_WORKOUT_KEY);
        } else {
            WorkoutLiveStateManager lsm = WorkoutLiveStateManager.getInstance();

            StdSessionWorkout currentWorkout = StdSessionManager.getInstance().getWorkout();
            if (currentWorkout != null) {
                MapPath mapPath = currentWorkout.getMapHelper();
                if (mapPath != null) {
                    Log2.v(TAG, "refreshLiveWorkout local", reason);
                    // Clearing the end marker resource means addPolyline adds no "-1" marker for
                    // the moving end of the live path.
                    mapPath.setEndMarkerRes(0);
                    addStdMapPath(CURRENT_WORKOUT_KEY, mapPath);
                } else {
                    Log2.d(TAG, "refreshLiveWorkout live workout has no stdMapPath", reason);
                    removeByKey(CURRENT_WORKOUT_KEY);
                }
                return;
            }

            WorkoutId remoteWorkoutId = lsm.findWorkoutBySource(WorkoutLiveStateManager.WorkoutSource.ELEMNT);
            if (remoteWorkoutId != null) {
                // A remote workout is loaded from its FIT file only on a forced refresh; otherwise
                // whatever was last drawn under CURRENT_WORKOUT_KEY stays as it is.
                if (forceSync) {
                    Log2.v(TAG, "refreshLiveWorkout elemnt", reason);
                    addWorkoutAsync(CURRENT_WORKOUT_KEY, -1, remoteWorkoutId, false, false, false);
                }
                return;
            }

            removeByKey(CURRENT_WORKOUT_KEY);
        }
    }

    /**
     * Shows the selected route if showSelectedRoute=true.
     */
    void refreshSelectedRoute() {
        MapboxMap map = getMapView();
        if (map == null) {
            Log2.d(TAG, "refreshSelectedRoute no map");
            return;
        }

        if (!showSelectedRoute) {
            removeByKey(SELECTED_ROUTE_KEY);
            return;
        }

        StdRouteManager routemgr = StdRouteManager.getInstance();
        CruxRouteId cruxRouteId = routemgr.getSelectedRouteId();
        if (cruxRouteId == null) {
            removeByKey(SELECTED_ROUTE_KEY);
            return;
        }

        // True only when the selected route size is exactly 2; a size of 1 or 3 gives false.
        boolean renderReversed = routemgr.getSelectedRouteSize() == 2;
        Log2.v(TAG, "refreshSelectedRoute", cruxRouteId, "renderReversed=" + renderReversed);
        // Icons are kept and existing polylines are not cleared, so the selected route is drawn
        // alongside other content.
        addRouteAsync(SELECTED_ROUTE_KEY, cruxRouteId, renderReversed, true, false);
    }

    /**
     * Removes all markers from the map.
     */
    public void removeAllMarkers() {
        Log2.v(TAG, "removeAllMarkers");
        // Marks every marker unwanted and syncs at once, so the user marker is removed from the
        // map too until updateUserMarker adds it back.
        hideAllMarkers(true);
    }

    public void hideAllMarkers(boolean immediate) {
        for (StdMapViewMarker wrapper : markers) {
            wrapper.setWanted(false);
        }
        if (immediate) syncMarkers(false);
    }

    /**
     * @param immediate if false MUST call syncMarkers after marker(s) removed
     */
    public void hideMarkers(@NonNull String markerKey, boolean immediate) {
        // Matches every wrapper with this exact id, so duplicates left behind by addMarker are all
        // hidden.
        for (StdMapViewMarker wrapper : markers) {
            if (wrapper.getId().equals(markerKey)) {
                wrapper.setWanted(false);
            }
        }
        if (immediate) syncMarkers(false);
    }

    /**
     * Removes the polyline and start/end markers associated with the key.
     */
    protected void removeByKey(@NonNull String key) {
        // Also drops a "-buffered" variant stored under the same base key before one polyline
        // sync.
        polylines.remove(key);
        polylines.remove(key + "-buffered");
        syncPolylines();
        // Markers are hidden with immediate=false so both start and end removals go through a
        // single syncMarkers call.
        hideMarkers(key + "-0", false);
        hideMarkers(key + "-1", false);
        syncMarkers(false);
    }

    public void removeRoute(@NonNull CruxRouteId cruxRouteId) {
        Log2.v(TAG, "removeRoute", cruxRouteId);
        removeByKey(routeKey(cruxRouteId));
    }

    /**
     * Swaps the start and end markers of the specified route.
     *
     * @return true if the swap succeeded (false if the route is not currently being displayed)
     */
    public boolean swapRouteMarkers(@NonNull CruxRouteId cruxRouteId) {
        // Keys are built the same way addPolyline names the start ("-0") and end ("-1") markers.
        String prefix = routeKey(cruxRouteId);

        String startKey = prefix + "-0";
        String endKey = prefix + "-1";

        Marker startMarker = null;
        Icon startIcon = null;

        Marker endMarker = null;
        Icon endIcon = null;

        // Only wrappers that currently have a map marker contribute; if several wrappers match one
        // key, the last one in the list wins.
        for (StdMapViewMarker wrapper : markers) {
            String markerId = wrapper.getId();
            if (markerId.equalsIgnoreCase(startKey)) {
                startMarker = wrapper.getMarker();
                if (startMarker != null) startIcon = startMarker.getIcon();
            }
            if (markerId.equalsIgnoreCase(endKey)) {
                endMarker = wrapper.getMarker();
                if (endMarker != null) endIcon = endMarker.getIcon();
            }
        }

        if (startMarker != null && endMarker != null) {
            // Icons are swapped on the live map markers only; the wrappers' MarkerOptions are left
            // unchanged.
            startMarker.setIcon(endIcon);
            endMarker.setIcon(startIcon);
            // Passes changed=true so onMarkersChanged fires even though no marker was added or
            // removed.
            syncMarkers(true);
            return true;
        } else {
            return false;
        }
    }

    public void setOnMarkerClickListener(@Nullable MapboxMap.OnMarkerClickListener markerClickListener) {
        MapboxMap map = getMapView();
        // With no map yet the listener is dropped, not stored, so callers must call this again
        // after the map is ready.
        if (map == null) {
            Log2.d(TAG, "setOnMarkerClickListener called before StdMapViewParent.onMapReady()");
            return;
        }
        map.setOnMarkerClickListener(markerClickListener);
    }

    public void setUserLocationEnabled(boolean enabled) {
        userLocationEnabled = enabled;
        updateUserMarker();
    }

    public void setShowLiveWorkout(boolean showLiveWorkout) {
        Log2.v(TAG, "setShowLiveWorkout", showLiveWorkout);
        this.showLiveWorkout = showLiveWorkout;
        refreshLiveWorkout(false, "setShowLiveWorkout");
    }

    public void setShowSelectedRoute(boolean showSelectedRoute) {
        Log2.v(TAG, "setShowSelectedRoute", showSelectedRoute);
        this.showSelectedRoute = showSelectedRoute;
        refreshSelectedRoute();
    }

    /**
     * @param key       the marker id
     * @param iconResId must be R.drawable.xxxx
     */
    public void addMarkerAt(@NonNull Context ctx, @NonNull String key, double lat, double lng, @DrawableRes int iconResId) {
        StdMapViewMarker tmpMarker = createMarker(ctx, key, iconResId, new LatLng(lat, lng), null);
        addMarker(tmpMarker, true);
    }

    private void updateUserMarker() {
        // When disabled the marker is only flagged unwanted; the sync takes it off the map and out
        // of the list.
        if (!userLocationEnabled) {
            userMarker.setWanted(false);
            syncMarkers(false);
            return;
        }

        LatLng userLatLng = getUserLatLng();
        // With no location fix the previous marker state is left untouched.
        if (userLatLng == null) return;

        userMarker.setWanted(true);

        // When updateLocation returns true the marker goes through addMarker and a sync; otherwise
        // only onUserMarkerMoved is reported.
        if (userMarker.updateLocation(userLatLng)) {
            addMarker(userMarker, true);
        } else {
            onUserMarkerMoved();
        }
    }

    /**
     * If a marker with the same id and location already exists then nothing will happen
     */
    public void addMarker(@NonNull StdMapViewMarker marker, boolean immediate) {
        // An existing marker with the same id and position makes the call a no-op; one with the
        // same id and a different position is flagged unwanted, and the new one is appended, so
        // the next sync swaps them.
        for (StdMapViewMarker existingMarker : markers) {
            if (existingMarker.getId().equals(marker.getId())) {
                // Marker already exists - nothing to do
                if (existingMarker.isSamePositionAs(marker)) {
                    Log2.v(TAG, "addMarker same location", marker);
                    return;
                } else {
                    existingMarker.setWanted(false);
                }
            }
        }

        markers.add(marker);
        if (immediate) syncMarkers(false);
    }

    /**
     * @param key           the base polyline id, (postfix will be added)
     * @param polylineOpts  single polyline of directed points
     * @param startResId    optional must be R.drawable.xxxx
     * @param endResId      optional must be R.drawable.xxxx
     */
    public void addPolyline(@NonNull String key, @NonNull PolylineOptions polylineOpts, @DrawableRes int startResId,
                            @DrawableRes int endResId) {
        List<LatLng> latLngList = polylineOpts.getPoints();

        // A null point list and one with fewer than two points both fail the route with
        // isNavigating=false and leave the map unchanged.
        if (latLngList == null) {
            Log2.e(TAG, "addPolyline null points", key);
            onRouteFailed(key, false);
            return;
        }

        int size = latLngList.size();

        if (size < 2) {
            Log2.e(TAG, "addPolyline no points", key, size);
            onRouteFailed(key, false);
            return;
        }

        // Stored before the markers are created, so the polyline reaches the map even when no icon
        // resources are given.
        polylines.put(key, polylineOpts);
        syncPolylines();

        // A resource id of 0 means no marker; with both zero no marker work or marker sync
        // happens.
        if (startResId != 0 || endResId != 0) {
            Context ctx = getContext();

            if (startResId != 0) {
                // The start marker sits on the first point and the end marker on the last; with
                // exactly two points these are index 0 and 1.
                StdMapViewMarker tmpMarker = createMarker(ctx, key + "-0", startResId, latLngList.get(0),
                        null);
                addMarker(tmpMarker, false);
            }

            if (endResId != 0) {
                StdMapViewMarker tmpMarker = createMarker(ctx, key + "-1", endResId,
                        latLngList.get(size - 1), null);
                addMarker(tmpMarker, false);
            }

            syncMarkers(false);
        }
    }

    public void addPolylineFromPath(@NonNull String key, @NonNull String encodedPath) {
        // The old content under this key is removed before decoding, so a path that fails to build
        // leaves nothing drawn for the key and does not call onRouteFailed.
        removeByKey(key);
        final MapPath.PathBuilder pathBuilder = new MapPath.PathBuilder();

        PolylineCodec.decode(encodedPath, new PolylineCodec.PointConsumer() {
            @Override
            public void accept(double latitude, double longitude) {
                pathBuilder.addPoint(latitude, longitude);
            }
        });

        MapPath mapPath = pathBuilder.build();
        if (mapPath == null) {
            Log2.e(TAG, "addPolyline invalid stdMapPath");
        } else {
            addStdMapPath(key, mapPath);
        }
    }

    /**
     * Shortcut - see addRouteAsync.
     */
    @SuppressWarnings("SameParameterValue")
    public void addRoute(@NonNull CruxRouteId cruxRouteId, boolean keepIcons, boolean replacePolylines) {
        Log2.v(TAG, "addRoute", cruxRouteId);
        // Uses the route key so removeRoute can later find this route; the route is never reversed
        // here.
        addRouteAsync(routeKey(cruxRouteId), cruxRouteId, false, keepIcons, replacePolylines);
    }

    /**
     * Asynchronously loads a local route and adds it to the map.
     * <p>
     * Upon success, the onRouteLoaded callback will be called.
     * Upon failure, removeByKey will be called.
     */
    @SuppressLint("StaticFieldLeak")
    void addRouteAsync(@NonNull final String key, @NonNull final CruxRouteId routeId, final boolean reverse, final boolean keepIcons,
                       final boolean replacePolylines) {
        Log2.v(TAG, "addRoute", key, routeId);

        // The same task key is passed to onTaskStarted and onTaskEnded so subclasses can pair
        // them.
        final String taskKey = "addRoute-" + key;
        onTaskStarted(taskKey);

        new TimedAsyncTask<Void, Void, RouteImpl>(TAG, "addRoute") {
            @Override
            @Nullable
            protected RouteImpl onBackground(@NonNull Void[] params) {
                // Only locally stored routes are found; a missing one returns null and is handled
                // in onComplete.
                ParseRoute parsedRoute = ParseRoute.findLocal(routeId);
                if (parsedRoute == null) return null;

                return BuildRouteTask.buildRoute(parsedRoute, reverse, null).getRoute();
            }

            @Override
            protected void onComplete(@Nullable RouteImpl route, boolean wasCancelled) {
                onTaskEnded(taskKey);
                // A missing or unbuilt route removes anything already drawn under the key instead
                // of reporting onRouteFailed.
                if (route == null) {
                    Log2.e(TAG, "addRoute no route");
                    removeByKey(key);
                } else {
                    // onRouteLoaded runs before drawing; the RouteImpl is then passed on as the
                    // CrumbTrail to convert into a path.
                    onRouteLoaded(key, route);
                    addStdCrumbDefn(key, route, keepIcons, replacePolylines);
                }
            }
        }.start();
    }

    /**
     * Asynchronously add a route from an estimated trail.
     *
     * @param key              the base polyline id, (postfix will be added)
     * @param crumbTrail       trail estimation result
     * @param keepIcons        if true begin/end icons added
     * @param replacePolylines if true existing polylines are removed
     */
    @SuppressLint("StaticFieldLeak")
    void addStdCrumbDefn(@NonNull final String key, @NonNull CrumbTrail crumbTrail, final boolean keepIcons,
                         final boolean replacePolylines) {
        Log2.v(TAG, ">> StdMapUtils convertStdCrumbDefnToStdMapPathAsync in addStdCrumbDefn");
        // The task key here uses the "addStdCrumbDefn-" prefix, separate from the "addRoute-" task
        // that may be running for the same key.
        onTaskStarted("addStdCrumbDefn-" + key);

        MapUtils.convertStdCrumbDefnAsync(crumbTrail, new MapUtils.PathCallback() {
            @Override
            public void onPathReady(@Nullable MapPath StdMapPath) {
                onTaskEnded("addStdCrumbDefn-" + key);
                Log2.vOrE(TAG, StdMapPath != null, "<< StdMapUtils onStdMapPath in addStdCrumbDefn", StdMapPath);

                if (StdMapPath == null) {
                    removeByKey(key);
                } else {
                    // With keepIcons false both marker resources are zeroed, so addPolyline adds
                    // no start or end marker.
                    if (!keepIcons) {
                        StdMapPath.setStartMarkerRes(0);
                        StdMapPath.setEndMarkerRes(0);
                    }

                    // Clearing runs only after the new path is ready, so existing content stays on
                    // screen while the conversion is in progress.
                    if (replacePolylines)
                        clearAll();

                    addStdMapPath(key, StdMapPath);
                }
            }
        });
    }

    /**
     * @param key           the base polyline id, (postfix will be added)
     * @param StdMapPath    trail estimation result
     */
    public void addStdMapPath(@NonNull String key, @NonNull MapPath StdMapPath) {
        // The path's marker resources decide which of the start and end markers addPolyline
        // creates.
        addPolyline(key, StdMapPath.getPolyline(), StdMapPath.getStartMarkerRes(), StdMapPath.getEndMarkerRes());
    }//========================================================================================================================================================================================================================================================================================================================================================================================
// HISTORY/FIT FILE/WORKOUTS
//========================================================================================================================================================================================================================================================================================================================================================================================

    public void addWorkout(@NonNull WorkoutId workout, int sessionNum, boolean keepIcons, boolean clearFirst, boolean showWorkout) {
        Log2.v(TAG, "addWorkout", workout);
        // The key comes from the workout and session number, so each session gets its own polyline
        // key.
        addWorkoutAsync(MapUtils.buildSessionImageName(workout, sessionNum), sessionNum, workout, keepIcons, clearFirst, showWorkout);
    }

    public void addWorkoutAsync(@NonNull final String key, final int sessionNum, @NonNull final WorkoutId workout,
                                final boolean keepIcons, final boolean clearFirst, final boolean showWorkout) {
        Log2.v(TAG, "addWorkout", key, workout);

        // A missing FIT directory or FIT file fails the route at once, before any parsing starts.
        File fitLocation = FileManager.getInstance().getFitDir();
        if (fitLocation == null) {
            Log2.e(TAG, "addWorkout FS error");
            onRouteFailed(key, false);
            return;
        }

        FitFile fitFile = FitFile.queryFirstByKey(fitLocation, workout);

        if (fitFile == null) {
            Log2.e(TAG, "addWorkout no stdFitFile", workout);
            onRouteFailed(key, false);
            return;
        }

        // fitFileName always names the whole workout file; fitFilePathString switches to the
        // session file only when sessionNum is not -1 and a session file is found.
        final String fitFileName = fitFile.getFile().getPath();
        String fitFilePathString = fitFileName;
        File sessionFitFile = null;

        // a sessionNum of -1 means the master workout file is used
        if (sessionNum != -1) {
            sessionFitFile = FileManager.getInstance().getSessionFile(fitFileName, workout, sessionNum);
        }

        if (sessionFitFile != null) fitFilePathString = sessionFitFile.getPath();

        if (fitFilePathString == null) {
            Log2.e(TAG, "addWorkout FS error");
            onRouteFailed(key, false);
            return;
        }

        final MapPath.PathBuilder pathBuilder = new MapPath.PathBuilder();

        Log2.v(TAG, ">> CruxFitParser parseAsync in addWorkout");
        // Each location record in the chosen file is added with its timestamp to pathBuilder,
        // which onComplete turns into the session path.
        CruxFitParser parser = new CruxFitParser(fitFilePathString) {
            @Override
            protected void onLocation(long timestamp, double lat, double lng) {
                pathBuilder.addTimedPoint(timestamp, lat, lng);
            }
        };

        parser.parseAsync(new CruxFitParser.CruxFitParserCallback() {

            @Override
            public void doInBackground() {
                Log2.v(TAG, "<< CruxFitParser doInBackground");
                synchronized (workoutState) {
                    // The master path is built only while it is still null or was built from
                    // another file, so a master path is reused by later calls for the same file
                    // that have showWorkout set; a build that yields null is retried next time.
                    // The whole file (fitFileName) is parsed here, not the session file.
                    if (showWorkout && (workoutState.stdMapPath == null || !fitFileName.equals(workoutState.stdMapPathFile))) {
                        Log2.v(TAG, "addWorkout CruxFitParser doInBackground getting mWorkoutPath");
                        final MapPath.PathBuilder masterBuilder = new MapPath.PathBuilder();
                        // A second parser reads the whole file synchronously, so the master path
                        // is complete before the session lookup that follows.
                        CruxFitParser masterParser = new CruxFitParser(fitFileName) {
                            @Override
                            protected void onLocation(long timestamp, double lat, double lng) {
                                masterBuilder.addTimedPoint(timestamp, lat, lng);
                            }
                        };
                        masterParser.parseSync();
                        workoutState.stdMapPath = masterBuilder.build();
                        workoutState.stdMapPathFile = fitFileName;
                        if (workoutState.stdMapPath != null) {
                            // The master path is drawn black with no start or end markers so it
                            // reads as a background for the session path.
                            workoutState.stdMapPath.setColor(Color.rgb(0, 0, 0));
                            workoutState.stdMapPath.setEndMarkerRes(0);
                            workoutState.stdMapPath.setStartMarkerRes(0);
                        }
                    }
                    // The session row is looked up by app token, workout number and session number
                    // to read its workout type.
                    final StdPeriodDao session = StdPeriodDao.querySession(workout.getAppToken(), workout.getWorkoutNum(), sessionNum);
                    if (session != null) {
                        final int cruxWorkoutType = session.getCruxWorkoutType();
                        // The flag is set from the session row when one is found; otherwise it is
                        // cleared.
                        workoutState.swimFlags[0] = CruxWorkoutType.isSwim(cruxWorkoutType);
                    } else {
                        workoutState.swimFlags[0] = false;
                    }
                }
            }

            @Override
            public void onComplete(boolean success) {
                Log2.v(TAG, "<< CruxFitParser onComplete ", LogFormat.okOrFailed(success));
                // Built from the points collected by the parser; a result of null fails the route
                // without touching what is on the map.
                MapPath StdMapPath = pathBuilder.build();
                if (StdMapPath == null) {
                    Log2.d(TAG, "addWorkout no stdMapPath", workout);
                    onRouteFailed(key, false);
                } else {
                    if (!keepIcons) {
                        StdMapPath.setStartMarkerRes(0);
                        StdMapPath.setEndMarkerRes(0);
                    }

                    // Clearing happens before the master path is added, so clearFirst cannot
                    // remove the master polyline added in this call.
                    if (clearFirst)
                        clearAll();
                    synchronized (workoutState) {
                        // The master path is drawn under the fixed key "MasterWorkoutPolyline", so
                        // only one is kept at a time; the session path is recoloured only in this
                        // case and otherwise keeps its own colour.
                        if (showWorkout && workoutState.stdMapPath != null) {
                            addStdMapPath("MasterWorkoutPolyline", workoutState.stdMapPath);
                            StdMapPath.setColor(ContextCompat.getColor(getContext(),
                                    workoutState.swimFlags[0] ? R.color.multisport_swim_leg : R.color.wahoo_blue));
                        }
                    }
                    // Drawn under the session key, separate from the master key, so both stay in
                    // the polylines map.
                    addStdMapPath(key, StdMapPath);
                }
            }
        });
    }

    /**
     * Clears existing polylines and adds StdMapPath.
     */
    @SuppressWarnings("unused")
    public void replacePolylines(@NonNull String key, @NonNull MapPath StdMapPath) {
        // Markers for the new path are never added, since both marker resources are zeroed first.
        clearAll();

        StdMapPath.setStartMarkerRes(0);
        StdMapPath.setEndMarkerRes(0);

        addStdMapPath(key, StdMapPath);
    }

    /**
     * Removes all polylines and markers.
     */
    private void clearAll() {
        // The empty map makes syncPolylines remove every polyline on the map, then every marker is
        // flagged unwanted and removed.
        polylines.clear();
        syncPolylines();
        removeAllMarkers();
    }

    /**
     * Keeps the Map in sync with the markers list.
     *
     * @param changed if true onMarkersChanged is called even when no marker was added or removed
     */
    private void syncMarkers(boolean changed) {
        MapboxMap map = getMapView();
        if (map == null) {
            Log2.d(TAG, "syncMarkers called before StdMapViewParent.onMapReady()");
            return;
        }

        // Each wanted marker without a map marker is added and remembered on its wrapper; each
        // unwanted one is taken off the map if present and dropped from the list.
        Iterator<StdMapViewMarker> it = markers.iterator();
        while (it.hasNext()) {
            StdMapViewMarker wrapper = it.next();
            Marker markerOnMap = wrapper.getMarker();

            if (wrapper.isWanted()) {
                // Marker should be on map
                if (markerOnMap != null) {
                    // Marker is already on map
                    continue;
                } else {
                    // Marker needs to be added to map
                    Log2.v(TAG, "syncMarkers adding", wrapper);
                    markerOnMap = map.addMarker(wrapper.getOptions());
                    wrapper.setMapMarker(markerOnMap);
                }
            } else {
                // Marker should not be on map
                Log2.v(TAG, "syncMarkers removing", wrapper);
                if (markerOnMap != null) {
                    map.removeMarker(markerOnMap);
                }
                it.remove();
            }

            // Reached only after an add or a removal, since wanted markers already on the map skip
            // this line with continue.
            changed = true;
        }

        if (changed) onMarkersChanged();
    }

    /**
     * Keeps the Map in sync with the polylines list.
     */
    private void syncPolylines() {
        MapboxMap map = getMapView();
        if (map == null) {
            Log2.d(TAG, "syncPolylines called before StdMapViewParent.onMapReady()");
            return;
        }

        // Copied so that adding and removing polylines during the loops cannot change the list
        // being checked.
        List<Polyline> polylinesOnMap = new ArrayList<>(map.getPolylines());

        List<Polyline> shouldBeInMap = new ArrayList<>();

        boolean changed = false;

        for (Map.Entry<String, PolylineOptions> entry : polylines.entrySet()) {
            String key = entry.getKey();
            PolylineOptions polylineOpts = entry.getValue();

            // An entry whose polyline is not on the map is added; the polyline taken from the
            // options is what later membership checks compare against.
            Polyline polyline = polylineOpts.getPolyline();

            if (!polylinesOnMap.contains(polyline)) {
                Log2.v(TAG, "syncPolylines adding", polylineOpts);
                map.addPolyline(polylineOpts);
                onPolylineAdded(key, polylineOpts);
                changed = true;
            }

            shouldBeInMap.add(polyline);
        }

        // Any polyline on the map that no entry accounts for is removed, including ones added to
        // the map outside this class.
        for (Polyline polyline : polylinesOnMap) {
            if (!shouldBeInMap.contains(polyline)) {
                Log2.v(TAG, "syncPolylines removing", polyline);
                map.removePolyline(polyline);
                changed = true;
            }
        }

        // Polyline changes are reported through the same onMarkersChanged callback as marker
        // changes.
        if (changed) onMarkersChanged();
    }

    @NonNull
    List<StdMapViewMarker> markersExcludingPrefix(@Nullable String excludeId) {
        // Filters by prefix, not exact id, so "key" also drops "key-0" and "key-1"; null returns a
        // copy of every marker, including unwanted ones not yet synced.
        if (excludeId != null) {
            List<StdMapViewMarker> result = new ArrayList<>();

            for (StdMapViewMarker wrapper : markers) {
                if (!wrapper.getId().startsWith(excludeId)) result.add(wrapper);
            }
            return result;
        } else {
            return new ArrayList<>(markers);
        }
    }

    @NonNull
    List<PolylineOptions> getPolylineOptions() {
        // Returns a copy, so callers cannot change the stored map through it.
        return new ArrayList<>(polylines.values());
    }

    @NonNull
    public Polyline getPolyline(@NonNull String key) {
        // The key must be present, as hasPolyline checks; an absent key makes polylines.get return
        // null.
        return polylines.get(key).getPolyline();
    }

    public int polylineCount() {
        return polylines.size();
    }

    public boolean isLiveWorkoutShown() {
        return showLiveWorkout;
    }

    public boolean hasPolyline(@NonNull String routeKey) {
        return polylines.containsKey(routeKey);
    }

    void setUserMarkerIcon(@NonNull Context context) {
        // Changes the wrapper's icon only; no sync is started here.
        Icon icon = IconFactory.getInstance(context).fromResource(R.drawable.blue_marker);
        userMarker.setIcon(icon);
    }
}
