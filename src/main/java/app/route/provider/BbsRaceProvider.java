/*
 * Lists a user's races and fetches one race's full details through a BestBikeSplitShare client,
 * building RouteImpl objects from the JSON with BbsFactory and StdRouteBuilder. getRouteSummaries
 * reads the "races" array of the list response into summary routes. getRoute fetches a single race
 * by the numeric uuid of such a summary, builds the full route and saves the raw JSON to the
 * caller's file. A failure anywhere in that chain returns null, while a listing with no races
 * returns an empty list.
 */
package app.route.provider;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.json.JsonHelper;
import app.log.Log2;
import app.route.io.BbsFactory;
import app.route.sync.Route;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;

import com.ralrevio.support.share.BestBikeSplitShare;
import com.ralrevio.support.share.OAuth2Client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles summaries and full routes from the Best Bike Split API.
 */
public class BbsRaceProvider extends RouteProvider {
    /**
     * Used as the log tag and, through getProviderName, as the provider name.
     */
    private static final String TAG = "BBSRaceProvider";

    /**
     * One client, built from the Context in the constructor, serves every request and the
     * authorization check.
     */
    private final @NonNull BestBikeSplitShare client;

    public BbsRaceProvider(@NonNull Context context) {
        client = new BestBikeSplitShare(context);
    }

    @Override
    public @Nullable RouteImpl getRoute(@NonNull Route needsRouteDetails, @NonNull File savePath) {
        final String providerId = needsRouteDetails.getUuid();
        Log2.verbose(TAG, "getRoute", providerId, savePath);

        // Long.parseLong throws NumberFormatException unless the uuid is a decimal number. A null
        // result means the race details could not be fetched.
        JSONObject json = client.getRaceDetails(Long.parseLong(providerId));

        if (json == null) {
            Log2.error(TAG, "getRoute fetchRace FAILED");
            return null;
        }

        // true is passed for a full race, while the summary loop below passes false.
        StdRouteBuilder builder = BbsFactory.fromJson(json, getType(), true);
        if (builder == null) {
            Log2.error(TAG, "getRoute BSFactory.fromJson FAILED");
            return null;
        }

        RouteImpl route = builder.build();
        if (route == null) {
            Log2.error(TAG, "getRoute builder.build FAILED");
            return null;
        }

        // Saving comes last, so the file is written only for JSON that built into a route. A
        // failed write still makes the whole call return null.
        boolean bJsonSaved = JsonHelper.writeObjectToFile(json, savePath);
        if (!bJsonSaved) {
            Log2.error(TAG, "getRoute JsonHelper.writeToFile FAILED");
            return null;
        }

        return route;
    }

    @Override
    protected @Nullable List<Route> getRouteSummaries() {
        List<Route> routes = new ArrayList<>();

        OAuth2Client.ApiResponse response = client.getRaces();

        JSONObject json = null;
        int status = 0;

        if (response != null) {
            json = response.getJson();
            status = response.getStatusCode();
        }

        // With no response, status stays 0 and the call fails with null. Only a 404 is turned into
        // an empty "races" array, which later yields an empty list.
        if (json == null) {
            if (status == 404) {
                // No routes exist
                json = new JSONObject();
                JsonHelper.putValue(json, "races", new JSONArray());
            } else {
                Log2.error(TAG, "getRouteSummaries fetchCourses FAILED");
                return null;
            }
        }

        Object races = JsonHelper.getValue(json, "races");
        // A null or non-array value fails this check, so an unexpected body returns null rather
        // than an empty list.
        if (!(races instanceof JSONArray)) {
            Log2.error(TAG, "getRouteSummaries unexpected JSON format", races);
            return null;
        }

        JSONArray arr = (JSONArray) races;
        // The whole entry is inside the try, so a JSONException at one index skips only that race.
        // Null entries are dropped without a log line, and entries that fail to parse or build are
        // logged and skipped.
        for (int i = 0, n = arr.length(); i < n; i++) {
            try {
                JSONObject routeJson = arr.getJSONObject(i);

                if (routeJson == null) {
                    continue;
                }

                StdRouteBuilder builder = BbsFactory.fromJson(routeJson, getType(), false);
                if (builder == null) {
                    Log2.error(TAG, "getRouteSummaries failed create route builder from JSON");
                    continue;
                }

                RouteImpl route = builder.build();
                if (route == null) {
                    Log2.error(TAG, "getRouteSummaries failed build route from builder");
                    continue;
                }

                Log2.debug(TAG, "getRouteSummaries adding route", route);
                routes.add(route);

            } catch (JSONException e) {
                e.printStackTrace();
                Log2.error(TAG, "getRouteSummaries failed to get race JSON from array index", i, "exception", e);
            }
        }

        Log2.debug(TAG, "getRouteSummaries size", routes.size());
        return routes;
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
        // Type code for race routes, passed to BbsFactory for every route built here.
        return 1002;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

}
