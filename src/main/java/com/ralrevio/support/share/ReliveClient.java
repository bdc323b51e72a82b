/*
 * Configures the shared OAuth2 multipart FIT upload for Relive. Unlike the other sites here, its
 * redirect URI is built from the app's package name at construction, and requiresLogin() reports
 * true. The upload endpoint is on a separate API host, read through getUploadUrl() by the upload
 * task.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Uploads FIT files to Relive over OAuth2. The login runs in the browser, which redirects back to
 * the app's own scheme.
 */
public class ReliveClient extends OAuth2Share {

    @NonNull
    private static final String CLIENT_ID = "YOUR_RELIVE_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_RELIVE_CLIENT_SECRET";

    @NonNull
    private static final String AUTH_URL = "https://www.relive.cc/oauth/authorize";

    @NonNull
    private static final String TOKEN_URL = "https://www.relive.cc/oauth/token";

    @NonNull
    private static final String UPLOAD_URL = "https://public.api.relive.cc/v1/activities";

    @NonNull
    private static final String LOG_TAG = "ReliveClient";

    @NonNull
    public static synchronized String buildRedirectUri(@NonNull Context context) {
        return context.getPackageName() + "-oauth://sample-vendor.example/oauth/relive";
    }

    public ReliveClient(@NonNull Context context) {
        // The redirect URI is computed once here and stored by OAuth2Share. getRedirectUri()
        // returns this same value.
        super(context, CLIENT_ID, CLIENT_SECRET, AUTH_URL, buildRedirectUri(context), TOKEN_URL, false);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.RELIVE;
    }

    @Override
    public boolean requiresLogin() {
        // Overrides OAuth2Share's false. Callers that branch on requiresLogin() treat Relive
        // differently from the other OAuth sites here.
        return true;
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
