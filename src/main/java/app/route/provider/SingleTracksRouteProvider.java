/*
 * Syncs routes from a SingleTracks account through SingleTracksClient. getRouteSummaries fetches
 * one JSON object whose members are keyed by index and builds a summary from each. getRoute
 * downloads a route's GPX into the caller's temp file and builds the full route from the summary's
 * metadata plus the GPX track.
 */
package app.route.provider;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.http.NetResult;
import app.log.Log2;
import app.route.io.GpxFactory;
import app.route.io.SingleTracksFactory;
import app.route.sync.Route;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;
import app.units.Distance;
import app.util2.TypeConverter;

import com.ralrevio.support.share.SingleTracksClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleTracksRouteProvider extends RouteProvider {

    @NonNull
    private static final String TAG = "SingleTracksRouteProvider";

    @NonNull
    private final SingleTracksClient client;

    public SingleTracksRouteProvider(@NonNull Context context) {
        client = new SingleTracksClient(context);
    }

    @Override
    public int getType() {
        return 32;
    }

    @Override
    public boolean isAuthorized() {
        return client.isAuthorized();
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

    @Override
    @WorkerThread
    public RouteImpl getRoute(@NonNull final Route summary, @NonNull File tmpFile) {
        // Enforces the worker-thread rule of getRoute at runtime.
        ThreadChecker.assertNotOnMainThread();

        String providerId = summary.getUuid();

        // A uuid that does not parse as a long gives a null id, and the route is skipped.
        Long id = TypeConverter.parseLong(providerId);
        if (id == null) {
            Log2.error(TAG, "getRoute invalid providerId", providerId);
            return null;
        }

        Log2.debug(TAG, "getRoute", id);

        NetResult netResult = client.fetchRoute(id, tmpFile);
        if (!netResult.isSuccessful()) {
            Log2.error(TAG, "getRoute fetchRouteSync FAILED", netResult);
            return null;
        }

        // The builder starts from the summary's name and uuid and takes the summary's metadata
        // before GpxFactory.fromFile reads the downloaded track into it.
        StdRouteBuilder builder = SingleTracksFactory.createEmptyRoute(summary.getName(), summary.getUuid());

        Distance climbDistance = summary.getClimbDistance();
        if (climbDistance != null) {
            builder.setTrackDistance(climbDistance);
        }
        builder.setDistance(summary.getDistance());
        builder.setDescription(summary.getDescription());
        builder.setMode(summary.getDescent());
        builder.setCreatedDate(summary.getCreatedAt());

        if (!GpxFactory.fromFile(tmpFile, builder)) {
            Log2.error(TAG, "getRoute could not build from GPX", providerId);
            return null;
        }

        // The route id is set from the summary's name after the GPX parse, so this is the last
        // value written to it.
        builder.setRouteId(summary.getName());

        RouteImpl route = builder.build();
        if (route == null) {
            Log2.error(TAG, "getRoute build FAILED");
            return null;
        }

        return route;
    }

    @Override
    @WorkerThread
    protected List<Route> getRouteSummaries() {
        List<Route> routes = new ArrayList<>();

        Log2.debug(TAG, "getRouteSummaries fetchRoutes");

        // A null response fails the whole summary fetch, and sync then returns false without
        // deleting anything.
        JSONObject jsonObject = client.fetchRoutes();
        if (jsonObject == null) {
            Log2.error(TAG, "getRouteSummaries fetchRoutes FAILED");
            return null;
        }

        int length = jsonObject.length();
        Log2.debug(TAG, "getRouteSummaries fetchRoutes OK", length);

        // Routes are keyed by their index
        for (int i = 0; i < length; i++) {
            try {
                // Keys run from "0" to length-1; with length 3, members "0", "1" and "2" are read.
                // A missing key or a non-object value throws JSONException, which drops only that
                // index.
                StdRouteBuilder builder = SingleTracksFactory.fromJson(jsonObject.getJSONObject(String.valueOf(i)));
                // A null builder or a null build drops just that entry; the summary list is still
                // returned.
                if (builder == null) {
                    Log2.error(TAG, "getRouteSummaries fromJson FAILED");
                } else {
                    RouteImpl route = builder.build();
                    if (route == null) {
                        Log2.error(TAG, "getRouteSummaries builder.build() FAILED");
                    } else {
                        routes.add(route);
                    }
                }
            } catch (JSONException e) {
                Log2.error(TAG, "getRouteSummaries JSONException", e);
                e.printStackTrace();
            }
        }

        return routes;
    }

    @Override
    @NonNull
    protected String getProviderName() {
        return TAG;
    }
}
