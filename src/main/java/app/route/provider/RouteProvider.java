package app.route.provider;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.annotation.AnyThread;

import app.config2.FileManager;
import app.http.NetworkUtils;
import app.log.Log2;
import app.route.sync.ParseRoute;
import app.route.sync.Route;
import app.route.sync.RouteImpl;
import app.units.TimeInstant;

import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.route.CruxRouteProviderType;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Route providers extend this class.
 * <pre>
 * 1 Call sync() to fetch route summaries.
 * 2 sync() calls getRoute() to fetch full route details for routes that have changed.
 * </pre>
 */
public abstract class RouteProvider {

    /**
     * Set by cancelSync() from any thread and read by sync() between steps. sync() clears it on
     * entry, so a cancel issued before sync() starts is lost. Each check consumes it with
     * getAndSet(false).
     */
    @NonNull
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Stop any in-progress syncs as soon as it is safe to do so.
     */
    @AnyThread
    public void cancelSync() {
        Log2.debug(getProviderName(), "cancelSync");
        cancelled.set(true);
    }

    /**
     * Return the type of this route provider, see {@link CruxRouteProviderType}.
     */
    public abstract int getType();

    /**
     * Deletes all local routes of this provider and returns how many were deleted.
     */
    @WorkerThread
    public int deleteLocalRoutes() {
        // Passes -1L as the date limit, the same call sync() makes when not authorized.
        return ParseRoute.deleteAllLocal(getType(), -1L);
    }

    /**
     * Return true if this RouteProvider is authorized to access routes.
     */
    public abstract boolean isAuthorized();

    /**
     * Return true if this RouteProvider requires a network connection.
     */
    public abstract boolean requiresNetwork();

