/*
 * Provides the shared base for clients that send a recorded workout to an external share site.
 * Each subclass names its site through getAccount(), and nearly every credential and token
 * accessor passes that site to a ShareSiteDataStore built from the constructor's Context. An
 * upload runs as an UploadTask: its background step calls the subclass's uploadWorkout(), and its
 * completion sends a null result to onSuccess, with any id recorded by setSiteWorkoutId(), and a
 * non-null result to onError. UploadStatus lists upload outcomes with stable integer codes, string
 * keys, message resources and recoverable or retryable classes, and createExportFile() names
 * export files.
 */
package com.ralrevio.support.share;

import android.content.Context;

import java.io.File;

import app.log.Log2;
import app.util.TimedAsyncTask;
import com.ralrevio.boltcompanion.R;
import app.cloud.CloudId;
import app.fit.session.Workout;
import app.fit.session.WorkoutId;

/**
 * Abstract implementation for sites that users can share Workouts with.
 */
public abstract class ShareSiteClient {

    //*********************************************************************************************
    // Utility
    //*********************************************************************************************

    @androidx.annotation.NonNull
    private final Context context;

    /**
     * Created once in the constructor and never replaced; every per-site read and write below goes
     * through this one store.
     */
    @androidx.annotation.NonNull
    private final ShareSiteDataStore store;

    /**
     * Only the Context is used here, and getAccount() is not called, so the store exists before
     * any subclass constructor body runs.
     */
    public ShareSiteClient(@androidx.annotation.NonNull Context context) {
        this.context = context;
        this.store = new ShareSiteDataStore(context);
    }

    /**
     * Used by sites which require authorization.
     */
    public interface BooleanCallback {
        /**
         * The base login() and authorize() only report an assertion and never invoke this, so a
         * caller waiting on it depends on a subclass override.
         */
        void onResult(boolean ok);
    }

    /**
     * Used to give async callback from upload.
     */
    public interface UploadListener {
        /**
         * siteWorkoutId is null when the task never called setSiteWorkoutId() before finishing.
         */
        @androidx.annotation.AnyThread
        void onSuccess(@androidx.annotation.NonNull WorkoutId workout, @androidx.annotation.NonNull ShareSite site, @androidx.annotation.Nullable String siteWorkoutId);

        /**
         * Receives the non-null error that uploadWorkout() returned.
         */
        @androidx.annotation.AnyThread
        void onError(@androidx.annotation.NonNull WorkoutId workout, @androidx.annotation.NonNull ShareSite site, @androidx.annotation.NonNull ShareSiteUploadError uploadResult);

        /**
         * UploadTask itself never calls this; any step numbering is left to subclasses.
         */
        @androidx.annotation.AnyThread
        void onStep(@androidx.annotation.NonNull WorkoutId workout, @androidx.annotation.NonNull ShareSite site, int step);

        /**
         * Fed by UploadTask.onProgressUpdate(), which passes on only the first published value.
         */
        @androidx.annotation.AnyThread
        void onProgress(@androidx.annotation.NonNull WorkoutId workout, @androidx.annotation.NonNull ShareSite site, int progressPercentage);
    }

    //*********************************************************************************************
    // Abstract ShareSite methods to be overridden
    //*********************************************************************************************

    /**
     * Upload a shared workout to the site.
     */
    @androidx.annotation.AnyThread
    public abstract void upload(@androidx.annotation.NonNull Workout workout, @androidx.annotation.NonNull File shareFile, @androidx.annotation.Nullable UploadListener listener);

    /**
     * Get the share site configuration.
     */
    @androidx.annotation.AnyThread
    @androidx.annotation.NonNull
    public abstract ShareSite getAccount();


    /**
     * Tag for this client's log lines, for example the one written by deauthorize().
     */
    @androidx.annotation.NonNull
    protected abstract String getLogTag();

    //*********************************************************************************************
    // ShareSite methods which may be overridden (to support OAuth and unusual auth)
    //*********************************************************************************************

