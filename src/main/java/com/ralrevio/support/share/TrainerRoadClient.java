/*
 * Connects a TrainerRoad account through the OAuth2 flow of OAuth2Share by passing it fixed
 * authorize and token endpoints, the client credentials and the redirect URI. The subclass adds
 * only configuration: the account value that ties it to ShareSite.TRAINERROAD, a log tag, and an
 * empty upload endpoint.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * TrainerRoad over OAuth2. It takes no uploads; its planned workouts are read by
 * TrainerRoadPlanProvider with this client's token.
 */
public class TrainerRoadClient extends OAuth2Share {

    @NonNull
    private static final String CLIENT_ID = "YOUR_TRAINERROAD_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_TRAINERROAD_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://www.trainerroad.com/oauth/authorize";

    @NonNull
    private static final String TOKEN_URL = "https://www.trainerroad.com/oauth/token";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/trainerroad/";

    @NonNull
    private static final String LOG_TAG = "TrainerRoadClient";

    public TrainerRoadClient(@NonNull Context context) {
        // Unlike the Today's Plan clients, both endpoints are full URLs, so the base class's URL
        // getters are used as they are.
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, REDIRECT_URI, TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.TRAINERROAD;
    }

    @Nullable
    @Override
    protected String getUploadUrl() {
        // Null tells the base class that this account has no upload endpoint.
        return null;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }
}
