/*
 * Keeps the one route chosen for navigation and the background task that builds it, and connects
 * route providers, account changes and debug intents to route sync. Each selection method takes
 * the lock on the shared RouteState, cancels any running task and stores the new task there. When
 * a task finishes, onRouteTaskResult accepts its result only if that task is still the stored one,
 * then sets the selected route and calls the RouteCallback. Setting a different route sends a
 * selected-route-changed broadcast that SelectedRouteBroadcast subclasses receive. onStart3
 * registers the providers and listeners, onStartup may start a full sync, and onStop detaches the
 * listeners and cancels the task.
 */
package app.routes2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.CallSuper;

import com.ralrevio.boltcompanion.R;
import broadcast.BroadcastSender;
import app.fit.session.FitFile;
import app.fit.session.StdPeriodDao;
import app.fit.session.DataResults;
import app.fit.session.WorkoutId;
import app.geo.PolylineCodec;
import app.config2.FileManager;
import app.config2.StdDeviceIdManager;
import app.route.sync.ParseRoute;
import app.route.sync.RouteImpl;
import app.route.provider.RouteProvider;

import app.util.TimedAsyncTask;
import app.util2.Pair;
import app.json.FileUtils;
import app.receiver.SimpleReceiver;
import app.log.CsvWriter;
import app.log.Log2;
import app.log.LogFormat;

import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.route.CruxRouteProviderType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.ShareSite;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Manages route selection logic.
 */
public class StdRouteManager extends StdManager {

    @NonNull
    private static final String TAG = "StdRouteManager";

    /**
     * Cached singleton, filled lazily by getInstance. The lint suppression is needed because a
     * static field holds an object built from a Context.
     */
    @SuppressLint("StaticFieldLeak")
    private static StdRouteManager instance;

    /**
     * Holds the registered route providers and runs their syncs. onStart3 adds the providers, and
     * sync, cancel and provider lookup for removed accounts all go through this object.
     */
    @NonNull
    private final StdRouteSyncManager routeProviders;

    /**
     * The sync manager is built from the same Context as the base manager. It has no providers
     * until onStart3 registers them.
     */
    public StdRouteManager(@NonNull Context ctx) {
        super(ctx);
        routeProviders = new StdRouteSyncManager(ctx);
    }

