/*
 * Links an account on the Komoot API through OAuth2 and uploads FIT files to it. An anonymous
 * OAuth2Client subclass bridges to the inherited token storage. It saves tokens through setTokens,
 * serves them back through the outer getters, records the username from each token response, and
 * asks for HAL JSON on its requests. An upload starts an UploadTask that refreshes the token
 * synchronously first and then POSTs the raw file bytes. It returns null on success, or a
 * ShareSiteUploadError mapped from the failed refresh, the HTTP response or the exception.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import app.http.HttpConnections;
import app.json.JsonHelper;
import app.json.StreamHelper;
import app.log.Log2;
import app.fit.session.FitFile;

public class KomootClient extends FitUploadShare {

    //-----------------------------------------------------------------------
    // Komoot API
    //-----------------------------------------------------------------------

    @NonNull
    public static final String BASE_URL = "https://external-api.komoot.de/v007/";

    /**
     * Passed to OAuth2Client as the client id.
     */
    @NonNull
    private static final String CLIENT_ID = "YOUR_KOMOOT_CLIENT_ID";

    /**
     * Passed to OAuth2Client as the client secret.
     */
    @NonNull
    private static final String CLIENT_SECRET = "YOUR_KOMOOT_CLIENT_SECRET";

    /**
     * Authorization endpoint handed to OAuth2Client, which builds the URL returned by getAuthUrl.
     */
    @NonNull
    private static final String AUTH_URL = "https://auth.komoot.de/oauth/authorize";

    /**
     * Token endpoint that OAuth2Client uses for both the code exchange and refreshes.
     */
    @NonNull
    private static final String TOKEN_URL = "https://auth.komoot.de/oauth/token";

    //-----------------------------------------------------------------------
    // Komoot Client
    //-----------------------------------------------------------------------

    @NonNull
    private static final String LOG_TAG = "KomootClient";

    /**
     * Assigned only inside onTokensReceived, so it stays null until this instance receives a token
     * response.
     */
    @Nullable
    private String username;

    @NonNull
    public static synchronized String buildRedirectUri(@NonNull Context context) {
        // Prefixes the app's package name to a fixed custom scheme, e.g. package a.b gives scheme
        // a.b-oauth, so the redirect can only return to this app id.
        return context.getPackageName() + "-oauth://sample-vendor.example/oauth/komoot";
    }

    @NonNull
    private final OAuth2Client oauth;

    public KomootClient(@NonNull Context context) {
        super(context);

        //noinspection ConstantConditions
        oauth = new OAuth2Client(CLIENT_ID,
                CLIENT_SECRET,
                AUTH_URL,
                null,
                buildRedirectUri(context),
                TOKEN_URL,
                true,
                LOG_TAG) {
            @Override
            protected void onTokensReceived(@NonNull String accessToken, @Nullable String refreshToken, @NonNull JSONObject rootNode) {
                // Stores both tokens in the inherited storage, so the getters below and the
                // upload's Authorization header see the new values.
                KomootClient.this.setTokens(accessToken, refreshToken);

                // Read from the token response JSON; null if the field is absent.
                KomootClient.this.username = JsonHelper.getString(rootNode, "username");
            }

            @Override
            @Nullable
            protected String getAccessToken() {
                // Delegates to the outer client so OAuth2Client always reads the tokens stored by
                // setTokens.
                return KomootClient.this.getAccessToken();
            }

            @Override
            @Nullable
            protected String getRefreshToken() {
                return KomootClient.this.getRefreshToken();
            }

            @Override
            protected void prepareConnection(@NonNull HttpURLConnection connection) {
                // Keeps the base setup and only adds the HAL JSON Accept header on top.
                super.prepareConnection(connection);

                connection.setRequestProperty("Accept", "application/hal+json");
            }
        };
    }

    @Nullable
    @WorkerThread
    public String getUsername() {
        // Blocks on a network refresh, hence the worker-thread rule. The username comes from
        // whatever token response last arrived, and stays null if none did.
        oauth.refreshSynchronously();
        return username;
    }

    @Override
    public void authorize(@NonNull ShareSiteClient.BooleanCallback callback, @NonNull String url) {
        // Passes the redirect URL to the token exchange and forwards only its success flag to the
        // caller.
        oauth.requestAccessToken(url, new OAuth2Client.AuthCallback() {
            @Override
            public void onResult(boolean ok) {
                callback.onResult(ok);
            }
        });
    }

    @NonNull
    @Override
    public String getAuthUrl() {
        return oauth.getAuthorizationUrl();
    }

    @NonNull
    @Override
    public String getRedirectUri() {
        // Built from the current context, matching the URI given to OAuth2Client in the
        // constructor.
        return buildRedirectUri(getContext());
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.KOMOOT;
    }

    @Override
    protected void uploadFitFile2(@NonNull FitFile fitFile, @Nullable ShareSiteClient.UploadListener uploadListener) {

        // The upload runs inside UploadTask; this method only creates and starts it.
        new UploadTask(fitFile, uploadListener).start();
    }

    //-----------------------------------------------------------------------
    // UploadTask
    //-----------------------------------------------------------------------

    @SuppressLint("StaticFieldLeak")
    private final class UploadTask extends ShareSiteClient.UploadTask {

        /**
         * Used for this task's own log lines, while the superclass receives the client's LOG_TAG.
         */
        @NonNull
        private static final String TAG = "KomootClient-UploadTask";

        @NonNull
        private final FitFile fitFile;

        public UploadTask(@NonNull FitFile workout, @Nullable ShareSiteClient.UploadListener uploadListener) {
            // The FIT file's key identifies the upload to the base task along with the Komoot
            // account.
            super(LOG_TAG, KomootClient.this.getAccount(), workout.getKey(), uploadListener);
            this.fitFile = workout;
        }

        @Override
        @Nullable
        protected ShareSiteUploadError uploadWorkout() {
            // Refreshing first means the Bearer header below uses a current token; a failed
            // refresh ends the upload before any connection is opened.
            final boolean refreshedOk = oauth.refreshSynchronously();

            if (!refreshedOk) {
                Log2.e(TAG, "doUpload refreshSynchronously FAILED");
                return new ShareSiteUploadError(ShareSiteClient.UploadStatus.AUTH_ERROR, "Authentication Failed, please re-authorise Komoot");
            }

            HttpURLConnection conn = null;
            ShareSiteUploadError error = null;

            try {
                URL url = new URL(BASE_URL + "tours/?data_type=fit");
                Log2.i(TAG, "doUpload", url);
                conn = HttpConnections.openConnectionWithMethod(url, "POST");
                // Connect and read each time out after 30 seconds, and a timeout surfaces as an
                // IOException, reported as IO_ERROR.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setDoOutput(true);

                // Read after the refresh, so it picks up any token stored by onTokensReceived.
                conn.setRequestProperty("Authorization", "Bearer " + KomootClient.this.getAccessToken());
                conn.setRequestProperty("Content-Type", "application/octet-stream");

                OutputStream os = conn.getOutputStream();
                // Returning here still runs the finally block, so the connection is disconnected.
                if (!StreamHelper.writeFile(fitFile.getFile(), os)) {
                    Log2.e(TAG, "doUpload writeFile FAILED");
                    return new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                }

                int responseCode = conn.getResponseCode();

                // Both 200 and 201 count as success; the method then returns null.
                if ((responseCode == HttpURLConnection.HTTP_OK) || (responseCode == HttpURLConnection.HTTP_CREATED)) {
                    Log2.iArgs(TAG, "doUpload rspCode", responseCode, "OK");

                    JSONObject rspData = JsonHelper.objectFromStream(conn.getInputStream());
                    Log2.v(TAG, "========");
                    Log2.v(TAG, rspData);
                    Log2.v(TAG, "========");
                    if (rspData != null) {
                        // The numeric id is stored as its decimal text, e.g. 4711 becomes "4711";
                        // a missing id leaves the site id unset but the upload still succeeds.
                        Integer id = JsonHelper.getInteger(rspData, "id");
                        if (id != null) {
                            setSiteWorkoutId(id + "");
                        }
                    }
                } else {
                    String message = conn.getResponseMessage();
                    Log2.eArgs(TAG, "doUpload rspCode", responseCode, "FAILED", message);

                    // Error details come from the error stream, not the input stream, and may
                    // parse to null.
                    JSONObject rspData = JsonHelper.objectFromStream(conn.getErrorStream());
                    Log2.v(TAG, "========");
                    Log2.v(TAG, rspData);
                    Log2.v(TAG, "========");

                    String rspMessage = rspData == null ? null : JsonHelper.getString(rspData, "message");

                    if (rspMessage != null) {
                        // This exact server message maps to a dedicated status so the caller can
                        // report that the site needs location data.
                        if (rspMessage.equals("missing coordinates")) {
                            error = new ShareSiteUploadError(ShareSiteClient.UploadStatus.SITE_REQUIRES_LOCATIONS);
                        } else {
                            error = new ShareSiteUploadError(responseCode, rspMessage);
                        }
                    } else {
                        // Falls back to the HTTP reason phrase when the error body has no message.
                        error = new ShareSiteUploadError(responseCode, message);
                    }
                }
            } catch (MalformedURLException e) {
                Log2.eDetail(TAG, "doUpload MalformedURLException", e.getMessage());
                e.printStackTrace();
                error = new ShareSiteUploadError(ShareSiteClient.UploadStatus.URL_ERROR);

            } catch (IOException e) {
                Log2.eDetail(TAG, "doUpload IOException", e.getMessage());
                e.printStackTrace();
                error = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);

            } finally {
                if (conn != null) {
                    // Runs on every path once the connection is open, including the early returns
                    // inside the try.
                    conn.disconnect();
                }
            }

            return error;
        }
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public boolean requiresLogin() {
        // Always true, so uploads need a linked account.
        return true;
    }

}
