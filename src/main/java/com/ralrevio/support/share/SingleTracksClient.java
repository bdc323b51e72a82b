/*
 * Talks to a trail web service over HTTP for user lookup, a user's saved maps and trail GPX
 * downloads, and every request carries an API key header. Login runs AuthorizeTask off the main
 * thread: it looks the email up and, when the reply has an id, stores the credentials. The user id
 * is fetched lazily using the stored username and cached in cachedUserId, which fetchRoutes and
 * fetchJsonSync need before building requests. All network methods block and assert that they are
 * not on the main thread, and uploads are rejected.
 */
package com.ralrevio.support.share;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;

import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import app.config2.FileManager;
import app.download.UrlBuilder;
import app.env.ThreadChecker;
import app.fit.session.Workout;
import app.http.NetRequest;
import app.http.NetResult;
import app.json.JsonHelper;
import app.log.Log2;
import app.util.TimedAsyncTask;
import app.util2.LocaleUtils;

public class SingleTracksClient extends ShareSiteClient {

    @NonNull
    private static final String TAG = "SingleTracksClient";

    @NonNull
    public static final String API_KEY = "YOUR_RAPIDAPI_KEY";

    @NonNull
    private static final String BASE_URL = "https://trailapi-trailapi.p.rapidapi.com";

    @NonNull
    private static final String TRAIL_MAP_GPX_URL = BASE_URL + "/trails/map/%s/gpx/";

    @NonNull
    private static final String USER_MAPS_URL = BASE_URL + "/user/%s/maps/";

    @NonNull
    private static final String USER_LOOKUP_URL = BASE_URL + "/user/lookup/";

    /**
     * Filled by ensureUserId on the first successful lookup and never cleared here, so later calls
     * skip the network.
     */
    @Nullable
    private String cachedUserId;

    private static class TrailApiRequest extends NetRequest {

        TrailApiRequest(int method, @NonNull String url, int bodyType) {
            super(method, url, bodyType, TAG);
        }

        /**
         * Every request made through this subclass, including the anonymous one in fetchRoute,
         * sends the API key in this header.
         */
        @Override
        protected String[] getHeaders() {
            return new String[]{
                    "X-Mashape-Key", API_KEY,
            };
        }
    }

    public SingleTracksClient(@NonNull Context context) {
        super(context);
    }

    @SuppressLint("StaticFieldLeak")
    private class AuthorizeTask extends TimedAsyncTask<Void, Void, Boolean> {

        @NonNull
        private static final String TAG = "SingleTracksClient-AuthorizeTask";

        @NonNull
        final BooleanCallback listener;

        @NonNull
        final String email;

        @NonNull
        final String password;

        AuthorizeTask(@NonNull String email, @NonNull String password,
                      @NonNull BooleanCallback listener) {
            super(TAG, "AuthorizeTask");
            this.listener = listener;
            this.email = email;
            this.password = password;
        }

