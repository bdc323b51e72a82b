/*
 * Wraps a workout record returned by the cloud and holds the blocking calls that read and write
 * workouts. fetchAll pages through the user's workouts. processNetResult walks each page's
 * workouts, their participants, each participant's summary and that summary's uploads, appending
 * to four caller-owned lists. commitWorkout sends a CloudWorkoutDao's fields and wraps the
 * server's reply. The network calls must run off the main thread, which ThreadChecker asserts.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.http.NetResult;
import app.json.JsonObjectWrapper;
import app.log.Log2;
import app.units.TimePeriod;

import com.ralrevio.support.share.UploadStatus;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a Workout uploaded to the Cloud
 */
public class CloudWorkout extends CloudJsonObject {
    @NonNull private static final String TAG = "CloudWorkout";
    private CloudWorkout(@NonNull CloudId cloudId, @NonNull JSONObject jsonObject) {
        super(cloudId, jsonObject);
    }

    /**
     * Absent keys fall back to 0 here and to an empty string in the string getters.
     */
    public int getWorkoutTypeId() {
        return getIntOr("workout_type_id", 0);
    }

    @NonNull
    public String getName() {
        return optStringOr("name", "");
    }

    public long getStartTimeMs() {
        return getTimeMs("starts");
    }

    /**
     * The cloud stores whole minutes; for example, 90 minutes gives 1000 * 60 * 90 = 5,400,000 ms.
     */
    public long getDurationMs() {
        return 1000 * 60 * getIntOr("minutes", 0);
    }

    @NonNull
    public String getWorkoutToken() {
        return optStringOr("workout_token", "");
    }


    @NonNull
    @Override
    public String toString() {
        return "CloudWorkout[clId=" + getId() + "]";
    }

    /**
     * Fetch all CloudWorkout/CloudParticipant and CloudSummary etc for the passed in CloudId
     *
     * @return false if reads failed
     */
    @WorkerThread
    public static boolean fetchAll(@NonNull CloudId cloudIdIn,
                            long ifModifiedSince,
                            @NonNull List<CloudWorkout> rCloudWorkouts,
                            @NonNull List<CloudParticipant> rCloudParticipants,
                            @NonNull List<CloudSummary> rCloudSummaries,
                            @NonNull List<CloudWorkoutUpload> rCloudWorkoutUploads) {
        // The lists are only appended to, never cleared, so they should arrive empty. When a page
        // fails, the entries from earlier pages stay in them.
        long procStartUpTime = TimePeriod.upTimeMs();
        ThreadChecker.assertNotOnMainThread();

        boolean moreDataAvailable = true; // will only be false if we've reached the end of the pagination

        int page = 1;

        int userCloudId = cloudIdIn.getServerId();

        while (moreDataAvailable) {

            // Pages start at 1, and each request carries the same ifModifiedSince value and user
            // server id.
            CloudUrl url = Endpoints.deletedWorkouts(userCloudId, cloudIdIn.getType(), ifModifiedSince, page);

            CloudRequest request = new CloudRequest(url, 3, cloudIdIn.getToken(), TAG);
            NetResult netResult = request.executeSync();

            // A failed request or a missing JSON object ends the whole fetch with false, even
            // after earlier pages succeeded.
            if (!netResult.isSuccessful()) {
                Log2.error(TAG, "fetchAll executeSync FAILED", netResult);
                return false;
            }

            JSONObject netResultJson = netResult.getPayloadObject();

            if (netResultJson == null)  {
                Log2.error(TAG, "fetchAll no netResultJson");
                return false;
            }

            int numWorkouts = processNetResult(netResultJson, cloudIdIn, rCloudWorkouts, rCloudParticipants, rCloudSummaries, rCloudWorkoutUploads);

            // A full page of 50 workouts means another page may follow. Pages of 50 then 12
            // entries take two requests, while exactly 50 then none take a third request that
            // returns 0. The count includes entries skipped while parsing, so a bad entry does not
            // end paging early.
            moreDataAvailable = numWorkouts == 50;

            page++;
        }


        // Sort the summaries with the latest start first

        final class SummaryComparator implements Comparator<CloudSummary> {
            @Override
            public int compare(@NonNull CloudSummary a, @NonNull CloudSummary b) {
                long aStartTime = a.getStartedAt();
                long bStartTime = b.getStartedAt();
                return Long.compare(aStartTime, bStartTime);
            }
        }

        // Sorting happens once, after all pages are read. Reversing the ascending startedAt order
        // puts the latest first, so a 12:00 summary comes before a 10:00 one.
        Collections.sort(rCloudSummaries, Collections.reverseOrder(new SummaryComparator()));

        Log2.verbose(TAG, "fetchAll took", TimePeriod.msSince(procStartUpTime), "ms");

        return true;
    }

