/*
 * Syncs Strava routes through StravaClient. getRouteSummaries pages through the account's routes
 * 200 at a time, keeps only entries whose type is ROUTE_TYPE, and builds a summary from each with
 * StravaFactory.fromJson(…, false). getRoute fetches one route's JSON by numeric id, builds the
 * full route with fromJson(…, true), and writes that JSON into the caller's temp file for sync to
 * save.
 */
package app.route.provider;

import android.content.Context;

import androidx.annotation.NonNull;

import app.json.JsonHelper;
import app.log.Log2;
import app.route.io.StravaFactory;
import app.route.sync.Route;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;

import com.ralrevio.support.share.StravaClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provider for Strava routes.
 */
public class StravaRouteProvider extends RouteProvider {

    @NonNull
    private static final String TAG = "StravaRouteProvider";

    /**
     * Compared case-insensitively with each summary's type string; entries of other types are
     * skipped.
     */
    private final static String ROUTE_TYPE = "1";

    @NonNull
    private final StravaClient client;

    public StravaRouteProvider(@NonNull Context context) {
        client = new StravaClient(context);
    }

    @Override
    public int getType() {
        return 8;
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
    public RouteImpl getRoute(@NonNull final Route summary, @NonNull File tmpFile) {
        String providerId = summary.getUuid();

        // Long.parseLong throws NumberFormatException for a non-numeric or out-of-range uuid, and
        // that summary is then skipped with null.
        long id;
        try {
            id = Long.parseLong(providerId);
        } catch (NumberFormatException e) {
            Log2.error(TAG, "getRoute NumberFormatException", e);
            e.printStackTrace();
            return null;
        }

        Log2.debug(TAG, "getRoute fetch route", id);

        JSONObject jsonObject = client.fetchRoute(id);
        if (jsonObject == null) {
            Log2.error(TAG, "getRoute fetch route FAILED", id);
            return null;
        } else {
            Log2.debug(TAG, "getRoute fetch route OK");
        }

        // Any exception inside this block is caught and turned into null, so the sync loop just
        // moves on to the next summary.
        try {
            StdRouteBuilder builder = StravaFactory.fromJson(jsonObject, true);
            if (builder == null) {
                Log2.error(TAG, "getRoute StravaFactory.fromJson FAILED");
                return null;
            }

            RouteImpl route = builder.build();
            if (route == null) {
                Log2.error(TAG, "getRoute builder.build FAILED");
                return null;
            }

            // The file is written only after the build succeeds. Sync needs this file for
            // ParseRoute.saveLocal, so a write failure discards the built route.
            if (!JsonHelper.writeObjectToFile(jsonObject, tmpFile)) {
                Log2.error(TAG, "getRoute JsonHelper.writeToFile FAILED");
                return null;
            }

            return route;
        } catch (Exception e) {
            Log2.error(TAG, "getRoute Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected List<Route> getRouteSummaries() {
        client.refreshSync();

        boolean fetchRoutes = true;
        int page = 1;

        final List<Route> routes = new ArrayList<>();

        while (fetchRoutes) {
            Log2.debug(TAG, "getRouteSummaries fetch routes");

            // Pages start at 1 with 200 per page, and a page with fewer than 200 entries is the
            // last. With 450 routes, pages 1, 2 and 3 return 200, 200 and 50, and the loop stops
            // after page 3's entries are read.
            JSONArray jsonArray = client.fetchRoutes(page, 200);
            // One failed page discards everything gathered so far.
            if (jsonArray == null) {
                Log2.error(TAG, "getRouteSummaries fetch routes FAILED");
                return null;
            } else {
                Log2.debug(TAG, "getRouteSummaries fetch routes OK", jsonArray.length());
            }

            int length = jsonArray.length();

            // The next-page decision is made before the entries are read, so the current page is
            // still processed in full.
            if (length < 200) {
                Log2.debug(TAG, "getRouteSummaries", length, "routes, last");
                fetchRoutes = false;
            } else {
                Log2.debug(TAG, "getRouteSummaries", length, "routes, more");
                page++;
            }

            for (int i = 0; i < length; i++) {
                try {
                    // A missing type field throws JSONException, which is caught below and skips
                    // only that entry.
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                    String type = jsonObject.getString("type");
                    if (!type.equalsIgnoreCase(ROUTE_TYPE)) {
                        Log2.warn(TAG, "getRouteSummaries invalid type", type);
                        continue;
                    }

                    StdRouteBuilder builder = StravaFactory.fromJson(jsonObject, false);
                    if (builder == null) {
                        Log2.error(TAG, "getRouteSummaries StravaFactory.fromJson FAILED");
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
        }

        return routes;
    }

    @Override
    @NonNull
    protected String getProviderName() {
        return TAG;
    }
}
