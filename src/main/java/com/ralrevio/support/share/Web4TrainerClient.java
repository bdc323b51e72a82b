/*
 * Logs a user into the share site and uploads workout FIT files to it, with each network step run
 * as a background task. login starts an AuthorizeTask, which posts the credentials as multipart
 * form data and parses the JSON reply. When the reply holds both a token and a secret, it passes
 * them to setAccessToken and then reports the result through the callback. uploadFitFile2 starts
 * an UploadTask, which checks the file and the stored token and secret, posts them with the
 * workout id, and turns the HTTP outcome into either null or a ShareSiteUploadError. Both tasks
 * share BOUNDARY and use 20-second timeouts.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

import app.http.HttpConnections;
import app.http.MultipartWriter;
import app.json.JsonHelper;
import app.log.Log2;
import app.util.TimedAsyncTask;
import app.fit.session.FitFile;
import app.fit.session.WorkoutId;

/**
 * Share client that authorizes with Web4Trainer and uploads workout FIT files to it.
 */

public class Web4TrainerClient extends FitUploadShare {

    /**
     * Used as the UploadTask's base-class tag and returned by getLogTag, so upload logging and the
     * client's own logging share one tag.
     */
    @NonNull
    private static final String LOG_TAG = "Web4TrainerClient";

    /**
     * This is a non-static inner class so onComplete can call setAccessToken on this client. The
     * client stays referenced until the task finishes.
     */
    @SuppressLint("StaticFieldLeak")
    private class AuthorizeTask extends TimedAsyncTask<Void, Void, JSONObject> {

        /**
         * Passed to the TimedAsyncTask constructor and used by every log call inside this task.
         */
        @NonNull
        private static final String AUTH_LOG_TAG = "Web4TrainerClient-AuthorizeTask";

        @NonNull
        private final ShareSiteClient.BooleanCallback callback;

        @NonNull
        private final String username;

        @NonNull
        private final String password;

        @NonNull
        private final String group;

        /**
         * group is never null here, because login swaps a null group for an empty string before it
         * builds the task.
         */
        public AuthorizeTask(@NonNull ShareSiteClient.BooleanCallback callback,
                             @NonNull String username,
                             @NonNull String password,
                             @NonNull String group) {

            super(AUTH_LOG_TAG, "AuthorizeTask");
            this.callback = callback;
            this.username = username;
            this.password = password;
            this.group = group;
        }

        /**
         * Returns the parsed JSON only when the status is 200. Any other status, or any caught
         * exception, leaves the result null, and onComplete reports that as a failed login. Once
         * the connection is opened, it is disconnected on every path.
         */
        @Nullable
        @Override
        protected JSONObject onBackground(@NonNull Void[] params) {

            JSONObject result = null;
            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL("https://in1.web4trainer.com/soap/LoginAuth.php");
                urlConnection = HttpConnections.openConnectionWithMethod(url, "POST");
                // 20000 ms gives 20 seconds for the connect and 20 seconds for each read.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);

                // Output must be enabled before getOutputStream is called, or the multipart body
                // cannot be written.
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Accept", "application/json");
                // This boundary must match the one given to MultipartWriter below; otherwise the
                // server cannot split the body into parts.
                urlConnection.addRequestProperty("Content-Type","multipart/form-data;boundary=" + BOUNDARY);
                urlConnection.addRequestProperty("Connection", "Keep-Alive");

                // Every header must be set before this call, because getOutputStream starts the
                // request.
                DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());
                MultipartWriter multipartWriter = new MultipartWriter(request, BOUNDARY);

                multipartWriter.writeField("service", "YOUR_SERVICE_ID");
                multipartWriter.writeField("serviceSecret", "YOUR_SERVICE_SECRET");
                multipartWriter.writeField("tgroup", group);
                multipartWriter.writeField("username", username);
                multipartWriter.writeField("password", password);
                // finish writes the closing boundary. It must come after the last field and before
                // getResponseCode, which sends the request and waits for the status.
                multipartWriter.finish();

                int rspCode = urlConnection.getResponseCode();