    /**
     * @return the number of workouts in the result
     */
    static int processNetResult(@NonNull JSONObject netResultJson,
                                 @NonNull CloudId cloudIdIn,
                                 @NonNull List<CloudWorkout> rCloudWorkouts,
                                 @NonNull List<CloudParticipant> rCloudParticipants,
                                 @NonNull List<CloudSummary> rCloudSummaries,
                                 @NonNull List<CloudWorkoutUpload> rCloudWorkoutUploads) {


        // A page without a "workouts" array logs and returns 0, which also stops fetchAll's
        // paging.
        JSONArray remoteWorkoutsJson = null;

        try { remoteWorkoutsJson = netResultJson.getJSONArray("workouts"); }
        catch (JSONException ex)                        { Log2.error(TAG, "processNetResult JSONException", ex); ex.printStackTrace(); }

        if (remoteWorkoutsJson == null)  {
            Log2.error(TAG, "processNetResult no remoteWorkoutsJson");
            return 0;
        }

        int numRemoteWorkoutJson = remoteWorkoutsJson.length();

        int userCloudId = cloudIdIn.getServerId();

        for (int i = 0; i < numRemoteWorkoutJson; i++) {
            try {
                JSONObject remoteWorkoutJson = remoteWorkoutsJson.getJSONObject(i);
                if (remoteWorkoutJson == null) {
                    Log2.error(TAG, "processNetResult no remoteWorkoutJson", i);
                    continue;
                }

                // The workout is added before its participants are read. If a later read in this
                // entry throws, the workout stays in the list with only the participants,
                // summaries and uploads collected so far.
                CloudWorkout cloudWorkout = new CloudWorkout(cloudIdIn, remoteWorkoutJson);

                rCloudWorkouts.add(cloudWorkout);

                // org.json's getJSONArray, getJSONObject, getInt and getString throw JSONException
                // for missing keys. A missing key here therefore ends this workout's processing in
                // the outer catch, and the loop moves on to the next workout.
                JSONArray remoteParticipantsJson = remoteWorkoutJson.getJSONArray("participants");

                if (remoteParticipantsJson == null) {
                    Log2.error(TAG, "processNetResult no remoteParticipantsJson");
                    continue;
                }

                int numRemoteParticipantJson = remoteParticipantsJson.length();

                for (int j = 0; j < numRemoteParticipantJson; j++) {

                    JSONObject remoteParticipantJson = remoteParticipantsJson.getJSONObject(j);

                    if (remoteParticipantJson == null) {
                        Log2.error(TAG, "processNetResult no remoteParticipantJson", j);
                        continue;
                    }

                    int participantUserCloudId = remoteParticipantJson.getInt("user_id");

                    // Only participants whose user_id matches cloudIdIn's server id are kept; any
                    // other participant is logged and skipped.
                    if (participantUserCloudId != userCloudId) {
                        Log2.error(TAG, "processNetResult unexpected participant user cloud ID", participantUserCloudId, userCloudId);
                        continue;
                    }

                    CloudParticipant cloudParticipant = new CloudParticipant(cloudIdIn, remoteParticipantJson);
                    rCloudParticipants.add(cloudParticipant);


                    // isNull is true both for a missing key and for a JSON null, so a participant
                    // without a summary is skipped here instead of throwing.
                    if (remoteParticipantJson.isNull("workout_summary")) {
                        Log2.error(TAG, "processNetResult null remoteSummaryJson");
                        continue;
                    }

                    JSONObject remoteSummaryJson = remoteParticipantJson.getJSONObject("workout_summary");

                    if (remoteSummaryJson == null) {
                        Log2.error(TAG, "processNetResult no remoteSummaryJson");
                        continue;
                    }

                    CloudSummary cloudSummary = new CloudSummary(cloudIdIn, remoteSummaryJson);
                    rCloudSummaries.add(cloudSummary);


                    JSONArray workoutUploadsJson = remoteSummaryJson.getJSONArray("workout_uploads");

                    if (workoutUploadsJson == null) continue;

                    int numUploadsJson = workoutUploadsJson.length();

                    for (int k = 0; k < numUploadsJson; k++) {

                        JSONObject uploadJson = workoutUploadsJson.getJSONObject(k);

                        if (uploadJson == null) continue;

                        String state = uploadJson.getString("state");

                        // Only uploads whose state equals the UPLOADED status key are returned;
                        // other states are logged and dropped.
                        if (state != null && state.equals(UploadStatus.UPLOADED.getKey())) {
                            CloudWorkoutUpload cloudWorkoutUpload = new CloudWorkoutUpload(cloudIdIn, uploadJson);
                            rCloudWorkoutUploads.add(cloudWorkoutUpload);
                        } else {
                            Log2.error(TAG, "processNetResult unexpected workoutUpload state", state);
                        }
                    }
                }
            }
            catch (JSONException ex) {
                Log2.error(TAG, "processNetResult JSONException", ex);
                ex.printStackTrace();
            }
        }

        // The raw array length is returned, not the number of workouts added.
        return numRemoteWorkoutJson;
    }