    /**
     * @return true if this site requires a login from UserName/Password.
     */
    public boolean requiresLogin() {
        // A subclass that returns true here should also override login(), whose base version does
        // nothing useful.
        return false;
    }

    /**
     * Used by sites which require login (as opposed to OAuth authorization).
     */
    public void login(@androidx.annotation.NonNull String userName, @androidx.annotation.NonNull String password, @androidx.annotation.Nullable String optionalData, @androidx.annotation.NonNull BooleanCallback callback) {
        // Reports the assertion and returns without calling callback.
        Log2.reportAssertion("Unexpected call, need to override");
    }

    /**
     * Used by sites which require site authorization.
     */
    public void authorize(@androidx.annotation.NonNull BooleanCallback callback, @androidx.annotation.NonNull String userName) {
        // As with login(), the callback is never invoked by the base version.
        Log2.reportAssertion("Unexpected call, need to override");
    }

    /**
     * Must be overridden by sites that use it; returns an empty string otherwise.
     */
    @androidx.annotation.NonNull
    public String getAuthUrl() {
        // Reaching the base version reports an assertion before the empty result is returned.
        Log2.reportAssertion("Unexpected call, need to override");
        return "";
    }

    /**
     * Must be overridden by sites that use it; returns an empty string otherwise.
     */
    @androidx.annotation.NonNull
    public String getRedirectUri() {
        Log2.reportAssertion("Unexpected call, need to override");
        return "";
    }

    /**
     * Whether a redirect's state is the one sent with this client's authorization request. Sites
     * that send none accept any.
     */
    public boolean isValidState(@androidx.annotation.Nullable String state) {
        return true;
    }

    /**
     * Unauthorize from the site.
     */
    @androidx.annotation.CallSuper
    public void deauthorize() {
        // Logged before the store is cleared, so the entry appears even if clearing fails.
        Log2.info(getLogTag(), "deauthorize");
        // Clears by site code, while isAuthorized() looks up by the site itself. Both go through
        // getAccount(), so the two stay tied to the same subclass.
        store.clearSite(getAccount().getCode());
    }

    /**
     * @return true if currently authorized to use this site
     */
    public boolean isAuthorized() {
        // Looks up by the ShareSite object, where deauthorize() clears by its code.
        return store.isAuthorized(getAccount());
    }

    //*********************************************************************************************
    // ShareSite site specific user token storage
    //*********************************************************************************************

    /**
     * @return the settings of the ShareSite.
     */
    @androidx.annotation.Nullable
    public CloudId getSettings() {
        // Unlike the token accessors, this is not keyed by getAccount().
        return store.getCloudId();
    }

    /**
     * Written with no site argument, the same way getSettings() reads it.
     */
    public void setSettings(@androidx.annotation.NonNull CloudId settings) {
        store.setCloudId(settings);
    }

    @androidx.annotation.NonNull
    protected Context getContext() {
        // The Context given to the constructor, exposed so subclasses and their tasks can use it.
        return context;
    }

    /**
     * Get stored user token preference.
     */
    @androidx.annotation.Nullable
    public final String getPreference(@androidx.annotation.NonNull String key) {
        // getAccount() is passed on every read and write, so each subclass reaches the store through
        // its own site.
        return store.getToken(getAccount(), key);
    }

    /**
     * Set stored user token preference.
     */
    public final void setPreference(@androidx.annotation.NonNull String key, @androidx.annotation.Nullable String value) {
        // A null value is handed to the store unchanged; its effect is decided by
        // ShareSiteDataStore.
        store.setToken(getAccount(), key, value);
    }

    /**
     * @return username.
     */
    @androidx.annotation.Nullable
    public final String getUserName() {
        // Reads the store's access-token slot for this site, the same value getAccessToken()
        // returns and setUserId() or setAccessToken(String) writes.
        return store.getAccessToken(getAccount());
    }

    /**
     * Sets stored access token.
     */
    public final void setUserId(@androidx.annotation.NonNull String access_token) {
        // Same store call as setAccessToken(String), but this one is final and cannot be
        // overridden.
        store.setAccessToken(getAccount(), access_token);
    }

