/*
 * Connects MTB Project through the shared OAuth2 client without taking uploads: getUploadUrl()
 * returns null, so any upload task ends before touching the network. fetchRoutes() reads the
 * user's trail list as JSON. fetchRouteSync() refreshes the token and then downloads one trail's
 * GPX track to a file. Both block and must run off the main thread.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import app.http.NetRequest;
import app.http.NetResult;
import app.json.JsonHelper;

/**
 * MTB Project over OAuth2. It takes no workout uploads; the user's trails are read as routes by
 * MtbProjectRouteProvider, each trail's track as a GPX file.
 */
public class MtbProjectClient extends OAuth2Share {

    @NonNull
    private static final String API_URL = "https://www.mtbproject.com/data";

    @NonNull
    private static final String CLIENT_ID = "YOUR_MTBPROJECT_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_MTBPROJECT_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://www.mtbproject.com/oauth/authorize";

    @NonNull
    private static final String TOKEN_URL = "https://www.mtbproject.com/oauth/token";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/mtbproject/";

    @NonNull
    private static final String LOG_TAG = "MtbProjectClient";

    public MtbProjectClient(@NonNull Context context) {
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, REDIRECT_URI, TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.MTBPROJECT;
    }

    @Nullable
    @Override
    protected String getUploadUrl() {
        // A null URL makes OAuth2Share's upload task return UPLOADS_NOT_SUPPORTED before it
        // refreshes tokens or opens a connection.
        return null;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    /**
     * @return the user's trails, null if the request failed
     */
    @Nullable
    @WorkerThread
    public JSONArray fetchRoutes() {
        JSONObject json = oauth().requestJson(API_URL + "/get-user-trails");
        // If the request yields no JSON, the result is null. Otherwise the "trails" array is taken
        // from the object.
        return (json != null) ? JsonHelper.getJsonArray(json, "trails") : null;
    }

    /**
     * Downloads the GPX track of the trail to savePath.
     */
    @NonNull
    @WorkerThread
    public NetResult fetchRouteSync(long trailId, @NonNull final File savePath) {
        // The refresh happens first so the token read next is the newest one stored. Its boolean
        // result is not checked, and whatever token is stored is sent.
        refreshSynchronously();
        final String accessToken = getAccessToken();
        // The trail id is appended as a query value, so id 123 requests API_URL +
        // "/get-trail-gpx?id=123". TYPE_FILE with getOutputFile() writes the body to savePath.
        return new NetRequest(NetRequest.HttpMethod.METHOD_GET, API_URL + "/get-trail-gpx?id=" + trailId,
                NetRequest.ResultType.TYPE_FILE, LOG_TAG) {
            @Nullable
            @Override
            protected File getOutputFile() {
                return savePath;
            }

            @Nullable
            @Override
            protected String[] getHeaders() {
                // The token is captured before the request is built, so the header holds the value
                // read right after the refresh.
                return new String[]{"Authorization", "Bearer " + accessToken};
            }
        }.executeSync();
    }
}