    /**
     * Register a new workout with the cloud, or update it if it already has a cloud ID
     */
    @Nullable
    @WorkerThread
    public static CloudWorkout commitWorkout(@NonNull CloudId cloudId, @NonNull CloudWorkoutDao dao) {
        ThreadChecker.assertNotOnMainThread();

        // A positive stored cloud id updates that workout with request kind 0. Zero or less
        // creates a workout under the user's server id with kind 1.
        int workoutCloudId = dao.getObjectCloudId();

        JsonObjectWrapper workout = new JsonObjectWrapper();

        workout.putValue("starts", CloudWorkout.formatTime(dao.getStartTimeMs()));
        workout.putValue("name", CloudWorkout.truncateString(dao.getName(), "CloudWorkout-name"));

        long durationMs = dao.getTotalDurationMs();
        // Minutes are truncated, so 150,000 ms (2.5 minutes) is sent as 2.
        long durationMins = TimeUnit.MILLISECONDS.toMinutes(durationMs);
        workout.putValue("minutes", CloudWorkout.toCloudNumber(durationMins, "CloudWorkout-minutes"));

        workout.putValue("workout_type_id", dao.getWorkoutType());
        workout.putValue("workout_token", dao.getWorkoutToken());

        JSONObject payload = workout.getJsonObject();

        CloudUrl url;

        CloudRequest req;

        if (workoutCloudId > 0) {
            // UPDATE
            url = Endpoints.workout(workoutCloudId, cloudId.getType());
            req = new CloudRequest(url, 0, cloudId.getToken(), TAG);
        } else {
            // CREATE
            url = Endpoints.userWorkouts(cloudId.getServerId(), cloudId.getType());
            req = new CloudRequest(url, 1, cloudId.getToken(), TAG);
        }

        req.putObject("workout", payload);

        // A failed request or a reply without a JSON object yields null. Otherwise the server's
        // reply, not the sent payload, becomes the returned CloudWorkout.
        NetResult rspNetResult = req.executeSync();

        if (!rspNetResult.isSuccessful()) {
            Log2.error(TAG, "commit sync FAILED", rspNetResult);
            return null;
        }

        JSONObject rspJson = rspNetResult.getPayloadObject();

        if (rspJson == null) {
            Log2.error(TAG, "commit no rspJson");
            return null;
        }

        return new CloudWorkout(cloudId, rspJson);
    }

}
