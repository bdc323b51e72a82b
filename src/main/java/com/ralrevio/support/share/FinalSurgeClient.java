/*
 * Configures the shared OAuth2 multipart FIT upload for Final Surge. The constructor hands the
 * credentials and OAuth URLs to OAuth2Share. The upload task later asks getUploadUrl() for the
 * POST target and getLogTag() for logging. Stored tokens are keyed by the site returned by
 * getAccount().
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Uploads FIT files to Final Surge over OAuth2.
 */
public class FinalSurgeClient extends OAuth2Share {

    @NonNull
    private static final String CLIENT_ID = "YOUR_FINALSURGE_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_FINALSURGE_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://www.finalsurge.com/oauth/authorize";

    @NonNull
    private static final String TOKEN_URL = "https://www.finalsurge.com/oauth/token";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/finalsurge/";

    @NonNull
    private static final String UPLOAD_URL = "https://www.finalsurge.com/api/WorkoutFileUpload";

    @NonNull
    private static final String LOG_TAG = "FinalSurgeClient";

    public FinalSurgeClient(@NonNull Context context) {
        // The redirect URI comes before the token URL, as OAuth2Share's parameter order requires.
        // false is the publicClient flag.
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, REDIRECT_URI, TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.FINALSURGE;
    }

    @Nullable
    @Override
    protected String getUploadUrl() {
        // Being non-null, this lets the upload task go past its "uploads not supported" check.
        return UPLOAD_URL;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }
}
