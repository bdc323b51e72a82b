/*
 * Configures the shared OAuth2 multipart FIT upload for Runkeeper. The constructor hands the
 * credentials and the authorize, redirect and token URLs to OAuth2Share. The upload task posts to
 * the fitnessActivities endpoint from getUploadUrl() and logs with getLogTag(). Tokens are stored
 * under getAccount().
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Uploads FIT files to Runkeeper over OAuth2.
 */
public class RunKeeperClient extends OAuth2Share {

    @NonNull
    private static final String CLIENT_ID = "YOUR_RUNKEEPER_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_RUNKEEPER_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://runkeeper.com/apps/authorize";

    @NonNull
    private static final String TOKEN_URL = "https://runkeeper.com/apps/token";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/runkeeper/";

    @NonNull
    private static final String UPLOAD_URL = "https://api.runkeeper.com/fitnessActivities";

    @NonNull
    private static final String LOG_TAG = "RunKeeperClient";

    public RunKeeperClient(@NonNull Context context) {
        // Arguments follow OAuth2Share's order, with the redirect URI before the token URL. false
        // is publicClient.
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, REDIRECT_URI, TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.RUNKEEPER;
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
