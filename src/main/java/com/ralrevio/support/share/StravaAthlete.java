package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.json.JsonObjectWrapper.ValueException;
import app.log.Log2;
import app.units.TimeInstant;
import app.util.SharedPrefs;
import app.util.TimedAsyncTask;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a strava.com athlete.
 */
public class StravaAthlete extends ShareJsonObject {

    @NonNull
    private static final String TAG = "StravaAthlete";

    /**
     * An athlete cannot exist without an "id" value, which is why getId can be NonNull.
     */
    private StravaAthlete(@NonNull JSONObject jsonObj) throws ValueException {
        super(jsonObj);

        if (getValue("id") == null)
            throw new ValueException("id");
    }

    /**
     * This turns the missing-id exception into null, so callers only need to check for null.
     */
    @Nullable
    private static StravaAthlete create(@NonNull JSONObject jsonObj) {
        try {
            return new StravaAthlete(jsonObj);
        } catch (ValueException e) {
            Log2.exception(TAG, "create MissingJsonObjectDataException", e);
            e.printStackTrace();
            return null;
        }
    }

    public interface AthleteListener {
        void onResult(@Nullable StravaAthlete aStravaAthlete);
    }

    /**
     * The listener receives null for any failure: no token, failed fetch, or JSON without an id.
     */
    public static void fetchAsync(@NonNull final Context context,
                                  final long maxAgeMillis,
                                  @NonNull final AthleteListener listener) {
        new TimedAsyncTask<Void, Void, StravaAthlete>(TAG, "fetchAsync") {
            @Override
            protected @Nullable StravaAthlete onBackground(@NonNull Void[] params) {
                return StravaAthlete.fetch(context, maxAgeMillis);
            }

            @Override
            protected void onComplete(@Nullable StravaAthlete aStravaAthlete, boolean success) {
                listener.onResult(aStravaAthlete);
            }
        }.start();
    }

