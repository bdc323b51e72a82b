/*
 * Loads the route behind a RouteInfo and turns it into a MapPath for display, caching both in the
 * route and map fields. checkLoadData answers straight from the cache when both fields are set.
 * Otherwise it starts a chain of three asynchronous steps: a local ParseRoute query, a
 * BuildRouteTask that turns the parsed route into a RouteImpl, and a TimedAsyncTask that collects
 * the RouteImpl crumbs into a MapPath. A failure at any step goes to the caller's
 * RouteLoadListener through onRouteError, and only the last step writes the cached fields.
 */
package com.ralrevio.boltcompanion.service;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.LogFormat;
import app.log.PrefixLogger;
import app.util.TimedAsyncTask;
import app.routes2.BuildRouteTask;
import app.routes2.RoutePoint;
import app.routes2.RouteTaskResult;
import app.routes2.TurnByTurnGenerator;
import app.route.sync.ParseRoute;
import app.route.sync.RouteImpl;
import app.route.RouteInfo;

import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.support.map.MapPath;

public class BCRouteInfo {

    @NonNull
    private static final String TAG = "BCRouteInfo";

    @NonNull
    static final PrefixLogger LOG = new PrefixLogger(TAG);

    @NonNull
    private final RouteInfo source;

    /**
     * Written together with map in the final step's onComplete. RouteManager reads it through
     * getRoute to find the selected route id, so it stays null there until a load has finished.
     */
    @Nullable
    ParseRoute route;

    /**
     * Written in the same step as route. It can be null while route is set, if building the path
     * gave no result; checkLoadData then loads again, because it needs both fields.
     */
    @Nullable
    MapPath map;

    /**
     * Each checkLoadData call leads to at most one call on this listener: immediately when there
     * is no route id or the cache is full, otherwise once the asynchronous chain ends.
     */
    public interface RouteLoadListener {

        void onRouteLoaded(@NonNull ParseRoute route, @NonNull MapPath map);

        void onRouteError();
    }

    public BCRouteInfo(@NonNull RouteInfo source) {
        this.source = source;
    }

    //
    // PUBLIC API
    //

    /**
     * Load the route and build the map path used to display it.
     */
    public void checkLoadData(@NonNull final RouteLoadListener listener) {
        // Without a route id there is nothing to query, so the listener gets an error at once and
        // nothing is cached.
        CruxRouteId routeId = source.getRouteId();

        if (routeId == null) {
            LOG.error("checkLoadData nothing to load route info is not associated with a route file");
            listener.onRouteError();
            return;
        }

        // The cache is reused only when both fields are set; a route cached with a null map falls
        // through and is loaded again.
        if (route != null && map != null) {
            LOG.info("checkLoadData already loaded");
            listener.onRouteLoaded(route, map);
            return;
        }

        LOG.info(">> ParseRoute queryLocalAsync in checkLoadData");
        // The callback holds this instance so the final step can write route and map back onto it.
        // A second call made before a load finishes starts its own query.
        ParseRoute.queryLocalAsync(routeId, new RouteParseCallback(this, listener));
    }

    @NonNull
    public RouteInfo getSource() {
        return source;
    }

    @Nullable
    public ParseRoute getRoute() {
        return route;
    }

    @Nullable
    public MapPath getMap() {
        return map;
    }

    @NonNull
    @Override
    public String toString() {
        return "BCRouteInfo [" + source + " " + route + " " + map + "]";
    }

    //
    // INNER CLASSES
    //

    class RouteParseCallback implements ParseRoute.RouteCallback {

        final BCRouteInfo routeInfo;

        final RouteLoadListener listener;

        RouteParseCallback(BCRouteInfo routeInfo, RouteLoadListener listener) {
            this.routeInfo = routeInfo;
            this.listener = listener;
        }

        //
        // ParseRoute.RouteCallback
        //

        @SuppressLint("StaticFieldLeak")
        @Override
        public void onRouteLoaded(@Nullable ParseRoute route) {
            // A null route ends the chain here with an error, and no task is started.
            boolean success = (route != null);

            LOG.infoOrError(success, "<< ParseRoute onComplete in checkLoadData", LogFormat.okOrFailed(success));

            if (route == null) {
                listener.onRouteError();
                return;
            }

            // Builds forward (reverse false) with no turn-by-turn generator. The parsed route is
            // passed both as the build input and as loadedRoute, which is the object later cached
            // in BCRouteInfo.route.
            new RouteLoadTask(this, TAG, route, false, null, route).execute2();
        }

        class RouteLoadTask extends BuildRouteTask {

            final RouteParseCallback parseCallback;

            final ParseRoute loadedRoute;

            RouteLoadTask(RouteParseCallback parseCallback,
                          String logTag,
                          ParseRoute loadedRoute,
                          boolean reverse,
                          @Nullable TurnByTurnGenerator turnByTurnGenerator,
                          ParseRoute route) {
                super(logTag, loadedRoute, reverse, turnByTurnGenerator);

                this.parseCallback = parseCallback;
                this.loadedRoute = route;
            }

            @Override
            protected void onResult(@NonNull RouteTaskResult result) {
                // Only this RouteImpl's crumbs are used, to draw the path; the ParseRoute is what
                // gets cached.
                RouteImpl route = result.getRoute();

                if (route == null) {
                    LOG.error("checkLoadData onComplete no route");
                    parseCallback.listener.onRouteError();
                    return;
                }

                new RouteBuildTask(this, TAG, "checkLoadData-BuildRoute", route).start();
            }

            class RouteBuildTask extends TimedAsyncTask<Void, Void, MapPath> {

                final RouteLoadTask loadTask;

                final RouteImpl routeImpl;

                RouteBuildTask(RouteLoadTask loadTask, String logTag, String taskLabel, RouteImpl routeImpl) {
                    super(logTag, taskLabel);

                    this.loadTask = loadTask;
                    this.routeImpl = routeImpl;
                }

                //
                // AsyncTask
                //

                @Nullable
                @Override
                protected MapPath onBackground(@NonNull Void[] params) {
                    MapPath.PathBuilder mapPathBuilder = new MapPath.PathBuilder();

                    // Adds one point per crumb in index order, so the path follows the route
                    // sequence. A route with no crumbs gives a builder with no points, and what
                    // build returns then decides whether onComplete reports success.
                    for (int i = 0, size = routeImpl.size(); i < size; ++i) {
                        RoutePoint crumb = routeImpl.getCrumb(i);
                        mapPathBuilder.addPoint(crumb.getLatitude(), crumb.getLongitude());
                    }

                    return mapPathBuilder.build();
                }

                @Override
                protected void onComplete(@Nullable MapPath mapPath, boolean wasCancelled) {
                    // Both fields are written before the null check, so a null mapPath still
                    // leaves the route cached with map null.
                    loadTask.parseCallback.routeInfo.map = mapPath;
                    loadTask.parseCallback.routeInfo.route = loadTask.loadedRoute;

                    if (loadTask.parseCallback.routeInfo.map != null) {
                        parseCallback.listener.onRouteLoaded(loadTask.parseCallback.routeInfo.route, loadTask.parseCallback.routeInfo.map);
                    } else {
                        loadTask.parseCallback.listener.onRouteError();
                    }
                }
            }
        }
    }
}
