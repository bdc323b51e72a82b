/*
 * Shows the locally stored routes as a sortable list with map thumbnails, and offers floating-menu
 * actions that import or sync routes or send a route to the primary device. Routes are loaded
 * asynchronously into routes. refreshView(false) then sorts them by the saved sort mode and the
 * current location into routeItems, which back the recycler rows. A thumbnail is decoded from a
 * PNG in the thumbnail folder when one exists; otherwise the route is queued on bitmapHelper and
 * drawn one at a time in an embedded map view, whose bitmap is saved and handed to the matching
 * rows. Receivers attached in onStart and detached in onStop trigger redraws or reloads on sync,
 * save and device-connection events.
 */
package com.ralrevio.boltcompanion.ui.routes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.ListWrapper;
import app.util2.SafeList;
import app.log.Log2;
import app.log.LogFormat;
import app.util.DisplayUtils;
import app.util.SharedPrefs;
import app.util.TimedAsyncTask;
import app.config2.FileManager;
import app.geo.StdLocationManager;
import app.geo.PolylineCodec;
import app.routes2.Directions;
import app.routes2.DirectionsRequest;
import app.routes2.RouteImportUtils;
import app.routes2.RoutePoint;
import app.routes2.StdRouteManager;
import app.routes2.StdRouteSyncManager;
import app.route.sync.ParseRoute;
import app.route.sync.RouteImpl;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.route.RouteHelper;
import hardware.connector.DeviceStatus.ConnectionState;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.BCSendSetRouteHelper;
import com.ralrevio.boltcompanion.ui.BoltDialogs;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.route.CruxRouteResultType;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.map.StdMapView;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.ui.common.DropdownOption;
import com.ralrevio.support.ui.common.SortFilterItem;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.ui.common.UISummaryMapItem;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdFloatingMenuButton;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.StdTextView;
import com.ralrevio.support.view.BitmapListViewLoader;
import com.ralrevio.support.view.StdProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that presents a list of saved and synced routes.
 */
public class RouteListFragment extends StdListFragment {

    private final static String TAG = "BCRouteListFragment";

    /**
     * Sends routes and retrace requests to the device; its result callback only logs the result,
     * and callers act on the synchronous return code instead.
     */
    private final BCSendSetRouteHelper setRouteHelper = new BCSendSetRouteHelper() {
        @Override
        protected void onSetRouteResult(int result) {
            Log2.info(TAG, "<< BCSendSetRouteHelper onSetRouteResult", CruxRouteResultType.toString(result));
        }
    };
    /**
     * Row models in display order, rebuilt on every refreshView(false); bindViewHolder,
     * getItemCount and onItemTapped index into it by adapter position.
     */
    private final SafeList<RouteItem> routeItems = new SafeList<>();
    /**
     * Decodes saved thumbnail files and also holds the queue of routes still waiting to be
     * rendered through the map view.
     */
    private final BitmapListViewLoader bitmapHelper = new BitmapListViewLoader() {
        @Override
        protected void onBitmapLoaded(@NonNull String mapId, @Nullable Bitmap bitmap) {
            Log2.info(TAG, "<< StdBitmapImageHelper onBitmap mapId", mapId);
            // A failed decode leaves the row without an image rather than passing a null bitmap
            // on.
            if (bitmap == null) {
                return;
            }

            passRouteImage(mapId, bitmap);
        }

        @Override
        protected void onLapDone(@NonNull String cruxWorkoutId) {
        }
    };
    private final StdProgressDialog progressDialog = new StdProgressDialog(R.string.route_creating_route);
    /**
     * Last successful local query result, never null; it starts empty and is replaced wholesale,
     * not merged, by reloadItems.
     */
    @NonNull
    private List<ParseRoute> routes = new ArrayList<>();
    /**
     * Set while a local route query is in flight so overlapping reloads are dropped instead of
     * racing to assign routes.
     */
    private boolean reloadRunning = false;
    @Nullable
    private SharedPrefs sortPrefs;
    /**
     * Latest known position, refreshed on each refreshView and onResume; it drives proximity
     * sorting and is passed to every bound row.
     */
    @Nullable
    private Location location = null;
    /**
     * Thumbnail size in pixels, computed in onCreate and again in createMapView; it is used both
     * to decode saved PNGs and to start bitmapHelper.
     */
    private int mapWidth = 0;
    private int mapHeight = 0;
    /**
     * True from the moment a route is sent to the map view until its bitmap arrives; it stops
     * queueRouteForRender from starting a second render mid-capture.
     */
    private boolean mapRequestPending;
    /**
     * Id of the polyline last added to the map view, recorded by onPolylineAdded and consumed when
     * the captured bitmap arrives, so the image can be filed under that route.
     */
    @Nullable
    private String pendingMapId;
    @Nullable
    private File thumbnailDir;
    @Nullable
    private SortFilterItem sortDropdown;