                if (rspCode == HttpURLConnection.HTTP_OK) {
                    Log2.infoResponse(AUTH_LOG_TAG, "doInBackground rspCode", rspCode, "OK");
                    InputStream inputStream = urlConnection.getInputStream();
                    result = JsonHelper.objectFromStream(inputStream);
                    // the response holds the token and secret, so it is not logged
                    Log2.info(AUTH_LOG_TAG, "doInBackground ========");
                    Log2.info(AUTH_LOG_TAG, "doInBackground ========");

                } else {
                    String rspMsg = urlConnection.getResponseMessage();
                    // Only the status code and message are logged on failure, and no body is read.
                    Log2.errorResponse(AUTH_LOG_TAG, "doInBackground rspCode", rspCode, "FAILED", rspMsg);
                }

            } catch (MalformedURLException e) {
                Log2.errorDetail(AUTH_LOG_TAG, "doInBackground MalformedURLException", e.getMessage());
                e.printStackTrace();

            } catch (IOException e) {
                Log2.errorDetail(AUTH_LOG_TAG, "doInBackground IOException", e.getMessage());
                e.printStackTrace();

            } catch (IllegalStateException e) {
                Log2.errorDetail(AUTH_LOG_TAG, "doUpload IllegalStateException", e.getMessage());
                e.printStackTrace();

            } catch (IllegalArgumentException e) {
                Log2.errorDetail(AUTH_LOG_TAG, "doUpload IllegalArgumentException", e.getMessage());
                e.printStackTrace();

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onComplete(@Nullable JSONObject response, boolean cancelled) {
            String[] tokens = null;
            if (response != null) {
                String token = (String) JsonHelper.getValue(response, "token");
                String secret = (String) JsonHelper.getValue(response, "secret");
                if ((token != null) && (secret != null)) {
                    Log2.info(AUTH_LOG_TAG, "onPostExecute token & secret found");
                    tokens = new String[]{token, secret};
                } else if (token == null) {
                    Log2.error(AUTH_LOG_TAG, "onPostExecute token returned as null");

                } else {
                    Log2.error(AUTH_LOG_TAG, "onPostExecute secret returned as null");
                }

            } else {
                Log2.error(AUTH_LOG_TAG, "onPostExecute invalid json response");
            }

            // The credentials are stored before callback.onResult runs, so a listener that reacts
            // to success sees them already set.
            boolean success = tokens != null;
            if (success) {
                setAccessToken(tokens[0], tokens[1]);
            } else {
                Log2.error(AUTH_LOG_TAG, "onPostExecute no tokens returned");
            }
            callback.onResult(success);
        }
    } // end private inner class AuthorizeTask

    /**
     * Shared by both tasks, in the Content-Type header and in each MultipartWriter.
     */
    @NonNull
    private static final String BOUNDARY = "*****";

    /**
     * Declared non-static so it can reach the client's getAccount, getUsername and getTokenSecret.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends ShareSiteClient.UploadTask {

        @NonNull
        private static final String UPLOAD_LOG_TAG = "Web4TrainerClient-UploadTask";

        @NonNull
        private final File file;
        private final @NonNull
        WorkoutId activityId;

        /**
         * Upload task for a single workout FIT file.
         * @param file FIT file of the workout to upload.
         * @param activityId ID of the workout to upload.
         * @param callback Callback methods for share processing.
         */
        UploadTask(@NonNull File file,
                   @NonNull WorkoutId activityId,
                   @Nullable ShareSiteClient.UploadListener callback) {
            // LOG_TAG here is the outer client's tag, and the account comes from getAccount, which
            // is fixed to WEB4TRAINER.
            super(LOG_TAG, getAccount(), activityId, callback);
            this.file = file;
            this.activityId = activityId;
        }

