/*
 * Wraps a participant JSON object returned by the cloud, and sends a local participant record to
 * the server. sendParticipant looks up the record's local workout and needs that workout's cloud
 * id. It then updates an existing participant or creates a new one, and wraps the response
 * payload.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.json.JsonObjectWrapper;
import app.log.Log2;
import app.http.NetResult;

import org.json.JSONObject;

/**
 * Participant as returned by the cloud.
 */
public class CloudParticipant extends CloudJsonObject {

    @NonNull
    private static final String TAG = "CloudParticipant";

    protected CloudParticipant(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        super(cloudId, json);
    }

    /**
     * Upload or update a participant to the cloud.
     *
     * @param cloudId        the id of the cloud account.
     * @param participantDao the participant to upload or update.
     * @return the participant from the response or null.
     */
    public static @Nullable CloudParticipant sendParticipant(@NonNull CloudId cloudId, @NonNull CloudParticipantDao participantDao) {
        final CloudObject localWorkout = CloudWorkoutDao.findById(participantDao.getWorkoutDbId());
        if (localWorkout == null) {
            Log2.error(TAG, "send no localWorkout", participantDao);
            return null;
        }

        final int workoutCloudId = localWorkout.getObjectCloudId();
        // A workout whose cloud id is 0 stops the send before any request is made.
        if (workoutCloudId == 0) {
            Log2.error(TAG, "send no workoutCloudId", participantDao, localWorkout);
            return null;
        }

        final CloudRequest rqst;
        final JsonObjectWrapper participantJson = new JsonObjectWrapper();
        final int participantCloudId = participantDao.getObjectCloudId();

        // A positive participant cloud id selects the single-participant endpoint with the body
        // {participant: {opt_out: false}}. Otherwise the workout's participants endpoint receives
        // user_id, set to the account's server id, as params.
        if (participantCloudId > 0) {
            rqst = new CloudRequest(
                    Endpoints.workoutParticipant(workoutCloudId, participantCloudId, cloudId.getType()),
                    0, cloudId.getToken(), TAG);
            participantJson.putValue("opt_out", Boolean.FALSE);
            rqst.putObject("participant", participantJson.getJsonObject());
        } else {
            rqst = new CloudRequest(
                    Endpoints.workoutParticipants(workoutCloudId, cloudId.getType()),
                    1, cloudId.getToken(), TAG);
            participantJson.putValue("user_id", cloudId.getServerId());
            rqst.setParams(participantJson.getJsonObject());
        }

        final NetResult rsp = rqst.executeSync();

        // A failed request and a response without an object payload both give null, so callers see
        // a single failure value.
        if (!rsp.isSuccessful()) {
            Log2.error(TAG, "send sync FAILED", rsp);
            return null;
        }

        final JSONObject rspJson = rsp.getPayloadObject();
        if (rspJson == null) {
            Log2.error(TAG, "send no rspJson");
            return null;
        }

        return new CloudParticipant(cloudId, rspJson);
    }

    //*****************************************************************************************************************
    // Server fields

    public int getWorkoutId() {
        // Reads workout_id, giving 0 when the value is absent.
        return getIntOr("workout_id", 0);
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudParticipant[clId=" + getId() + "]";
    }
}