    @androidx.annotation.Nullable
    public String getAccessToken() {
        // Returns whatever setAccessToken(String), setUserId() or setTokens() last stored for this
        // site.
        return store.getAccessToken(getAccount());
    }

    /**
     * Sets stored access token, keeping any stored refresh token.
     */
    public void setAccessToken(@androidx.annotation.NonNull String access_token) {
        // Subclasses may override this, unlike the final setUserId(), which writes the same slot.
        store.setAccessToken(getAccount(), access_token);
    }

    /**
     * Sets stored access and refresh tokens.
     */
    public void setTokens(@androidx.annotation.NonNull String access_token, @androidx.annotation.Nullable String refresh_token) {
        // Both tokens go to the store in one call; refresh_token may be null.
        store.setTokens(getAccount(), access_token, refresh_token);
    }

    /**
     * @return the token secret stored by {@link #setAccessToken(String, String)}.
     */
    @androidx.annotation.Nullable
    public String getTokenSecret() {
        // Reads the store's password slot, which setAccessToken(String, String) fills with the
        // secret; getPassword() returns the same value.
        return store.getPassword(getAccount());
    }

    @androidx.annotation.Nullable
    public String getUsername() {
        // After setAccessToken(String, String) this slot holds the access token, not a user name.
        return store.getUsername(getAccount());
    }

    @androidx.annotation.Nullable
    public String getPassword() {
        // Same slot as getTokenSecret().
        return store.getPassword(getAccount());
    }

    /**
     * Sets stored access token.
     */
    public void setAccessToken(@androidx.annotation.NonNull String access_token, @androidx.annotation.NonNull String access_token_secret) {
        // The token goes into the username slot and the secret into the password slot: after
        // setAccessToken("t", "s"), getUsername() returns "t" and getTokenSecret() returns "s".
        store.setUsernamePassword(getAccount(), access_token, access_token_secret);
    }

    @androidx.annotation.Nullable
    public final String getRefreshToken() {
        // Uses the store's dedicated getter, while setRefreshToken() writes through the generic
        // setToken() under ShareSiteDataStore.refreshTokenKey.
        return store.getRefreshToken(getAccount());
    }

    /**
     * Sets stored refresh token, read by getRefreshToken(), and its expiry, read by
     * getPreference("expires_in").
     */
    public final void setRefreshToken(@androidx.annotation.NonNull String refresh_token, @androidx.annotation.NonNull String expires_in) {
        // Two separate store writes, each resolving getAccount() again.
        store.setToken(getAccount(), ShareSiteDataStore.refreshTokenKey, refresh_token);
        // The expiry is stored as the given string with no parsing: "3600" is read back as "3600".
        store.setToken(getAccount(), "expires_in", expires_in);
    }

    /**
     * @return string describing this ShareSite.
     */
    @androidx.annotation.NonNull
    @Override
    public String toString() {
        // Calls the abstract getAccount(), so it depends on the subclass being fully constructed.
        return "ShareSite [" + getAccount() + "]";
    }

    /**
     * The result of uploading to a share site.
     */
    public enum UploadStatus {
        /**
         * Each code currently equals the constant's ordinal, 0 to 16, but fromCode() matches the
         * explicit code, so a stored code keeps its meaning if constants are reordered and numbers
         * are kept.
         */
        AUTH_ERROR(0),
        HTTP_ERROR(1),
        SITE_NOT_SUPPORT_UPLOADS(2),
        IO_ERROR(3),
        SERVER_ERROR(4),
        URL_ERROR(5),
        NO_NETWORK(6),
        SITE_NOT_SUPPORT_WORKOUT_TYPE(7),
        SITE_REQUIRES_LOCATIONS(8),
        SITE_REQUIRES_SPEED(9),
        SITE_REQUIRES_SPEED_GRADE_POWER_DISTANCE(10),
        COMPANION_APP_CONNECTED(11),
        SUCCESS(12),
        WAHOO_CLOUD_WORKOUT_SUMMARY_ID_MISSING(13),
        SKIP_UPLOAD(14),
        WAHOO_CLOUD_ID_MISSING(15),
        SKIP_NO_WORKOUT_UPLOAD_LOCK(16),
        ;

