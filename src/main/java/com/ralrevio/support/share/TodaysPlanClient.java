package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Today's Plan over OAuth2: uploads FIT files; its planned workouts are read by TodaysPlanProvider
 * with this client's token and id. Subclasses point it at another host through getBaseUrl.
 */
public class TodaysPlanClient extends OAuth2Share {

    @NonNull
    private static final String CLIENT_ID = "YOUR_TODAYSPLAN_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_TODAYSPLAN_CLIENT_SECRET";

    @NonNull
    private static final String REDIRECT_URI = "https://www.vendor.example/todaysplan/";

    @NonNull
    private static final String LOG_TAG = "TodaysPlanClient";

    public TodaysPlanClient(@NonNull Context context) {
        super(context, CLIENT_ID, CLIENT_SECRET, "/authorize/" + CLIENT_ID, REDIRECT_URI, "/rest/oauth/access_token", false);
    }

    /**
     * The OAuth URLs follow the host, which subclasses choose.
     */
    @NonNull
    @Override
    protected String getOAuthAuthorizeUrl() {
        return getBaseUrl() + super.getOAuthAuthorizeUrl();
    }

    @NonNull
    @Override
    protected String getOAuthTokenUrl() {
        return getBaseUrl() + super.getOAuthTokenUrl();
    }

    @NonNull
    public String getBaseUrl() {
        return "https://whats.todaysplan.com.au";
    }

    @NonNull
    public String getClientId() {
        return CLIENT_ID;
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.TODAYSPLAN;
    }

    @Nullable
    @Override
    protected String getUploadUrl() {
        return getBaseUrl() + "/rest/files/upload";
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }
}
