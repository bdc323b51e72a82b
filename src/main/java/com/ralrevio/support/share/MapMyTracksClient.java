/*
 * Configures the shared OAuth2 multipart FIT upload for MapMyTracks. The constructor hands
 * credentials and the authorize, redirect and token URLs to OAuth2Share. The upload task later
 * reads the POST target through getUploadUrl() and tags its logs with getLogTag(). Tokens are
 * stored under getAccount().
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Uploads FIT files to MapMyTracks over OAuth2.
 */
public class MapMyTracksClient extends OAuth2Share {

    @NonNull
    private static final String CLIENT_ID = "YOUR_MAPMYTRACKS_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_MAPMYTRACKS_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://www.mapmytracks.com/oauth2/authorize";

    @NonNull
    private static final String TOKEN_URL = "https://www.mapmytracks.com/oauth2/token";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/mapmytracks/";

    @NonNull
    private static final String UPLOAD_URL = "https://www.mapmytracks.com/api/upload";

    @NonNull
    private static final String LOG_TAG = "MapMyTracksClient";

    public MapMyTracksClient(@NonNull Context context) {
        // Argument order follows OAuth2Share: authorize URL, redirect URI, token URL, then the
        // publicClient flag.
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, REDIRECT_URI, TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.MAPMYTRACKS;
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