        /**
         * Cached because values() returns a fresh array on every call, and fromCode() scans it
         * each time.
         */
        @androidx.annotation.NonNull
        private final static UploadStatus [] VALUES = UploadStatus.values();

        private final int code;

        UploadStatus(int code) {
            this.code = code;
        }

        /**
         * Linear scan over all constants: fromCode(6) returns NO_NETWORK, while an unknown code
         * such as 17 or -1 returns null, which callers must handle.
         */
        @androidx.annotation.Nullable
        public static UploadStatus fromCode(int code) {
            for (UploadStatus uploadStatus : VALUES) {
                if (uploadStatus.code == code) {
                    return uploadStatus;
                }
            }
            return null;
        }

        /**
         * The value fromCode() maps back to this constant.
         */
        public int getCode() {
            return code;
        }

        /**
         * Every current constant has its own case returning its exact name, so "ERROR" is reached
         * only by a constant added later without a case.
         */
        public String getKey() {
            switch (this) {
                case AUTH_ERROR:
                    return "AUTH_ERROR";
                case COMPANION_APP_CONNECTED:
                    return "COMPANION_APP_CONNECTED";
                case HTTP_ERROR:
                    return "HTTP_ERROR";
                case SITE_NOT_SUPPORT_UPLOADS:
                    return "SITE_NOT_SUPPORT_UPLOADS";
                case IO_ERROR:
                    return "IO_ERROR";
                case SERVER_ERROR:
                    return "SERVER_ERROR";
                case URL_ERROR:
                    return "URL_ERROR";
                case NO_NETWORK:
                    return "NO_NETWORK";
                case SITE_NOT_SUPPORT_WORKOUT_TYPE:
                    return "SITE_NOT_SUPPORT_WORKOUT_TYPE";
                case SITE_REQUIRES_LOCATIONS:
                    return "SITE_REQUIRES_LOCATIONS";
                case SITE_REQUIRES_SPEED:
                    return "SITE_REQUIRES_SPEED";
                case SITE_REQUIRES_SPEED_GRADE_POWER_DISTANCE:
                    return "SITE_REQUIRES_SPEED_GRADE_POWER_DISTANCE";
                case SUCCESS:
                    return "SUCCESS";
                case WAHOO_CLOUD_WORKOUT_SUMMARY_ID_MISSING:
                    return "WAHOO_CLOUD_WORKOUT_SUMMARY_ID_MISSING";
                case SKIP_UPLOAD:
                    return "SKIP_UPLOAD";
                case WAHOO_CLOUD_ID_MISSING:
                    return "WAHOO_CLOUD_ID_MISSING";
                case SKIP_NO_WORKOUT_UPLOAD_LOCK:
                    return "SKIP_NO_WORKOUT_UPLOAD_LOCK";
                default:
                    return "ERROR";
            }
        }

        /**
         * Two constants share R.string.Empty; the default branch, reached only by an unlisted
         * constant, reports an assertion and returns 0, which Android treats as no resource.
         */
        @androidx.annotation.StringRes
        public int getMessageResource() {
            switch (this) {
                case AUTH_ERROR:
                    return R.string.Authentication_error;
                case COMPANION_APP_CONNECTED:
                    return R.string.Uploads_disabled_while_companion_app_connected;
                case HTTP_ERROR:
                    return R.string.Server_responded_with_error;
                case SITE_NOT_SUPPORT_UPLOADS:
                    return R.string.The_site_does_not_support_uploads;
                case IO_ERROR:
                    return R.string.Failed_to_communicate_with_server;
                case SERVER_ERROR:
                    return R.string.Server_error;
                case URL_ERROR:
                    return R.string.Bad_URL;
                case NO_NETWORK:
                    return R.string.No_network;
                case SITE_NOT_SUPPORT_WORKOUT_TYPE:
                    return R.string.The_site_does_not_support_workout_type;
                case SITE_REQUIRES_LOCATIONS:
                    return R.string.The_site_requires_location_data;
                case SITE_REQUIRES_SPEED:
                    return R.string.The_site_requires_speed_data;
                case SITE_REQUIRES_SPEED_GRADE_POWER_DISTANCE:
                    return R.string.The_site_requires_speed_grade_power_distance_data;
                case SUCCESS:
                    return R.string.wahoo_cloud_forgot_password_success;
                case WAHOO_CLOUD_WORKOUT_SUMMARY_ID_MISSING:
                    return R.string.The_workout_needs_to_be_synced_before_being_shares;
                case SKIP_UPLOAD:
                    return R.string.Workout_share_site_skipped;
                case WAHOO_CLOUD_ID_MISSING:
                case SKIP_NO_WORKOUT_UPLOAD_LOCK:
                    return R.string.Empty;
                default:
                    Log2.reportAssertion(this);
                    return 0;
            }
        }

