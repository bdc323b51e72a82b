/*
 * Holds the user's activity targets as JSON and maps six profile setting keys onto its fields.
 * fetch loads the targets from a URL chosen by account type, sends the account's token, and wraps
 * the reply in a new instance. getValue and setValue read and write the held JSON with a fixed
 * numeric type per key, and save posts the whole JSON back to the same URL.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.ProfileSettingKey;
import app.http.NetRequest;
import app.http.NetResult;
import app.json.JsonHelper;
import app.log.Log2;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

public class CloudUserGoal
    extends CloudJsonObject
    implements CloudSettings
{
    @NonNull
    private static final String TAG = "CloudUserGoal";

    /**
     * The first two keys use Integer values and the other four use Long, in both getValue and
     * setValue.
     */
    @NonNull
    public static final Collection<ProfileSettingKey> SUPPORTED_FIELDS =
        Arrays.asList(
            ProfileSettingKey.TARGET_DAILY_CALORIES,
            ProfileSettingKey.TARGET_WEEKLY_ACTIVE_TIME,
            ProfileSettingKey.TARGET_WEEKLY_BIKE_DISTANCE,
            ProfileSettingKey.TARGET_DAILY_STEPS,
            ProfileSettingKey.TARGET_WEEKLY_SWIM_DISTANCE,
            ProfileSettingKey.TARGET_WEEKLY_RUN_DISTANCE
        );

    protected CloudUserGoal(
        @NonNull CloudId id,
        @NonNull JSONObject json
    )
    {
        super(id, json);
    }

    @NonNull
    private static CloudUserGoal create(
        @NonNull CloudId id,
        @NonNull JSONObject json
    )
    {
        return new CloudUserGoal(id, json);
    }

    public static void fetch(
        @NonNull final CloudId id,
        @NonNull final CloudObjectListener<CloudUserGoal> listener
    )
    {
        int type = id.getType();
        // The URL takes only the account type, not the server id; the request carries the token.
        CloudUrl url = Endpoints.userSummaryTargets(type);
        String token = id.getToken();
        NetRequest request = new CloudRequest(url, 3, token, TAG);
        Log2.verbose(TAG, "fetch");
        request.executeAsync(new NetResult.ResultHandler()
        {
            // Carries the wrapped reply from onResultBackground to onResult; null when the request
            // failed or the payload was not a JSON object.
            CloudUserGoal goal;

            @Override public void onResultBackground(@NonNull NetResult result)
            {
                JSONObject json = result.getPayloadObject();
                boolean isOk = (result.isSuccessful() && json != null);
                Log2.verbose("<< CloudUserGoal GET onPreComplete in fetch", result);
                if (!isOk) {
                    listener.onError(result, null);
                    return;
                }
                this.goal = CloudUserGoal.create(id, json);

                // onError carries the background-step result, with the new goal on success,
                // matching CloudUser and CloudPowerZones; onSuccess follows in onResult.
                listener.onError(result, goal);
            }

            @Override public void onResult(@NonNull NetResult result)
            {
                Log2.verboseResult(
                    TAG,
                    "<< CloudUserGoal GET onComplete in fetch",
                    result,
                    (result.isSuccessful() && result.getPayloadObject() != null));
                listener.onSuccess(result, goal);
            }
        });
    }


    // CloudSettings interface ---------------------------------------------------------------------

    @Override public boolean supports(@NonNull ProfileSettingKey key)
    {
        return SUPPORTED_FIELDS.contains(key);
    }

    @Nullable
    @Override public Object getValue(@NonNull ProfileSettingKey key)
    {
        switch (key) {
            case TARGET_DAILY_CALORIES:
                return getInteger("daily_calories");
            case TARGET_WEEKLY_ACTIVE_TIME:
                return getInteger("weekly_active_time");
            case TARGET_WEEKLY_BIKE_DISTANCE: {
                // The JSON value is read as an Integer and widened to Long, so a stored 150000
                // comes back as 150000L, the type setValue casts to for this key.
                Integer weeklyMeters = getInteger("weekly_bike_distance");
                return ((weeklyMeters != null) ? (long) weeklyMeters : null);
            }
            case TARGET_DAILY_STEPS: {
                Integer dailySteps = getInteger("daily_steps");
                return ((dailySteps != null) ? (long) dailySteps : null);
            }
            case TARGET_WEEKLY_SWIM_DISTANCE: {
                Integer swimDistance = getInteger("weekly_swim_distance");
                return ((swimDistance != null) ? (long) swimDistance : null);
            }
            case TARGET_WEEKLY_RUN_DISTANCE: {
                Integer runDistance = getInteger("weekly_run_distance");
                return ((runDistance != null) ? (long) runDistance : null);
            }
            default:
                Log2.warnDetails(TAG, "getCfgValue unexpected", key);
        }
        return null;
    }

    @Override public boolean setValue(@NonNull ProfileSettingKey key, @NonNull Object value)
    {
        switch (key) {
            case TARGET_DAILY_CALORIES:
                // value must be boxed as an Integer here and as a Long for the four distance and
                // step keys; the wrong box throws ClassCastException before anything is written.
                return JsonHelper.putValue(getJson(), "daily_calories", (Integer) value);
            case TARGET_WEEKLY_ACTIVE_TIME:
                return JsonHelper.putValue(getJson(), "weekly_active_time", (Integer) value);
            case TARGET_WEEKLY_BIKE_DISTANCE:
                return JsonHelper.putValue(getJson(), "weekly_bike_distance", (Long) value);
            case TARGET_DAILY_STEPS:
                return JsonHelper.putValue(getJson(), "daily_steps", (Long) value);
            case TARGET_WEEKLY_SWIM_DISTANCE:
                return JsonHelper.putValue(getJson(), "weekly_swim_distance", (Long) value);
            case TARGET_WEEKLY_RUN_DISTANCE:
                return JsonHelper.putValue(getJson(), "weekly_run_distance", (Long) value);
            default:
                Log2.warnKeyValue(TAG, "setCfgValue unexpected value", key, value);
                return false;
        }
    }

    @Override public void save(@NonNull NetResult.ResultHandler listener)
    {
        CloudId id = getOwner();
        CloudUrl url = Endpoints.userSummaryTargets(getOwnerType());
        CloudRequest request = new CloudRequest(url, 0, id.getToken(), TAG);
        // Sends the full held JSON as params, including every field the server returned, to the
        // URL fetch used.
        JSONObject params = getJson();
        request.setParams(params);
        request.executeAsync(listener);
    }
}
