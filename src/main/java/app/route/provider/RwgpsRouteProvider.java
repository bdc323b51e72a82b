/*
 * Syncs routes from a ride-with-gps account through RideWithGpsClient. getRouteSummaries first
 * collects pinned routes with getPinnedRoutes, then pages through the ordinary route list, leaving
 * out entries whose route title is among the pinned uuids. It sorts the combined list newest
 * createdAt first. Both listings page 100 routes at a time through a timestamped temp file, which
 * is deleted when paging ends or fails. getRoute turns a summary's uuid into a numeric id,
 * downloads that route into the caller's temp file and decodes it; isUpdateRequired decides which
 * summaries need that download.
 */
package app.route.provider;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.config2.FileManager;
import app.log.Log2;
import app.route.io.RwgpsRouteFactory;
import app.route.sync.ParseRoute;
import app.route.sync.Route;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;
import app.util2.TypeConverter;

import com.ralrevio.support.share.RideWithGpsClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provider for ride-with-gps routes.
 */
public class RwgpsRouteProvider extends RouteProvider {
    @NonNull
    private static final String TAG = "RWGPSRouteProvider";

    @NonNull
    private final RideWithGpsClient client;

    public RwgpsRouteProvider(@NonNull Context context) {
        client = new RideWithGpsClient(context);
    }

    /**
     * Collects every pinned route and marks each as having elevation. Returns null if the temp
     * file can't be created or any page fails to download, discarding pages already read.
     */
    @Nullable
    @WorkerThread
    private static List<Route> getPinnedRoutes(@NonNull RideWithGpsClient client) {
        File tmpFile = FileManager.getInstance().getTempFileWithTimestamp(TAG + ".getPinnedRoutes", true);
        if (tmpFile == null) {
            Log2.error(TAG, "getPinnedRoutes FS error");
            return null;
        }

        final List<Route> routes = new ArrayList<>();

        int offset = 0;
        int limit = 100;

        // Pages advance by the limit until decodePinnedRoutes reports fewer routes than the limit.
        // With 250 pinned routes the offsets are 0, 100 and 200, and the last page of 50 ends the
        // loop. With exactly 200, a third request at offset 200 returns 0 and ends it.
        while (true) {
            Log2.debug(TAG, "getPinnedRoutes fetchRoutes", offset, limit);

            if (!client.fetchRoutes(offset, limit, true, tmpFile)) {
                Log2.error(TAG, "getPinnedRoutes fetchJsonSync FAILED");
                tmpFile.delete();
                return null;
            }

            int nRoutes = RwgpsRouteFactory.decodePinnedRoutes(tmpFile, new RouteImpl.RouteListener() {
                @Override
                public void onChange(@NonNull StdRouteBuilder builder) {
                    // Every pinned route is flagged as having elevation before it is built. A null
                    // build is logged and that route is left out.
                    builder.setHasElevation(true);
                    RouteImpl route = builder.build();
                    if (route == null) {
                        Log2.warn(TAG, "getPinnedRoutes builder.build() FAILED");
                    } else {
                        routes.add(route);
                    }
                }
            });

            // A page shorter than the limit is the last one
            if (nRoutes < limit) {
                tmpFile.delete();
                break;
            }

            offset += limit;
        }

        return routes;
    }

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    @WorkerThread
    public RouteImpl getRoute(@NonNull final Route summary, @NonNull File tmpFile) {
        String providerId = summary.getUuid();

        // A null id means the uuid could not be parsed, and sync then moves on to the next
        // summary.
        Long id = TypeConverter.parseLong(providerId);
        if (id == null) {
            Log2.error(TAG, "getRoute invalid providerId", providerId);
            return null;
        }

        Log2.debug(TAG, "getRoute fetchRoute", id);

        if (!client.fetchRoute(id, tmpFile)) {
            Log2.error(TAG, "getRoute fetchJsonSync FAILED");
            return null;
        }

        // Decodes the same temp file that was downloaded into; sync later saves that file through
        // ParseRoute.saveLocal.
        StdRouteBuilder builder = RwgpsRouteFactory.decodeRouteFile(tmpFile, true);
        if (builder == null) {
            Log2.error(TAG, "getRoute RWGPSFactory.decodeRouteFile() FAILED");
            return null;
        }

        // The elevation flag is copied from the summary's isLoop value.
        builder.setHasElevation(summary.isLoop());

        RouteImpl route = builder.build();
        if (route == null) {
            Log2.error(TAG, "getRoute builder.build() FAILED");
            return null;
        }

        return route;
    }