        @Nullable
        @Override
        protected Boolean onBackground(@NonNull Void[] params) {
            final JSONObject userJson = fetchUserByEmail(email);
            if ((userJson != null) && (JsonHelper.getValue(userJson, "id") != null)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onComplete(@Nullable Boolean result, boolean alreadyCalled) {
            // A null result counts as failure. On success the credentials are stored before the
            // listener hears true.
            if ((result != null) && result) {
                setAccessToken(email, password);
                listener.onResult(true);
            } else {
                Log2.error(TAG, "onPostExecute failed");
                listener.onResult(false);
            }
        }
    }

    @Nullable
    @WorkerThread
    private String ensureUserId() {
        ThreadChecker.assertNotOnMainThread();

        // A failed lookup leaves the cache null, so the next call retries.
        if (cachedUserId != null) {
            return cachedUserId;
        } else {
            Log2.info(TAG, "checkUpdateCachedUserId updating");
        }

        JSONObject userJson = fetchUserSync();
        if (userJson != null) {
            String userId = JsonHelper.getString(userJson, "id");
            if (userId != null) {
                cachedUserId = userId;
                return cachedUserId;
            } else {
                Log2.error(TAG, "checkUpdateCachedUserId invalid user JSON");
                return null;
            }
        } else {
            Log2.error(TAG, "checkUpdateCachedUserId fetchUserSync FAILED");
            return null;
        }
    }

    @Override
    public void login(@NonNull String username, @NonNull String password,
                      @Nullable String loginRedirectUrl,
                      @NonNull BooleanCallback listener) {
        new AuthorizeTask(username, password, listener).start();
    }

    @Nullable
    @WorkerThread
    private JSONObject fetchJsonSync(@NonNull String url) {
        String userName = getUsername();
        String password = getPassword();

        // Both the stored username and password must be set. Neither is sent with the request
        // itself.
        if ((userName != null) && (password != null)) {
            // userId not normally cached at login
            if (ensureUserId() == null) {
                Log2.error(TAG, "fetchJsonSync checkUpdateCachedUserId FAILED");
                return null;
            }

            // The request is made only once a user id resolves, even though the url arrives
            // already built.
            final NetResult result = new TrailApiRequest(3, url, 0).executeSync();
            Log2.verboseOrError(TAG, result.isSuccessful(), "fetchJsonSync", result);
            return result.getPayloadObject();

        } else {
            Log2.error(TAG, "fetchJsonSync invalid username/password");
            return null;
        }
    }

    @Nullable
    @WorkerThread
    public JSONObject fetchRoutes() {
        ThreadChecker.assertNotOnMainThread();

        // The id is resolved first because the maps URL embeds it, and fetchJsonSync then finds it
        // cached.
        String userId = ensureUserId();
        if (userId == null) {
            Log2.error(TAG, "fetchRoutes checkUpdateCachedUserId FAILED");
            return null;
        }

        // Formatting uses a fixed locale, so the id's digits do not follow the device locale.
        String mapsUrl = String.format(LocaleUtils.FALLBACK_LOCALE, USER_MAPS_URL, userId);
        Log2.info(TAG, "fetchRoutes requesting routes");
        return fetchJsonSync(mapsUrl);
    }

    @Nullable
    @WorkerThread
    public JSONObject fetchUserSync() {
        ThreadChecker.assertNotOnMainThread();

        String userName = getUsername();
        String password = getPassword();

        if ((userName != null) && (password != null)) {
            // The stored username serves as the email for the lookup.
            return fetchUserByEmail(userName);

        } else {
            Log2.error(TAG, "fetchUserSync invalid username/password");
            return null;
        }
    }

    @Nullable
    @WorkerThread
    public JSONObject fetchUserByEmail(@NonNull String email) {
        ThreadChecker.assertNotOnMainThread();

        // The email is added as an "email" query parameter on the lookup URL.
        final UrlBuilder params = new UrlBuilder().setUrl(USER_LOOKUP_URL);

        params.putParam("email", email);

        final String url = params.build();

        final NetResult result = new TrailApiRequest(3, url, 0).executeSync();
        Log2.verboseOrError(TAG, result.isSuccessful(), "fetchUserSync", result);

        // No success check is made here, so callers receive the result's payload object either
        // way. The result is logged as verbose on success and as an error otherwise.
        return result.getPayloadObject();
    }

    @Override
    public void upload(@NonNull Workout workout, @NonNull File fitFile,
                       @Nullable UploadListener uploadCallback) {
        // Uploads are unsupported. An assertion is reported, and the callback, if one is given,
        // gets UPLOADS_NOT_SUPPORTED with this site and the workout id.
        Log2.reportAssertion("Site does not support uploads");
        if (uploadCallback != null) {
            uploadCallback.onError(workout.getStdWorkoutId(), getAccount(),
                    ShareSiteUploadError.UPLOADS_NOT_SUPPORTED);
        }
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.SINGLETRACKS;
    }

    @NonNull
    @WorkerThread
    public NetResult fetchRoute(final long routeId, @NonNull final File file) {
        ThreadChecker.assertNotOnMainThread();

        Log2.infoValues(TAG, "fetchRoute", routeId);

        // The route id is formatted into the GPX path with the fixed locale, e.g. route 42 gives
        // /trails/map/42/gpx/ under the base URL.
        String url = String.format(LocaleUtils.FALLBACK_LOCALE, TRAIL_MAP_GPX_URL, routeId);

        // The anonymous request passes the caller's file and a fresh timestamped temp file to the
        // request's output-file hooks. The NetResult is returned unchanged.
        final TrailApiRequest request = new TrailApiRequest(3, url, 2) {
            @Nullable
            @Override
            protected File getOutputFile() {
                return file;
            }

            @Nullable
            @Override
            protected File getFinalOutputFile() {
                return FileManager.getInstance()
                        .getTempFileWithTimestamp("SingleTracksClientTmpDownloadFile", true);
            }
        };

        return request.executeSync();
    }

}