    @NonNull
    private final BoltDevice.RomUpgradeReceiver boltListener = new BoltDevice.RomUpgradeReceiver() {

        @Override
        protected void onConnectionStateChanged(int serial, @NonNull ConnectionState connectionState) {
            // A connection change only redraws the cached routes, because device state affects how
            // rows and options appear, not which routes exist.
            Log2.info(TAG, "<< BCBolt onSensorConnectionStateChanged", serial, connectionState);

            refreshView(false);
        }
    };

    /**
     * Set in onMapReady; stays null until the map is ready, and sendRouteToMapView refuses to
     * render before then.
     */
    private StdMapView mapView5;

    /**
     * A callback used to trigger a reload when a route has been saved locally
     */
    @NonNull
    private final ParseRoute.RouteReceiver routeSaveListener = new ParseRoute.RouteReceiver() {
        @Override
        protected void onRouteSaved(@NonNull CruxRouteId cruxRouteId) {
            Log2.info(TAG, "<< ParseRoute onLocalRouteSaved", cruxRouteId);


            // A newly saved route is not in the cached routes list, so this asks for a full local
            // query rather than a plain redraw.
            refreshView(true);
        }
    };

    @NonNull
    private final UISummaryMapItem.UISummaryMapItemListener mapImageListener = new UISummaryMapItem.UISummaryMapItemListener() {

        @Override
        public void onWorkoutMapRequested(@NonNull WorkoutId workoutId, int laps, @NonNull String distance) {
        }

        @Override
        public void onRouteMapRequested(@NonNull CruxRouteId cruxRouteId) {
            Log2.info(TAG, "<< OnMapImageRequiredCallback requestRouteImage cruxRouteId", cruxRouteId);

            File dir = thumbnailDir;
            if (dir == null) {
                Log2.error(TAG, "onRouteMapRequested no thumbnails folder");
                return;
            }
            // Thumbnails are stored as "<thumbnail dir>/<route id>.png", the same name under which
            // rendered bitmaps are handed to bitmapHelper.addDecodedBitmap, so a route rendered
            // once is decoded from disk afterwards.
            String path = dir.getPath() + "/" + cruxRouteId.toString() + ".png";
            if (new File(path).exists()) {
                bitmapHelper.requestDecode(cruxRouteId.toString(), path, mapWidth, mapHeight);
            } else {

                // With no saved image the route must first be drawn in the map view and captured.
                queueRouteForRender(cruxRouteId);
            }
        }
    };

    @NonNull
    private final StdRouteSyncManager.SyncBroadcastReceiver routeSyncListener = new StdRouteSyncManager.SyncBroadcastReceiver() {

        @Override
        protected void onSyncStarted() {
            Log2.info(TAG, "<< RouteSyncManager onSyncStarted");


            // Both sync events redraw from the cached routes; refreshView reads isSyncing, so the
            // pull-to-refresh spinner starts and stops with the sync.
            refreshView(false);
        }

        @Override
        protected void onSyncComplete() {
            Log2.info(TAG, "<< RouteSyncManager onSyncComplete");


            refreshView(false);
        }
    };

