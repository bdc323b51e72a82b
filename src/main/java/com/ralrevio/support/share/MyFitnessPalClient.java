/*
 * Builds the OAuth authorization URL for MyFitnessPal and uploads one workout to its JSON client
 * API. upload first looks for an exported JSON file for the workout and writes it through
 * ExporterMyFitnessPal if it is missing. It then starts a MyFitnessPalUploadTask, which POSTs the
 * file's bytes with the access token held by the base client. The task turns the HTTP status and
 * any error_description in the reply into a ShareSiteUploadError. A null result means success.
 * CLIENT_ID is shared by the authorization URL, the redirect URI and the upload URL.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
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
import app.export.Exporter;
import app.export.ExporterMyFitnessPal;
import app.fit.session.Workout;
import app.fit.session.WorkoutId;

public class MyFitnessPalClient extends ShareSiteClient {

    @NonNull
    private static final String TAG = "MyFitnessPalClient";

    /**
     * Sent as client_id by both getAuthUrl and the upload request, and built into the REDIRECT_URI
     * scheme, so a change here alters all three at once.
     */
    private static final String CLIENT_ID  = "your-client-id";

    /**
     * getRedirectUri returns this value and getAuthUrl sends it as redirect_uri, so both always
     * use the same URI.
     */
    private static final String REDIRECT_URI = "mfp-" + CLIENT_ID + "://mfp/authorize/response";

    private static final String AUTH_URL = "https://www.myfitnesspal.com/oauth2/authorize";

    public MyFitnessPalClient(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.MYFITNESSPAL;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @NonNull
    @Override
    public String getRedirectUri() {
        return REDIRECT_URI;
    }

    @NonNull
    @Override
    public String getAuthUrl() {
        // response_type=token asks for the OAuth 2.0 implicit flow, where the access token comes
        // back in the redirect to getRedirectUri() with no code exchange; scope, display and
        // access_type are passed through as fixed values.
        Uri.Builder uriBuilder = Uri.parse(AUTH_URL).buildUpon();
        uriBuilder.appendQueryParameter("client_id", CLIENT_ID);
        uriBuilder.appendQueryParameter("redirect_uri", getRedirectUri());
        uriBuilder.appendQueryParameter("display", "mobile");
        uriBuilder.appendQueryParameter("access_type", "offline");
        uriBuilder.appendQueryParameter("scope", "diary");
        uriBuilder.appendQueryParameter("response_type", "token");

        return uriBuilder.build().toString();
    }

    // Export the workout as JSON and upload it.

    @Override
    public void upload(@NonNull final Workout workout,
                       @NonNull final File exportDir,
                       @Nullable final UploadListener callback) {

        Log2.infoValue(TAG, "checkExportAndUpload", workout);
        // An existing regular file named mfp.json for this workout is treated as a finished
        // export, so a repeated upload skips the export step; isFile() is false both when nothing
        // exists and when the path is a directory.
        final File exportFile = createExportFile(workout, exportDir, "mfp.json");

        if (exportFile.isFile()) {
            Log2.infoValue(TAG, "checkExportAndUpload using existing file", exportFile.getName());

            new MyFitnessPalUploadTask(exportFile, workout.getStdWorkoutId(), callback).start();

        } else {

            Log2.infoValue(TAG, "checkExportAndUpload exporting", exportFile.getName());

            // A missing token is replaced by an empty string so the exporter always gets a
            // non-null value; the upload task reads getAccessToken() again on its own when it
            // sends the request.
            String accessToken = getAccessToken();
            if (accessToken == null) {
                Log2.warn(TAG, "checkExportAndUpload no access token");
                accessToken = "";
            }

            // The export runs asynchronously, and in this branch the upload task is started only
            // from onComplete, so the POST never reads a file that is still being written.
            ExporterMyFitnessPal.exportAsync(workout, exportFile, accessToken, new Exporter.ExportListener() {

                @Override
                public void onProgress(int stage, int bytes, int total) {
                    Log2.verboseValue(TAG, "checkExportAndUpload onExportProgress", stage);
                    if (callback != null) {
                        // Only the export stage is forwarded; the bytes and total counts are
                        // logged nowhere and dropped.
                        callback.onStep(workout.getStdWorkoutId(),
                                        getAccount(),
                                        stage);
                    }
                }

                @Override
                public void onComplete() {
                    Log2.info(TAG, "checkExportAndUpload onExportComplete");
                    new MyFitnessPalUploadTask(exportFile, workout.getStdWorkoutId(), callback).start();

                }
            });
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class MyFitnessPalUploadTask extends UploadTask {

        @NonNull
        private static final String TAG = "MyFitnessPalClient-UploadTask";

        @NonNull
        final File file;

        MyFitnessPalUploadTask(@NonNull File file,
                               @NonNull WorkoutId workoutId,
                               @Nullable UploadListener callback) {
            // The outer client's TAG and account go to UploadTask, so the base class reports this
            // upload under the MyFitnessPal site.
            super(MyFitnessPalClient.TAG, MyFitnessPalClient.this.getAccount(), workoutId, callback);
            this.file = file;
        }

        @Override
        protected ShareSiteUploadError uploadWorkout() {
            Log2.info(TAG, "doUpload");

            ShareSiteUploadError uploadResult = null;
            HttpURLConnection connection = null;

            try {
                // Only client_id goes in the query string; the action name and the access token
                // travel as request headers instead.
                Uri.Builder uriBuilder = Uri.parse("https://api.myfitnesspal.com/client_api/json/1.1.0").buildUpon();
                uriBuilder.appendQueryParameter("client_id", CLIENT_ID);

                String urlStr = uriBuilder.build().toString();

                connection = HttpConnections.openConnectionWithMethod(new URL(urlStr), "POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("action", "log_cardio_exercise");
                connection.setRequestProperty("access_token", getAccessToken());
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept-Language", "en;q=1");

                OutputStream os = connection.getOutputStream();
                // The response code is read only after the file body has been written; if writing
                // fails the result is IO_ERROR and no response is read.
                boolean rspOK = StreamHelper.writeFile(file, os);

                if (rspOK) {
                    int responseCode = connection.getResponseCode();
                    switch (responseCode) {
                        // 200 and 201 are handled alike, but HTTP success alone does not settle
                        // the result: the JSON body can still report an error.
                        case HttpURLConnection.HTTP_CREATED:
                        case HttpURLConnection.HTTP_OK:
                            Log2.infoValues(TAG, "uploadFile responseCode", responseCode, "OK");
                            JSONObject rspJson =JsonHelper.objectFromStream(connection.getInputStream());

                            Log2.info(TAG, "========");
                            Log2.info(TAG, rspJson);
                            Log2.info(TAG, "========");

                            if (rspJson == null) {
                                uploadResult = new ShareSiteUploadError(ShareSiteClient.UploadStatus.SERVER_ERROR,
                                                                "MFP returned an invalid JSON response");

                            } else {
                                // opt returns null when the key is absent, which leaves
                                // uploadResult null and counts as success; a present but
                                // non-String value gets a generic message.
                                Object error = rspJson.opt("error_description");

                                if (error != null) {
                                    if (error instanceof String) {
                                        uploadResult = new ShareSiteUploadError(ShareSiteClient.UploadStatus.SERVER_ERROR, (String) error);
                                    } else {
                                        uploadResult = new ShareSiteUploadError(ShareSiteClient.UploadStatus.SERVER_ERROR,
                                                                        "MFP returned an unexpected error_description");
                                    }
                                }
                            }
                            break;

                        default:
                            String rspMsg = connection.getResponseMessage();
                            Log2.errorValues(TAG, "doUpload rspCode", responseCode, "FAILED", rspMsg);
                            // Any other status, such as 401 or 500, is passed on as its raw code
                            // and the server's reason phrase.
                            uploadResult = new ShareSiteUploadError(responseCode, rspMsg);
                            break;
                    }

                } else {
                    Log2.error(TAG, "doUpload writeFileToOutputStreamAndClose FAILED");
                    uploadResult = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                }

            } catch (MalformedURLException e) {
                Log2.errorValue(TAG, "doUpload MalformedURLException", e.getMessage());
                e.printStackTrace();
                uploadResult = new ShareSiteUploadError(ShareSiteClient.UploadStatus.URL_ERROR);

            } catch (IOException e) {
                Log2.errorValue(TAG, "doUpload IOException", e.getMessage());
                e.printStackTrace();
                uploadResult = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);

            } finally {
                // Runs on every path, including both exceptions; connection stays null when the
                // URL could not be built or opened.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return uploadResult;
        }

    }

}
