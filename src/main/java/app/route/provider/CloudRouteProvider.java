/*
 * Supplies routes from the cloud account to the shared sync in RouteProvider. Summaries come from
 * ParseRoute.queryAllRemote. Each stale route is downloaded by its crux route id into the caller's
 * temp file, parsed, and then overlaid with the summary's metadata. Authorization holds only while
 * CloudId.getCurrent() returns non-null.
 */
package app.route.provider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cloud.CloudId;
import app.log.Log2;
import app.routes2.RouteFileType;
import app.route.io.RouteFactory;
import app.route.sync.ParseRoute;
import app.route.sync.Route;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;
import app.units.Distance;

import com.ralrevio.crux.route.CruxRouteId;

import java.io.File;
import java.util.List;

public class CloudRouteProvider extends RouteProvider {

    @NonNull
    private static final String TAG = "WahooRouteProvider";

    @Override
    public int getType() {
        return 10;
    }

    @Override
    public boolean isAuthorized() {
        return CloudId.getCurrent() != null;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    @Nullable
    public RouteImpl getRoute(@NonNull Route fetchedRoute, @NonNull File tmpFile) {
        CruxRouteId routeId = fetchedRoute.getCruxRouteId();

        // A failed download returns null, and sync then logs the error and moves to the next
        // summary without saving.
        if (!ParseRoute.downloadRemoteFile(routeId, tmpFile)) {
            Log2.error(TAG, "getRoute downloadRemoteRouteFileSync FAILED", routeId);
            return null;
        }

        // Parses the downloaded file with file type UNKNOWN and this provider's type. The temp
        // file is left in place because sync later passes the same file to ParseRoute.saveLocal.
        StdRouteBuilder builder = RouteFactory.fromFile(tmpFile, getType(), RouteFileType.UNKNOWN);
        if (builder == null) {
            Log2.error(TAG, "getRoute RouteFactory.fromFile FAILED");
            return null;
        }

        // Summary fields override what the parsed file produced. The track distance is only
        // replaced when the summary has a climb distance.
        builder.setRouteTitle(fetchedRoute.getUuid());

        Distance climbDistance = fetchedRoute.getClimbDistance();
        if (climbDistance != null) {
            builder.setTrackDistance(climbDistance);
        }
        builder.setDistance(fetchedRoute.getDistance());
        builder.setDescription(fetchedRoute.getDescription());
        builder.setMode(fetchedRoute.getDescent());
        builder.setCreatedDate(fetchedRoute.getCreatedAt());
        builder.setRouteId(fetchedRoute.getName());

        RouteImpl route = builder.build();
        if (route == null) {
            Log2.error(TAG, "getRoute builder.build FAILED");
            return null;
        }

        Log2.debug(TAG, "getRoute OK", route);

        return route;
    }

    @Override
    @Nullable
    protected List<Route> getRouteSummaries() {
        // A null result is treated by sync as a failed fetch, and sync then returns false before
        // any local routes are deleted.
        return ParseRoute.queryAllRemote();
    }

    @Override
    @NonNull
    protected String getProviderName() {
        return TAG;
    }
}