    @SuppressLint("StaticFieldLeak")
    private void rerouteBackToStart() {
        final Activity activity = getHostActivity();

        // The device is checked on the UI thread first so a missing device gets an immediate
        // dialog instead of a progress spinner.
        final BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (bolt == null) {
            Log2.debug(TAG, "onFloatingMenuRerouteBackToStartSelected no bolt");
            BoltDialogs.showElemntNotFound(activity);
            return;
        }

        progressDialog.show(getHostActivity(), 15000);

        new TimedAsyncTask<Void, Void, RouteImpl>(TAG, "onFloatingMenuRerouteBackToStartSelected") {

            @Override
            @Nullable
            protected RouteImpl onBackground(@NonNull Void... params) {
                // The activity is re-read inside the task because the fragment may have been
                // detached while the task was queued.
                Activity activity = getLiveActivity();
                if (activity == null) {
                    Log2.error(TAG, "onFloatingMenuRerouteBackToStartSelected no activity");
                    return null;
                }

                StdPeriodDao workoutId = StdPeriodDao.queryLatestOutdoorWorkout(bolt.getShortName());
                if (workoutId == null) {
                    Log2.error(TAG, "onFloatingMenuRerouteBackToStartSelected no back to start workout");
                    return null;
                }

                // The workout's last recorded position is where the rider is now, so it becomes
                // the origin; its first recorded position becomes the destination below.
                Double lastLat = workoutId.getValue(CruxDataType.LAT, CruxAvgType.LAST);
                Double lastLon = workoutId.getValue(CruxDataType.LON, CruxAvgType.LAST);
                if ((lastLat == null) || (lastLon == null)) {
                    Log2.error(TAG, "onFloatingMenuRerouteBackToStartSelected no start lat/lon");
                    return null;
                }

                Double firstLat = workoutId.getValue(CruxDataType.LAT, CruxAvgType.FIRST);
                Double firstLon = workoutId.getValue(CruxDataType.LON, CruxAvgType.FIRST);
                if ((firstLat == null) || (firstLon == null)) {
                    Log2.error(TAG, "onFloatingMenuRerouteBackToStartSelected no end lat/lon");
                    return null;
                }

                LatLng from = new LatLng(lastLat, lastLon);
                LatLng to = new LatLng(firstLat, firstLon);

                Log2.verbose(TAG, "onFloatingMenuRerouteBackToStartSelected fetchDirectionsSync", from, to);
                Directions directions = DirectionsRequest.fetchRoute(from, to);
                if (directions == null) {
                    Log2.error(TAG, "onFloatingMenuRerouteBackToStartSelected fetchDirectionsSync FAILED");
                    return null;
                }

                List<RoutePoint> points = new ArrayList<>();
                // The directions geometry is an encoded polyline; each decoded latitude/longitude
                // pair is appended in order, so the point list follows the path from origin to
                // destination.
                PolylineCodec.decode(directions.getGeometry(), new PolylineCodec.PointConsumer() {
                    @Override
                    public void accept(double latitude, double longitude) {
                        points.add(new RoutePoint(latitude, longitude));

                    }
                });
                ListWrapper<RoutePoint> newPoints = new ListWrapper<>(points);
                String name = getStringRes(R.string.Custom_Destination);
                Log2.verbose(TAG, "onFloatingMenuRerouteBackToStartSelected createImportTmpRouteSync");
                // The route is created as a temporary import under a fixed "custom destination"
                // name, carrying the distance and turn steps from the directions, so it gets a
                // route id that can be sent by id.
                RouteImpl route = RouteImportUtils.createImportTmpRouteSync(activity, directions.getDistance(), newPoints, directions.getSteps(), name);
                if (route == null) {
                    Log2.error(TAG, "onFloatingMenuRerouteBackToStartSelected createImportTmpRouteSync FAILED");
                    return null;
                }

                return route;
            }

            @Override
            protected void onComplete(@Nullable RouteImpl route, boolean cancelled) {
                // The dialog is dismissed before the activity check so it never stays on screen
                // when the activity has gone.
                progressDialog.dismiss();

                final Activity activity = getLiveActivity();
                if (activity == null) {
                    Log2.error(TAG, "onFloatingMenuRerouteBackToStartSelected no activity");
                    return;
                }

                if (route == null) {
                    Dialogs.showOkDialog(activity, 0, R.string.route_back_to_start, R.string.route_back_to_start_unavailable);
                } else {
                    // A return code of 1 shows the device-not-found dialog and 2 the
                    // feature-not-supported dialog; any other code shows nothing here.
                    int result = setRouteHelper.sendRouteById(bolt, route.getCruxRouteId(), false, 0L);
                    switch (result) {
                        case 1:
                            BoltDialogs.showElemntNotFound(activity);
                            break;
                        case 2:
                            BoltDialogs.showFeatureNotSupported(activity);
                            break;
                    }
                }
            }
        }.start();
    }

    @UiThread
    private void retraceBackToStart() {
        final Activity activity = getHostActivity();

        final BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (bolt == null) {
            Log2.error(TAG, "onFloatingMenuRetraceBackToStartSelected no bolt");
            BoltDialogs.showElemntNotFound(activity);
            return;
        }

        StdPeriodDao workoutId = StdPeriodDao.queryLatestOutdoorWorkout(bolt.getShortName());
        if (workoutId == null) {
            Dialogs.showOkDialog(activity, 0, R.string.route_back_to_start, R.string.route_retrace_unavailable);
        } else {
            int result = setRouteHelper.sendRetraceRoute(bolt);
            // Logged as info when RouteResultCodes reports success and as an error otherwise, with
            // a readable description of the code.
            Log2.infoOrError(TAG, BCSendSetRouteHelper.RouteResultCodes.isSuccess(result), "onFloatingMenuRetraceBackToStartSelected sendRetrace", BCSendSetRouteHelper.RouteResultCodes.describe(result));
            switch (result) {
                case 1:
                    BoltDialogs.showElemntNotFound(activity);
                    break;
                case 2:
                    BoltDialogs.showFeatureNotSupported(activity);
                    break;
            }
        }
    }

