/*
 * Configures the shared OAuth2 multipart FIT upload for Pioneer Cyclo-Sphere. The constructor
 * hands the credentials and the authorize, redirect and token URLs to OAuth2Share. The upload task
 * reads the activities endpoint through getUploadUrl() and uses getLogTag() in its logs. Tokens
 * are stored under the site from getAccount().
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Uploads FIT files to Pioneer Cyclo-Sphere over OAuth2.
 */
public class PioneerCycloSphereClient extends OAuth2Share {

    @NonNull
    private static final String CLIENT_ID = "YOUR_CYCLOSPHERE_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_CYCLOSPHERE_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://cyclo-sphere.com/oauth/authorize";

    @NonNull
    private static final String TOKEN_URL = "https://cyclo-sphere.com/oauth/token";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/cyclosphere/";

    @NonNull
    private static final String UPLOAD_URL = "https://cyclo-sphere.com/api/v1/activities";

    @NonNull
    private static final String LOG_TAG = "PioneerCycloSphereClient";

    public PioneerCycloSphereClient(@NonNull Context context) {
        // The order is authorize URL, redirect URI, token URL, as OAuth2Share expects. false is
        // the publicClient flag.
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, REDIRECT_URI, TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.PIONEERCYCLOSPHERE;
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
