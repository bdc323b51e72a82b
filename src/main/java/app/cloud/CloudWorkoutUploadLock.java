/*
 * Asks the cloud for a lock on uploading one workout to a share site, and releases it. Both are
 * blocking requests made with executeSync, meant for worker threads. fetchLock posts the share
 * site id and wraps the response, whose lock_granted flag and optional workout_upload object are
 * read on demand. deleteLock sends a DELETE and only logs the outcome.
 */
package app.cloud;

import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.http.NetRequest;
import app.http.NetResult;
import app.json.JsonObjectWrapper;
import app.log.Log2;

public class CloudWorkoutUploadLock extends CloudJsonObject {
    @NonNull
    private static final String logTag = "CloudWorkoutUploadLock";

    @WorkerThread
    public static void deleteLock(@NonNull CloudId cloudId, int workoutId) {
        Log2.debug(logTag, "deleteSync", cloudId.getServerId());

        CloudUrl endpoints = Endpoints.workoutUploadLock(workoutId, cloudId.getType());

        // method 2: DELETE
        NetRequest request = new CloudRequest(endpoints, 2, cloudId.getToken(), logTag);
        NetResult rsp = request.executeSync();

        if (!rsp.isSuccessful()) {
            Log2.error(logTag, "deleteSync send FAILED", rsp);
            return;
        }

        JSONObject rspJson = rsp.getPayloadObject();

        if (rspJson == null) {
            Log2.error(logTag, "deleteSync send no rspJson");
            return;
        }

        Log2.debug(logTag, "deleteSync rsp", rspJson.optString("success"));
    }

    @Nullable
    @WorkerThread
    public static CloudWorkoutUploadLock fetchLock(@NonNull CloudId cloudId, int workoutId, int upload2ShareSiteId) {
        // executeSync blocks until the response arrives, so a call from the main thread is caught
        // here before any network work starts.
        ThreadChecker.assertNotOnMainThread();
        Log2.debug(logTag, "fetch", workoutId, upload2ShareSiteId);

        JsonObjectWrapper json = new JsonObjectWrapper();
        json.putValue("share_site_id", upload2ShareSiteId);

        CloudUrl endpoints = Endpoints.workoutSummaryUploadLock(workoutId, cloudId.getType());

        // method 1: POST
        CloudRequest request = new CloudRequest(endpoints, 1, cloudId.getToken(), logTag);
        // The share site id is sent nested under the workout_upload_lock key.
        request.putObject("workout_upload_lock", json.getJsonObject());
        NetResult rsp = request.executeSync();

        if (!rsp.isSuccessful()) {
            Log2.error(logTag, "send sync FAILED", rsp);
            return null;
        }

        JSONObject rspJson = rsp.getPayloadObject();

        if (rspJson == null) {
            Log2.error(logTag, "send no rspJson");
            return null;
        }

        // Wraps the whole response whether or not the lock was granted, so callers must check
        // isGranted.
        return new CloudWorkoutUploadLock(cloudId, rspJson);
    }

    @NonNull
    protected static final String lockGrantedKey = "lock_granted";
    @NonNull
    protected static final String workoutUploadKey = "workout_upload";


    protected CloudWorkoutUploadLock(@NonNull CloudId owner, @NonNull JSONObject json) {
        super(owner, json);
    }

    public boolean isGranted() {
        // Missing key counts as not granted.
        return getBooleanOr(lockGrantedKey, false);
    }

    @Nullable
    public CloudWorkoutUpload getWorkoutUpload() {
        JSONObject json = getJsonObject(workoutUploadKey);
        // Null when the response has no workout_upload object; otherwise a new wrapper is built on
        // each call.
        return json == null ? null : new CloudWorkoutUpload(getOwner(), json);
    }


    @Override
    @NonNull
    public String toString() {
        return "CloudWorkoutUploadLock[clId=" + getId() + "]";
    }
}