    @UiThread
    private void takeMeTo() {
        final Activity activity = getHostActivity();

        final BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        if (bolt == null) {
            Log2.error(TAG, "onFloatingMenuTakeMeToSelected no bolt");
            BoltDialogs.showElemntNotFound(activity);
            return;
        }

        if (!bolt.isFeatureSupported(9)) {
            BoltDialogs.showFeatureNotSupported(activity);
            return;
        }

        getListener().onTakeMeTo();
    }

    /**
     * Matches by the route id's string form, because bitmaps are keyed by strings; every row for
     * that route is updated, and rows that are not bound ignore it in setBitmap.
     */
    private void passRouteImage(@NonNull String cruxRouteIdStr, @NonNull Bitmap bitmap) {
        Log2.verbose(TAG, "passRouteImage, mapId", cruxRouteIdStr);
        for (RouteItem item : routeItems) {
            CruxRouteId cruxRouteId = item.route.getCruxRouteId();
            if (cruxRouteIdStr.equals(cruxRouteId.toString())) {

                item.setBitmap(cruxRouteIdStr, bitmap);
            }
        }
    }

    /**
     * Queue the route for thumbnail rendering and start rendering if the map is idle
     *
     * @param cruxRouteId The route to render
     */
    private void queueRouteForRender(@NonNull CruxRouteId cruxRouteId) {
        Log2.info(TAG, "queueRouteForRender CruxRouteId", cruxRouteId);
        bitmapHelper.addRoute(cruxRouteId);

        // Starts a render only when the helper reports paused, which onMapReady sets, and no
        // capture is in flight; otherwise the route waits in the queue and renderNextRoute picks
        // it up after the current bitmap arrives.
        if (bitmapHelper.isPaused() && !mapRequestPending) {
            renderNextRoute();
        }
    }

    @UiThread
    private void reloadItems() {
        int routeCount = ParseRoute.countLocal(0);
        if (routeCount == 0) {
            Log2.debug(TAG, "reloadItems no routes, don't bother with the query");


            routes.clear();
            refreshView(false);
            return;
        }

        // A reload requested while one is running is dropped; the running query's result is what
        // gets shown.
        if (reloadRunning) {
            Log2.verbose(TAG, "refreshView mReloadItemsTaskRunning");
            return;
        }

        reloadRunning = true;
        ParseRoute.queryAllLocal(new ParseRoute.RoutesCallback() {
            @Override
            public void onRoutesLoaded(@Nullable List<ParseRoute> localRoutes) {


                // The flag is cleared before any early return so a failed or abandoned query never
                // blocks later reloads.
                reloadRunning = false;
                Log2.infoOrError(TAG, localRoutes != null, "<< ParseRoute onComplete in refreshView", LogFormat.okOrFailed(localRoutes != null));

                if (localRoutes == null) {
                    return;
                }

                Activity activity = getActivity();
                // The query can finish after the fragment has been closed; its result is then
                // discarded rather than redrawn into a dead view.
                if ((activity == null) || isRemoving()) {
                    Log2.debug(TAG, "ParseQuery::done Fragment closed, bail");
                    return;
                }

                routes = localRoutes;

                refreshView(false);
            }
        });
    }

    /**
     * Prepares the map view to be captured as a bitmap
     */
    private boolean sendRouteToMapView(@NonNull CruxRouteId cruxRouteId) {
        Log2.info(TAG, "sendRouteToMapView cruxRouteId", cruxRouteId);

        if (mapView5 == null) {
            Log2.error(TAG, "sendRouteToMapView mapview null");
            return false;
        }

        mapRequestPending = true;
        Bundle mapConfig = StdMapView.buildConfigBundle(false, false, false, false, false, false, null, -1, cruxRouteId, false);
        mapView5.configure(mapConfig);
        return true;
    }

    /**
     * Returns true if user is signed in with a third party cloud service
     */
    private boolean isServiceLinked() {
        // A new data store is built on every call; either of the two share sites being authorized
        // counts as linked.
        ShareSiteDataStore shareSiteDataStore = new ShareSiteDataStore(getHostActivity());
        return shareSiteDataStore.isAuthorized(ShareSite.RIDEWITHGPS) || shareSiteDataStore.isAuthorized(ShareSite.STRAVA);
    }

