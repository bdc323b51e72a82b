/*
 * Configures the shared OAuth2 multipart FIT upload for PowerTraxx. The constructor hands the
 * credentials and OAuth URLs to OAuth2Share. The upload task later reads the POST target from
 * getUploadUrl() and the log tag from getLogTag(). The token store is keyed by getAccount().
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Uploads FIT files to PowerTraxx over OAuth2.
 */
public class PowerTraxxClient extends OAuth2Share {

    @NonNull
    private static final String CLIENT_ID = "YOUR_POWERTRAXX_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_POWERTRAXX_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://www.powertraxx.de/oauth/authorize";

    @NonNull
    private static final String TOKEN_URL = "https://www.powertraxx.de/oauth/token";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/powertraxx/";

    @NonNull
    private static final String UPLOAD_URL = "https://www.powertraxx.de/api/upload";

    @NonNull
    private static final String LOG_TAG = "PowerTraxxClient";

    public PowerTraxxClient(@NonNull Context context) {
        // The redirect URI sits before the token URL, following OAuth2Share's parameters. The last
        // argument is publicClient.
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, REDIRECT_URI, TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.POWERTRAXX;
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
