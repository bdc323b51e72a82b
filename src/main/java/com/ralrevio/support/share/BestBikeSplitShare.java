/*
 * Binds the OAuth2Share sign-in flow to Best Bike Split's authorize and token endpoints and adds
 * four read calls on its v1 API. Each call goes through the parent's oauth() client. The list
 * calls for courses and races return the response along with its HTTP status. The detail calls
 * append the numeric id to the path and return a JSON object, or null.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import org.json.JSONObject;

/**
 * Best Bike Split over OAuth2. It takes no workout uploads; its courses and races are read as
 * routes by BbsCourseProvider and BbsRaceProvider.
 */
public class BestBikeSplitShare extends OAuth2Share {

    @NonNull
    private static final String API_URL = "https://www.bestbikesplit.com/api/v1";

    @NonNull
    private static final String CLIENT_ID = "YOUR_BESTBIKESPLIT_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_BESTBIKESPLIT_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://www.bestbikesplit.com/oauth/authorize";

    @NonNull
    private static final String TOKEN_URL = "https://www.bestbikesplit.com/oauth/token";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/bestbikesplit/";

    @NonNull
    private static final String LOG_TAG = "BestBikeSplitClient";

    public BestBikeSplitShare(@NonNull Context context) {
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, REDIRECT_URI, TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.BESTBIKESPLIT;
    }

    @Nullable
    @Override
    protected String getUploadUrl() {
        // Null because this account has no upload endpoint; only the read calls below reach the
        // API.
        return null;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    /**
     * @return the answer with its HTTP status, null if there was none
     */
    @Nullable
    @WorkerThread
    public OAuth2Client.ApiResponse getCourses() {
        return oauth().requestResult(API_URL + "/courses");
    }

    /**
     * Takes the same form as getCourses, returning the answer with its HTTP status, or null if
     * there was none.
     */
    @Nullable
    @WorkerThread
    public OAuth2Client.ApiResponse getRaces() {
        return oauth().requestResult(API_URL + "/races");
    }

    /**
     * The id is appended as a decimal path segment, so 42 requests API_URL + "/courses/42". The
     * body comes back as parsed JSON without its status.
     */
    @Nullable
    @WorkerThread
    public JSONObject getCourseDetails(long courseId) {
        return oauth().requestJson(API_URL + "/courses/" + courseId);
    }

    @Nullable
    @WorkerThread
    public JSONObject getRaceDetails(long raceId) {
        return oauth().requestJson(API_URL + "/races/" + raceId);
    }
}
