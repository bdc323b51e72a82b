/*
 * Holds the OAuth2 flow and the FIT upload shared by the site clients here. Subclasses pass
 * credentials and OAuth URLs to the constructor and supply the upload URL. The OAuth2Client is
 * built on first use and keeps its tokens in this share site's store through overridden callbacks.
 * An upload starts an UploadTask, which refreshes the token, posts the optional form fields and
 * then the file as one multipart body with a bearer header, and maps the HTTP answer to success or
 * a ShareSiteUploadError.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.fit.session.FitFile;
import app.http.HttpConnections;
import app.http.MultipartWriter;
import app.json.JsonHelper;
import app.log.Log2;

/**
 * A share site reached through {@link OAuth2Client} whose FIT files go up as one multipart POST
 * with the bearer token, as KomootClient and XertShareSite do. The sites that only differ in their
 * URLs name them here.
 */
abstract class OAuth2Share extends FitUploadShare {

    /**
     * The same boundary goes into the Content-Type header and into the MultipartWriter. Changing
     * one without the other breaks the body's parsing.
     */
    @NonNull
    private static final String BOUNDARY = "*****";

    @NonNull
    private final String clientId;

    @NonNull
    private final String clientSecret;

    @NonNull
    private final String authorizeUrl;

    @NonNull
    private final String redirectUri;

    @NonNull
    private final String tokenUrl;

    /**
     * Passed unchanged to OAuth2Client. Every subclass here passes false.
     */
    private final boolean publicClient;

    /**
     * Built lazily by oauth() and then reused for the life of this object.
     */
    @Nullable
    private OAuth2Client oauth = null;

    OAuth2Share(@NonNull Context context, @NonNull String clientId, @NonNull String clientSecret,
                @NonNull String authorizeUrl, @NonNull String redirectUri, @NonNull String tokenUrl,
                boolean publicClient) {
        super(context);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authorizeUrl = authorizeUrl;
        this.redirectUri = redirectUri;
        this.tokenUrl = tokenUrl;
        this.publicClient = publicClient;
    }

    /**
     * Overridable, and read only inside oauth(), so an override takes effect when the client is
     * first built.
     */
    @NonNull
    protected String getOAuthAuthorizeUrl() {
        return authorizeUrl;
    }

    @NonNull
    protected String getOAuthTokenUrl() {
        return tokenUrl;
    }

    /**
     * Made on first use, so the URLs may come from the subclass.
     */
    @NonNull
    final synchronized OAuth2Client oauth() {
        // The method is synchronized, so concurrent first calls from the UI and an upload thread
        // build only one client.
        if (oauth == null) {
            oauth = new OAuth2Client(clientId, clientSecret, getOAuthAuthorizeUrl(), null, redirectUri,
                    getOAuthTokenUrl(), publicClient, getLogTag()) {

                @Override
                protected void onTokensReceived(@NonNull String accessToken, @Nullable String refreshToken,
                                                @NonNull JSONObject json) {
                    // Tokens from a code exchange or a refresh are written to this site's store,
                    // keyed by getAccount(). A null refresh token is passed through.
                    OAuth2Share.this.setTokens(accessToken, refreshToken);
                }

                @Nullable
                @Override
                protected String getAccessToken() {
                    // The client keeps no token copy of its own. It reads the store each time, so
                    // deauthorize() is seen at once.
                    return OAuth2Share.this.getAccessToken();
                }

                @Nullable
                @Override
                protected String getRefreshToken() {
                    return OAuth2Share.this.getRefreshToken();
                }
            };
        }
        return oauth;
    }

    /**
     * @return the URL the FIT file is posted to, or null if the site takes no uploads.
     */
    @Nullable
    protected abstract String getUploadUrl();

    /**
     * Writes the form fields that go with the file.
     */
    protected void writeUploadFields(@NonNull MultipartWriter writer, @NonNull FitFile fitFile) throws IOException {
    }

    /**
     * @return the id of the uploaded activity in the site's answer, or null.
     */
    @Nullable
    protected String parseSiteWorkoutId(@NonNull JSONObject json) {
        // JsonHelper.getValue treats ':' as a level separator, so a subclass can return a nested
        // id. toString() turns a numeric id of 12345 into "12345".
        Object id = JsonHelper.getValue(json, "id");
        return id != null ? id.toString() : null;
    }

    @Override
    public boolean requiresLogin() {
        // OAuth sites sign in through the browser rather than a user name and password.
        // ReliveClient overrides this.
        return false;
    }

