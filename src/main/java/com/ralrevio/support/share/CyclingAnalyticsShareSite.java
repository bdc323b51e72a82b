/*
 * Configures the shared OAuth2 multipart FIT upload for Cycling Analytics. The client credentials
 * and the authorize, token and redirect URLs go to OAuth2Share through the constructor. The upload
 * URL and log tag are read back through getUploadUrl() and getLogTag() when an upload task runs.
 * Tokens are stored under the site returned by getAccount().
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Uploads FIT files to Cycling Analytics over OAuth2.
 */
public class CyclingAnalyticsShareSite extends OAuth2Share {

    @NonNull
    private static final String CLIENT_ID = "YOUR_CYCLINGANALYTICS_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_CYCLINGANALYTICS_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://www.cyclinganalytics.com/api/auth";

    @NonNull
    private static final String TOKEN_URL = "https://www.cyclinganalytics.com/api/token";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/cyclinganalytics/";

    @NonNull
    private static final String UPLOAD_URL = "https://www.cyclinganalytics.com/api/me/upload";

    @NonNull
    private static final String LOG_TAG = "CyclingAnalyticsClient";

    public CyclingAnalyticsShareSite(@NonNull Context context) {
        // The order is authorize URL, redirect URI, then token URL, matching the OAuth2Share
        // constructor. The final false is the publicClient flag passed on to OAuth2Client.
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, REDIRECT_URI, TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        // Every token read and write in ShareSiteClient is keyed by this value, so it must stay
        // unique per site.
        return ShareSite.CYCLINGANALYTICS;
    }

    @Nullable
    @Override
    protected String getUploadUrl() {
        return UPLOAD_URL;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }
}
