/*
 * Uploads FIT files to a remote service over OAuth2, storing tokens in this share site's own
 * storage. The embedded OAuth2 client saves tokens through this share site and reads them back
 * from it. authorize must succeed before uploads work. Each upload runs as an XertUploadTask that
 * refreshes the tokens first, posts the file as multipart form data and maps the HTTP outcome to a
 * null result on success or a ShareSiteUploadError.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.http.HttpConnections;
import app.http.MultipartWriter;
import app.json.JsonHelper;
import app.log.Log2;
import app.fit.session.FitFile;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Extends the basic share site extension to add FIT file exportation via a third party.
 */
public class XertShareSite extends FitUploadShare {

    @NonNull
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    @NonNull
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    @NonNull
    private static final String TOKEN_URL = "https://www.xertonline.com/oauth/token";
    @NonNull
    private static final String AUTHORIZE_URL = "https://www.xertonline.com/oauth/authorize";
    @NonNull
    private static final String REDIRECT_URI = "https://www.xertonline.com/oauth/authorize/cb";

    @NonNull
    private static final String LOG_TAG = "XertClient";

    /**
     * The anonymous subclass holds no tokens of its own: every read and write goes through the
     * enclosing share site, so both stay in step.
     */
    @NonNull
    private final OAuth2Client oauthClient = new OAuth2Client(CLIENT_ID, CLIENT_SECRET, AUTHORIZE_URL, null, REDIRECT_URI, TOKEN_URL, true, LOG_TAG) {

        @Override
        protected void onTokensReceived(@NonNull String accessToken, @Nullable String refreshToken, @NonNull JSONObject json) {
            // A token response without a refresh token replaces only the access token, so any
            // refresh token stored earlier is kept.
            if (refreshToken == null) {
                XertShareSite.this.setAccessToken(accessToken);
            } else {
                XertShareSite.this.setTokens(accessToken, refreshToken);
            }
        }

        @Override
        @Nullable
        protected String getAccessToken() {
            return XertShareSite.this.getAccessToken();
        }

        @Override
        @Nullable
        protected String getRefreshToken() {
            return XertShareSite.this.getRefreshToken();
        }
    };

    /**
     * Constructs the Xert extension for FIT file upload.
     */
    public XertShareSite(@NonNull Context context) {
        super(context);
    }

    @Override
    public void authorize(@NonNull final ShareSiteClient.BooleanCallback authCallback, @NonNull String token) {
        // Exchanges the token handed back after the user visits getAuthUrl for access tokens,
        // which arrive through onTokensReceived; the caller only learns success or failure.
        oauthClient.requestAccessToken(token, new OAuth2Client.AuthCallback() {
            @Override
            public void onResult(boolean success) {
                authCallback.onResult(success);
            }
        });
    }

    /**
     * Used to provide the user with a means of finishing the service authorization.
     *
     * @return the authorization URL of the service.
     */
    @Override
    @NonNull
    public String getAuthUrl() {
        return oauthClient.getAuthorizationUrl();
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.XERT;
    }

    @Override
    protected void uploadFitFile2(@NonNull FitFile fitFile, @Nullable ShareSiteClient.UploadListener uploadCallback) {
        // Returns at once; the upload runs in the started task, and the outcome reaches
        // uploadCallback, which may be null.
        new XertUploadTask(fitFile, uploadCallback).start();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return LOG_TAG;
    }

    @Override
    @NonNull
    public String getRedirectUri() {
        return REDIRECT_URI;
    }

    ////////////////////////////////////////////////////////////////////////

    @SuppressLint("StaticFieldLeak")
    private final class XertUploadTask extends ShareSiteClient.UploadTask {

        @NonNull
        private static final String LOG_TAG = "XertClient" + "-UploadTask";

        @NonNull
        private final FitFile toUpload;

        public XertUploadTask(@NonNull FitFile toUpload, @Nullable ShareSiteClient.UploadListener uploadCallback) {
            // The superclass gets the outer log tag, the XERT account and the file's key along
            // with the callback.
            super(XertShareSite.LOG_TAG, XertShareSite.this.getAccount(), toUpload.getKey(), uploadCallback);
            this.toUpload = toUpload;
        }

