/*
 * Connects a 2PEAK account through the OAuth2 flow of OAuth2Share by passing it fixed authorize
 * and token endpoints, the client credentials and the redirect URI. It adds a fixed upload
 * endpoint on the same host. The class supplies only configuration, tied to the account by
 * ShareSite.TWOPEAK.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Uploads FIT files to 2PEAK over OAuth2.
 */
public class TwoPeakUploader extends OAuth2Share {

    @NonNull
    private static final String CLIENT_ID = "YOUR_TWOPEAK_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_TWOPEAK_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://2peak.com/oauth/authorize";

    @NonNull
    private static final String TOKEN_URL = "https://2peak.com/oauth/token";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/2peak/";

    @NonNull
    private static final String UPLOAD_URL = "https://2peak.com/api/upload";

    @NonNull
    private static final String LOG_TAG = "TwoPeakUploader";

    public TwoPeakUploader(@NonNull Context context) {
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, REDIRECT_URI, TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.TWOPEAK;
    }

    @Nullable
    @Override
    protected String getUploadUrl() {
        // Non-null, unlike TrainerRoadClient, which returns null here and so has no upload
        // endpoint.
        return UPLOAD_URL;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }
}
