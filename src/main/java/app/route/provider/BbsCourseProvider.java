/*
 * Lists a user's courses and fetches one course's full details through a BestBikeSplitShare
 * client, turning the returned JSON into RouteImpl objects via BbsFactory and StdRouteBuilder.
 * getRouteSummaries builds summary routes from the "courses" array of the list response. getRoute
 * takes one of those routes, fetches its details by its numeric uuid, builds the full route and
 * saves the raw JSON to the caller's file. Both methods return null when any step of that chain
 * fails, so callers can tell a failure from an empty list.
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
public class BbsCourseProvider extends RouteProvider {
    /**
     * Serves both as the log tag and, through getProviderName, as this provider's name.
     */
    private static final String TAG = "BBSCourseProvider";

    /**
     * Created once in the constructor and shared by the list, detail and authorization calls.
     */
    private final @NonNull BestBikeSplitShare client;

    public BbsCourseProvider(@NonNull Context context) {
        client = new BestBikeSplitShare(context);
    }

    @Override
    public @Nullable RouteImpl getRoute(@NonNull Route needsRouteDetails, @NonNull File savePath) {
        final String providerId = needsRouteDetails.getUuid();
        Log2.debug(TAG, "getRoute", providerId, savePath);

        // The uuid must hold a decimal number, since Long.parseLong throws NumberFormatException
        // for anything else. A null JSON result is treated as a failed fetch.
        JSONObject json = client.getCourseDetails(Long.parseLong(providerId));

        if (json == null) {
            Log2.error(TAG, "getRoute fetchCourse FAILED");
            return null;
        }

        // Passes true here, where getRouteSummaries passes false for its list entries.
        StdRouteBuilder builder = BbsFactory.fromJson(json, getType(), true);
        if (builder == null) {
            Log2.error(TAG, "getRoute BBSFactory.fromJson FAILED");
            return null;
        }

        RouteImpl route = builder.build();
        if (route == null) {
            Log2.error(TAG, "getRoute builder.build FAILED");
            return null;
        }

        // The JSON is written only after the route has built, so nothing is saved for details that
        // did not parse. If the write fails, the built route is dropped and null is returned.
        boolean bJsonSaved = JsonHelper.writeObjectToFile(json, savePath);
        if (!bJsonSaved) {
            Log2.error(TAG, "getRoute JsonHelper.writeToFile FAILED");
            return null;
        }

        Log2.debug(TAG, "getRoute OK");
        return route;
    }

    @Override
    protected @Nullable List<Route> getRouteSummaries() {
        OAuth2Client.ApiResponse response = client.getCourses();

        JSONObject json = null;
        int status = 0;

        if (response != null) {
            json = response.getJson();
            status = response.getStatusCode();
        }

        // A null response leaves status at 0, so only an HTTP 404 counts as "no courses" and
        // becomes an empty "courses" array. Any other missing body returns null.
        if (json == null) {
            if (status == 404) {
                // No routes exist
                json = new JSONObject();
                JsonHelper.putValue(json, "courses", new JSONArray());
            } else {
                Log2.error(TAG, "getRouteSummaries fetchCourses FAILED");
                return null;
            }
        }

        Object courses = JsonHelper.getValue(json, "courses");

        // A null value also fails instanceof, so a body without a usable "courses" array returns
        // null rather than an empty list.
        if (!(courses instanceof JSONArray)) {
            Log2.error(TAG, "getRouteSummaries unexpected JSON format", courses);
            return null;
        }

        JSONArray coursesArr = (JSONArray) courses;

        List<Route> out = new ArrayList<>();

        // Each bad entry (not an object, null, unparsable or not buildable) is logged and skipped,
        // so one broken course does not drop the rest. An empty array yields an empty list.
        for (int i = 0, n = coursesArr.length(); i < n; i++) {
            JSONObject course;
            try {
                course = coursesArr.getJSONObject(i);
            } catch (JSONException e) {
                Log2.error(TAG, "getRouteSummaries JSONException at index", i, e);
                e.printStackTrace();
                continue;
            }

            if (course == null) {
                Log2.warn(TAG, "getRouteSummaries course null");
                continue;
            }

            StdRouteBuilder builder = BbsFactory.fromJson(course, getType(), false);
            if (builder == null) {
                Log2.error(TAG, "getRouteSummaries BBSFactory.fromJson FAILED");
                continue;
            }

            RouteImpl route = builder.build();
            if (route == null) {
                Log2.error(TAG, "getRouteSummaries builder.build FAILED");
                continue;
            }

            Log2.debug(TAG, "getRouteSummaries adding", route);
            out.add(route);
        }

        Log2.debug(TAG, "getRouteSummaries OK", out.size());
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
        // Type code for this provider, also handed to BbsFactory so the built routes carry it.
        return 1003;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }

}
