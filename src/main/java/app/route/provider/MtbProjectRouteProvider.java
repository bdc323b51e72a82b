/*
 * Lists a user's routes and fetches one route's track through an MtbProjectClient, building
 * RouteImpl objects with MtbProjectFactory and GpxFactory. getRouteSummaries turns each object of
 * the fetched JSON array into a summary route. getRoute downloads the track for one summary into
 * the caller's save path and seeds a new builder with that summary's fields before parsing the GPX
 * file into it. Failures return null, and individual bad entries in the list are skipped.
 */
package app.route.provider;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.http.NetResult;
import app.log.Log2;
import app.route.io.GpxFactory;
import app.route.io.MtbProjectFactory;
import app.route.sync.Route;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;
import app.units.Distance;
import app.util2.TypeConverter;

import com.ralrevio.support.share.MtbProjectClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles summaries and full routes from MTBProject.
 */
public class MtbProjectRouteProvider extends RouteProvider {
    /**
     * Used as the log tag and, through getProviderName, as the provider name.
     */
    private static final String TAG = "MTBProjectRouteProvider";

    private final @NonNull MtbProjectClient client;

    public MtbProjectRouteProvider(@NonNull Context context) {
        client = new MtbProjectClient(context);
    }

    @Override
    public @WorkerThread RouteImpl getRoute(@NonNull Route routeWithoutDetails, @NonNull File savePath) {
        // Fails fast when called on the main thread, since the fetch below runs synchronously.
        ThreadChecker.assertNotOnMainThread();

        final String providerId = routeWithoutDetails.getUuid();

        // A null result means the uuid is not a number, and the method stops before any network
        // call.
        final Long tourID = TypeConverter.parseLong(providerId);

        if (tourID == null) {
            Log2.error(TAG, "getRoute invalid providerId", providerId);
            return null;
        }

        Log2.debug(TAG, "getRoute", tourID);
        // The track is written straight to savePath, which GpxFactory reads back below.
        NetResult netResult = client.fetchRouteSync(tourID, savePath);

        if (!netResult.isSuccessful()) {
            Log2.error(TAG, "getRoute fetchRouteSync FAILED", netResult);
            return null;
        }

        // The builder starts from the summary's name and uuid. Climb distance is copied only when
        // present, and the other summary fields are set before the GPX data is parsed in.
        StdRouteBuilder b = MtbProjectFactory.createEmptyRoute(routeWithoutDetails.getName(), routeWithoutDetails.getUuid());
        final Distance climbDistance = routeWithoutDetails.getClimbDistance();
        if (climbDistance != null) b.setTrackDistance(climbDistance);
        b.setDistance(routeWithoutDetails.getDistance());
        b.setDescription(routeWithoutDetails.getDescription());
        b.setMode(routeWithoutDetails.getDescent());
        b.setCreatedDate(routeWithoutDetails.getCreatedAt());

        // A false return from the GPX parse discards the builder and yields null, leaving the
        // downloaded file at savePath.
        if (!GpxFactory.fromFile(savePath, b)) {
            Log2.error(TAG, "getRoute could not build from GPX", providerId);
            return null;
        }

        RouteImpl route = b.build();

        if (route == null) {
            Log2.error(TAG, "getRoute build FAILED");
            return null;
        }

        return route;
    }

    @Override
    protected @WorkerThread List<Route> getRouteSummaries() {
        final List<Route> out = new ArrayList<>();

        Log2.debug(TAG, "getRouteSummaries fetchRoutes");

        // A null array means the listing failed, so null is returned instead of an empty list.
        final JSONArray fetchRoutes = client.fetchRoutes();

        if (fetchRoutes == null) {
            Log2.error(TAG, "getRouteSummaries fetchRoutes FAILED");
            return null;
        }

        final int n = fetchRoutes.length();

        Log2.debug(TAG, "getRouteSummaries fetchRoutes OK", n);
        // Per-entry problems are isolated: a JSONException, a null builder or a failed build skips
        // only that index. An empty array returns an empty list.
        for (int i = 0; i < n; i++) {
            try {
                JSONObject rJSON = fetchRoutes.getJSONObject(i);

                StdRouteBuilder b = MtbProjectFactory.fromJson(rJSON);

                if (b == null) {
                    Log2.error(TAG, "getRouteSummaries fromJson FAILED");
                    continue;
                }

                RouteImpl route = b.build();

                if (route == null) {
                    Log2.error(TAG, "getRouteSummaries builder.build() FAILED");
                    continue;
                }

                out.add(route);
            } catch (JSONException e) {
                Log2.error(TAG, "getRouteSummaries JSONException", e);
                e.printStackTrace();
            }
        }

        return out;
    }

    @Override
    public boolean isAuthorized() {
        return client.isAuthorized();
    }

    @Override
    protected @NonNull String getProviderName() {
        return TAG;
    }

    @Override
    public int getType() {
        // Type code identifying this provider's routes.
        return 33;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

}