        /**
         * Only SUCCESS counts; skip statuses are not successes here.
         */
        public boolean isSuccess() {
            return this == SUCCESS;
        }

        /**
         * All 17 constants are listed. SUCCESS and the skip and missing-id statuses return true,
         * the five site or data requirement statuses return false, and the default is reached only
         * by a new constant.
         */
        public boolean isRecoverable() {
            switch (this) {

                case AUTH_ERROR:
                case COMPANION_APP_CONNECTED:
                case HTTP_ERROR:
                case IO_ERROR:
                case SERVER_ERROR:
                case URL_ERROR:
                case NO_NETWORK:
                case SUCCESS:
                case WAHOO_CLOUD_WORKOUT_SUMMARY_ID_MISSING:
                case SKIP_UPLOAD:
                case WAHOO_CLOUD_ID_MISSING:
                case SKIP_NO_WORKOUT_UPLOAD_LOCK:
                    return true; // Recoverable

                case SITE_NOT_SUPPORT_UPLOADS:
                case SITE_NOT_SUPPORT_WORKOUT_TYPE:
                case SITE_REQUIRES_LOCATIONS:
                case SITE_REQUIRES_SPEED:
                case SITE_REQUIRES_SPEED_GRADE_POWER_DISTANCE:
                    return false;

                default:
                    Log2.reportAssertion(this);
                    return false;
            }
        }

        /**
         * Does it make sense to retry.
         */
        public boolean isRetryable() {
            // Switch labels match by value, not position, so the early default still applies only
            // to constants not listed. All 17 are listed, so it is hit only by a new one. The
            // classes differ from isRecoverable(): AUTH_ERROR is recoverable but not retryable,
            // and only NO_NETWORK, the missing summary id and the missing upload lock are
            // retryable.
            switch (this) {
                case NO_NETWORK:
                case WAHOO_CLOUD_WORKOUT_SUMMARY_ID_MISSING:
                case SKIP_NO_WORKOUT_UPLOAD_LOCK:
                    return true;
                default:
                    Log2.reportAssertion(this);
                    return false;

                case AUTH_ERROR:
                case SITE_NOT_SUPPORT_WORKOUT_TYPE:
                case HTTP_ERROR:
                case IO_ERROR:
                case SERVER_ERROR:
                case COMPANION_APP_CONNECTED:
                case URL_ERROR:
                case SITE_NOT_SUPPORT_UPLOADS:
                case SITE_REQUIRES_SPEED_GRADE_POWER_DISTANCE:
                case SITE_REQUIRES_SPEED:
                case SITE_REQUIRES_LOCATIONS:
                case SUCCESS:
                // SKIP_UPLOAD and the cases above it fall through into the following label and
                // share its return false.
                case SKIP_UPLOAD:
                    // Never retry
                case WAHOO_CLOUD_ID_MISSING:
                    return false;
            }
        }
    }

    //*********************************************************************************************
    // Abstract UploadTask base class
    //*********************************************************************************************

    /**
     * Base class for upload tasks of the ShareSite implementations.
     * Subclasses call setSiteWorkoutId() and return null from uploadWorkout() on success.
     */
    protected abstract static class UploadTask extends TimedAsyncTask<Void, Integer, ShareSiteUploadError> {