        @Nullable
        @Override
        protected ShareSiteUploadError uploadWorkout() {

            ShareSiteUploadError result = null;

            // java.io.File.length returns 0 for a file that does not exist too, so a missing file
            // also gives IO_ERROR without a request.
            if (file.length() == 0) {
                Log2.error(UPLOAD_LOG_TAG, "doUpload FIT file empty");
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                return result;
            }

            // The token is read back through getUsername, and the secret through getTokenSecret.
            String token = getUsername();
            String secret = getTokenSecret();
            if (token == null) {
                Log2.error(UPLOAD_LOG_TAG, "doUpload token is null");
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.AUTH_ERROR, "Invalid Token found");
                return result;
            }
            if (secret == null) {
                Log2.error(UPLOAD_LOG_TAG, "doUpload secret is null");
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.AUTH_ERROR, "Invalid Secret found");
                return result;
            }

            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL("https://in1.web4trainer.com/soap/RalreVioPush.php");
                urlConnection = HttpConnections.openConnectionWithMethod(url, "POST");
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);

                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.addRequestProperty("Content-Type","multipart/form-data;boundary=" + BOUNDARY);
                urlConnection.addRequestProperty("Connection", "Keep-Alive");

                DataOutputStream request = new DataOutputStream(urlConnection.getOutputStream());
                MultipartWriter multipartWriter = new MultipartWriter(request, BOUNDARY);

                // The file part goes first, then the id, token and secret fields. finish must
                // follow the last part.
                multipartWriter.writeFile("file", file);
                multipartWriter.writeField("activityId", activityId.toString());
                multipartWriter.writeField("token", token);
                multipartWriter.writeField("secret", secret);
                multipartWriter.finish();

                int rspCode = urlConnection.getResponseCode();

                // A 200 leaves result null, and the parsed body is only logged. Only failures and
                // exceptions build an ShareSiteUploadError.
                if (rspCode == HttpURLConnection.HTTP_OK) {
                    Log2.infoResponse(UPLOAD_LOG_TAG, "doUpload rspCode", rspCode, "OK");
                    InputStream inputStream = urlConnection.getInputStream();
                    JSONObject json = JsonHelper.objectFromStream(inputStream);
                    Log2.info(UPLOAD_LOG_TAG, "doUpload ========");
                    Log2.info(UPLOAD_LOG_TAG, json);
                    Log2.info(UPLOAD_LOG_TAG, "doUpload ========");

                } else {
                    String rspMsg = urlConnection.getResponseMessage();
                    // A 401 gets a fixed AUTH_ERROR message that asks the user to sign in again.
                    // Any other code, such as 500, keeps the server's code and message through the
                    // two-argument constructor.
                    if (rspCode == HttpURLConnection.HTTP_UNAUTHORIZED) { // no longer authorized. Provide a general warning
                        Log2.errorResponse(UPLOAD_LOG_TAG, "doUpload rspCode", rspCode, "FAILED", rspMsg);
                        result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.AUTH_ERROR, "Authentication error, please re-authenticate");

                    } else {
                        Log2.errorResponse(UPLOAD_LOG_TAG, "doUpload rspCode", rspCode, "FAILED", rspMsg);
                        result = new ShareSiteUploadError(rspCode, rspMsg);
                    }
                }

            } catch (MalformedURLException e) { // url path to server not set properly
                Log2.errorDetail(UPLOAD_LOG_TAG, "doUpload MalformedURLException", e.getMessage());
                e.printStackTrace();
                // A bad URL is reported as URL_ERROR, kept apart from connection failures.
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.URL_ERROR);

            } catch (IOException e) { // failed connecting to the server
                Log2.errorDetail(UPLOAD_LOG_TAG, "doUpload IOException", e.getMessage());
                e.printStackTrace();
                // A failure to connect, write or read gives IO_ERROR.
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);

            } catch (IllegalStateException e) {
                Log2.errorDetail(UPLOAD_LOG_TAG, "doUpload IllegalStateException", e.getMessage());
                e.printStackTrace();
                // Runtime failures from the connection or the writer are reported the same way as
                // I/O failures.
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);

            } catch (IllegalArgumentException e) {
                Log2.errorDetail(UPLOAD_LOG_TAG, "doUpload IllegalArgumentException", e.getMessage());
                e.printStackTrace();
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);

            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return result;
        }

    } // end private inner class UploadTask

    /**
     * Constructor
     * @param context Context used by the share site.
     */
    public Web4TrainerClient(@NonNull Context context) { super(context); }

    @Override
    public void login(@NonNull String username, @NonNull String password, @Nullable String group, @NonNull ShareSiteClient.BooleanCallback callback) {
        // The empty-string default lets AuthorizeTask always write a tgroup field.
        group = (group == null) ? "" : group; // Ensure group is not null
        // start returns at once, and the login result arrives later through callback.onResult.
        new AuthorizeTask(callback, username, password, group).start();
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        // The same value is given to each UploadTask's base class as its account.
        return ShareSite.WEB4TRAINER;
    }

    /**
     * Starts an upload of the given FIT file.
     * @param fitFile FIT file and workout key to upload
     * @param uploadCallback callback for the upload result
     */
    @Override
    protected void uploadFitFile2(@NonNull FitFile fitFile, @Nullable ShareSiteClient.UploadListener uploadCallback) {
        // The FIT file's key becomes the workout id that UploadTask sends as the activityId field.
        new UploadTask(fitFile.getFile(), fitFile.getKey(), uploadCallback).start();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }
}