    @Override
    public void authorize(@NonNull final BooleanCallback callback, @NonNull String code) {
        // The string is the authorization code from the redirect. It is exchanged for tokens,
        // which land in the store through onTokensReceived.
        oauth().requestAccessToken(code, new OAuth2Client.AuthCallback() {
            @Override
            public void onResult(boolean isOk) {
                callback.onResult(isOk);
            }
        });
    }

    @NonNull
    @Override
    public String getAuthUrl() {
        // Built by OAuth2Client from the client id, authorize URL and redirect URI given at
        // construction.
        return oauth().getAuthorizationUrl();
    }

    @NonNull
    @Override
    public String getRedirectUri() {
        return redirectUri;
    }

    /**
     * Refreshes the access token on the calling thread.
     */
    @WorkerThread
    public boolean refreshSynchronously() {
        // Blocks on network I/O, so it must not run on the main thread.
        return oauth().refreshSynchronously();
    }

    @Override
    protected void uploadFitFile2(@NonNull FitFile fitFile, @Nullable UploadListener listener) {
        // Each call builds a new task for the one file and starts it.
        new UploadTask(fitFile, listener).start();
    }

    @SuppressLint("StaticFieldLeak")
    private final class UploadTask extends ShareSiteClient.UploadTask {

        @NonNull
        private final FitFile fitFile;

        UploadTask(@NonNull FitFile fitFile, @Nullable UploadListener listener) {
            // The FIT file's key is the workout id handed to the listener callbacks, together with
            // getAccount().
            super(getLogTag(), getAccount(), fitFile.getKey(), listener);
            this.fitFile = fitFile;
        }

        @Nullable
        @Override
        protected ShareSiteUploadError uploadWorkout() {
            String uploadUrl = getUploadUrl();
            // This check comes before any auth or network work, so a site without uploads fails
            // fast even when not logged in.
            if (uploadUrl == null) {
                return ShareSiteUploadError.UPLOADS_NOT_SUPPORTED;
            }
            // The upload goes ahead if the refresh succeeded or an older access token is still
            // stored. It stops only when both fail.
            if (!oauth().refreshSynchronously() && getAccessToken() == null) {
                Log2.error(TAG(), "uploadWorkout not authorized");
                return new ShareSiteUploadError(UploadStatus.AUTH_ERROR);
            }
            HttpURLConnection conn = null;
            try {
                conn = HttpConnections.openConnectionWithMethod(new URL(uploadUrl), "POST");
                // Both timeouts are 30000 ms, that is 30 seconds for connecting and 30 seconds per
                // read.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + getAccessToken());
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

                MultipartWriter writer = new MultipartWriter(new DataOutputStream(conn.getOutputStream()), BOUNDARY);
                // Subclass fields are written before the file part. finish() must come last to
                // close the multipart body before the response code is read.
                writeUploadFields(writer, fitFile);
                writer.writeFile("file", fitFile.getFile());
                writer.finish();

                int rspCode = conn.getResponseCode();
                // Both 200 and 201 count as success. A body with no parsable id still returns
                // success, only without a site workout id.
                if (rspCode == HttpURLConnection.HTTP_OK || rspCode == HttpURLConnection.HTTP_CREATED) {
                    JSONObject json = JsonHelper.objectFromStream(conn.getInputStream());
                    String siteWorkoutId = json != null ? parseSiteWorkoutId(json) : null;
                    if (siteWorkoutId != null) {
                        // Set before returning null, so onComplete can pass the id to onSuccess.
                        setSiteWorkoutId(siteWorkoutId);
                    }
                    return null;
                } else if (rspCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // The site no longer takes the app's access: as the other sites do, the
                    // authorization is dropped, so that the site asks for a log-in again
                    deauthorize();
                    // The site's response message is kept next to AUTH_ERROR for display or logs.
                    return new ShareSiteUploadError(UploadStatus.AUTH_ERROR, conn.getResponseMessage());
                } else {
                    Log2.error(TAG(), "uploadWorkout rspCode", rspCode);
                    // Any other status, such as 500, is reported with its raw HTTP code and
                    // message.
                    return new ShareSiteUploadError(rspCode, conn.getResponseMessage());
                }
            } catch (IOException e) {
                // A malformed upload URL raises MalformedURLException, an IOException, so it is
                // also reported as IO_ERROR.
                Log2.error(TAG(), "uploadWorkout IOException", e);
                return new ShareSiteUploadError(UploadStatus.IO_ERROR);
            } finally {
                // This runs on every return path, including the success and 401 branches.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