        @Nullable
        @Override
        protected ShareSiteUploadError uploadWorkout() {
            // Refreshes tokens before any network write; if that fails, no connection is opened
            // and the user is asked to authorize again.
            if (!oauthClient.refreshSynchronously()) {
                Log2.error(LOG_TAG, "doUpload refreshSynchronously FAILED");
                return new ShareSiteUploadError(ShareSiteClient.UploadStatus.AUTH_ERROR, "Authentication Failed, please re-authorise Xert");
            }
            // connection stays null until opened, so the finally block disconnects only a
            // connection that exists.
            HttpURLConnection connection = null;
            // Stays null unless some branch below records an error; null is returned as success.
            ShareSiteUploadError result = null;
            try {
                URL mUrl = new URL("https://www.xertonline.com/oauth/upload");
                connection = HttpConnections.openConnectionWithMethod(mUrl, "POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // Both timeouts are in milliseconds, so 300000 allows five minutes each for
                // connecting and for reading.
                connection.setConnectTimeout(300000);
                connection.setReadTimeout(300000);

                String boundary = "*****";

                // Reads the access token after the refresh above, so any newly issued token is the
                // one sent.
                connection.setRequestProperty("Authorization", "Bearer " + XertShareSite.this.getAccessToken());
                // The header and the MultipartWriter must use the same boundary, or the server
                // cannot split the body into parts.
                connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                final DataOutputStream outputStream = new DataOutputStream(connection
                        .getOutputStream());
                MultipartWriter writer = new MultipartWriter(outputStream, boundary);
                writer.writeFile("file", toUpload.getFile());
                // The multipart body must be complete before getResponseCode, which finishes
                // sending the request and waits for the reply.
                writer.finish();

                final int responseCode = connection.getResponseCode();
                switch (responseCode) {
                    // On 200 the response JSON is only logged; result stays null, so the upload
                    // counts as a success. A missing stream is reported as an IO_ERROR.
                    case HttpURLConnection.HTTP_OK:
                        Log2.info(LOG_TAG, "doUpload responseCode", responseCode, "OK");
                        InputStream responeInputStream = connection.getInputStream();
                        if (responeInputStream == null) {
                            result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR, "Failure detected while attempting input stream acquisition");
                        } else {
                            JSONObject responseData = JsonHelper.objectFromStream(responeInputStream);
                            Log2.debug(LOG_TAG, "doUpload response ========");
                            Log2.debug(LOG_TAG, responseData);
                            Log2.debug(LOG_TAG, "doUpload response ========");
                        }
                        break;

                    // A 401 means the refreshed token was still refused, so it is reported as an
                    // authentication error rather than by its raw code.
                    case HttpURLConnection.HTTP_UNAUTHORIZED: {
                        final String message = connection.getResponseMessage();
                        Log2.errorValues(LOG_TAG, "doUpload access token issue; responseCode ", responseCode, "FAILED", message);
                        result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.AUTH_ERROR, "Authentication Failed, please re-authorise Xert");
                        break;
                    }

                    default: {
                        final String message = connection.getResponseMessage();
                        Log2.errorValues(LOG_TAG, "doUpload unknown error; responseCode ", responseCode, "FAILED", message);
                        // Any other status, such as 500, is returned with that code and the
                        // server's message.
                        result = new ShareSiteUploadError(responseCode, message);
                        break;
                    }
                }
            } catch (MalformedURLException ex) {
                Log2.exception(LOG_TAG, "doUpload MalformedURLException", ex);
                ex.printStackTrace();
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.URL_ERROR);
            } catch (IOException ex) {
                Log2.exception(LOG_TAG, "doUpload IOException", ex);
                ex.printStackTrace();
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
            } catch (IllegalStateException ise) {
                Log2.exception(LOG_TAG, "doUpload IllegalStateException", ise);
                ise.printStackTrace();
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
            } catch (IllegalArgumentException ex) {
                Log2.exception(LOG_TAG, "doUpload IllegalArgumentException", ex);
                ex.printStackTrace();
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }
    }
}
