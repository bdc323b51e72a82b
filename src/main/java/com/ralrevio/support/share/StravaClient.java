/*
 * Wraps the Strava API behind the OAuth2Share base class, which receives the client credentials,
 * endpoints and redirect URI from the constructor. Uploads run through the base class, which calls
 * getUploadUrl, writeUploadFields and parseSiteWorkoutId as hooks. The read methods go through
 * oauth() and block, so they belong on a worker thread. fetchRoutes needs two requests because the
 * route list is addressed by athlete id. fetchStarredSegments turns each array entry into a
 * StravaSegment.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.fit.session.FitFile;
import app.http.MultipartWriter;
import app.json.JsonHelper;
import app.json.JsonObjectOrArray;
import app.log.Log2;

/**
 * Strava over OAuth2: uploads FIT files and reads the athlete's routes and starred segments. The
 * login runs in the browser, which redirects back to the app's own scheme.
 */
public class StravaClient extends OAuth2Share {

    @NonNull
    static final String API_URL = "https://www.strava.com/api/v3";

    @NonNull
    private static final String CLIENT_ID = "YOUR_STRAVA_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_STRAVA_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://www.strava.com/oauth/mobile/authorize";

    @NonNull
    private static final String TOKEN_URL = "https://www.strava.com/oauth/token";

    @NonNull
    private static final String LOG_TAG = "StravaClient";

    /**
     * The scheme starts with the app's package name, so the browser redirect returns to this app;
     * the constructor passes this same value to the base class.
     */
    @NonNull
    public static synchronized String buildRedirectUri(@NonNull Context context) {
        return context.getPackageName() + "-oauth://sample-vendor.example/oauth/strava";
    }

    public StravaClient(@NonNull Context context) {
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, buildRedirectUri(context), TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.STRAVA;
    }

    @Override
    public boolean requiresLogin() {
        return true;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Refreshes the access token on the calling thread.
     */
    @WorkerThread
    public boolean refreshSync() {
        // Blocks until the base class refresh completes. StravaLiveSegmentFile calls it before
        // reading getAccessToken, so a token that has expired is renewed first.
        return refreshSynchronously();
    }

    // Upload

    @Nullable
    @Override
    protected String getUploadUrl() {
        return API_URL + "/uploads";
    }

    @Override
    protected void writeUploadFields(@NonNull MultipartWriter writer, @NonNull FitFile fitFile) throws IOException {
        writer.writeField("data_type", "fit");
        // The FIT file name is sent as external_id, so each upload carries the name of its local
        // file.
        writer.writeField("external_id", fitFile.getFileName());
    }

    /**
     * The upload answers with its own id and, once processed, the id of the activity.
     */
    @Nullable
    @Override
    protected String parseSiteWorkoutId(@NonNull JSONObject json) {
        Object activityId = JsonHelper.getValue(json, "activity_id");
        // While the upload is still processing there is no activity_id yet, and the base class
        // parser decides the id. A processed upload with activity_id 987 yields "987".
        return (activityId != null) ? activityId.toString() : super.parseSiteWorkoutId(json);
    }

    // API

    @Nullable
    @WorkerThread
    private JSONArray requestArray(@NonNull String url) {
        // The result is null if there is no response, no result, or no JSON array in the result.
        OAuth2Client.ApiResponse response = oauth().requestResult(url);
        JsonObjectOrArray result = (response != null) ? response.getResult() : null;
        return (result != null) ? result.getJsonArray() : null;
    }

    @Nullable
    @WorkerThread
    public JSONObject fetchRoute(long routeId) {
        return oauth().requestJson(API_URL + "/routes/" + routeId);
    }

    /**
     * @param page 1-based
     */
    @Nullable
    @WorkerThread
    public JSONArray fetchRoutes(int page, int perPage) {
        // The first request looks up the logged-in athlete, because the routes endpoint needs that
        // athlete's id. If the lookup fails or the reply has no id, the method logs an error and
        // returns null.
        JSONObject athlete = oauth().requestJson(API_URL + "/athlete");
        Object athleteId = (athlete != null) ? JsonHelper.getValue(athlete, "id") : null;
        if (athleteId == null) {
            Log2.error(LOG_TAG, "fetchRoutes no athlete");
            return null;
        }
        // For example, page 2 with perPage 30 requests the athlete's routes with
        // page=2&per_page=30.
        return requestArray(API_URL + "/athletes/" + athleteId + "/routes?page=" + page + "&per_page=" + perPage);
    }

    /**
     * @param page 1-based
     * @return null if the request failed
     */
    @Nullable
    @WorkerThread
    public List<StravaSegment> fetchStarredSegments(int page, int perPage) {
        JSONArray array = requestArray(API_URL + "/segments/starred?page=" + page + "&per_page=" + perPage);
        // Null means the request failed. An empty array returns an empty list instead.
        if (array == null) {
            return null;
        }
        List<StravaSegment> segments = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Entries that are not objects are skipped, as are those fromJson rejects because they
            // have no id. The list can therefore hold fewer segments than the page returned.
            StravaSegment segment = (json != null) ? StravaSegment.fromJson(json) : null;
            if (segment != null) {
                segments.add(segment);
            }
        }
        return segments;
    }
}
