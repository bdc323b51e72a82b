package app.cloud;

import androidx.annotation.NonNull;

/**
 * Names of the cloud API families, by the type that {@link Endpoints} gives each CloudUrl.
 */
public class CloudProviderType {

    @NonNull
    private static final String[] NAMES = {
            "ANDROID_MODEL_SEARCHES", "APPS", "FIRMWARE_UPDATE_RESULTS", "DASHBOARD", "DEVICES",
            "DEVICE_APPLICATION_LOGS", "DEVICE_BATTERY_STATS", "DEVICE_FILE_SYSTEM_STATS", "EMAILS",
            "GPS_PA_FILES", "MELNOMEX_BIKE_PROFILE_EVENTS", "LIVETRACK", "LIVETRACK_LINK",
            "LIVETRACK_LINKS", "LIVETRACK_SEARCHES", "PASSWORD_RESETS", "ROUTE", "ROUTES", "SESSIONS",
            "SPINDOWN_RESULTS", "WORKOUT_SUMMARY_UPLOAD_LOCK", "WORKOUT_UPLOADS", "USER", "USERS",
            "USER_CRASH_OR_APPLICATION_LOG_USER", "USER_CRASH_OR_APPLICATION_LOG_CRASH",
            "USER_DAILY_FILES", "USER_DAILY_SUMMARIES", "USER_DISPLAY_PREFERENCES",
            "USER_HEART_RATE_ZONES", "USER_POWER_ZONES", "USER_SHARE_SETTINGS", "USER_WORKOUT_SUMMARY",
            "USER_SUMMARY_TARGETS", "USER_WORKOUTS", "WORKOUT", "WORKOUT_FILES", "WORKOUT_PARTICIPANT",
            "WORKOUT_PARTICIPANTS", "WORKOUT_SUMMARIES", "WORKOUT_SUMMARY_BY_ID", "WORKOUT_UPLOAD_LOCK",
    };

    /**
     * For example 18 gives "SESSIONS"; an unknown type gives "UNKNOWN_" and the number.
     */
    @NonNull
    public static String nameOf(int type) {
        return (type >= 0 && type < NAMES.length) ? NAMES[type] : "UNKNOWN_" + type;
    }
}
