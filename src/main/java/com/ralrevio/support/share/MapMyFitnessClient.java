/*
 * Configures the shared OAuth2 multipart FIT upload for MapMyFitness. Its token and upload
 * endpoints sit on a different host from the authorize URL. The constructor passes credentials and
 * OAuth URLs to OAuth2Share, and the upload task reads the POST target and log tag back through
 * the overrides.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Uploads FIT files to MapMyFitness over OAuth2.
 */
public class MapMyFitnessClient extends OAuth2Share {

    @NonNull
    private static final String CLIENT_ID = "YOUR_MAPMYFITNESS_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_MAPMYFITNESS_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://www.mapmyfitness.com/v7.1/oauth2/authorize/";

    @NonNull
    private static final String TOKEN_URL = "https://api.ua.com/v7.1/oauth2/access_token/";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/mapmyfitness/";

    @NonNull
    private static final String UPLOAD_URL = "https://api.ua.com/v7.1/workout/upload/";

    @NonNull
    private static final String LOG_TAG = "MapMyFitnessClient";

    public MapMyFitnessClient(@NonNull Context context) {
        // The redirect URI precedes the token URL here, matching the OAuth2Share constructor.
        // false is the publicClient flag.
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, REDIRECT_URI, TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        // Tokens are stored under this site, so they are kept apart from those of any other
        // MapMyFitness entry.
        return ShareSite.MAPMYFITNESS2;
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