    /**
     * Fetches from local cache.
     */
    public static @Nullable StravaAthlete fetchLocal(@NonNull Context context) {
        // Unlike fetch, this ignores the age of the entry and makes no network call. It returns
        // null when there is no refresh token, nothing is cached, the JSON does not parse, or it
        // has no id.
        StravaClient stravaClient = new StravaClient(context);

        String refreshToken = stravaClient.getRefreshToken();
        if (refreshToken == null) {
            Log2.error(TAG, "fetchSync no refreshToken");
            return null;
        }

        SharedPrefs store = getStore(context);

        // The contains check keeps the empty default string from reaching the JSONObject parser.
        if (store.contains(refreshToken)) {
            String jsonString = store.getString(refreshToken, "");

            try {
                return create(new JSONObject(jsonString));
            } catch (JSONException e) {
                Log2.exception(TAG, "fetchLocal" + "JSONException", e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Fetches from strava.com if the cached version is older than maxAgeMillis.
     */
    @Nullable
    @WorkerThread
    public static StravaAthlete fetch(@NonNull Context context, long maxAgeMillis) {
        StravaClient stravaClient = new StravaClient(context);

        // Tokens are read only after refreshSync, so both values below are whatever that call left
        // stored.
        stravaClient.refreshSync();

        String accessToken = stravaClient.getAccessToken();
        String refreshToken = stravaClient.getRefreshToken();
        if ((accessToken == null) || (refreshToken == null)) {
            Log2.errorArgs(TAG, "fetchSync needed token is null", accessToken == null, refreshToken == null);
            return null;
        }

        SharedPrefs store = getStore(context);

        // Cache entries are keyed by the refresh token. A new token therefore starts with an empty
        // cache, and entries for old tokens stay in the store.
        long updatedAtKey = store.getLong(refreshToken + "-updatedAt", 0);
        long now = TimeInstant.currentMillis();
        // A missing timestamp reads as 0, so an athlete never stored here is always stale.
        // Example: maxAgeMillis 60000 and updatedAt 30000 ms ago gives 30000 > 60000, false, so
        // the cached copy is used. A negative maxAgeMillis always forces a remote fetch.
        boolean mustUpdate = now - updatedAtKey > maxAgeMillis;

        JSONObject jsonObject = null;
        boolean fetchedRemote = false;

        if (store.contains(refreshToken) && !mustUpdate) {
            Log2.info(TAG, "fetchSync performing local fetch");
            String jsonString = store.getString(refreshToken, "");

            try {
                jsonObject = new JSONObject(jsonString);
            } catch (JSONException e) {
                Log2.exception(TAG, "fetchSync local fetch JSONException", e);
            }
        }

        // A cached string that fails to parse leaves jsonObject null, which falls through to the
        // remote fetch instead of failing.
        if (jsonObject == null) {
            Log2.info(TAG, "fetchSync performing remote fetch");

            jsonObject = fetchJson("https://www.strava.com/api/v3/athlete", accessToken);
            fetchedRemote = true;
        }

        if (jsonObject == null) {
            Log2.error(TAG, "fetchSync local and remote fetch failed");

            return null;
        } else {
            StravaAthlete athlete = create(jsonObject);

            if (athlete != null) {
                Log2.infoArgs(TAG, "fetchSync fetch OK", athlete);

                // Only a remote fetch renews the timestamp, so cache hits do not extend the entry's
                // age. Only JSON that yields an athlete with an id is ever written.
                if (fetchedRemote) {
                    store.putString2(refreshToken, jsonObject.toString());
                    store.putLong2(refreshToken + "-updatedAt", now);
                }
                return athlete;
            } else {
                Log2.error(TAG, "fetchSync StravaAthlete create FAILED");
                Log2.error(TAG, "===");
                Log2.error(TAG, jsonObject);
                Log2.error(TAG, "===");
                return null;
            }
        }
    }

    /**
     * The preferences file is named by TAG, so renaming TAG orphans every cached athlete.
     */
    private static SharedPrefs getStore(@NonNull Context context) {
        return new SharedPrefs(context, TAG);
    }

    public @Nullable String getFirstName() {
        return getString("firstname"); // $NON-NLS-1$
    }

    public @Nullable String getLastName() {
        return getString("lastname"); // $NON-NLS-1$
    }

    public @NonNull String getId() {
        // The constructor ensures "id" is present. The 0 default appears only if that value cannot
        // be read as a long.
        return "" + getLongOr("id", 0);
    }

    /**
     * @return A set of geographic details for the athlete
     */
    public @Nullable String getCity() {
        return getString("city");
    }

    /**
     * @return A set of geographic details for the athlete
     */
    public @Nullable String getState() {
        return getString("state");
    }

    /**
     * @return A set of geographic details for the athlete
     */
    public @Nullable String getCountry() {
        return getString("country");
    }

    /**
     * @return Sex.
     */
    public @Nullable String getSex() {
        return getString("sex"); // $NON-NLS-1$
    }

    /**
     * @return Whether the user is a premium subscriber or not.
     */
    public @Nullable Boolean getPremium() {
        return getBoolean("premium"); // $NON-NLS-1$
    }

    public boolean isPremium(boolean def) {
        Boolean premium = getPremium();
        return premium != null ? premium : def;
    }

    /**
     * @return Whether the user is a summit subscriber or not.
     */
    public @Nullable Boolean getSummit() {
        return getBoolean("summit"); // $NON-NLS-1$
    }

    public boolean isSummit(boolean def) {
        Boolean summit = getSummit();
        return summit != null ? summit : def;
    }

    /**
     * @return True unless the sex is set to something other than "M".
     */
    public boolean isMale() {
        String sex = getSex();
        return sex == null || sex.equals("M"); // $NON-NLS-1$
    }

    /**
     * @return The hosted URL for the profile pic.
     */
    public @Nullable String getProfile() {
        return getString("profile");
    }

    /**
     * @return The hosted URL for a medium sized version of the pic.
     */
    public @Nullable String getProfileMedium() {
        return getString("profile_medium");
    }

    /**
     * ‘follower_count’ : The user’s followers count.
     *
     * @return The user's follower count.
     */
    public @Nullable Integer getFollowerCount() {
        return getInteger("follower_count");
    }

    /**
     * ‘friend_count’: The user’s friend count.
     *
     * @return The user's friend count.
     */
    public @Nullable Integer getFriendCount() {
        return getInteger("friend_count");
    }

    /**
     * ‘athlete_type’: The athlete’s type.
     *
     * @return The athlete's type.
     */
    public @Nullable Integer getAthleteType() {
        return getInteger("athlete_type");
    }

    /**
     * ‘date_preference’: The athlete’s preferred date format type.
     *
     * @return The athlete's preferred date format.
     */
    public @Nullable String getDatePreference() {
        return getString("date_preference");
    }

    /**
     * The measurement system the user uses.
     *
     * @return The athlete's measurement preferences.
     */
    public @Nullable String getMeasurementPreference() {
        return getString("measurement_preference");
    }

    /**
     * @return Is the user Metric?
     */
    public boolean isMetric() {
        // A missing preference counts as not metric. Any value other than "feet" counts as metric.
        String pref = getMeasurementPreference();
        return pref != null && !pref.equals("feet"); // $NON-NLS-1$
    }

    /**
     * The user’s email address.
     *
     * @return The athlete's email
     */
    public @Nullable String getEmail() {
        return getString("email");
    }

    /**
     * The user’s FTP.
     *
     * @return The athlete's FTP
     */
    public @Nullable Integer getFtp() {
        return getInteger("ftp");
    }

    /**
     * The athlete’s weight.
     *
     * @return The athlete's weight
     */
    public @Nullable Integer getWeight() {
        return getInteger("weight");
    }

    /**
     * ‘created_at’: the time the user was created.
     *
     * @return The athlete's createdAt
     */
    public @Nullable TimeInstant getCreatedAt() {
        return getDate("created_at");
    }

    /**
     * ‘updated_at’: the time the user was updated.
     *
     * @return the athlete's updatedAt
     */
    public @Nullable TimeInstant getUpdatedAt() {
        return getDate("updated_at");
    }

    @SuppressWarnings("nullness")
    @Override
    public @NonNull String toString() {
        // This string is what the fetch OK log line prints, so only the two subscription flags
        // appear there.
        return "StravaAthlete [isPremium=" + getPremium() +
                " isSummit=" + getSummit() +
                "]";
    }

}
