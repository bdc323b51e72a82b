/*
 * Connects a TrainingPeaks account through the OAuth2 flow of OAuth2Share with fixed authorize and
 * token endpoints. It uploads to a file endpoint on a separate API host. Besides the base class's
 * flow, it offers a blocking token refresh for callers already on a worker thread.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

/**
 * TrainingPeaks over OAuth2: uploads FIT files; its planned workouts are read by
 * TrainingPeaksPlanProvider with this client's token.
 */
public class TrainingPeaksClient extends OAuth2Share {

    @NonNull
    private static final String CLIENT_ID = "YOUR_TRAININGPEAKS_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_TRAININGPEAKS_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://oauth.trainingpeaks.com/OAuth/Authorize";

    @NonNull
    private static final String TOKEN_URL = "https://oauth.trainingpeaks.com/oauth/token";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/trainingpeaks/";

    @NonNull
    private static final String LOG_TAG = "TrainingPeaksClient";

    /**
     * Static, so code that has no client instance can build API URLs on the same host that the
     * upload URL uses.
     */
    @NonNull
    public static String getApiBaseUrl() {
        return "https://api.trainingpeaks.com";
    }

    public TrainingPeaksClient(@NonNull Context context) {
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, REDIRECT_URI, TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.TRAININGPEAKS2;
    }

    /**
     * Refreshes the access token on the calling thread.
     */
    @WorkerThread
    public boolean refreshAccessToken() {
        // Returns the result of refreshSynchronously unchanged. Because it blocks, it must not run
        // on the main thread.
        return refreshSynchronously();
    }

    @Nullable
    @Override
    protected String getUploadUrl() {
        // Built from getApiBaseUrl, so changing the API host also moves uploads.
        return getApiBaseUrl() + "/v3/file";
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }
}