    /**
     * Returns true if the currently downloaded route should be updated.
     */
    protected boolean isUpdateRequired(@NonNull ParseRoute currentRoute, @NonNull Route fetchedRoute) {
        // Checks run in order and stop at the first difference, which is the only one logged.
        // Values go through Objects.equals, so two nulls count as equal.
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

        if (isFieldChanged("distance", currentRoute.getDistance(), fetchedRoute.getDistance())) {
            return true;
        }

        if (isFieldChanged("elevationGain", currentRoute.getClimbDistance(), fetchedRoute.getClimbDistance())) {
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

        // Only gaining climbs remotely forces an update. A remote route that has lost them does
        // not.
        if (!currentRoute.hasClimbs() && fetchedRoute.hasClimbs()) {
            Log2.debug(getProviderName(), "isUpdateRequired new remote elevations, update", currentRoute, fetchedRoute);
            return true;
        }

        return false;
    }

    /**
     * Returns true if the currently downloaded route is out-of-date.
     * <p/>
     * Returns true:
     * <pre>
     * a/ No local route cached.
     * b/ Cached local route differs from the supplied route.
     * c/ Local route is missing its cached route file.
     * </pre>
     */
    @WorkerThread
    protected final boolean isRouteStale(@NonNull Route fetchedRoute) {
        // Order matters: a missing local record is checked first, then the metadata, then the
        // route file. A route whose fields all match but whose file is gone is still refetched.
        CruxRouteId routeId = fetchedRoute.getCruxRouteId();

        ParseRoute currentRoute = ParseRoute.findLocal(routeId);
        if (currentRoute == null) {
            Log2.debug(getProviderName(), "isUpdateRequired no local route, update", fetchedRoute);
            return true;
        }

        if (isUpdateRequired(currentRoute, fetchedRoute)) {
            return true;
        }

        File currentRouteFile = FileManager.getInstance().getRouteFileForId(routeId);
        if (currentRouteFile == null || !currentRouteFile.isFile()) {
            Log2.debug(getProviderName(), "isUpdateRequired no local file, update");
            return true;
        }

        return false;
    }

    /**
     * Logs the field label and both values when they differ. Boxed numbers of different classes
     * are never equal under Objects.equals, so a Long 5 against an Integer 5 counts as a change.
     */
    protected final boolean isFieldChanged(@NonNull String field, @Nullable Object currentVal, @Nullable Object fetchedVal) {
        if (!Objects.equals(currentVal, fetchedVal)) {
            Log2.debug(getProviderName(), "isUpdateRequired not equal, update", field, currentVal, fetchedVal);
            return true;
        }

        return false;
    }

    /**
     * Return the tag used for logging.
     */
    @NonNull
    protected abstract String getProviderName();

    /**
     * Fetch a summary of all the available routes from this provider.
     * Returns null if an error occurs.
     */
    @Nullable
    @WorkerThread
    protected abstract List<Route> getRouteSummaries();

    /**
     * Fetch the full details for the specified route, using tmpFile for the downloaded data.
     */
    @Nullable
    @WorkerThread
    public abstract RouteImpl getRoute(@NonNull Route route, @NonNull File tmpFile);

    /**
     * Sync the routes from this provider with the local store.
     * <p/>
     * 1 Fetch all route summaries from the RouteProvider.
     * 2 If the local route is up-to-date only refresh its sync date.
     * 3 If the local route is stale fetch the route details and save them.
     * 4 Delete the local routes of this provider that were not synced.
     */
    @WorkerThread
    public boolean sync(@NonNull Context context) {
        // Cleared so that a cancel left over from an earlier run does not stop this one.
        cancelled.set(false);

        final int providerType = getType();

        // Without authorization, every local route of this provider is removed before returning
        // false.
        if (!isAuthorized()) {
            Log2.debug(getProviderName(), "sync not authorized, delete old routes", providerType);
            int nDeletedRoutes = ParseRoute.deleteAllLocal(providerType, -1L);
            Log2.debug(getProviderName(), "sync", nDeletedRoutes, "unauthorized routes deleted", providerType);
            return false;
        }

        if (requiresNetwork() && !NetworkUtils.isOnline(context)) {
            Log2.warn(getProviderName(), "sync no network");
            return false;
        }

        File tmpDir = FileManager.getInstance().getTempDir();
        if (tmpDir == null) {
            Log2.error(getProviderName(), "sync FS error");
            return false;
        }

        Log2.debug(getProviderName(), "sync fetch route summaries");

        // A null list aborts before any local route is touched. An empty list still reaches the
        // final deleteAllLocal call, with nothing refreshed.
        final List<Route> routeSummaries = getRouteSummaries();
        if (routeSummaries == null) {
            Log2.error(getProviderName(), "sync fetch route summaries FAILED");
            return false;
        }
        if (cancelled.getAndSet(false)) {
            Log2.warn(getProviderName(), "sync cancelled");
            return false;
        }

        Log2.debug(getProviderName(), "sync fetch route summaries OK syncing", routeSummaries.size(), "routes");

        // Taken once, before the loop. Up-to-date routes get a later sync date below, and the
        // final deleteAllLocal uses this value as its cutoff. A route whose fetch or save fails
        // gets no new date in this loop.
        final long syncDate = TimeInstant.currentMillis();

        for (Route fetchedRoute : routeSummaries) {
            // Network and cancel are rechecked for each route. Returning early skips the final
            // cleanup, so routes not yet reached are kept.
            if (requiresNetwork() && !NetworkUtils.isOnline(context)) {
                Log2.warn(getProviderName(), "sync no network, giving up mid sync");
                return false;
            }
            if (cancelled.getAndSet(false)) {
                Log2.warn(getProviderName(), "sync cancelled");
                return false;
            }

            CruxRouteId routeId = fetchedRoute.getCruxRouteId();

            if (isRouteStale(fetchedRoute)) {
                Log2.debug(getProviderName(), "sync route stale", fetchedRoute);

                // The same temp file serves every route, so an old copy is removed first. A failed
                // delete is only logged.
                File tmpFile = new File(tmpDir, "route.tmp");
                if (tmpFile.isFile() && !tmpFile.delete()) {
                    Log2.warn(getProviderName(), "sync delete FAILED", tmpFile, fetchedRoute);
                }

                Log2.debug(getProviderName(), "sync fetch route details");

                RouteImpl route = getRoute(fetchedRoute, tmpFile);
                if (route == null) {
                    Log2.error(getProviderName(), "sync fetch route details FAILED", fetchedRoute);
                    // A failed fetch or save skips just this route, and the sync still returns
                    // true.
                    continue;
                }
                // Checked after the fetch and before saving, so a cancelled route is never saved.
                if (cancelled.getAndSet(false)) {
                    Log2.warn(getProviderName(), "sync cancelled");
                    return false;
                }

                Log2.debug(getProviderName(), "sync saving route details");

                if (!ParseRoute.saveLocal(context, route, tmpFile)) {
                    Log2.error(getProviderName(), "sync saveRoute FAILED");
                    continue;
                }

                Log2.debug(getProviderName(), "sync route compete");
            } else {
                Log2.debug(getProviderName(), "sync route up-to-date", fetchedRoute);

                if (!ParseRoute.setLocalRouteSyncTime(context, routeId, TimeInstant.currentMillis())) {
                    Log2.error(getProviderName(), "sync setSyncDate FAILED", fetchedRoute);
                }
            }
        }

        // Runs only when the loop finished without a cancel or a loss of network.
        Log2.debug(getProviderName(), "sync delete all older than", syncDate);

        int nDeletedRoutes = ParseRoute.deleteAllLocal(providerType, syncDate);
        Log2.debug(getProviderName(), "sync", nDeletedRoutes, "old routes deleted");

        return true;
    }

    @NonNull
    @Override
    public String toString() {
        return "RouteProvider [" + CruxRouteProviderType.toString(getType()) + "]";
    }
}
