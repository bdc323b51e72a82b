/*
 * Fetches a user's daily activity summaries from the cloud and exposes each one as an
 * I247DaySummary backed by its JSON object. fetchAll runs one synchronous request off the main
 * thread and wraps each array element that parses. The accessors build flat keys such as
 * "run_distance_m" from an activity code and a metric code, then read values from the wrapped JSON
 * with zero as the fallback. getTotalValue sums one metric across the activity types listed in
 * Crux247ActivityType.VALUES.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.ralrevio.crux._247.Crux247ActivityType;
import com.ralrevio.crux._247.I247DaySummary;

import app.env.ThreadChecker;
import app.http.JsonRequest;
import app.http.NetResult;
import app.log.Log2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cloud247Summary extends CloudJsonObject implements I247DaySummary {

    @NonNull
    private static final String TAG = "Cloud247DaySummary";

    @NonNull
    @WorkerThread
    public static List<Cloud247Summary> fetchAll(@NonNull CloudId cloudId, long todayMs) {
        // A blocking network call follows, so calling this from the main thread is rejected up
        // front.
        ThreadChecker.assertNotOnMainThread();
        CloudUrl params2 = Endpoints.userDailySummaries(cloudId.getType(), todayMs);
        // The cloud id's token goes into the argument that CloudRequest keeps as endpoint and
        // later hands to CloudId.buildHeaders.
        JsonRequest request = new CloudRequest(params2, 3, cloudId.getToken(), TAG);
        NetResult netResult = request.executeSync();
        JSONArray payloadArray = netResult.getPayloadArray();

        // A failed result and a missing payload array both fall through to the empty list at the
        // end, so callers never get null.
        if (netResult.isSuccessful() && payloadArray != null) {
            List<Cloud247Summary> ret = new ArrayList<>();
            for (int i = 0; i < payloadArray.length(); i++) {
                // A bad element is logged and skipped rather than ending the loop, so the returned
                // list can be shorter than the payload array.
                try {
                    JSONObject jsonObject = payloadArray.getJSONObject(i);
                    if (jsonObject != null) {
                        Cloud247Summary daySummary = new Cloud247Summary(cloudId, jsonObject);
                        ret.add(daySummary);
                    }
                } catch (JSONException e) {
                    Log2.e(TAG, "fetchAll JSONException", e);
                }
            }
            Log2.v(TAG, "fetchAll", netResult, ret.size());
            return ret;
        } else {
            Log2.e(TAG, "fetchAll executeSync FAILED", netResult);
        }
        return new ArrayList<>();
    }

    @NonNull
    private static String activityName(int activity) {
        String ret = null;
        switch (activity) {
            case 0:
                ret = "swim";
                break;
            case 1:
                ret = "bike";
                break;
            case 2:
                ret = "run";
                break;
            case 3:
                ret = "gym";
                break;
            case 4:
                ret = "other";
                break;
            case 5:
                ret = "out_of_workout";
                break;
        }

        // Codes outside 0 to 5 trip an assertion but still yield a name such as "UNKNOWN_9", so
        // building the key does not fail.
        if (ret == null) {
            Log2.assertion(activity);
            ret = "UNKNOWN_" + activity;
        }
        return ret;
    }

    @NonNull
    private static String metricName(int metric) {
        String ret = null;
        switch (metric) {
            case 0:
                ret = "session_count";
                break;
            case 1:
                ret = "duration_ms";
                break;
            case 2:
                ret = "distance_m";
                break;
            case 3:
                ret = "calories";
                break;
            case 4:
                ret = "strides";
                break;
            case 5:
                ret = "beats";
                break;
            case 6:
                ret = "ascent";
                break;
            // Same fallback as activityName: an assertion, then a name such as "UNKNOWN_7".
            default:
                Log2.assertion(metric);
                ret = "UNKNOWN_" + metric;
                break;
        }
        return ret;
    }

    protected Cloud247Summary(@NonNull CloudId owner, @NonNull JSONObject json) {
        super(owner, json);
    }

    @Override
    public int getDayCode() {
        return getIntOr("day_code", 0);
    }

    @Override
    public int getDaySeconds() { // endSecIntoDay
        return getIntOr("end_sec_into_day", 0);
    }

    @Override
    public float getTotalValue(int metric) {
        float ret = 0;
        for (int type : Crux247ActivityType.VALUES) {
            float activityValue = getValue(type, metric);
            // sessions outside of a workout are not counted
            if (type == 5 && metric == 0) {
                activityValue = 0;
            }
            ret += activityValue;
        }
        return ret;
    }

    @Override
    public float getValue(int activity, int metric) {
        // Example: activity 2 with metric 1 gives the key "run_duration_ms"; the double read is
        // narrowed to float, so very large values lose precision.
        String key = activityName(activity) + "_" + metricName(metric);
        double ret = getDoubleOr(key, 0.0);
        return (float) ret;
    }

    @NonNull
    @Override
    public String toString() {
        return "Cloud247DaySummary [dayCode=" + getDayCode() + " daySec=" + getDaySeconds() + "]";
    }
}