        /**
         * Fixed at construction and passed as the site argument of every listener callback.
         */
        @androidx.annotation.NonNull
        private final ShareSite account;

        @androidx.annotation.NonNull
        private final WorkoutId workout;

        @androidx.annotation.Nullable
        private final UploadListener listener;

        /**
         * Stays null unless uploadWorkout() calls setSiteWorkoutId(); passed to onSuccess as it
         * stands.
         */
        @androidx.annotation.Nullable
        private String siteWorkoutId = null;

        /**
         * The given log tag and the fixed name "UploadTask" go to TimedAsyncTask, which supplies
         * TAG() used in the log lines below.
         */
        public UploadTask(@androidx.annotation.NonNull String logTag, @androidx.annotation.NonNull ShareSite account, @androidx.annotation.NonNull WorkoutId workout,
                          @androidx.annotation.Nullable UploadListener listener) {
            super(logTag, "UploadTask");
            this.account = account;
            this.workout = workout;
            this.listener = listener;
        }


        /**
         * The id reported to listener callbacks, not the full Workout.
         */
        @androidx.annotation.NonNull
        public WorkoutId getWorkout() {
            return workout;
        }

        /**
         * Returns null on success, otherwise the failure result.
         */
        @androidx.annotation.WorkerThread
        @androidx.annotation.Nullable
        protected abstract ShareSiteUploadError uploadWorkout();


        //*********************************************************************************************
        // AsyncTask<Void,Integer,ShareSiteUploadError> implementation
        //*********************************************************************************************

        @Override
        @androidx.annotation.Nullable
        protected final ShareSiteUploadError onBackground(@androidx.annotation.NonNull Void[] params) {
            // Final, so subclasses supply only uploadWorkout(); the Void params are ignored.
            return uploadWorkout();
        }

        /**
         * Only the first element is used; a call with no values would throw
         * ArrayIndexOutOfBoundsException before the listener check matters.
         */
        @Override
        protected final void onProgressUpdate(@androidx.annotation.NonNull Integer... percentageProgress) {
            if (listener != null)
                listener.onProgress(workout, account, percentageProgress[0]);
        }

        /**
         * The cancelled flag is not consulted: success or failure is chosen from uploadResult
         * alone.
         */
        @Override
        protected void onComplete(@androidx.annotation.Nullable ShareSiteUploadError uploadResult, boolean cancelled) {
            // Null is the success signal from uploadWorkout(), so an error object must be returned
            // for any failure.
            if (uploadResult == null) {
                Log2.info(TAG(), "onComplete OK");
                if (listener != null)
                    listener.onSuccess(workout, account, siteWorkoutId);
            }
            else {
                Log2.error(TAG(), "onComplete", uploadResult);
                if (listener != null)
                    listener.onError(workout, account, uploadResult);
            }
        }

        /**
         * Called from uploadWorkout() on the worker thread and read later in onComplete(); if
         * called more than once, the last id wins.
         */
        protected void setSiteWorkoutId(@androidx.annotation.NonNull String siteWorkoutId) {
            Log2.info(TAG(), "setSiteWorkoutId", siteWorkoutId);
            this.siteWorkoutId = siteWorkoutId;
        }
    }

    /**
     * Creates a workout export file for given extension.
     */
    @androidx.annotation.NonNull
    public static File createExportFile(@androidx.annotation.NonNull Workout workout, @androidx.annotation.NonNull File dir, @androidx.annotation.NonNull String extension) {
        // The workout number keeps names distinct when two workouts start in the same second.
        final int uniqueId = workout.getStdWorkoutId().getWorkoutNum();
        // The name is the start time formatted by format2() with the yyyyMMdd_HHmmss pattern, an
        // underscore, the workout number, a dot and the extension, so workout 42 with extension
        // "fit" ends in "_42.fit"; the extension is expected without its dot.
        final String fileNameStr = workout.getStartTime().format2("yyyyMMdd_HHmmss") + "_" + uniqueId + "." + extension;
        // Only builds the path; new File() does not create the file or the directory on disk.
        return new File(dir, fileNameStr);
    }

}