    @Override
    @WorkerThread
    protected List<Route> getRouteSummaries() {
        Log2.debug(TAG, "getRouteSummaries");

        File tmpFile = FileManager.getInstance().getTempFileWithTimestamp(TAG + ".getRouteSummaries", true);
        if (tmpFile == null) {
            Log2.error(TAG, "getRouteSummaries FS error");
            return null;
        }

        final List<Route> routes = new ArrayList<>();

        final List<String> pinnedUuids = new ArrayList<>();
        // A failed pinned fetch is only a warning. The sync goes on with ordinary routes alone and
        // no uuids to filter out.
        List<Route> pinnedRoutes = getPinnedRoutes(client);
        if (pinnedRoutes == null) {
            Log2.warn(TAG, "getRouteSummaries getPinnedRoutes FAILED");
        } else {
            Log2.debug(TAG, "getRouteSummaries getPinnedRoutes", pinnedRoutes.size(), "found");
            routes.addAll(pinnedRoutes);
            for (Route route : pinnedRoutes) {
                pinnedUuids.add(route.getUuid());
            }
        }

        int offset = 0;
        int limit = 100;

        // Same paging as getPinnedRoutes, with the pinned flag false. Any failed page makes the
        // whole summary list null, so sync stops before deleting routes it did not see.
        while (true) {
            Log2.debug(TAG, "getRouteSummaries fetchRoutes", offset, limit);

            if (!client.fetchRoutes(offset, limit, false, tmpFile)) {
                Log2.error(TAG, "getRouteSummaries fetchJsonSync FAILED");
                tmpFile.delete();
                return null;
            }

            int nRoutes = RwgpsRouteFactory.decodeRoutes(tmpFile, new RouteImpl.RouteListener() {
                @Override
                public void onChange(@NonNull StdRouteBuilder builder) {
                    // Skips entries whose route title is in pinnedUuids; each check scans the
                    // whole list.
                    String uuid = builder.getRouteTitle();

                    if (pinnedUuids.contains(uuid)) {
                        Log2.debug(TAG, "getRouteSummaries already downloaded from pinned", uuid);
                    } else {
                        RouteImpl route = builder.build();
                        if (route == null) {
                            Log2.warn(TAG, "getRouteSummaries builder.build() FAILED");
                        } else {
                            routes.add(route);
                        }
                    }
                }
            });

            if (nRoutes < limit) {
                tmpFile.delete();
                break;
            }

            offset += limit;
        }

        if (routes.size() > 0) {
            // Comparing o2 to o1 sorts newest createdAt first.
            Collections.sort(routes, new Comparator<Route>() {
                @Override
                public int compare(Route o1, Route o2) {
                    return o2.getCreatedAt().compareTo(o1.getCreatedAt());
                }
            });
        }

        return routes;
    }

    @Override
    public boolean isAuthorized() {
        return client.isAuthorized();
    }

    /**
     * Same checks as the base class, except that distance and climb distance are not compared. A
     * change only in those fields does not trigger a re-download. A missing local route file is
     * still caught by isRouteStale.
     */
    @Override
    protected boolean isUpdateRequired(@NonNull ParseRoute currentRoute, @NonNull Route fetchedRoute) {
        if (isFieldChanged("providerType", currentRoute.getRouteId(), fetchedRoute.getRouteId())) {
            return true;
        }

        if (isFieldChanged("providerId", currentRoute.getUuid(), fetchedRoute.getUuid())) {
            return true;
        }

        if (isFieldChanged("providerUpdatedAt", currentRoute.getCreatedAt(), fetchedRoute.getCreatedAt())) {
            return true;
        }

        if (isFieldChanged("workoutType", currentRoute.getAscent(), fetchedRoute.getAscent())) {
            return true;
        }

        if (isFieldChanged("name", currentRoute.getName(), fetchedRoute.getName())) {
            return true;
        }

        if (isFieldChanged("description", currentRoute.getDescription(), fetchedRoute.getDescription())) {
            return true;
        }

        if (isFieldChanged("starred", currentRoute.isLoop(), fetchedRoute.isLoop())) {
            return true;
        }

        // Updates when the fetched summary reports climbs that the stored route lacks; the reverse
        // case does not count.
        if (!currentRoute.hasClimbs() && fetchedRoute.hasClimbs()) {
            Log2.debug(TAG, "isUpdateRequired new remote elevations, update", currentRoute, fetchedRoute);
            return true;
        }

        return false;
    }

    @Override
    @NonNull
    protected String getProviderName() {
        return TAG;
    }
}
