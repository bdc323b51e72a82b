/*
 * Sends an upload record to the cloud and wraps the record the cloud returns. The record holds its
 * state, its start time and the share site id for a workout summary. uploadWorkout posts these
 * fields from a CloudWorkoutUploadDao. The getters read either the reply or records parsed by
 * CloudWorkout.processNetResult.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import org.json.JSONObject;

import app.env.ThreadChecker;
import app.http.NetResult;
import app.json.JsonObjectWrapper;
import app.log.Log2;

public class CloudWorkoutUpload extends CloudJsonObject {
    @NonNull private static final String TAG = "CloudWorkoutUpload";

    protected CloudWorkoutUpload(@NonNull CloudId cloudId, @NonNull JSONObject jsonObject) {
        super(cloudId, jsonObject);
    }

    @Nullable
    @WorkerThread
    public static CloudWorkoutUpload uploadWorkout(@NonNull CloudId cloudId, @NonNull CloudWorkoutUploadDao workoutUploadDao) {
        ThreadChecker.assertNotOnMainThread();

        JsonObjectWrapper workoutUpload = new JsonObjectWrapper();
        workoutUpload.putValue("state",                     workoutUploadDao.getState());
        workoutUpload.putValue("start_time",                CloudJsonObject.formatTime(workoutUploadDao.getStartTimeMs()));
        workoutUpload.putValue("share_site_id",             workoutUploadDao.getShareSiteId());

        // share_site_workout_id is left out when empty, and getShareSiteWorkoutId turns its
        // absence back into an empty string.
        String shareSiteWorkoutId = workoutUploadDao.getShareSiteWorkoutId();

        if (!shareSiteWorkoutId.isEmpty()) {
            workoutUpload.putValue("share_site_workout_id", shareSiteWorkoutId);
        }

        // The request is addressed by the DAO's workout summary id and uses request kind 1; it
        // blocks until the reply arrives.
        CloudUrl url = Endpoints.workoutUploads(workoutUploadDao.getWorkoutSummaryId(), cloudId.getType());
        CloudRequest req = new CloudRequest(url, 1, cloudId.getToken(), TAG);
        req.putObject("workout_upload", workoutUpload.getJsonObject());

        NetResult rspNetResult = req.executeSync();

        // A failed request or a reply without a JSON object yields null, with only a log entry.
        if (!rspNetResult.isSuccessful()) {
            Log2.error(TAG, "send sync FAILED", rspNetResult);
            return null;
        }

        JSONObject rspJson = rspNetResult.getPayloadObject();

        if (rspJson == null) {
            Log2.error(TAG, "send no rspJson");
            return null;
        }

        return new CloudWorkoutUpload(cloudId, rspJson);
    }

    /**
     * Missing numeric fields read as 0 and missing strings as an empty string.
     */
    public int getShareSiteId() {
        return getIntOr("share_site_id", 0);
    }

    public int getWorkoutSummaryId() {
        return getIntOr("workout_summary_id", 0);
    }

    @NonNull
    public String getShareSiteWorkoutId() {
        return optStringOr("share_site_workout_id", "");
    }

    public long getStartTime() {
        return getTimeMs("start_time");
    }

    /**
     * processNetResult only keeps uploads whose state equals the UPLOADED status key, so instances
     * built there report that state.
     */
    @NonNull
    public String getState() {
        return optStringOr("state", "");
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudWorkoutUpload[clId=" + getId() + "]";
    }
}