    /**
     * Synchronized so that two first calls cannot both run the lookup. Later calls return the
     * cached field without asking StdApp again.
     */
    @NonNull
    public static synchronized StdRouteManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(StdRouteManager.class);
        }
        return instance;
    }

    //
    // Intent .SYNC*
    //

    @NonNull
    static final String PACKAGE_PREFIX = "com.ralrevio.support.routes.StdRouteManager.";

    // Cancel a running route sync
    private static final String ACTION_CANCEL_SYNC = PACKAGE_PREFIX + "CANCEL_SYNC";

    // Manually trigger a full route sync
    private static final String ACTION_SYNC_ALL = PACKAGE_PREFIX + "SYNC_ALL";

    // Manually trigger a route sync
    private static final String ACTION_SYNC = PACKAGE_PREFIX + "SYNC";

    // Manually trigger a CSV export of the route db
    @NonNull
    static final String ACTION_CSV = PACKAGE_PREFIX + "CSV";

    // Manually trigger a CSV export of the currently selected route dist vs elev (filtered)
    static final String ACTION_CSV_FILTERED = PACKAGE_PREFIX + "CSV_FILTERED";

    /**
     * Shared by every selection method, both listeners and onStop. Every read and write of its two
     * fields happens inside synchronized(state), so starting, cancelling and completing route
     * tasks cannot interleave.
     */
    @NonNull
    private final RouteState state = new RouteState();

    /**
     * selectedRoute is the route handed out to callers, or null when none is selected. task is the
     * one build task whose result onRouteTaskResult will accept, or null when no task is pending.
     */
    private static class RouteState {
        @Nullable RouteImpl selectedRoute;
        @Nullable BaseRouteTask task;
    }

    /**
     * Start sync when user becomes loggedin.
     */
    @NonNull
    private final ShareSiteDataStore.SiteChangeReceiver shareSiteListener =
            new ShareSiteDataStore.SiteChangeReceiver() {

                // Only sites that support file upload trigger anything. For those, a sync starts
                // unless one is already running, so repeated create or update events during a sync
                // don't start a second one.
                private void handleAuthChange(@NonNull ShareSite site) {
                    if (!site.supportsFileUpload()) {
                        return;
                    } else if (getRouteProviders().isSyncing()) {
                        Log2.debug(TAG, "onAuthNewOrSet", site, "ignoring because sync in progress");
                    } else {
                        Log2.infoValues(TAG, "onAuthNewOrSet", site);
                        syncRoutes("onAuthNewOrSet");
                    }
                }

                // Maps the removed account to its provider type codes and deletes that provider's
                // local routes. Sites not listed in the switch leave all routes in place.
                @Override
                protected void onSiteRemoved(@NonNull ShareSite site) {
                    Log2.verboseValues(TAG, "<< ShareSiteDataStore onAuthDel", site);
                    switch (site) {
                        case RIDEWITHGPS:
                            clearProviderRoutes(11);
                            break;
                        case STRAVA:
                            clearProviderRoutes(8);
                            break;
                        case KOMOOT:
                            clearProviderRoutes(18);
                            break;
                        // This site maps to two provider types. Each type gets its own lookup,
                        // sync cancel and background delete.
                        case BESTBIKESPLIT:
                            clearProviderRoutes(1003);
                            clearProviderRoutes(1002);
                            break;
                        case WAHOOCLOUD:
                            clearProviderRoutes(10);
                            break;
                        case SINGLETRACKS:
                            clearProviderRoutes(32);
                            break;
                        case MTBPROJECT:
                            clearProviderRoutes(33);
                            break;
                    }
                }

                // A new account goes through the same upload check and sync-in-progress check as
                // an updated one.
                @Override
                protected void onSiteCreated(@NonNull ShareSite site) {
                    Log2.verboseValues(TAG, "<< ShareSiteDataStore onAuthNew", site);
                    handleAuthChange(site);
                }

                @Override
                protected void onSiteUpdated(@NonNull ShareSite site) {
                    Log2.verboseValues(TAG, "<< ShareSiteDataStore onAuthSet", site);
                    handleAuthChange(site);
                }
            };

    /**
     * Receives the debug actions listed in configureFilter. Sync, cancel and the filtered export
     * run directly in onIntentReceived, while the full database export is handed to a background
     * task.
     */
    @NonNull
    private final SimpleReceiver intentListener = new SimpleReceiver() {
        @SuppressLint("WrongThread")
        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            Log2.warn(TAG, "onReceive", action);
            switch (action) {
                case ACTION_SYNC_ALL:
                    // SYNC_ALL empties the routes folder before asking every provider to sync, so
                    // the sync starts from an empty folder.
                    FileUtils.deleteFolder(FileManager.getInstance().getRoutesDir(), false);
                    syncRoutes("ADB-SYNC_ALL");
                    break;
                case ACTION_SYNC:
                    syncRoutes("ADB-SYNC");
                    break;
                case ACTION_CSV: {
                    // The polyline column is added only when the extra equals exactly 1. A missing
                    // extra defaults to 0 and leaves it out.
                    boolean includePolyline = (intent.getIntExtra("includePolyline", 0) == 1);
                    // Loads every locally stored route, then writes the CSV on a TimedAsyncTask so
                    // the file work and route rebuilding run in onBackground.
                    ParseRoute.queryAllLocal(new ParseRoute.RoutesCallback() {
                        @SuppressLint({"SdCardPath", "StaticFieldLeak"})
                        @Override
                        public void onRoutesLoaded(@Nullable List<ParseRoute> parseRoutes) {
                            // A null list means the query failed. Nothing is written in that case,
                            // while an empty list still creates a writer with no route rows.
                            if (parseRoutes == null) {
                                Log2.error(TAG, "onComplete queryAllAsync FAILED");
                            } else {
                                new TimedAsyncTask<Void, Void, Void>(TAG, "ADB-CSV") {

                                    @Override
                                    protected @Nullable Void onBackground(@NonNull Void[] voids) {
                                        // The header columns are declared on the builder in this
                                        // order. writer.setValue later fills columns by these same
                                        // names, so a name used in setValue must be declared here.
                                        CsvWriter.Builder builder = new CsvWriter.Builder(new File("/sdcard/ParseRoute.csv"), false);

                                        builder.addValue("ProviderName");
                                        builder.addValue("StdRouteId");
                                        builder.addValue("Name");
                                        builder.addValue("File");
                                        builder.addValue("hasElevations");
                                        if (includePolyline) {
                                            builder.addValue("polyline");
                                        }

                                        try {
                                            CsvWriter writer = builder.build();

                                            // num starts at -1 and is incremented before use, so
                                            // the first route is logged as 0.
                                            int num = -1;
                                            for (ParseRoute route : parseRoutes) {
                                                ++num;
                                                final CruxRouteId id = route.getCruxRouteId();
                                                final File file = FileManager.getInstance().getRouteFileForId(id);
                                                final String providerName = RouteProviders.getName(getAppContext(), route.getRouteId());

                                                Log2.traceValues(TAG, "CSV", num, providerName, route.getUuid());
                                                // Newlines and commas are removed so the name cannot
                                                // split a row or shift the columns. For example,
                                                // "Loop, east\n" becomes "Loop east".
                                                String name = route.getName().replace("\n", "").replace(",", "");

                                                writer.setValue("ProviderName", providerName);
                                                writer.setValue("StdRouteId", id);
                                                writer.setValue("Name", name);
                                                // This column is true only when a file is mapped for
                                                // the id and that path exists as a regular file.
                                                writer.setValue("File", file != null && file.isFile());
                                                writer.setValue("hasElevations", route.hasClimbs());

                                                if (includePolyline) {
                                                    // Each route is rebuilt synchronously inside the
                                                    // loop to get its crumbs. If the rebuild yields no
                                                    // route, the polyline value is not set for that row.
                                                    final RouteImpl routeImpl = BuildRouteTask.buildRoute(route, false, null).getRoute();
                                                    if (routeImpl != null) {
                                                        // The anonymous PointSource gives the encoder each
                                                        // crumb's latitude and longitude by index, so no
                                                        // separate point list is built here.
                                                        String encoded = PolylineCodec.encode(new PolylineCodec.PointSource() {
                                                            @Override
                                                            public int size() {
                                                                return routeImpl.size();
                                                            }

                                                            @Override
                                                            public double latAt(int i) {
                                                                return routeImpl.getCrumb(i).getLatitude();
                                                            }

                                                            @Override
                                                            public double lngAt(int i) {
                                                                return routeImpl.getCrumb(i).getLongitude();
                                                            }
                                                        });
                                                        writer.setValue("polyline", encoded);
                                                    }
                                                }

                                                // One flush per route, after all of that route's
                                                // columns have been set.
                                                writer.flush();
                                            }

                                            writer.close();
                                            Log2.info(TAG, "CSV FINISHED");
                                        } catch (IOException e) {
                                            // An IOException from build or from writing stops the
                                            // export at that point. The exception is printed and
                                            // "CSV FINISHED" is not logged.
                                            e.printStackTrace();
                                        }
                                        return null;
                                    }
                                }.start();
                            }
                        }
                    });
                    break;
                }
                case ACTION_CSV_FILTERED: {
                    // Works like includePolyline: only a value of 1 adds the second, unfiltered
                    // file.
                    boolean includeUnfiltered = (intent.getIntExtra("unfiltered", 0) == 1);

                    // The lock is held for the whole export, so the selected route cannot be
                    // replaced or cleared while it is written. Selection calls on other threads
                    // wait until both files are done.
                    synchronized (state) {
                        if (state.selectedRoute != null) {

                            // Output files use relative paths under this folder. The route name
                            // becomes part of each file name.
                            new File("sdcard/DistElevRoutes/").mkdir();

                            String name = state.selectedRoute.getName();

                            {

                                // Rows come from the route's elevation profile as (distance,
                                // elevation) pairs. Null pairs are skipped, and a route without a
                                // profile writes no data rows.
                                final File newFile = new File("sdcard/DistElevRoutes/" + name + "-Filtered-Dist-Elev.csv");
                                CsvWriter.Builder builder = new CsvWriter.Builder(newFile, false);

                                builder.addValue("distanceM");
                                builder.addValue("elevationM");

                                CsvWriter writer = null;
                                try {
                                    writer = builder.build();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // If build failed, writer stays null and this file is skipped. The
                                // unfiltered export below still runs.
                                if (writer != null) {
                                    if (state.selectedRoute.hasElevationProfile()) {
                                        int size = state.selectedRoute.getElevationPointCount();
                                        for (int i = 0; i < size; i++) {
                                            Pair<Float, Float> p = state.selectedRoute.getElevationPoint(i);
                                            if (p != null) {
                                                writer.setValue("distanceM", p.first);
                                                writer.setValue("elevationM", p.second);
                                                writer.flush();
                                            }
                                        }
                                    }
                                    writer.close();
                                }
                            }

                            // Writes one row per crumb, in crumb order, with 0 used when a crumb
                            // has no altitude.
                            if (includeUnfiltered) {
                                final File newFile = new File("sdcard/DistElevRoutes/" + name + "-Unfiltered-Dist-Elev.csv");
                                CsvWriter.Builder builder = new CsvWriter.Builder(newFile, false);

                                builder.addValue("distanceM");
                                builder.addValue("elevationM");

                                CsvWriter writer = null;
                                try {
                                    writer = builder.build();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                if (writer != null) {
                                    int size = state.selectedRoute.size();
                                    for (int i = 0; i < size; i++) {
                                        RoutePoint p = state.selectedRoute.getCrumb(i);
                                        writer.setValue("distanceM", p.getFallbackAltitudeOr(0));
                                        writer.setValue("elevationM", p.getAltitudeOr(0.0));
                                        writer.flush();
                                    }
                                    writer.close();
                                }
                            }

                        }
                    }

                    break;
                }
                // Stops the sync manager's running sync. A pending route build task keeps running.
                case ACTION_CANCEL_SYNC:
                    routeProviders.cancelSync();
                    break;
            }
        }

        // Only these five actions reach onIntentReceived, so the switch there needs no default
        // branch.
        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_CSV);
            filter.addAction(ACTION_CSV_FILTERED);
            filter.addAction(ACTION_SYNC);
            filter.addAction(ACTION_SYNC_ALL);
            filter.addAction(ACTION_CANCEL_SYNC);
        }
    };

    /**
     * For each accepted task result, exactly one of these methods is called. onRouteError receives
     * either a code chosen in this class or the task's own result code, and
     * selectRetraceBackToStart also calls it directly when its checks fail.
     */
    public interface RouteCallback {

        void onRouteLoaded(@NonNull RouteImpl route);

        void onRouteError(int result);
    }

    /**
     * Temporary routes are deleted asynchronously before the optional startup sync. Subclasses can
     * turn that sync off through isStartupSyncEnabled.
     */
    @Override
    public void onStartup() {
        Log2.info(TAG, "onAllStarted");

        super.onStartup();

        ParseRoute.deleteTmpRoutesAsync();

        if (isStartupSyncEnabled()) {
            Log2.verbose(TAG, "onAllStarted startup route sync enabled");
            syncRoutes("onAllStarted");
        } else {
            Log2.verbose(TAG, "onAllStarted startup route sync disabled");
        }

    }

    /**
     * Any memory-level change cancels route sync. The route build task and the selected route are
     * left as they are.
     */
    @Override
    public void onLevelChanged(int percent) {
        Log2.warn(TAG, "onLowMemory", LogFormat.memoryLevelName(percent));
        routeProviders.cancelSync();
    }

    /**
     * Attaches the debug intent listener, registers the providers, then attaches the site listener
     * last. As a result, every provider exists before an account removal can call
     * clearProviderRoutes.
     */
    @Override
    @CallSuper
    protected void onStart3() {
        Log2.info(TAG, "onStart");
        Context ctx = getAppContext();

        intentListener.attach(ctx);

        routeProviders.addProvider(new app.route.provider.CloudRouteProvider());
        routeProviders.addProvider(new app.route.provider.StravaRouteProvider(ctx));
        routeProviders.addProvider(new app.route.provider.RwgpsRouteProvider(ctx));
        routeProviders.addProvider(new app.route.provider.BbsRaceProvider(ctx));
        routeProviders.addProvider(new app.route.provider.BbsCourseProvider(ctx));
        routeProviders.addProvider(new app.route.provider.KomootRouteProvider(ctx));
        routeProviders.addProvider(new app.route.provider.SingleTracksRouteProvider(ctx));
        routeProviders.addProvider(new app.route.provider.MtbProjectRouteProvider(ctx));
        routeProviders.addProvider(new app.route.provider.FolderRouteProvider());

        shareSiteListener.attach(ctx);
    }

    /**
     * Detaches both listeners, then cancels the pending task under the lock. state.task is cleared
     * so a late onResult from the cancelled task is rejected by onRouteTaskResult. The selected
     * route itself is kept.
     */
    @Override
    @CallSuper
    protected void onStop() {
        Log2.info(TAG, "onStop");

        intentListener.detach();
        shareSiteListener.detach();

        synchronized (state) {
            if (state.task != null) {
                Log2.info(TAG, "onStop cancelling task");
                state.task.cancel(true);
                state.task = null;
            }
        }
    }

    /**
     * Hook for subclasses. The base class always allows the startup sync.
     */
    protected boolean isStartupSyncEnabled() {
        return true;
    }

    /**
     * Cancel task and clear selectedRoute.
     */
    public void cancelSelectedRoute() {
        // Everything runs under one lock, so no other selection can start between the cancel and
        // the clear. setSelectedRoute takes the same lock again, which Java's reentrant monitors
        // allow, and broadcasts only if a route was selected.
        Log2.info(TAG, "cancelSelectedRoute");
        synchronized (state) {
            if (state.task != null) {
                state.task.cancel(true);
                state.task = null;
            }
            setSelectedRoute(null);
        }
    }

    // checkDeleteProviderRoutes

    @SuppressLint("StaticFieldLeak")
    @MainThread
    protected void clearProviderRoutes(final int providerType) {
        // providerType is a CruxRouteProviderType code. With no registered provider for it,
        // nothing is cancelled or deleted and only an error is logged.
        final String type = CruxRouteProviderType.toString(providerType);

        Log2.infoValues(TAG, "checkDeleteProviderRoutes", type);

        final RouteProvider provider = routeProviders.findProvider(providerType);
        if (provider == null) {
            Log2.errorValues(TAG, "checkDeleteProviderRoutes no provider for", type);
            return;
        }

        // The provider's sync is stopped before its routes are deleted on a background task.
        provider.cancelSync();

        new TimedAsyncTask<Void, Void, Void>(TAG, "checkDeleteProviderRoutes") {

            @Override
            protected @Nullable Void onBackground(@NonNull Void[] params) {
                // Runs off the main thread. The returned count is only logged.
                int deleted = provider.deleteLocalRoutes();

                Log2.debug(TAG, "checkDeleteProviderRoutes", providerType, "deleted=" + deleted);
                return null;
            }
        }.start();
    }

    //
    // Public API
    //

    @NonNull
    public DataResults toRouteDefn(@NonNull CruxDefn defn) {
        // Wraps the definition as a not-sourced result. It does not consult the selected route.
        return DataResults.createNotSourced(defn);
    }

    /**
     * Returns the same object held in state. The lock only guards the read of the reference, not
     * later use of the route.
     */
    @Nullable
    public RouteImpl getSelectedRoute() {
        synchronized (state) {
            return state.selectedRoute;
        }
    }

    /**
     * Returns null when no route is selected.
     */
    @Nullable
    public CruxRouteId getSelectedRouteId() {
        synchronized (state) {
            return (state.selectedRoute != null) ? state.selectedRoute.getCruxRouteId() : null;
        }
    }

    /**
     * Returns 0 when no route is selected.
     */
    public int getSelectedRouteSize() {
        synchronized (state) {
            return (state.selectedRoute != null) ? state.selectedRoute.getDescent() : 0;
        }
    }

    @NonNull
    public StdRouteSyncManager getRouteProviders() {
        return routeProviders;
    }

    public boolean hasSelectedRoute() {
        synchronized (state) {
            return state.selectedRoute != null;
        }
    }

    /**
     * True from the moment a task is stored until its result is accepted or it is cleared by
     * cancelSelectedRoute, onStop or selectRetraceBackToStart. The other selection paths replace
     * the field instead of clearing it.
     */
    public boolean isRouteTaskRunning() {
        synchronized (state) {
            return state.task != null;
        }
    }

    /**
     * Called from each task's onResult. The equality check against state.task drops results from
     * tasks that were superseded or cancelled; a null state.task also fails the check, and no
     * callback runs for a dropped result. An accepted route needs at least 2 crumbs, so a
     * one-crumb route gets onRouteError(5) and the previous selection stays.
     */
    protected void onRouteTaskResult(@NonNull BaseRouteTask task, @NonNull RouteTaskResult result,
                                     @Nullable RouteCallback callback) {
        Log2.infoValues(TAG, "onStdRouteTaskResult", result);

        synchronized (state) {
            if (!task.equals(state.task)) {
                Log2.error(TAG, "onStdRouteTaskResult the completed task was previously cancelled");
                return;
            }
            // Cleared while still locked, so a second completion of the same task would fail the
            // check above.
            state.task = null; // task complete clear the member
        }

        // The route check, selection and callback run after the lock is released, so a callback
        // can start a new selection right away.
        final RouteImpl routeImpl = result.getRoute();
        if (routeImpl != null) {

            int numCrumbs = routeImpl.size();
            if (numCrumbs < 2) {
                Log2.errorValues(TAG, "onStdRouteTaskResult route has insufficient number of crumbs", numCrumbs);
                if (callback != null) {
                    callback.onRouteError(5);
                }
            } else {
                setSelectedRoute(routeImpl);
                if (callback != null) {
                    callback.onRouteLoaded(routeImpl);
                }
            }
        } else if (callback != null) {
            callback.onRouteError(result.getCode());
        }
    }

    /**
     * Cancels any running task and stores the new one under the same lock, so only the new task's
     * result can pass onRouteTaskResult. The old field is overwritten rather than cleared, and
     * state.task holds whatever execute2 returns.
     */
    @SuppressLint("StaticFieldLeak")
    public void selectRouteFromParse(@NonNull final ParseRoute parseRoute,
                                     final boolean prod,
                                     @Nullable TurnByTurnGenerator turnByTurnGenerator,
                                     @Nullable final RouteCallback callback) {

        synchronized (state) {

            if (state.task != null) {
                Log2.info(TAG, "selectRoute_BuildRouteFromParseRoute cancelling task");
                state.task.cancel(true);
            }


            Log2.info(TAG, ">> StdRouteTask_BuildRouteFromCloudRouteDao executeOnExecutor in selectRoute_BuildRouteFromParseRoute");
            // parseRoute, prod and turnByTurnGenerator go straight to BuildRouteTask. The callback
            // is kept only in the closure for onResult.
            state.task = new BuildRouteTask(TAG, parseRoute, prod, turnByTurnGenerator) {
                @Override
                protected void onResult(@NonNull RouteTaskResult result) {
                    Log2.infoValues(TAG, "<< StdRouteTask_BuildRouteFromCloudRouteDao onComplete in selectRoute_BuildRouteFromParseRoute", result);
                    onRouteTaskResult(this, result, callback);
                }
            }.execute2();
        }
    }

    /**
     * Same cancel-and-replace pattern as selectRouteFromParse. The route id, minParseUpdatedMS,
     * prod, the generator and the app context are passed to BuildRouteWithImportCheckTask.
     */
    @SuppressLint("StaticFieldLeak")
    public void selectRouteWithImportCheck(@NonNull final CruxRouteId routeID,
                                           final boolean prod,
                                           final long minParseUpdatedMS,
                                           @Nullable TurnByTurnGenerator tbtg,
                                           @Nullable final RouteCallback callback) {
        synchronized (state) {

            if (state.task != null) {
                Log2.info(TAG, "selectRoute_BuildRouteWithImportCheck cancelling task");
                state.task.cancel(true);
            }

            Log2.info(TAG, ">> StdRouteTask_BuildRouteWithImportCheck executeOnExecutor in selectRoute_BuildRouteWithImportCheck");

            state.task = new BuildRouteWithImportCheckTask(TAG, getAppContext(), routeID, minParseUpdatedMS, prod, tbtg) {
                @Override
                protected void onResult(@NonNull RouteTaskResult result) {
                    Log2.infoValues(TAG, "<< StdRouteTask_BuildRouteWithImportCheck onComplete in selectRoute_BuildRouteWithImportCheck", result);
                    onRouteTaskResult(this, result, callback);
                }
            }.execute2();
        }

    }

    /**
     * Returns 0 when a task was started; otherwise it returns the same code it passes to
     * callback.onRouteError. The code is 3 when getFitDir gives null, and 4 when there is no
     * latest outdoor workout or no matching FIT file. The old task is cancelled and cleared before
     * these checks, so a failure here also leaves no task running.
     */
    @SuppressLint("StaticFieldLeak")
    public int selectRetraceBackToStart(@Nullable TurnByTurnGenerator tbtg,
                                        @NonNull final RouteCallback callback) {

        synchronized (state) {

            if (state.task != null) {
                Log2.info(TAG, "selectRoute_GenerateRetraceBackToStart cancelling task");
                state.task.cancel(true);
                state.task = null;
            }

            // Checked first, because the FIT file lookup below needs this folder.
            File fitDir = FileManager.getInstance().getFitDir();
            if (fitDir == null) {
                Log2.error(TAG, "selectRoute_GenerateRetraceBackToStart FS error");
                callback.onRouteError(3);
                return 3;
            }

            // The latest outdoor workout for this device's app token is the one that gets
            // retraced.
            StdPeriodDao workoutDao = StdPeriodDao.queryLatestOutdoorWorkout(StdDeviceIdManager.getInstance().getAppToken());
            if (workoutDao == null) {
                Log2.info(TAG, "selectRoute_GenerateRetraceBackToStart no back to start workout");
                callback.onRouteError(4);
                return 4;
            }

            WorkoutId routeId = workoutDao.getWorkoutId();
            // Looks up the first FIT file in fitDir that matches that workout's app token and
            // workout number.
            FitFile fitFile = FitFile.queryFirstMatching(fitDir,
                    routeId.getAppToken(),
                    routeId.getWorkoutNum());
            if (fitFile == null) {
                Log2.info(TAG, "selectRoute_GenerateRetraceBackToStart no back to start workout FIT file");
                callback.onRouteError(4);
                return 4;
            }

            // The generated route is named with the last_ride string resource.
            String routeName = getAppContext().getString(R.string.last_ride);
            Log2.info(TAG, ">> StdRouteTask_GenerateRouteFromFit executeOnExecutor in selectRoute_GenerateRetraceBackToStart");
            state.task = new GenerateRouteFromFitTask(TAG, fitFile, routeName, 4, true, tbtg) {
                @Override
                protected void onResult(@NonNull RouteTaskResult result) {
                    Log2.infoValues(TAG, "<< StdRouteTask_GenerateRouteFromFit onComplete in selectRoute_GenerateRetraceBackToStart", result);
                    onRouteTaskResult(this, result, callback);
                }
            }.execute2();
        }

        return 0;
    }

    /**
     * Uses Objects.equals, so setting null twice or setting an equal route again sends no
     * broadcast. The return value tells whether the selection changed, and the broadcast is sent
     * while the lock is still held.
     */
    protected boolean setSelectedRoute(@Nullable RouteImpl routeImpl) {
        Log2.infoValues(TAG, "setSelectedRoute", routeImpl);
        synchronized (state) {
            boolean changed = !Objects.equals(state.selectedRoute, routeImpl);
            state.selectedRoute = routeImpl;

            if (changed) SelectedRouteBroadcast.broadcastSelectedRouteChanged(getAppContext());
            return changed;
        }
    }

    /**
     * Lets subclasses start any BaseRouteTask under the same cancel-and-replace rule. The result
     * reaches the selection only through whatever that task's onResult does with it.
     */
    protected void startRoutingTask( @NonNull BaseRouteTask task) {
        synchronized (state) {
            if (state.task != null) {
                Log2.info(TAG, "startRoutingTask cancelling task");
                state.task.cancel(true);
            }
            state.task = task.execute2();
        }
    }

    /**
     * Asks the sync manager to sync all providers and can be called from any thread.
     * handleAuthChange checks isSyncing before calling it, but the debug intents do not.
     */
    @AnyThread
    public void syncRoutes(@NonNull String hint) {
        routeProviders.syncAll();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Sends and receives the selected-route-changed intent. Subclasses override
     * onSelectedRouteChanged, which is empty here, to react. The intent carries no extras, so a
     * receiver reads the new route from getSelectedRoute.
     */
    public static class SelectedRouteBroadcast extends BroadcastSender {

        private static final String PACKAGE_PREFIX = "com.ralrevio.support.routes.StdRouteManager.";

        private static final String ACTION_SELECTED_ROUTE_CHANGED = PACKAGE_PREFIX + "SELECTED_ROUTE_CHANGED";

        /**
         * Sent by setSelectedRoute only when the selection actually changed.
         */
        public static void broadcastSelectedRouteChanged(@NonNull Context ctx) {
            sendIntent(ctx, new Intent(ACTION_SELECTED_ROUTE_CHANGED));
        }

        /**
         * Only ACTION_SELECTED_ROUTE_CHANGED is registered in configureFilter, so no other action
         * reaches this switch.
         */
        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case ACTION_SELECTED_ROUTE_CHANGED:
                    onSelectedRouteChanged();
                    break;
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_SELECTED_ROUTE_CHANGED);
        }


        /**
         * Notification the selected route has changed.
         */
        @MainThread
        protected void onSelectedRouteChanged() {
        }
    }

}
