/*
 * Wraps the JSON of one Strava activity and fetches it either from a local cache or from the
 * Strava REST API. fetchSync finds or refreshes an access token, reuses cached JSON saved in
 * SharedPrefs while it is younger than maxAgeMs, and otherwise downloads it; only a download that
 * parses is written back with a timestamp. fetchAsync runs fetchSync off the main thread.
 * fetchFromCloudAsync first looks up the Strava id stored for a workout in the database and then
 * chains into fetchAsync. Accessors read fields from the wrapped JSON, segment efforts are parsed
 * lazily once, and ActivityType maps Strava type names and numeric codes to constants.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.TypeConverter;
import app.env.ThreadChecker;
import app.json.JsonObjectWrapper.ValueException;
import app.log.Log2;
import app.units.TimeInstant;
import app.util.SharedPrefs;
import app.util.TimedAsyncTask;
import app.cloud.CloudWorkoutUploadDao;
import app.config2.StdDatabaseManager;
import app.fit.session.StdPeriodDao;
import com.ralrevio.support.managers.StdManager.BackgroundTask;

@SuppressWarnings({"SameParameterValue"})
public class StravaActivity extends ShareJsonObject {

    @NonNull
    private static final String TAG = "StravaActivity";

    // Every constructed instance has a non-null id; JSON without one is rejected with
    // ValueException.
    private StravaActivity(@NonNull JSONObject jsonObject) throws ValueException {
        super(jsonObject);

        //noinspection ConstantConditions
        if (getLong("id") == null) {
            throw new ValueException("id");
        }
    }

    @Nullable
    private static StravaActivity fromJson(@NonNull JSONObject jsonObject) {
        try {
            return new StravaActivity(jsonObject);
        } catch (ValueException e) {
            Log2.errorValue(TAG, "create MissingJsonObjectDataException", e);
            e.printStackTrace();
        }
        return null;
    }

    // Fetch

    public interface Callback {
        /**
         * Receives null for every failure: no token, failed fetch, unparsable JSON, or a missing
         * cloud record or id.
         */
        void onResult(@Nullable StravaActivity activity);
    }

    // Runs fetchSync on the background side of a TimedAsyncTask and passes its result to the
    // callback on completion; bCancelled is not checked, so the callback gets whatever activity
    // value is handed to onComplete.
    public static void fetchAsync(@NonNull final Context context,
                                  final long activityId,
                                  @Nullable final String accessToken,
                                  final long maxAgeMs,
                                  @NonNull final Callback callback) {

        new TimedAsyncTask<Void, Void, StravaActivity>(TAG, "fetchAsync") {

            @Nullable
            @Override
            protected StravaActivity onBackground(@NonNull Void[] params) {
                return StravaActivity.fetchSync(context, activityId, accessToken, maxAgeMs);
            }

            @Override
            protected void onComplete(@Nullable StravaActivity activity, boolean bCancelled) {
                callback.onResult(activity);
            }
        }.start();
    }

    // Works in two stages: the database queue looks up the upload record for the period's summary
    // cloud id and workout key on Strava, then onPostExecute turns the stored share-site id into a
    // long and calls fetchAsync, so the callback fires only once, at the end of the chain.
    public static void fetchFromCloudAsync(@NonNull final Context context,
                             @NonNull final StdPeriodDao period,
                             @Nullable final String accessToken,
                             final long maxAgeMs,
                             @NonNull final Callback callback) {

        StdDatabaseManager.getInstance().enqueueTask(new BackgroundTask<CloudWorkoutUploadDao>("StravaActivity-fetchAsync") {

            @Override
            @Nullable
            protected CloudWorkoutUploadDao doInBackground() {

                int summaryCloudId = period.getSummaryCloudId();
                String workoutKey = period.getWorkoutKey();

                return CloudWorkoutUploadDao.queryByShareSite(summaryCloudId, workoutKey, ShareSite.STRAVA);
            }


            @Override
            protected void onPostExecute(@Nullable CloudWorkoutUploadDao cloudWorkoutUploadDao) {
                if (cloudWorkoutUploadDao == null) {
                    Log2.warn(TAG, "<< CloudWorkoutUploadDao onComplete in fetchAsync FAILED");
                    callback.onResult(null);
                } else {
                    Log2.infoValue(TAG, "<< CloudWorkoutUploadDao onComplete in fetchAsync OK",
                              cloudWorkoutUploadDao);

                    String activityIdStr = cloudWorkoutUploadDao.getShareSiteWorkoutId();

                    if (activityIdStr.isEmpty()) {
                        Log2.warnValue(TAG, "<< CloudWorkoutUploadDao onComplete in fetchAsync "
                                + "activityIdStr", activityIdStr);
                        callback.onResult(null);
                    } else {
                        // For example, the stored id "12345" becomes 12345L and is fetched; a null
                        // from TypeConverter.parseLong ends the chain with a null result.
                        Long activityId = TypeConverter.parseLong(activityIdStr);

                        if (activityId == null) {
                            Log2.warn(TAG, "onComplete in fetchAsync no activityId");
                            callback.onResult(null);
                        } else {
                            Log2.infoValue(TAG, "onComplete in fetchAsync found activityId=", activityId);
                            fetchAsync(context, activityId, accessToken, maxAgeMs, callback);
                        }
                    }
                }
            }
        });
    }

    @WorkerThread
    @Nullable
    public static StravaActivity fetchSync(@NonNull Context context, long activityId,
                                           @Nullable String accessToken, long maxAgeMs) {
        // The fetch can do network I/O and token refresh, so it must never run on the main thread.
        ThreadChecker.assertNotOnMainThread();

        // With no token given, a fresh StravaClient is refreshed synchronously and its token used;
        // if it is still null the fetch fails below.
        if (accessToken == null) {
            StravaClient stravaClient = new StravaClient(context);
            stravaClient.refreshSync();
            accessToken = stravaClient.getAccessToken();
        }

        if (accessToken == null) {
            Log2.error(TAG, "fetchSync no accessToken");
            return null;
        }

        SharedPrefs sharedPrefs = cache(context);

        // The cached JSON is reused until it is older than maxAgeMs
        String key = activityKey(activityId);
        // A missing timestamp reads as 0, so the cache counts as expired. With maxAgeMs 60000 and
        // updatedAt 1000000, a call at 1030000 gives 30000, not expired; a call at 1070000 gives
        // 70000, expired.
        long updatedAt        = sharedPrefs.getLong(key + "-updatedAt", 0);
        long currentTimeMills = TimeInstant.currentMillis();
        boolean bExpired      = (currentTimeMills - updatedAt) > maxAgeMs;

        JSONObject activityJsonObject = null;
        boolean bRemote = false;

        // Cached JSON that fails to parse leaves activityJsonObject null, so the code falls
        // through to the remote fetch instead of failing.
        if (sharedPrefs.contains(key) && !bExpired) {
            Log2.info(TAG, "fetchSync performing local fetch");
            String activityJsonStr = sharedPrefs.getString(key, "");

            try {
                activityJsonObject = new JSONObject(activityJsonStr);
            } catch (JSONException e) {
                Log2.errorValue(TAG, "fetchSync local fetch JSONException", e);
            }
        }

        if (activityJsonObject == null) {
            Log2.info(TAG, "fetchSync performing remote fetch");
            String url = "https://www.strava.com/api/v3/activities/" + activityId;
            activityJsonObject = fetchJsonObject(url, accessToken);
            bRemote = true;
        }

        if (activityJsonObject == null) {
            Log2.error(TAG, "fetchSync local and remote fetch failed");
            return null;
        }

        Log2.info(TAG, "===");
        Log2.info(TAG, activityJsonObject);
        Log2.info(TAG, "===");

        // Downloaded JSON without an id fails here and is never written to the cache, so a bad
        // reply cannot replace a good cached copy.
        StravaActivity activity = fromJson(activityJsonObject);

        if (activity == null) {
            Log2.error(TAG, "fetchSync StravaActivity create FAILED");
            return null;
        } else {
            Log2.infoValue(TAG, "fetchSync fetch OK", activity);
            // Only a remote fetch stores the JSON and restarts the maxAgeMs window.
            if (bRemote) {
                // Local hits never touch the timestamp, so a cached copy expires maxAgeMs after
                // the download that stored it, however often it is read.
                sharedPrefs.putString(key, activityJsonObject.toString());
                sharedPrefs.putLong(key + "-updatedAt", currentTimeMills);
            }
            return activity;
        }
    }

    @NonNull
    public static String activityKey(long activityId) {
        // The key is the decimal id and its timestamp sits beside it; for id 42 the entries are
        // "42" and "42-updatedAt".
        return activityId + "";
    }

    // Context

    private static SharedPrefs cache(@NonNull Context context) {
        // Builds a new SharedPrefs named by TAG on each call, so every cached activity shares one
        // store.
        return new SharedPrefs(context, TAG);
    }

    // StravaSegmentEffort

    @Nullable
    private List<StravaSegmentEffort> segmentEfforts = null;

    @NonNull
    private List<StravaSegmentEffort> segmentEfforts() {
        if (segmentEfforts != null) {
            return segmentEfforts;
        }

        segmentEfforts = new ArrayList<>();

        JSONArray jsonArray = getJsonArray("segment_efforts");

        if (jsonArray == null) {
            return segmentEfforts;
        }

        int length = jsonArray.length();

        for (int i = 0; i < length; ++i) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    StravaSegmentEffort effort = StravaSegmentEffort.fromJson(jsonObject);
                    if (effort != null) {
                        segmentEfforts.add(effort);
                    }
                }
            } catch (JSONException e) {
                Log2.errorValue(TAG, "getStravaSegmentEffort JSONException", e);
            }
        }

        return segmentEfforts;
    }

    // Activity

    @Nullable
    public Double getCalories() {
        return getDouble("calories");
    }

    @Nullable
    public String getDescription() {
        // Description of the activity.
        return getString("description");
    }

    @Nullable
    public Double getDistance() {
        return getDouble("distance");
    }

    public long getId() {
        // The unique identifier of the activity.
        return getLongOr("id", 0);
    }

    @Nullable
    public Long getMapId() {
        return getLong("map:id");
    }

    @Nullable
    public String getMapPolyline() {
        return getString("map:polyline");
    }


    @Nullable
    public String getName() {
        // The name of the activity.
        return getString("name");
    }

    @Nullable
    public TimeInstant getStartDate() {
        return getDate("start_date");
    }

    // StravaSegmentEffort

    @NonNull
    public StravaSegmentEffort getSegmentEffort(int idx) {
        // List.get throws IndexOutOfBoundsException when idx is outside 0 to
        // getSegmentEffortCount() - 1.
        return segmentEfforts().get(idx);
    }

    public int getSegmentEffortCount() {
        // Triggers the one-time parse of segment efforts on first use.
        return segmentEfforts().size();
    }

    @Nullable
    public ActivityType getActivityType() {
        // Returns null both for a missing type and for a name with no constant; the lookup is
        // case-sensitive, so "Ride" gives RIDE but "ride" gives null.
        String typeName = getTypeName();
        return (typeName == null) ? null : ActivityType.fromKey(typeName);
    }

    // The type of the activity.
    @Nullable
    public String getTypeName() {
        return getString("type");
    }

    // Activity type

    public enum ActivityType {

        /**
         * Each constant carries an explicit numeric code separate from its ordinal, so reordering
         * constants leaves fromCode results unchanged.
         */
        RIDE(0,           "Ride"),
        KITESURF(1,       "Kitesurf"),
        RUN(2,            "Run"),
        NORDICSKI(3,      "NordicSki"),
        SWIM(4,           "Swim"),
        ROCKCLIMBING(5,   "RockClimbing"),
        HIKE(6,           "Hike"),
        ROLLERSKI(7,      "RollerSki"),
        WALK(8,           "Walk"),
        ROWING(9,         "Rowing"),
        ALPINESKI(10,     "AlpineSki"),
        SNOWBOARD(11,     "Snowboard"),
        BACKCOUNTRYSKI(12,"BackcountrySki"),
        SNOWSHOE(13,      "Snowshoe"),
        CANOEING(14,      "Canoeing"),
        STAIRSTEPPER(15,  "StairStepper"),
        CROSSFIT(16,      "Crossfit"),
        STANDUPPADDLING(17,"StandUpPaddling"),
        EBIKERIDE(18,     "EBikeRide"),
        SURFING(19,       "Surfing"),
        ELLIPTICAL(20,    "Elliptical"),
        VIRTUALRIDE(21,   "VirtualRide"),
        ICESKATE(22,      "IceSkate"),
        WEIGHTTRAINING(23, "WeightTraining"),
        INLINESKATE(24,   "InlineSkate"),
        WINDSURF(25,      "Windsurf"),
        KAYAKING(26,      "Kayaking"),
        WORKOUT(27,       "Workout"),
        YOGA(28,          "Yoga");

        @NonNull
        public static final ActivityType[] VALUES = ActivityType.values();

        private final int code;

        @NonNull
        private final String key; // Strava activity type key

        ActivityType(int code, @NonNull String key) {
            this.code = code;
            this.key  = key;
        }

        /**
         * Enum constants are created before these static fields, so the constructor cannot use the
         * maps; the static block below fills them after all constants exist.
         */
        private static @NonNull SparseArray<ActivityType> codeMap = new SparseArray<>();

        private static @NonNull Map<String, ActivityType> keyMap = new HashMap<>();

        static {
            // Checks that codes and keys are unique; a duplicate throws AssertionError while
            // ActivityType initializes, so the mistake surfaces on first use of the enum.
            // indexOfKey is non-negative when the code is already present, and HashMap.put returns
            // the earlier value for a repeated key.
            for (ActivityType val :VALUES) {
                if (codeMap.indexOfKey(val.code) >= 0) {
                    throw new AssertionError("Non unique code " + val.code);
                }

                codeMap.put(val.code, val);

                if (keyMap.put(val.key, val) != null) {
                    throw new AssertionError("Non unique key");
                }
            }
        }

        @Nullable
        public static ActivityType fromCode(int code) {
            // Unknown codes, such as 99, return null from the SparseArray.
            return codeMap.get(code);
        }

        @Nullable
        public static ActivityType fromKey(@NonNull String key) {
            return keyMap.get(key);
        }

        public int getCode() {
            return code;
        }

        @NonNull
        public String getKey() {
            return key;
        }
    }

    @Override
    @NonNull
    public String toString() {
        // Shows only the id, for example "StravaActivity [42]", which keeps the full JSON out of
        // logs.
        return TAG + " [" + getId() + "]";
    }
}
