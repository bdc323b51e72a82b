/*
 * Connects the app to RideWithGPS over HTTP: it downloads route JSON to files, checks account
 * credentials, and uploads finished workouts. Route requests and the trip summary upload need a
 * user id and auth token. ensureAuthData gets these once, by posting the stored email and password
 * to the current-user endpoint, and keeps them in cachedAuth. A 401 on a route request clears that
 * cache and retries once. login runs AuthorizeTask, which checks credentials in the background and
 * stores them only when the server returns a user id. uploadFitFile2 runs UploadTask, which either
 * posts a form-encoded trip summary built from a decoded FIT file or sends the raw FIT file as
 * multipart data, then maps the HTTP status and JSON reply to an error or null.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpConnections;
import app.http.MultipartWriter;
import app.http.NetRequest;
import app.http.NetResult;
import app.json.JsonHelper;
import app.json.JsonObjectOrArray;
import app.util2.LocaleUtils;
import app.log.Log2;
import app.util.TimedAsyncTask;
import app.env.ThreadChecker;
import app.download.UrlBuilder;
import app.config2.FileManager;
import app.fit.session.FitFile;
import app.fit.session.StdPeriod;
import app.fit.session.WorkoutFit;
import app.fit.session.WorkoutId;

public class RideWithGpsClient extends FitUploadShare {

    /**
     * Common prefix for the route, user and trip endpoints; relative paths are concatenated
     * directly onto it.
     */
    private static final String BASE_URL = "https://ridewithgps.com/";

    private static final String API_KEY = "YOUR_RIDEWITHGPS_API_KEY";
    /**
     * Sent as the version parameter alongside the API key in route, user and multipart upload
     * requests.
     */
    private static final String API_VERSION = "2";
    
    /**
     * Immutable pair of the numeric user id, used to build per-user route URLs, and the token sent
     * as auth_token.
     */
    private static class AuthData {
        final int userId;
        @NonNull final String authToken;

        private AuthData(int userId, @NonNull String authToken) {
            this.userId = userId;
            this.authToken = authToken;
        }
    }

    @NonNull
    private static final String LOG_TAG = "RideWithGPSClient";

    @NonNull
    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Filled lazily by ensureAuthData and reused by route fetches and uploads from this instance.
     * It is set back to null after a 401 so the next call logs in again, and it stays null after a
     * failed lookup, so each later call retries.
     */
    @Nullable
    private AuthData cachedAuth;

    public RideWithGpsClient(@NonNull Context context) {
        super(context);
    }

    //
    // ROUTES
    //

    /**
     * @param routeId RWGPS route id
     * @param outFile output
     * @return success
     */
    @WorkerThread
    public boolean fetchRoute(long routeId, @NonNull File outFile) {
        Log2.i(LOG_TAG, "fetchRoute requesting route", routeId);

        // No auth parameters are added here; fetchJson adds the API key, version and auth token as
        // query parameters.
        String url = BASE_URL + "routes/" + routeId;

        return fetchJson(url, null, outFile);
    }

    /**
     * @param offset        index of the first route to return
     * @param count         maximum number of routes to return
     * @param favoritesOnly true => export list of users favorites<br>false => export list of all saved
     *                      routes
     * @param outFile       output
     * @return success
     */
    @WorkerThread
    public boolean fetchRoutes(int offset, int count, boolean favoritesOnly, @NonNull File outFile) {

        // Resolved first because the URL path embeds the user id; fetchJsonSync resolves it again
        // but then gets the cached value.
        AuthData authData = ensureAuthData();

        if (authData == null) {
            Log2.e(LOG_TAG, "fetchRoutes checkUpdateCachedAuthData FAILED");
            return false;
        }

        String url;
        if (favoritesOnly) {
            url = BASE_URL + "users/" + authData.userId + "/favorites.json";
        } else {
            url = BASE_URL + "users/" + authData.userId + "/routes.json";
        }
        
        Log2.i(LOG_TAG, "fetchRoutes requesting routes", offset, count, "onlyPinned=" + favoritesOnly);

        // Passed as the offset and limit query parameters; fetchJsonSync copies each non-null
        // entry into the URL.
        Map<String, String> params = new HashMap<>();
        params.put("offset", Integer.toString(offset));
        params.put("limit", Integer.toString(count));

        return fetchJson(url, params, outFile);
    }

    @WorkerThread
    private boolean fetchJson(@NonNull String url, @Nullable Map<String, String> params, @NonNull File outFile) {
        // Entry point that allows one retry after an authorization failure.
        return fetchJsonSync(url, params, outFile, true);
    }

    @WorkerThread
    private boolean fetchJsonSync(@NonNull String url, @Nullable Map<String, String> params, @NonNull File outFile, boolean canRetry) {
        // Credentials are checked up front so a missing login fails before any network call; only
        // the cached token is sent, not these values.
        String username = getUsername();
        String password = getPassword();

        if ((username == null) || (password == null)) {
            Log2.e(LOG_TAG, "fetchJsonSync invalid username/password");
            return false;
        }

        AuthData authData = ensureAuthData();

        if (authData == null) {
            Log2.e(LOG_TAG, "fetchJsonSync checkUpdateCachedAuthData FAILED");
            return false;
        }

        UrlBuilder urlBuilder = new UrlBuilder().setUrl(url);

        urlBuilder.putParam("apikey", API_KEY);
        urlBuilder.putParam("version", API_VERSION);
        urlBuilder.putParam("auth_token", authData.authToken);

        // Caller entries with a null value are skipped rather than encoded.
        if (params != null) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                if (value != null) {
                    urlBuilder.putParam(key, value);
                }
            }
        }

        String requestUrl = urlBuilder.build();

        // Downloads the response into outFile synchronously on the calling worker thread.
        NetResult netResult = new NetRequest(3, 
                requestUrl, 1, LOG_TAG) {
            @Override
            protected File getOutputFile() {
                return outFile;
            }

            @Nullable
            @Override
            protected File getFinalOutputFile() {
                return FileManager.getInstance().getTempFileWithTimestamp("RideWithGPSClientTmpDownloadFile", 
                        true);
            }
        }.executeSync();

        boolean success = netResult.isSuccessful();

        Log2.logNetResult(LOG_TAG, success, "fetchJsonSync", netResult);

        // A 401 means the cached token was rejected. Dropping cachedAuth forces ensureAuthData to
        // fetch a new one, and passing false as canRetry limits this to a single retry, so a
        // persistent 401 returns false instead of recursing.
        if (!success && (netResult.getHttpStatusOr(0) == 401) && canRetry) {
            Log2.w(LOG_TAG, "fetchJsonSync auth error, refresh auth token");
            cachedAuth = null;
            return fetchJsonSync(url, params, outFile, false);
        }

        return success;
    }

    @Nullable
    @WorkerThread
    private AuthData ensureAuthData() {
        // A cache miss does network I/O through fetchUser, so this guards against being called on
        // the main thread.
        ThreadChecker.assertNotOnMainThread();

        if (cachedAuth != null) {
            return cachedAuth;
        }

        Log2.i(LOG_TAG, "checkUpdateCachedAuthData updating");
        JSONObject userJSON = fetchUser();

        if (userJSON == null) {
            Log2.e(LOG_TAG, "checkUpdateCachedAuthData fetchUserSync FAILED");
            return null;
        }

        // Values are read by path, nested under the user object. If either is missing the reply is
        // unusable and nothing is cached, so the next call tries again.
        Integer userId = JsonHelper.getInteger(userJSON, "user:id");
        String authToken = JsonHelper.getString(userJSON, "user:auth_token");

        if ((userId == null) || (authToken == null)) {
            Log2.e(LOG_TAG, "checkUpdateCachedAuthData invalid user JSON");
            return null;
        }

        cachedAuth = new AuthData(userId, authToken);

        return cachedAuth;
    }

    @Nullable
    @WorkerThread
    public JSONObject fetchUser() {
        ThreadChecker.assertNotOnMainThread();

        // Uses the credentials saved after a successful login; returns null without a request if
        // either is missing.
        String username = getUsername();
        String password = getPassword();

        if ((username == null) || (password == null)) {
            Log2.e(LOG_TAG, "fetchUserSync invalid username/password");
            return null;
        }

        return fetchUserByCredentials(username, password);
    }

    @Nullable
    @WorkerThread
    public JSONObject fetchUserByCredentials(@NonNull final String username, @NonNull final String password) {
        ThreadChecker.assertNotOnMainThread();

        // Credentials travel in a JSON POST body rather than in the URL; a JSONException while
        // building the body makes the method return null.
        JSONObject postBody = new JSONObject();

        byte[] bodyBytes;

        try {
            postBody.put("apikey", API_KEY);
            postBody.put("version", API_VERSION);
            postBody.put("email", username);
            postBody.put("password", password);
            bodyBytes = postBody.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            e.printStackTrace();
            bodyBytes = null;
        }

        if (bodyBytes == null) {
            Log2.e(LOG_TAG, "fetchUserSync failed create url body");
            return null;
        }

        String url = new UrlBuilder()
                .setUrl(BASE_URL + "users/current.json")
                .build();

        final byte[] requestBody = bodyBytes;

        // prepareConnection switches the request to POST and writes the body before JsonFetcher
        // reads the reply; an IOException while writing is printed and not rethrown.
        JsonFetcher jsonFetcher = new JsonFetcher(url) {
            @Override
            protected void prepareConnection(@NonNull HttpURLConnection connection) {
                super.prepareConnection(connection);

                try {
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);

                    OutputStream os = connection.getOutputStream();
                    if (os != null) {
                        os.write(requestBody);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        };

        // Only the second element of the fetch result, the parsed body, is used; a null body
        // returns null.
        JsonObjectOrArray data = jsonFetcher.fetch().second;

        if (data == null) {
            return null;
        }

        return data.getJsonObject();
    }

    //
    // ShareSite Api
    //

    @Override
    public void login(@NonNull String username, @NonNull String password, @Nullable String ridesId, @NonNull ShareSiteClient.BooleanCallback listener) {
        // Verification runs asynchronously; the listener receives true only after the server
        // confirms the credentials.
        new AuthorizeTask(username, password, listener).start();
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.RIDEWITHGPS;
    }

    @Override
    protected void uploadFitFile2(@NonNull FitFile fitFile, @Nullable ShareSiteClient.UploadListener listener) {
        // The file behind fitFile is uploaded under its workout key, and the listener is handed to
        // UploadTask.
        new UploadTask(fitFile.getFile(), fitFile.getKey(), listener).start();
    }

    // ===================================================================================================================================
    // AUTHORIZE
    // ===================================================================================================================================

    @SuppressLint("StaticFieldLeak")
    private class AuthorizeTask extends TimedAsyncTask<Void, Void, Boolean> {

        @NonNull
        private static final String TAG = "RideWithGPSClient-AuthorizeTask";

        @NonNull
        final ShareSiteClient.BooleanCallback listener;

        @NonNull
        final String username;
        
        @NonNull
        final String password;

        AuthorizeTask(@NonNull String username, @NonNull String password, @NonNull ShareSiteClient.BooleanCallback listener) {
            super(TAG, "AuthorizeTask");
            this.listener = listener;
            this.username = username;
            this.password = password;
        }

        /**
         * Calls the outer fetchUserByCredentials with the values typed in, not the stored ones, so
         * credentials can be checked before they are saved. A reply counts as valid only if it
         * carries a user id.
         */
        @Nullable
        @Override
        protected Boolean onBackground(@NonNull Void[] params) {
            JSONObject userJSON = fetchUserByCredentials(username, password);

            if ((userJSON != null) && (JsonHelper.getValue(userJSON, "user:id") != null)) {
                return true;
            }

            return false;
        }

        @Override
        protected void onComplete(@Nullable Boolean result, boolean stoppedOnTimeout) {
            // A null result is treated as failure. Credentials are stored through setAccessToken
            // before the listener hears success, so a caller reacting to true already finds them
            // stored.
            if ((result != null) && result) {
                setAccessToken(username, password);
                listener.onResult(true);
            } else {
                Log2.e(TAG, "onComplete failed");
                listener.onResult(false);
            }
        }
    }

    // ===================================================================================================================================
    // UPLOAD
    // ===================================================================================================================================

    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends ShareSiteClient.UploadTask {

        @NonNull
        private static final String TAG = LOG_TAG + "-UploadTask";

        @NonNull
        final File file;
        
        /**
         * The workout key and account go to the base task; file is the FIT file that is later sent
         * or decoded.
         */
        UploadTask(@NonNull File file, @NonNull WorkoutId key, @Nullable ShareSiteClient.UploadListener listener) {
            super(LOG_TAG, getAccount(), key, listener);
            this.file = file;
        }

        @Nullable
        @Override
        protected ShareSiteUploadError uploadWorkout() {
            // An empty file is rejected before any decoding or network work.
            if (file.length() == 0) {
                Log2.e(TAG, "doUpload FIT file empty");
                return new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
            }

            // Both paths need stored credentials: the multipart upload sends them as fields, and
            // ensureAuthData needs them to fetch a token when none is cached.
            final String email = getUsername();
            final String password = getPassword();

            if ((email == null) || (password == null)) {
                Log2.e(TAG, "doUpload username/password null");
                return new ShareSiteUploadError(ShareSiteClient.UploadStatus.AUTH_ERROR, "Problem accessing username/password");
            }

            WorkoutFit stdFit = null;
            // Files whose workout app token starts with ELEMNT MINI are decoded and sent as a trip
            // summary instead of the raw file; a decoding failure aborts with IO_ERROR.
            if (getWorkout().getAppToken().startsWith("ELEMNT MINI")) {
                Log2.i(TAG, "doUpload ELEMNT MINI FIT file detected");
                stdFit = WorkoutFit.decodeFileOnly(file);

                if (stdFit == null) {
                    Log2.e(TAG, "doUpload StdWorkoutFit.decodeSync FAILED");
                    return new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR); 
                }
            }

            // Resolved for both paths, though only the summary form reads the token; a failure
            // aborts before any connection is opened.
            AuthData authData = ensureAuthData();

            if (authData == null) {
                Log2.e(TAG, "doUpload checkUpdateCachedAuthData FAILED");
                return new ShareSiteUploadError(ShareSiteClient.UploadStatus.AUTH_ERROR, "Authentication error");
            }

            final boolean isElemntMiniUpload = stdFit != null;

            ShareSiteUploadError shareSiteUploadError = null;

            HttpURLConnection connection = null;

            try {
                if (isElemntMiniUpload) {
                    Log2.v(TAG, "doUpload creating raw activity");

                    // The start time is formatted in 12-hour form with a US locale so the AM/PM
                    // marker stays in English; for example, a start at 14:05 renders its time part
                    // as 02:05 PM.
                    Date date = stdFit.getStartTime().toDate();
                    String dateStr = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US).format(date);

                    StdPeriod stdPeriod = stdFit.getWorkoutSegment();

                    long totalElapsedTimeMs = stdPeriod.getDurationTotalMs();
                    long pausedTimeMs = stdPeriod.getDurationPaused();

                    // Moving time is total minus paused duration. For example, 3,725,400 ms total
                    // with 600,000 paused gives 01:02:05 and 00:52:05.
                    String totalElapsedTimeStr = formatDuration(totalElapsedTimeMs);
                    String movingTimeStr = formatDuration(totalElapsedTimeMs - pausedTimeMs);

                    URL url = new URL(BASE_URL + "/trips.json");
                    connection = HttpConnections.openConnection(url);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    connection.setDoOutput(true);

                    // Returning here still disconnects the connection through the finally block.
                    OutputStream os = connection.getOutputStream();

                    if (os == null) {
                        return new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR); 
                    }

                    HashMap<String, String> bodyParams = new HashMap<>();

                    bodyParams.put("utf8", "✓");
                    bodyParams.put("auth_token", authData.authToken);
                    bodyParams.put("apikey", "YOUR_RIDEWITHGPS_API_KEY");
                    bodyParams.put("from_route", "true");
                    bodyParams.put("trip_riders_on_trip", "on");
                    bodyParams.put("trip[route_id]", "");
                    bodyParams.put("trip[name]", stdFit.getName());
                    bodyParams.put("trip[description]", stdFit.getName());
                    bodyParams.put("trip[departed_at]", dateStr);
                    bodyParams.put("trip[is_stationary]", "0");
                    bodyParams.put("trip[duration]", totalElapsedTimeStr);
                    bodyParams.put("trip[moving_time]", movingTimeStr);

                    // Each metric is added only when the period has a value, so a ride without a
                    // given sensor omits that field. Heart rate and cadence pass through toRpm and
                    // speed through toKmh, while distance and power are sent unconverted.
                    putIfNotNull(bodyParams, "trip[distance]", stdPeriod.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM));
                    putIfNotNull(bodyParams, "trip[max_hr]", toRpm(stdPeriod.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX)));
                    putIfNotNull(bodyParams, "trip[min_hr]", toRpm(stdPeriod.getValue(CruxDataType.HEARTRATE, CruxAvgType.MIN)));
                    putIfNotNull(bodyParams, "trip[avg_hr]", toRpm(stdPeriod.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG)));
                    putIfNotNull(bodyParams, "trip[max_cad]", toRpm(stdPeriod.getValue(CruxDataType.CADENCE_BIKE, CruxAvgType.MAX)));
                    putIfNotNull(bodyParams, "trip[min_cad]", toRpm(stdPeriod.getValue(CruxDataType.CADENCE_BIKE, CruxAvgType.MIN)));
                    putIfNotNull(bodyParams, "trip[avg_cad]", toRpm(stdPeriod.getValue(CruxDataType.CADENCE_BIKE, CruxAvgType.AVG)));
                    putIfNotNull(bodyParams, "trip[max_watts]", stdPeriod.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MAX));
                    putIfNotNull(bodyParams, "trip[min_watts]", stdPeriod.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MIN));
                    putIfNotNull(bodyParams, "trip[avg_watts]", stdPeriod.getValue(CruxDataType.POWER_BIKE, CruxAvgType.AVG));
                    putIfNotNull(bodyParams, "trip[max_speed]", toKmh(stdPeriod.getValue(CruxDataType.SPEED, CruxAvgType.MAX)));
                    putIfNotNull(bodyParams, "trip[avg_speed]", toKmh(stdPeriod.getValue(CruxDataType.SPEED, CruxAvgType.AVG)));

                    // Closing the writer flushes the encoded body to the connection stream before
                    // the response is requested.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    writer.write(urlEncodeParams(bodyParams));
                    writer.close();

                    os.close();
                } else {
                    Log2.v(TAG, "doUpload uploading FIT file");

                    URL url = new URL(BASE_URL + "/trips");
                    connection = HttpConnections.openConnectionWithMethod(url, "POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("Accept", "application/json");

                    // Fixed boundary string that MultipartWriter uses to separate parts; it must
                    // match the value declared in the Content-Type header.
                    final String boundary = "*****";

                    connection.addRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                    DataOutputStream os = new DataOutputStream(connection.getOutputStream());

                    MultipartWriter writer = new MultipartWriter(os, boundary);
                    // Writer progress is forwarded to publishProgress so the base task can report
                    // upload progress.
                    writer.setProgressListener(new MultipartWriter.ProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            Log2.v(TAG, "<< onFileUploadProgress in doUpload", progress);
                            publishProgress(progress);
                        }
                    });
                    // Text fields are written before the file part, and finish is called once
                    // after the last part.
                    writer.writeField("apikey", API_KEY);
                    writer.writeField("email", email);
                    writer.writeField("password", password);
                    writer.writeField("version", API_VERSION);
                    writer.writeFile("file", file);

                    writer.finish();
                }

                // Both branches have already written the body; getResponseCode then waits for the
                // server's reply.
                connection.connect();

                int statusCode = connection.getResponseCode();

                // Any status other than 200 becomes an error carrying the HTTP code and message.
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    String responseMessage = connection.getResponseMessage();
                    Log2.e(TAG, "doUpload rspCode", statusCode, "FAILED", responseMessage);
                    return new ShareSiteUploadError(statusCode, responseMessage);
                }

                Log2.i(TAG, "doUpload rspCode", statusCode, "OK");

                InputStream is = connection.getInputStream();
                JSONObject obj = JsonHelper.objectFromStream(is);

                Log2.i(TAG, "========");
                Log2.i(TAG, obj);
                Log2.i(TAG, "========");

                // Success is judged differently per path: the summary endpoint must return a
                // positive trip id, the file endpoint a success field equal to 1. Returning null
                // signals success to the caller.
                if (obj != null) {
                    if (isElemntMiniUpload) {
                        Integer id = JsonHelper.getInteger(obj, "id");
                        if ((id != null) && (id > 0)) {
                            return null;
                        } else {
                            return new ShareSiteUploadError(ShareSiteClient.UploadStatus.SERVER_ERROR, "RWGPS returned an unexpected error");
                        }
                    } else {
                        Integer success = JsonHelper.getInteger(obj, "success"); // 1
                        if ((success != null) && (success == 1)) {
                            return null;
                        } else {
                            return new ShareSiteUploadError(ShareSiteClient.UploadStatus.SERVER_ERROR, "RWGPS returned an unexpected error");
                        }
                    }
                } else {
                    return new ShareSiteUploadError(ShareSiteClient.UploadStatus.SERVER_ERROR, "RWGPS returned an invalid JSON response");
                }
            } catch (MalformedURLException e) {
                Log2.e(TAG, "doUpload MalformedURLException", e.getMessage());
                e.printStackTrace();
                shareSiteUploadError = new ShareSiteUploadError(ShareSiteClient.UploadStatus.URL_ERROR);
            } catch (IOException e) {
                Log2.e(TAG, "doUpload IOException", e.getMessage());
                e.printStackTrace();
                shareSiteUploadError = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
            } finally {
                // Runs on every exit, including the early returns inside the try block.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return shareSiteUploadError;
        }

        @NonNull
        private String formatDuration(long ms) {
            // Rounds to whole seconds, then splits them into hours, minutes and seconds. Hours are
            // not capped at 24: 90,061,000 ms gives 25:01:01.
            int seconds = Math.round(ms / 1000f);
            int hours = seconds / 3600;
            int mins = seconds / 60 % 60;
            int secs = seconds % 60;
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, mins, secs);
        }

        private <ValueType> void putIfNotNull(@NonNull HashMap<String, String> map,
                                              @NonNull String path, @Nullable ValueType v) {
            // Null values are skipped and others are stored through String.valueOf, so a Double
            // appears as, for example, 18.0.
            if (v != null) {
                map.put(path, String.valueOf(v));
            }
        }

        @Nullable
        private Double toKmh(@Nullable Double ms) {
            // Converts metres per second to km/h, so 5.0 becomes 18.0; null passes through.
            return ms == null ? null : ms * 3.6;
        }

        @Nullable
        private Integer toRpm(@Nullable Double rps) {
            // Multiplies a per-second rate by 60 and rounds to an int, so 1.5 becomes 90; null
            // passes through.
            return rps == null ? null : (int) Math.round((rps) * 60);
        }

        @NonNull
        private String urlEncodeParams(@NonNull HashMap<String, String> map) {
            final String UTF8 = "UTF-8";

            StringBuilder params = new StringBuilder();

            // Encodes each key and value and joins them as key=value&...; pair order follows
            // HashMap iteration. If encoding fails, the pairs built so far are kept.
            try {
                for (Map.Entry<String, String> stringStringEntry : map.entrySet())
                    params.append(String.format(LocaleUtils.getDefaultLocale(), "%s=%s&",
                            URLEncoder.encode(stringStringEntry.getKey(), UTF8),
                            URLEncoder.encode(stringStringEntry.getValue(), UTF8)));
            } catch (UnsupportedEncodingException e) {
                Log2.e(TAG, "urlEncodedParameters", e.getMessage());
            }

            // Drops the trailing ampersand; an empty map yields an empty string.
            if (params.length() != 0) {
                params.deleteCharAt(params.length() - 1);
            }

            return params.toString();
        }
    }
}
