/*
 * Connects the app to Dropbox: authorizing through OAuth2 and then uploading FIT files. An
 * anonymous OAuth2Client subclass exchanges the authorization code for tokens, stores them through
 * this share's setters and reads them back through its getters. uploadFitFile2 starts one
 * UploadTask per FIT file. The task checks the file size, asks the get_metadata endpoint whether a
 * file with the same name already exists at the Dropbox root, and otherwise POSTs the raw bytes to
 * the content upload endpoint. Both requests send the stored access token as a Bearer header, so
 * uploads rely on tokens saved by an earlier authorize.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.FitFile;
import app.fit.session.WorkoutId;
import app.http.HttpConnections;
import app.json.JsonHelper;
import app.json.StreamHelper;
import app.log.Log2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Handles interactions with the Dropbox web service.
 * <p>
 * Authenticates via OAuth2 and uploads FIT files.
 */
public class DropboxShare extends FitUploadShare {

    @NonNull
    private static final String AUTH_URL = "https://www.dropbox.com/oauth2/authorize";

    @NonNull
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    @NonNull
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    @NonNull
    private static final String CALLBACK_URL = "https://www.vendor.example/dropbox/";

    @NonNull
    private static final String TOKEN_URL = "https://api.dropboxapi.com/oauth2/token";

    @NonNull
    private static final String LOG_TAG = "DropboxClient";

    /**
     * Built in the constructor; its token hooks are routed to this share, so the client and the
     * upload tasks use the same stored tokens.
     */
    @NonNull
    private final OAuth2Client client;

    public DropboxShare(@NonNull Context context) {
        super(context);

        this.client = new OAuth2Client(
                APP_KEY, APP_SECRET, AUTH_URL, null, CALLBACK_URL, TOKEN_URL, false, LOG_TAG) {

            @Override
            protected void onTokensReceived(@NonNull String accessToken, @Nullable String refreshToken,
                    @NonNull JSONObject response) {
                // A response without a refresh token saves only the access token through
                // setAccessToken; a response with one saves the pair through setTokens.
                if (refreshToken == null) {
                    setAccessToken(accessToken);
                } else {
                    setTokens(accessToken, refreshToken);
                }
            }

            @Override
            protected
            @Nullable
            String getAccessToken() {
                // The DropboxShare.this qualifier is required because this anonymous class
                // overrides a method of the same name; an unqualified call would call this
                // override and recurse forever.
                return DropboxShare.this.getAccessToken();
            }

            @Override
            protected
            @Nullable
            String getRefreshToken() {
                // Qualified for the same reason as getAccessToken above, to avoid self-recursion.
                return DropboxShare.this.getRefreshToken();
            }
        };
    }

    @Override
    public void authorize(@NonNull final ShareSiteClient.BooleanCallback callback, @NonNull String code) {
        // Exchanges the code received at the redirect URI for tokens; the boolean outcome is
        // handed unchanged to the caller's callback.
        client.requestAccessToken(code, new OAuth2Client.AuthCallback() {

            @Override
            public void onResult(boolean result) {
                callback.onResult(result);
            }
        });
    }

    @NonNull
    @Override
    public String getAuthUrl() {
        return client.getAuthorizationUrl();
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.DROPBOX;
    }