    /**
     * Creates the map view if needed and inserts it at the back of the container, at index 0, then
     * switches it to bitmap mode so every frame it draws is delivered to the sink below. The
     * parent check keeps a recreated view hierarchy from adding the same map view twice.
     */
    private void checkAddMapView(@NonNull ViewGroup container) {
        setupMapView(false);
        StdMapView mapView = getMapView();
        if (mapView == null) {
            Log2.error(TAG, "checkAddMapView no map");
            return;
        }

        if (mapView.getParent() != null) {
            Log2.verbose(TAG, "checkAddMapView already added");
            return;
        }

        container.addView(mapView, 0);
        mapView.setBitmapFactoryMode(new StdMapView.BitmapSink() {

            @Override
            public void onBitmapReady(@NonNull Bitmap bitmap) {

                Log2.info(TAG, "<< StdMapViewBitmapCallback onBitmap");
                // The capture has finished, so the next queued route may be sent even if this
                // bitmap cannot be filed.
                mapRequestPending = false;

                // Without a polyline id the image cannot be matched to a route, so it is dropped
                // and rendering moves on.
                if (pendingMapId == null) {
                    Log2.error(TAG, "<< onBitmap mMapId is null");
                    renderNextRoute();
                    return;
                }

                String path = thumbnailDir.getPath() + "/";
                // The bitmap is saved under the thumbnail folder by route id and shown immediately
                // in the matching rows; pendingMapId is cleared before the next render so a stale
                // id is never reused.
                bitmapHelper.addDecodedBitmap(bitmap, path, pendingMapId);
                passRouteImage(pendingMapId, bitmap);

                pendingMapId = null;
                renderNextRoute();
            }
        });

        // Un-pauses the helper once the map view is attached; onMapReady pauses it again when the
        // map can actually draw.
        bitmapHelper.setPaused(false);
    }

    /**
     * Send the next pending route in the queue, if any, to the map view
     */
    private void renderNextRoute() {
        // Reads the route at the head of the helper's queue and sends it to the map view; an empty
        // queue ends the rendering chain until queueRouteForRender starts it again.
        Log2.info(TAG, "checkAddRouteToMapview");
        CruxRouteId cruxRouteId = bitmapHelper.peekRoute();
        if (cruxRouteId == null) {
            Log2.info(TAG, "checkAddRouteToMapview no more workouts to render");
            return;
        }

        sendRouteToMapView(cruxRouteId);
    }

    /**
     * Uses the list map height dimension; the 204 dp fallback, converted to pixels for this
     * screen, applies only when no Resources object is available.
     */
    private int getMapHeight(@NonNull Context context) {
        Resources resources = context.getResources();
        if (resources == null) {
            return DisplayUtils.dpToPx(context, 204);
        }

        return (int) resources.getDimension(R.dimen.ui_wd_lc_map_height);
    }

    private int getMapWidth(@NonNull Context context) {
        // Takes the shorter screen side, so the width stays the same in either orientation; a 1080
        // by 2340 screen gives 1080 both ways.
        return Math.min(DisplayUtils.getScreenWidth(context), DisplayUtils.getScreenHeight(context));
    }

    private int getSortMode() {
        // Modes match the header dropdown values: 0 A-Z, 1 proximity, 2 date, 3 starred, 4 length;
        // 2 is the default when nothing has been saved.
        int sortMode = sortPrefs.getInt("sortMode", 2);
        // Starred sorting (3) falls back to date (2) without a linked service
        if (sortMode == 3) {
            if (!isServiceLinked()) {
                sortMode = 2;
            }
        }

        return sortMode;
    }

