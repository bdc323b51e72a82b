/*
 * Builds each cloud URL the app uses, for either the production or the staging environment. Every
 * URL method appends a path, with any ids and query parameters, to baseUrl for the given
 * environment through buildEndpoint, which pairs the text with a private numeric id in a CloudUrl.
 * Unknown environment values are reported through Log2.reportAssertion and treated as production
 * for URLs, while environmentName shows them as UNKNOWN_ plus the number. A few methods share an
 * id across different paths, so an id groups endpoints rather than naming one exact URL.
 */
package app.cloud;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.log.Log2;

public class Endpoints {
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PRODUCTION, STAGING})
    public @interface EnvironmentType {
    }

    public static final int PRODUCTION = 0;
    public static final int STAGING = 1;

    /**
     * Page size written into the deleted-workouts query.
     */
    public static final int PER_PAGE = 50;

    /**
     * Ids stored in each CloudUrl; they are private, so only this class assigns them, and the
     * values run from 0 to 41 with none repeated.
     */
    private final static int API_ANDROID_MODEL_SEARCHES = 0;
    private final static int API_APPS = 1;
    private final static int API_FIRMWARE_UPDATE_RESULTS = 2;
    private final static int API_DASHBOARD = 3;
    private final static int API_DEVICES = 4;
    private final static int API_DEVICE_APPLICATION_LOGS = 5;
    private final static int API_DEVICE_BATTERY_STATS = 6;
    private final static int API_DEVICE_FILE_SYSTEM_STATS = 7;
    private final static int API_EMAILS = 8;
    private final static int API_GPS_PA_FILES = 9;
    private final static int API_MELNOMEX_BIKE_PROFILE_EVENTS = 10;
    private final static int API_LIVETRACK = 11;
    private final static int API_LIVETRACK_LINK = 12;
    private final static int API_LIVETRACK_LINKS = 13;
    private final static int API_LIVETRACK_SEARCHES = 14;
    private final static int API_PASSWORD_RESETS = 15;
    private final static int API_ROUTE = 16;
    private final static int API_ROUTES = 17;
    private final static int API_SESSIONS = 18;
    private final static int API_SPINDOWN_RESULTS = 19;
    private final static int API_WORKOUT_SUMMARY_UPLOAD_LOCK = 20;
    private final static int API_WORKOUT_UPLOADS = 21;
    private final static int API_USER = 22;
    private final static int API_USERS = 23;
    private final static int API_USER_CRASH_OR_APPLICATION_LOG_USER = 24;
    private final static int API_USER_CRASH_OR_APPLICATION_LOG_CRASH = 25;
    private final static int API_USER_DAILY_FILES = 26;
    private final static int API_USER_DAILY_SUMMARIES = 27;
    private final static int API_USER_DISPLAY_PREFERENCES = 28;
    private final static int API_USER_HEART_RATE_ZONES = 29;
    private final static int API_USER_POWER_ZONES = 30;
    private final static int API_USER_SHARE_SETTINGS = 31;
    private final static int API_USER_WORKOUT_SUMMARY = 32;
    private final static int API_USER_SUMMARY_TARGETS = 33;
    private final static int API_USER_WORKOUTS = 34;
    private final static int API_WORKOUT = 35;
    private final static int API_WORKOUT_FILES = 36;
    private final static int API_WORKOUT_PARTICIPANT = 37;
    private final static int API_WORKOUT_PARTICIPANTS = 38;
    private final static int API_WORKOUT_SUMMARIES = 39;
    private final static int API_WORKOUT_SUMMARY_BY_ID = 40;
    private final static int API_WORKOUT_UPLOAD_LOCK = 41;

    // ----------------------------
    // environment
    @NonNull
    public static String socketUrl(@Endpoints.EnvironmentType int environment) {
        // An unknown environment is reported and answered with the production socket URL, so a
        // non-null URL is returned for any input.
        switch (environment) {
            case PRODUCTION:
                return "wss://mb.fitcloud.example/faye";
            case STAGING:
                return "wss://mb.staging.fitcloud.example/faye";
            default:
                Log2.reportAssertion(environment);
                return socketUrl(PRODUCTION);
        }
    }

    @NonNull
    public static String baseUrl(@Endpoints.EnvironmentType int environment) {
        // Same fallback as socketUrl: unknown values are reported and resolved as PRODUCTION.
        switch (environment) {
            case PRODUCTION:
                return "https://www.fitcloud.example/";
            case STAGING:
                return "https://staging.fitcloud.example/";
            default:
                Log2.reportAssertion(environment);
                return baseUrl(PRODUCTION);
        }
    }

    @NonNull
    private static CloudUrl buildEndpoint(int endpointUrlId, @NonNull String pathTemplate, @Endpoints.EnvironmentType int environment) {
        // Plain concatenation: the path is appended unchanged, so ids and query strings must
        // already be in it and nothing is encoded.
        return new CloudUrl(endpointUrlId, baseUrl(environment) + pathTemplate);
    }

    public static boolean isProduction(@Endpoints.EnvironmentType int environment) {
        // Only PRODUCTION gives true; STAGING and unknown values both give false.
        return environment == PRODUCTION;
    }

    @NonNull
    public static String environmentName(@Endpoints.EnvironmentType int environment) {
        // Unlike the URL methods this reports nothing for unknown values; e.g. 7 gives
        // "UNKNOWN_7".
        switch (environment) {
            case PRODUCTION:
                return "PRODUCTION";
            case STAGING:
                return "STAGING";
            default:
                return "UNKNOWN_" + environment;
        }
    }

    // ----------------------------
    // app registration
    @NonNull
    public static CloudUrl apps(@EnvironmentType int environment) {
        // Used by CloudApp.save to register the app.
        return buildEndpoint(API_APPS, "/api/v1/apps/", environment);
    }

    // ----------------------------
    // debug
    @NonNull
    public static CloudUrl firmwareUpdateResults(int appId, @EnvironmentType int environment) {
        // The app id comes first and the environment second, the reverse of the device methods
        // below that take the environment first.
        return buildEndpoint(API_FIRMWARE_UPDATE_RESULTS, "api/v1/apps/" + appId + "/firmware_update_results", environment);
    }

    @NonNull
    public static CloudUrl androidModelSearches(@EnvironmentType int environment) {
        return buildEndpoint(API_ANDROID_MODEL_SEARCHES, "/api/v1/android_model_searches", environment);
    }

    @NonNull
    public static CloudUrl dashboard(@EnvironmentType int environment, int productTypeReady) {
        // productTypeReady is written straight into the query after a fixed platform=android
        // parameter.
        return buildEndpoint(API_DASHBOARD, "dashboard?platform=android&product_type_ready=" + productTypeReady, environment);
    }

    @NonNull
    public static CloudUrl deviceApplicationLogs(int deviceId, @EnvironmentType int environment) {
        return buildEndpoint(API_DEVICE_APPLICATION_LOGS, "api/v1/devices/" + deviceId + "/application_logs", environment);
    }

    @NonNull
    public static CloudUrl deviceBatteryStats(@EnvironmentType int environment, int deviceId) {
        // Environment first, then device id; CloudBatteryStats.createRequest passes them in that
        // order.
        return buildEndpoint(API_DEVICE_BATTERY_STATS, "/api/v1/devices/" + deviceId + "/battery_stats", environment);
    }

    @NonNull
    public static CloudUrl deviceFileSystemStats(@EnvironmentType int environment, int deviceId) {
        // Takes the same argument order as deviceBatteryStats, unlike deviceApplicationLogs above.
        return buildEndpoint(API_DEVICE_FILE_SYSTEM_STATS, "api/v1/devices/" + deviceId + "/file_system_stats", environment);
    }

    @NonNull
    public static CloudUrl devices(@EnvironmentType int environment) {
        return buildEndpoint(API_DEVICES, "/api/v1/devices", environment);
    }

    @NonNull
    public static CloudUrl emails(@EnvironmentType int environment) {
        return buildEndpoint(API_EMAILS, "/api/v1/emails", environment);
    }

    @NonNull
    public static CloudUrl gpsPaFiles(@EnvironmentType int environment) {
        return buildEndpoint(API_GPS_PA_FILES, "/api/v1/gps_pa_files", environment);
    }

    @NonNull
    public static CloudUrl heartRateZones(int userId, @EnvironmentType int environment) {
        return buildEndpoint(API_USER_HEART_RATE_ZONES, "/api/v1/users/" + userId + "/heart_rate_zones/", environment);
    }

    @NonNull
    public static CloudUrl melnomexBikeProfileEvents(@EnvironmentType int environment) {
        return buildEndpoint(API_MELNOMEX_BIKE_PROFILE_EVENTS, "api/v1/melnomex_bike_profile_events", environment);
    }

    @NonNull
    public static CloudUrl livetrackLink(int linkId, @EnvironmentType int environment) {
        // A single link addressed by its id; livetrackLinks below is the whole collection.
        return buildEndpoint(API_LIVETRACK_LINK, "/api/v1/livetrack_links/" + linkId, environment);
    }

    @NonNull
    public static CloudUrl livetrackLinks(@EnvironmentType int environment) {
        return buildEndpoint(API_LIVETRACK_LINKS, "/api/v1/livetrack_links", environment);
    }

    @NonNull
    public static CloudUrl livetrack(@EnvironmentType int environment) {
        return buildEndpoint(API_LIVETRACK, "/api/v1/livetrack", environment);
    }

    @NonNull
    public static CloudUrl livetrackSearches(@EnvironmentType int environment) {
        return buildEndpoint(API_LIVETRACK_SEARCHES, "/api/v1/livetrack_searches", environment);
    }

    // exceptionType 1 goes to the crash logs, 0 and 2 to the application logs
    @NonNull
    public static CloudUrl crashOrApplicationLogs(int exceptionType, @EnvironmentType int environment, int userId) {
        switch (exceptionType) {
            case 0:
            case 2:
                return buildEndpoint(API_USER_CRASH_OR_APPLICATION_LOG_USER, "api/v1/users/" + userId + "/application_logs", environment);
            case 1:
                return buildEndpoint(API_USER_CRASH_OR_APPLICATION_LOG_CRASH, "api/v1/users/" + userId + "/crash_logs", environment);
            default:
                // Any other type is reported and routed to the application logs under the same id
                // as types 0 and 2.
                Log2.reportAssertion(exceptionType);
                return buildEndpoint(API_USER_CRASH_OR_APPLICATION_LOG_USER, "api/v1/users/" + userId + "/application_logs", environment);
        }
    }

    @NonNull
    public static CloudUrl passwordResets(@EnvironmentType int environment) {
        return buildEndpoint(API_PASSWORD_RESETS, "/api/v1/password_resets/", environment);
    }

    @NonNull
    public static CloudUrl route(int routeId, @EnvironmentType int environment) {
        return buildEndpoint(API_ROUTE, "/api/v1/routes/" + routeId, environment);
    }

    @NonNull
    public static CloudUrl routes(@EnvironmentType int environment) {
        return buildEndpoint(API_ROUTES, "/api/v1/routes/", environment);
    }

    @NonNull
    public static CloudUrl routesUpdated(@EnvironmentType int environment, long updateAfterTimeMs, boolean hasMultiples) {
        // hasMultiples selects deleted=1 or deleted=0 in the query.
        String routesDeleted = "/api/v1/routes?deleted=" + (hasMultiples ? "1" : "0");
        // updated_after is added only for a positive time, e.g. (0, false) gives
        // "/api/v1/routes?deleted=0" with no filter.
        String urlString = routesDeleted + (updateAfterTimeMs > 0 ? "&updated_after=" + CloudJsonObject.formatTime(updateAfterTimeMs) : "");
        // Shares the API_ROUTES id with routes() even though this path carries a query.
        return buildEndpoint(API_ROUTES, urlString, environment);
    }

    @NonNull
    public static CloudUrl sessions(@EnvironmentType int environment) {
        return buildEndpoint(API_SESSIONS, "/api/v1/sessions/", environment);
    }

    @NonNull
    public static CloudUrl spindownResults(@EnvironmentType int environment) {
        // Used by CloudSpindownResult.createRequest.
        return buildEndpoint(API_SPINDOWN_RESULTS, "/api/v1/spindown_results", environment);
    }

    @NonNull
    public static CloudUrl workoutSummaryUploadLock(int workoutSummaryId, @EnvironmentType int environment) {
        // Upload locks are created under a workout summary; workoutUploadLock below addresses an
        // existing lock by its own id.
        return buildEndpoint(API_WORKOUT_SUMMARY_UPLOAD_LOCK, "/api/v1/workout_summaries/" + workoutSummaryId + "/workout_upload_locks", environment);
    }

    @NonNull
    public static CloudUrl workoutUploads(int workoutSummaryId, @EnvironmentType int environment) {
        return buildEndpoint(API_WORKOUT_UPLOADS, "/api/v1/workout_summaries/" + workoutSummaryId + "/workout_uploads", environment);
    }

    // ----------------------------
    // user
    @NonNull
    public static CloudUrl user(int userId, @EnvironmentType int environment) {
        return buildEndpoint(API_USER, "/api/v1/users/" + userId, environment);
    }

    @NonNull
    public static CloudUrl users(@EnvironmentType int environment) {
        return buildEndpoint(API_USERS, "/api/v1/users/", environment);
    }

    public static CloudUrl workout(int workoutId, @EnvironmentType int environment) {
        return buildEndpoint(API_WORKOUT, "/api/v1/workouts/" + workoutId, environment);
    }

    @NonNull
    public static CloudUrl userWorkouts(int userId, @EnvironmentType int environment) {
        return buildEndpoint(API_USER_WORKOUTS, "/api/v1/users/" + userId + "/workouts", environment);
    }

    @NonNull
    public static CloudUrl deletedWorkouts(int userId, @EnvironmentType int environment, long syncAfterTimeMs, int page) {
        // page is written as given and PER_PAGE fixes the size; e.g. user 12, page 2 and time 0
        // give "/api/v1/users/12/workouts?deleted=true&per_page=50&page=2".
        String deletedWorkout =  "/api/v1/users/" + userId + "/workouts?deleted=true&per_page=" + PER_PAGE + "&page=" + page;
        // The updated_after filter is appended only when syncAfterTimeMs is positive, formatted by
        // CloudJsonObject.formatTime.
        String urlString = deletedWorkout + (syncAfterTimeMs > 0 ? "&updated_after=" + CloudJsonObject.formatTime(syncAfterTimeMs) : "");
        // Shares the API_USER_WORKOUTS id with userWorkouts.
        return buildEndpoint(API_USER_WORKOUTS, urlString, environment);
    }

    @NonNull
    public static CloudUrl userDailyFiles(@EnvironmentType int environment) {
        return buildEndpoint(API_USER_DAILY_FILES, "api/v1/user_daily_files", environment);
    }

    @NonNull
    public static CloudUrl userDailySummaries(@EnvironmentType int environment, long afterTimeMillis) {
        // Here the time filter is the first query parameter, so it starts with "?" and is named
        // after, unlike the updated_after filters above; a time of 0 or less leaves it out.
        String urlString = "/api/v1/user_daily_summaries" + (afterTimeMillis > 0 ? "?after=" + CloudJsonObject.formatTime(afterTimeMillis) : "");
        return buildEndpoint(API_USER_DAILY_SUMMARIES, urlString, environment);
    }

    @NonNull
    public static CloudUrl workoutSummaries(int workoutId, @EnvironmentType int environment) {
        // Summaries listed under a workout; workoutSummaryById adds one summary id, and
        // userWorkoutSummary reaches a summary through the user instead.
        return buildEndpoint(API_WORKOUT_SUMMARIES, "/api/v1/workouts/" + workoutId + "/workout_summaries", environment);
    }

    @NonNull
    public static CloudUrl workoutSummaryById(int workoutId, int userWorkoutSummaryId, @EnvironmentType int environment) {
        return buildEndpoint(API_WORKOUT_SUMMARY_BY_ID, "/api/v1/workouts/" + workoutId + "/workout_summaries/" + userWorkoutSummaryId, environment);
    }

    @NonNull
    public static CloudUrl userWorkoutSummary(int userId, int userWorkoutSummaryId, @EnvironmentType int environment) {
        return buildEndpoint(API_USER_WORKOUT_SUMMARY, "/api/v1/users/" + userId + "/workout_summaries/" + userWorkoutSummaryId, environment);
    }

    public static CloudUrl workoutParticipant(int workoutId, int userId, @EnvironmentType int environment) {
        // One participant, addressed by both the workout id and the user id.
        return buildEndpoint(API_WORKOUT_PARTICIPANT, "/api/v1/workouts/" + workoutId + "/participants/" + userId, environment);
    }

    @NonNull
    public static CloudUrl workoutParticipants(int workoutId, @EnvironmentType int environment) {
        return buildEndpoint(API_WORKOUT_PARTICIPANTS, "/api/v1/workouts/" + workoutId + "/participants", environment);
    }

    @NonNull
    public static CloudUrl workoutUploadLock(int workoutUploadLockId, @EnvironmentType int environment) {
        return buildEndpoint(API_WORKOUT_UPLOAD_LOCK, "/api/v1/workout_upload_locks/" + workoutUploadLockId, environment);
    }

    @NonNull
    public static CloudUrl workoutFiles(int workoutId, @EnvironmentType int environment) {
        return buildEndpoint(API_WORKOUT_FILES, "/api/v1/workouts/" + workoutId + "/workout_files", environment);
    }

    @NonNull
    public static CloudUrl userSummaryTargets(@EnvironmentType int environment) {
        return buildEndpoint(API_USER_SUMMARY_TARGETS, "/api/v1/user_summary_targets", environment);
    }
    @NonNull
    public static CloudUrl powerZones(int userId, @EnvironmentType int environment) {
        return buildEndpoint(API_USER_POWER_ZONES, "/api/v1/users/" + userId + "/power_zones/", environment);
    }

    @NonNull
    public static CloudUrl shareSettings(int userId, @EnvironmentType int environment) {
        // CloudShareSettings uses this URL for both fetch and save.
        return buildEndpoint(API_USER_SHARE_SETTINGS, "/api/v1/users/" + userId + "/share_settings", environment);
    }

    @NonNull
    public static CloudUrl displayPreferences(int userId, @EnvironmentType int environment) {
        // Built like shareSettings: user id in the path, environment from the caller.
        return buildEndpoint(API_USER_DISPLAY_PREFERENCES, "/api/v1/users/" + userId + "/display_preferences", environment);
    }

}