    @Override
    protected void uploadFitFile2(@NonNull FitFile fitFile, @Nullable ShareSiteClient.UploadListener callback) {
        // Each call starts a fresh task for a single file; the workout key and listener go to the
        // base task for reporting.
        new UploadTask(fitFile.getFile(), fitFile.getKey(), callback).start();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    @NonNull
    @Override
    public String getRedirectUri() {
        // The same value is given to the client as its callback URL, so the redirect reported here
        // matches the one used during authorization.
        return CALLBACK_URL;
    }

    /**
     * An authenticated task responsible for uploading a file to dropbox.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends ShareSiteClient.UploadTask {

        /**
         * In bytes; uploadWorkout rejects any longer file with IO_ERROR before any network request
         * is made.
         */
        private static final long MAX_FILE_SIZE = 150000000; // 150 MB max

        /**
         * Applied separately to connecting and to reading, for both the metadata check and the
         * upload.
         */
        private static final int TIMEOUT_MS = 10000; // 10 secs in MS

        @NonNull
        private static final String UPLOAD_URL = "https://content.dropboxapi.com/2/files/upload";

        @NonNull
        private static final String MODE_ADD = "add";

        @NonNull
        private static final String FALSE_VALUE = "false";

        @NonNull
        private static final String TRUE_VALUE = "true";

        @NonNull
        private static final String METHOD_POST = "POST";

        @NonNull
        private static final String UPLOAD_LOG_TAG = LOG_TAG + "-UploadTask";

        @NonNull
        final private File file;

        /**
         * JSON sent in the Dropbox-API-Arg header of the upload: the target path, mode add,
         * autorename off and mute on.
         */
        @NonNull
        final private String uploadArg;

        /**
         * JSON request body for get_metadata, naming the same path as uploadArg.
         */
        @NonNull
        final private String metadataArg;

        /**
         * Constructor.
         *
         * @param file the file to upload.
         */
        UploadTask(@NonNull File file, @NonNull WorkoutId fitKey, @Nullable ShareSiteClient.UploadListener listener) {
            super(LOG_TAG, DropboxShare.this.getAccount(), fitKey, listener);
            this.file = file;
            // Both arguments are built once from the local file name, so the existence check and
            // the upload address the same root path; a file named run.fit becomes "/run.fit".
            this.uploadArg =
                    "{\"path\":\"/" + this.file.getName() + "\",\"mode\": \"add\",\"autorename\":false, \"mute\":true}";
            this.metadataArg = "{\"path\":\"/" + this.file.getName()
                    + "\",\"include_media_info\": false,\"include_deleted\": false,\"include_has_explicit_shared_members\": false}";
        }

        /**
         * @return true if file already exists in dropbox
         */
        private boolean fileAlreadyExists() {
            Log2.info(UPLOAD_LOG_TAG, "dropboxFileAlreadyExists");
            HttpURLConnection connection = null;
            // Every caught exception leaves this false, so a failed check counts as "file absent"
            // and the upload goes ahead.
            boolean result = false;
            try {
                URL url = new URL("https://api.dropboxapi.com/2/files/get_metadata");
                connection = HttpConnections.openConnectionWithMethod(url, METHOD_POST);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setDoOutput(true);
                connection.setDoInput(true);

                connection.addRequestProperty("Authorization", "Bearer " + DropboxShare.this.getAccessToken());
                connection.addRequestProperty("Content-Type", "application/json");

                OutputStream os = connection.getOutputStream();
                // ISO-8859-1 writes one byte per character; the body is written and the stream
                // closed before getResponseCode, which completes the request.
                Charset charset = Charset.forName("ISO-8859-1");
                os.write(this.metadataArg.getBytes(charset));
                os.close();
                int rspCode = connection.getResponseCode();
                // Only status 200 means the file exists; any other status returns false.
                if (rspCode == HttpURLConnection.HTTP_OK) {
                    result = true;
                }
            } catch (MalformedURLException ex) {
                Log2.errorDetail(UPLOAD_LOG_TAG, "dropboxFileAlreadyExists MalformedURLException", ex.getMessage());
                ex.printStackTrace();
            } catch (IOException ex) {
                Log2.errorDetail(UPLOAD_LOG_TAG, "dropboxFileAlreadyExists IOException", ex.getMessage());
                ex.printStackTrace();
            } catch (IllegalStateException ex) {
                Log2.errorDetail(UPLOAD_LOG_TAG, "dropboxFileAlreadyExists IllegalStateException", ex.getMessage());
                ex.printStackTrace();
            } catch (IllegalArgumentException ex) {
                Log2.errorDetail(UPLOAD_LOG_TAG, "dropboxFileAlreadyExists IllegalArgumentException", ex.getMessage());
                ex.printStackTrace();
            } finally {
                // Runs on success and on every caught exception, so the connection is always
                // released.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            Log2.verbose(UPLOAD_LOG_TAG, "dropboxFileAlreadyExists result ", result);
            return result;
        }

        @Nullable
        @Override
        protected ShareSiteUploadError uploadWorkout() {
            // File.length returns 0 for a missing file as well as an empty one, so both cases end
            // here with IO_ERROR.
            if (file.length() == 0) {
                Log2.error(UPLOAD_LOG_TAG, "doUpload, FIT file empty");
                return new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
            } else if (file.length() > MAX_FILE_SIZE) {
                Log2.error(UPLOAD_LOG_TAG, "doUpload, FIT file too large");
                return new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
            }

            // An existing file with the same name counts as success and returns null, so sharing
            // the same workout again adds no duplicate and reports no error.
            if (fileAlreadyExists()) {
                Log2.info(UPLOAD_LOG_TAG, "doUpload, FIT file already exists");
                return null;
            }

            HttpURLConnection connection = null;
            ShareSiteUploadError result = null;
            try {
                URL url = new URL(UPLOAD_URL);
                connection = HttpConnections.openConnectionWithMethod(url, METHOD_POST);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setDoOutput(true);
                connection.setDoInput(true);

                connection.addRequestProperty("Authorization", "Bearer " + DropboxShare.this.getAccessToken());
                // The upload parameters travel in this header because the request body carries
                // only the raw file bytes.
                connection.addRequestProperty("Dropbox-API-Arg", uploadArg);
                connection.addRequestProperty("Content-Type", "application/octet-stream");

                OutputStream os = connection.getOutputStream();

                // When the file copy into the request stream fails, the task reports SERVER_ERROR
                // without reading any response.
                if (!StreamHelper.writeFile(file, os)) {
                    Log2.error(UPLOAD_LOG_TAG, "doUpload, write file failed");
                    connection.disconnect();
                    result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.SERVER_ERROR);
                } else {

                    // Completes the request; this blocks for up to the read timeout while the
                    // server responds.
                    final int rspCode = connection.getResponseCode();
                    switch (rspCode) {
                        case HttpURLConnection.HTTP_OK: {
                            Log2.infoValues(UPLOAD_LOG_TAG, "doUpload rspCode", rspCode, "OK");
                            // The response JSON is only logged; the status code alone decides that
                            // the upload succeeded, and result stays null.
                            InputStream is = connection.getInputStream();
                            if (is != null) {
                                JSONObject json = JsonHelper.objectFromStream(is);
                                Log2.info(UPLOAD_LOG_TAG, "doUpload ========");
                                Log2.info(UPLOAD_LOG_TAG, json);
                                Log2.info(UPLOAD_LOG_TAG, "doUpload ========");
                            }
                            break;
                        }
                        // A 401 response maps to AUTH_ERROR with a message asking the user to
                        // re-authenticate.
                        case HttpURLConnection.HTTP_UNAUTHORIZED: {
                            String msg = connection.getResponseMessage();
                            Log2.errorValues(UPLOAD_LOG_TAG, "doUpload rspCode", rspCode, "FAILED", msg);
                            result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.AUTH_ERROR,
                                    "Dropbox Authentication error, please re-authenticate");
                            break;
                        }
                        default: {
                            String msg = connection.getResponseMessage();
                            Log2.errorValues(UPLOAD_LOG_TAG, "doUpload rspCode", rspCode, "FAILED", msg);
                            // Any other status is passed through as its numeric code and the
                            // server's message, for example 409 together with its reason text.
                            result = new ShareSiteUploadError(rspCode, msg);
                            break;
                        }
                    }
                }
            } catch (MalformedURLException ex) {
                Log2.errorDetail(UPLOAD_LOG_TAG, "doUpload MalformedURLException", ex.getMessage());
                ex.printStackTrace();
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.URL_ERROR);
            } catch (IOException ex) {
                Log2.errorDetail(UPLOAD_LOG_TAG, "doUpload IOException", ex.getMessage());
                ex.printStackTrace();
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
            } catch (IllegalStateException ex) {
                Log2.errorDetail(UPLOAD_LOG_TAG, "doUpload IllegalStateException", ex.getMessage());
                ex.printStackTrace();
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
            } catch (IllegalArgumentException ex) {
                Log2.errorDetail(UPLOAD_LOG_TAG, "doUpload IllegalArgumentException", ex.getMessage());
                ex.printStackTrace();
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Null only when the server returned 200; otherwise this holds the error set by the
            // status switch or by an exception handler.
            return result;
        }
    }
}