    @NonNull
    private RouteListener getListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof RouteListener) {
            return (RouteListener) activity;
        }

        return new RouteListener() {
            @Override
            public void onImportFile() {
            }

            @Override
            public void onMissingStorage() {
            }

            @Override
            public void onTakeMeTo() {
            }

            @Override
            public void onSyncFromWeb() {
            }

            @Override
            public void onRouteSelected(@NonNull CruxRouteId routeId) {
            }

            @Override
            public void onCreateFromHistory() {
            }
        };
    }

    @UiThread
    protected void refreshView(boolean refresh) {

        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(TAG, "refreshView no activity");
            return;
        }

        // Location is re-read on every redraw so proximity sorting and the distances shown in rows
        // use the latest fix.
        location = StdLocationManager.getInstance().getLocation();

        setRefreshingState(StdRouteManager.getInstance().getRouteProviders().isSyncing());

        if (refresh) {
            reloadItems();
        } else {
            routeItems.clear();
            for (ParseRoute route : RouteHelper.sortRoutes(location, routes, getSortMode())) {
                routeItems.add(new RouteItem(route));
            }

            updateListState();
        }
    }

    @Override
    @Nullable
    protected StdMapView createMapView() {
        Activity activity = getHostActivity();

        StdMapView mapView = new StdMapView(activity);
        mapView.setLogTag(TAG);

        // The thumbnail size is recomputed here as well as in onCreate; the map view is laid out
        // at exactly that size so captured bitmaps match what rows display.
        mapWidth = getMapWidth(activity);
        mapHeight = getMapHeight(activity);

        mapView.setLayoutParams(new RecyclerView.LayoutParams(mapWidth, mapHeight));

        return mapView;
    }

    @Override
    protected void onMenuOptionSelected(int id, @NonNull StdFloatingMenuButton.MenuOption menuOption) {
        // Ids are the tags given in getMenuOptions: 0 to 2 are delegated to the host activity, and
        // 3 to 5 need the device and are handled here.
        switch (id) {
            case 0:
                getListener().onImportFile();
                break;

            case 1:
                getListener().onSyncFromWeb();
                break;

            case 2:
                getListener().onCreateFromHistory();
                break;

            case 3:
                takeMeTo();
                break;

            case 4:
                retraceBackToStart();
                break;

            case 5:
                rerouteBackToStart();
                break;
        }
    }

    @Override
    protected void onPolylineAdded(@NonNull String id, @NonNull PolylineOptions polylineOptions) {
        Log2.verbose(TAG, "onStdMapViewPolylineAdded polylineId", id);

        // Records which route the map is about to draw, so the bitmap delivered next can be filed
        // under this id.
        pendingMapId = id;
    }

    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // Every row is a map summary item wired to mapImageListener, which is how rows request
        // their thumbnails.
        UISummaryMapItem mapItem = new UISummaryMapItem(mapImageListener, context, true);
        mapItem.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new StdRecyclerView.ItemHolder(mapItem, null);
    }

    @Override
    protected void onMapReady(@NonNull StdMapView mapView) {
        Log2.verbose(TAG, "<< StdMapView onMapReady");

        // From here sendRouteToMapView can draw; the helper is paused and any routes queued before
        // the map was ready are rendered now.
        mapView5 = mapView;
        bitmapHelper.setPaused(true);
        renderNextRoute();
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        RouteItem item = routeItems.get(position);
        // Positions can go stale if routeItems changed before the adapter was notified; such rows
        // are left unbound.
        if (item == null) {
            Log2.error(TAG, "onItemPopulate no item", position);
            return;
        }
        item.bind(holder);
    }

    @Override
    protected void onViewHolderRecycled(@NonNull StdRecyclerView.ItemHolder holder) {
        if (!(holder.getContentView() instanceof UISummaryMapItem)) {
            return;
        }

        CruxRouteId cruxRouteId = ((UISummaryMapItem) holder.getContentView()).getCruxRouteId();
        if (cruxRouteId == null) {
            return;
        }

        // A recycled row no longer needs its thumbnail, so its route is taken off the render
        // queue.
        bitmapHelper.removeRoute(cruxRouteId);
    }

    @Override
    protected void onItemTapped(int index) {
        Log2.info(TAG, "onStdRecyclerItemSwiped");
        final RouteItem item = routeItems.get(index);
        if (item == null) {
            Log2.error(TAG, "onItemSwiped no route", index);
            return;
        }

        final ParseRoute route = item.route;

        // Only the app's own routes (10, and 12 for one kept on the phone alone) can be deleted.
        // Any other route is refused with a toast.
        if (route.getRouteId() != 10 && route.getRouteId() != 12) {
            // External routes cannot be deleted
            showShortToast(R.string.route_Cannot_delete_external_routes);
            // Redraws from routeItems, which is unchanged, so the refused row stays in place.
            updateListState();
            return;
        }

        Dialogs.showConfirmDialog(getHostActivity(), 0, R.string.delete, R.string.Are_you_sure_you_want_to_delete_this_route_q, R.string.delete, R.string.Cancel, new Dialogs.ButtonCallback() {
            @Override
            public @SuppressLint("StaticFieldLeak")
            void onPositive() {
                // Removes the row before the background delete so the list updates immediately;
                // the reload after the delete then replaces it with the stored state.
                routeItems.remove(item);
                updateListState();

                new TimedAsyncTask<Void, Void, Void>(TAG, "onItemSwiped") {

                    @Override
                    @Nullable
                    protected Void onBackground(@NonNull Void[] params) {
                        ParseRoute.deleteLocalAndRemoteWahoo(route.getCruxRouteId());
                        return null;
                    }

                    @Override
                    protected void onComplete(@Nullable Void result, boolean cancelled) {

                        // Force a reload
                        refreshView(true);
                    }
                }.start();
            }

            @Override
            protected void onNegative() {
                updateListState();
            }
        });
    }

    @Override
    protected boolean onPullRefresh() {
        Log2.info(TAG, "onPullToRefresh");
        StdRouteManager.getInstance().syncRoutes(TAG);
        return true;
    }

    @Override
    @Nullable
    protected View getEmptyView() {
        TextView textView = new StdTextView(getHostActivity());
        // The empty-list message depends on the sort mode, which is why the header's sort
        // selection reattaches the empty view.
        textView.setText(getString(RouteHelper.getEmptyMessageResId(getSortMode())));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        return textView;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected boolean hasFixedSize() {
        return true;
    }

    @Override
    protected int getItemCount() {
        return routeItems.size();
    }

    @Override
    @Nullable
    protected List<StdFloatingMenuButton.MenuOption> getMenuOptions() {
        // Each option's tag selects its action in onMenuOptionSelected.
        List<StdFloatingMenuButton.MenuOption> menuOptions = new ArrayList<>();

        Activity activity = getHostActivity();
        Typeface typeface = null;
        try {
            // A font that cannot be loaded leaves the typeface null, and the options are built
            // without it.
            typeface = ResourcesCompat.getFont(activity, R.font.source_sans_pro_regular);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        menuOptions.add(new StdFloatingMenuButton.SimpleMenuOption(typeface,
                R.drawable.ui_floating_action_button_menu_items,
                R.string.routes_Import_file)
                .setTag(0));

        menuOptions.add(new StdFloatingMenuButton.SimpleMenuOption(typeface, R.drawable.ui_floating_action_button_menu_items, R.string.routes_Sync_from_web)
                .setTag(1));

        menuOptions.add(new StdFloatingMenuButton.SimpleMenuOption(typeface,
                R.drawable.ui_floating_action_button_menu_items,
                R.string.routes_create_from_history)
                .setTag(2));

        menuOptions.add(new StdFloatingMenuButton.SimpleMenuOption(typeface,
                R.drawable.ui_floating_action_button_menu_items,
                R.string.routes_Take_me_to_ddd)
                .setTag(3));

        BoltDevice bolt = PrimaryBoltManager.getInstance().getPrimaryBolt(true);
        // The retrace and back-to-start options are offered when no device is present, or when the
        // present device supports feature 18; a device lacking that feature hides both.
        if ((bolt == null) || bolt.isFeatureSupported(18)) {
            menuOptions.add(new StdFloatingMenuButton.SimpleMenuOption(typeface,
                    R.drawable.ui_floating_action_button_menu_items,
                    R.string.routes_retrace_current_ride)
                    .setTag(4));

            menuOptions.add(new StdFloatingMenuButton.SimpleMenuOption(typeface,
                    R.drawable.ui_floating_action_button_menu_items,
                    R.string.routes_Back_to_start)
                    .setTag(5));
        }

        return menuOptions;
    }

    @Override
    protected int getMenuClosedIconRes() {
        return R.drawable.ic_add_white_48dp;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Activity activity = getHostActivity();
        if (!(activity instanceof RouteListener)) {
            throw new ClassCastException("Activity must implement parent " + activity.getClass());
        }

        thumbnailDir = FileManager.getInstance().getRectThumbnailsDir();
        if ((thumbnailDir == null) || !thumbnailDir.exists()) {
            Log2.error(TAG, "onCreate no thumbnails folder");
            getListener().onMissingStorage();
        }

        // Sort preferences are stored under this fragment's log tag as the preferences name.
        sortPrefs = new SharedPrefs(getHostActivity(), TAG);

        mapWidth = getMapWidth(activity);
        mapHeight = getMapHeight(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log2.verbose(TAG, "onCreateOptionsMenu");


        super.onCreateOptionsMenu(menu, inflater);

        // Clears any entries from the inherited menu, so the app bar shows only the title.
        if (menu != null) {
            menu.clear();
        }
        applyAppBarTitle(R.string.ROUTES);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // The map view must be inside the hierarchy for it to draw and deliver thumbnails.
        checkAddMapView(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        Log2.info(TAG, "onPause");

        super.onPause();
    }

    @Override
    public void onResume() {
        Log2.info(TAG, "onResume");


        super.onResume();
        location = StdLocationManager.getInstance().getLocation();
        // A capture pending when the screen was left may never complete, so the flag is reset to
        // let rendering restart; then the routes are re-queried.
        mapRequestPending = false;
        refreshView(true);
    }

    @Override
    public void onStart() {
        Log2.info(TAG, "onStart");
        super.onStart();

        // Each receiver attached here is detached in onStop, so events reach the fragment only
        // while it is started; the helper starts at the size computed in onCreate.
        Activity activity = getHostActivity();
        routeSyncListener.attach(activity);
        routeSaveListener.attach(activity);
        setRouteHelper.attach(activity);
        boltListener.attach(activity);
        bitmapHelper.start(mapWidth, mapHeight);
    }

    @Override
    public void onStop() {
        Log2.info(TAG, "onStop");
        super.onStop();

        routeSyncListener.detach();
        routeSaveListener.detach();
        setRouteHelper.detach();
        boltListener.detach();
        bitmapHelper.stop();
    }

    @Override
    protected View getHeaderView() {
        Activity activity = getHostActivity();

        // Builds the sort dropdown; options appear as Proximity, Date, Length, Starred, A-Z, while
        // their values are the sort modes, so RouteHelper.mapSortMode converts the saved mode to a
        // list position, for example date (2) to position 1.
        sortDropdown = new SortFilterItem(activity);

        List<DropdownOption> dropdownOptions = new ArrayList<>();
        String proximity = getStringRes(R.string.Proximity);
        dropdownOptions.add(new DropdownOption(1, proximity));
        String date = getStringRes(R.string.Date);
        dropdownOptions.add(new DropdownOption(2, date));
        String length = getStringRes(R.string.Length);
        dropdownOptions.add(new DropdownOption(4, length));
        String starred = getStringRes(R.string.Starred);
        dropdownOptions.add(new DropdownOption(3, starred));
        String az = getStringRes(R.string.AZ);
        dropdownOptions.add(new DropdownOption(0, az));
        sortDropdown.setOptions(dropdownOptions);

        int position = RouteHelper.mapSortMode(getSortMode());
        sortDropdown.setIndexDropdown(position);

        sortDropdown.setDropdownListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption dropdownOption) {

                int sortMode = (Integer) dropdownOption.getValue();
                // The mode is saved before the redraw so getSortMode and the empty-view message
                // both pick up the new choice.
                sortPrefs.putInt2("sortMode", sortMode);
                reattachEmptyView();

                // Resort items
                refreshView(false);
            }
        });

        return sortDropdown;
    }

    @Override
    protected int getPageSize() {
        return 10;
    }

    @Override
    protected int getRefreshTimeout() {
        return 120000;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override
    @Nullable
    protected String getScreenName() {
        return "Routes";
    }

    /**
     * Implemented by the host activity, which onCreate enforces; it handles navigation and the
     * actions this fragment does not perform itself.
     */
    public interface RouteListener {
        void onImportFile();

        void onMissingStorage();

        void onTakeMeTo();

        void onSyncFromWeb();

        void onRouteSelected(@NonNull CruxRouteId cruxRouteId);

        void onCreateFromHistory();
    }

    /**
     * Pairs a route with the row view it was last bound to, so thumbnails that arrive later can be
     * pushed to that view.
     */
    private class RouteItem {

        @NonNull
        final ParseRoute route;

        @Nullable
        View itemView;

        RouteItem(@NonNull ParseRoute route) {
            this.route = route;
        }

        void bind(@NonNull StdRecyclerView.ItemHolder holder) {
            // The view is remembered so that setBitmap can reach it after the binding has
            // returned.
            itemView = holder.getContentView();
            UISummaryMapItem mapItemView = (UISummaryMapItem) itemView;

            mapItemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mapItemView.bindRoute(this.route, location, false);

            mapItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CruxRouteId cruxRouteId = route.getCruxRouteId();
                    getListener().onRouteSelected(cruxRouteId);
                }
            });
        }

        /**
         * Does nothing until the item has been bound; the map id is passed through with the bitmap
         * to the row view.
         */
        void setBitmap(@NonNull String mapId, @NonNull Bitmap bitmap) {

            View itemView2 = itemView;
            if (itemView2 == null) {
                return;
            }

            UISummaryMapItem mapItemView = (UISummaryMapItem) itemView2;
            mapItemView.setMapBitmap(mapId, bitmap);
        }
    }
}
