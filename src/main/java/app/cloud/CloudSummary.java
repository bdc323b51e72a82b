/*
 * Sends workout summaries to the cloud service and reads them back. createSummary turns a locally
 * stored workout period into a JSON summary, creates or updates it on the server, and returns the
 * server's copy stamped with the participant and workout cloud ids; uploadFit later reads those
 * two ids to attach the FIT file. downloadFit and getStdFitFile go the other way, deriving a local
 * file from the summary's file URL, and getStdWorkoutId maps a summary back to a local workout id.
 * deleteFromCloud removes a summary by id and returns the server's update time.
 */
package app.cloud;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;
import com.ralrevio.crux.track.CruxDefnType;

import app.config2.FileManager;
import app.env.ThreadChecker;
import app.fit.session.FitFile;
import app.fit.session.StdPeriodDao;
import app.fit.session.DataResults;
import app.fit.session.WorkoutId;
import app.http.MultipartWriter;
import app.http.NetRequest;
import app.http.NetResult;
import app.json.JsonObjectWrapper;
import app.log.Log2;
import app.units.TimePeriod;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class CloudSummary extends CloudJsonObject {

    @NonNull
    private static final String TAG = "CloudSummary";

    /**
     * JSON keys shared by the request body built in createSummary and the getters below.
     */
    public static final String DELETED = "deleted";
    public static final String SUMMARY_TOKEN = "summary_token";
    public static final String PARTICIPANT_ID = "participant_id";
    public static final String STARTED_AT = "started_at";

    /**
     * Protected, so instances from server JSON are made here in createSummary or by code in this
     * package and subclasses.
     */
    protected CloudSummary(@NonNull CloudId id, @NonNull JSONObject json) {
        super(id, json);
    }

    @WorkerThread
    public static long deleteFromCloud(@NonNull CloudId cloudId, int summaryCloudId) {
        ThreadChecker.assertNotOnMainThread();

        // The URL is built from the user's server id and the summary's cloud id.
        final CloudUrl url = Endpoints.userWorkoutSummary(cloudId.getServerId(), summaryCloudId, cloudId.getType());

        final NetResult rsp = new CloudRequest(url, 2, cloudId.getToken(), TAG).executeSync();
        // A failed request is only logged; the payload is still inspected, and a missing one
        // yields 0.
        Log2.verboseOrError(TAG, rsp.isSuccessful(), "delete", rsp);

        final JsonObjectWrapper rootObject = rsp.getPayloadObjectValue();
        // 0 is the failure value for both a missing body and a missing updated_at; otherwise
        // updated_at is converted to milliseconds by parseTimeMs.
        if (rootObject == null) {
            Log2.error(TAG, "delete no json");
            return 0;
        }

        final String updatedAt = rootObject.optString("updated_at");

        if (updatedAt == null) {
            Log2.error(TAG, "delete no updated_at");
            return 0;
        }

        return CloudJsonObject.parseTimeMs(updatedAt);
    }

    @Nullable
    public static CloudSummary createSummary(@NonNull CloudId cloudId, @NonNull StdPeriodDao summaryDao) {
        // Both the participant and its workout must already have cloud ids; a failed lookup or a
        // zero id returns null before any request is sent.
        final CloudParticipantDao localParticipant = CloudParticipantDao.findByDbId(summaryDao.getParticipantDbId());
        if (localParticipant == null) {
            Log2.error(TAG, "send no localParticipant", summaryDao);
            return null;
        }

        final int participantCloudId = localParticipant.getObjectCloudId();
        // A cloud id of 0 is treated as not yet assigned.
        if (participantCloudId == 0) {
            Log2.error(TAG, "send no participantCloudId", summaryDao, localParticipant);
            return null;
        }

        final CloudObject localWorkout = CloudWorkoutDao.findById(localParticipant.getWorkoutDbId());
        if (localWorkout == null) {
            Log2.error(TAG, "send no localWorkout", summaryDao, localParticipant);
            return null;
        }
        final int workoutCloudId = localWorkout.getObjectCloudId();

        if (workoutCloudId == 0) {
            Log2.error(TAG, "send no workoutCloudId", summaryDao, localParticipant, localWorkout);
            return null;
        }

        // build summary object
        final JsonObjectWrapper workoutSummary = new JsonObjectWrapper();

        // participant_id
        workoutSummary.putValue(CloudSummary.PARTICIPANT_ID, participantCloudId);

        // Each metric below is added only when asFresh(false) yields a value, so a missing
        // measurement is left out of the body rather than sent as zero.
        final DataResults.TimedValue ascent = summaryDao.create(CruxDefnType.ASCENT.getCruxDefn()).asFresh(false);
        if (ascent != null) {
            // ascent_accum
            final double kilometers = ascent.getValue();
            final Double ascentAccum = CloudJsonObject.toCloudDecimal(kilometers, "CloudSummary-ascent_accum");
            workoutSummary.putValue("ascent_accum", ascentAccum);
        }

        final DataResults.TimedValue cadence = summaryDao.create(CruxDefnType.CADENCE_AVG.getCruxDefn()).asFresh(false);
        if (cadence != null) {
            // cadence_avg
            final double rpm = cadence.getValue() * 60.0;
            // The value sent is the stored value times 60, so a stored 1.5 goes out as 90.0 before
            // toCloudDecimal is applied.
            final Double cadenceAvg = CloudJsonObject.toCloudDecimal(rpm, "CloudSummary-cadence_avg");
            workoutSummary.putValue("cadence_avg", cadenceAvg);
        }

        final DataResults.TimedValue calories = summaryDao.create(CruxDefnType.CALORIES.getCruxDefn()).asFresh(false);
        if (calories != null) {
            // calories_accum
            final double calories_ = calories.getValue();
            final Double caloriesAccum = toCloudDecimal(calories_, "CloudSummary-calories_accum");
            workoutSummary.putValue("calories_accum", caloriesAccum);
        }

        final DataResults.TimedValue distance = summaryDao.create(CruxDefnType.DISTANCE.getCruxDefn()).asFresh(false);
        if (distance != null) {
            // distance_accum
            final double kilometers = distance.getValue();
            final Double distanceAccum = toCloudDecimal(kilometers, "CloudSummary-distance_accum");
            workoutSummary.putValue("distance_accum", distanceAccum);
        }

        final DataResults.TimedValue durationActive = summaryDao.create(CruxDefnType.DURATION_ACTIVE.getCruxDefn()).asFresh(false);
        if (durationActive != null) {
            // duration_active_accum
            final double seconds = durationActive.getValue() / 1000;
            // The stored duration is divided by 1000 before sending; getValue is a Double, so this
            // is not integer division and 1500 becomes 1.5.
            final Double durationActiveAccum = toCloudDecimal(seconds, "CloudSummary-duration_active_accum");
            workoutSummary.putValue("duration_active_accum", durationActiveAccum);
        }

        final DataResults.TimedValue durationPaused = summaryDao.create(CruxDefnType.DURATION_PAUSED.getCruxDefn()).asFresh(false);
        if (durationPaused != null) {
            // duration_paused_accum
            final double seconds = durationPaused.getValue() / 1000;
            // Same divide-by-1000 scaling as the active duration, as is the total duration below.
            final Double durationPausedAccum = toCloudDecimal(seconds, "CloudSummary-duration_paused_accum");
            workoutSummary.putValue("duration_paused_accum", durationPausedAccum);
        }

        final DataResults.TimedValue durationTotal = summaryDao.create(CruxDefnType.DURATION_TOTAL.getCruxDefn()).asFresh(false);
        if (durationTotal != null) {
            // duration_total_accum
            final double seconds = durationTotal.getValue() / 1000;
            final Double durationTotalAccum = toCloudDecimal(seconds, "CloudSummary-duration_total_accum");
            workoutSummary.putValue("duration_total_accum", durationTotalAccum);
        }

        final DataResults.TimedValue hrAvg = summaryDao.create(CruxDefnType.HEARTRATE_AVG.getCruxDefn()).asFresh(false);
        if (hrAvg != null) {
            // heart_rate_avg
            final double bpm = hrAvg.getValue() * 60.0;
            // Heart rate uses the same times-60 scaling as cadence.
            final Double heartRateAvg = CloudJsonObject.toCloudDecimal(bpm, "CloudSummary-heart_rate_avg");
            workoutSummary.putValue("heart_rate_avg", heartRateAvg);
        }

        final DataResults.TimedValue powerAvg = summaryDao.create(CruxDefnType.POWER_AVG.getCruxDefn()).asFresh(false);
        if (powerAvg != null) {
            // power_avg
            final double watts = powerAvg.getValue();
            final Double powerAvgW = toCloudDecimal(watts, "CloudSummary-power_avg");
            workoutSummary.putValue("power_avg", powerAvgW);
        }

        final DataResults.TimedValue bikePowerNp = summaryDao.create(CruxDefnType.POWER_BIKE_NP.getCruxDefn()).asFresh(false);
        if (bikePowerNp != null) {
            // power_bike_np_last
            final double watts = bikePowerNp.getValue();
            final Double powerBikeNpLast = toCloudDecimal(watts, "CloudSummary-power_bike_np_last");
            workoutSummary.putValue("power_bike_np_last", powerBikeNpLast);
        }

        final DataResults.TimedValue bikePowerTss = summaryDao.create(CruxDefnType.POWER_BIKE_TSS.getCruxDefn()).asFresh(false);
        if (bikePowerTss != null) {
            // power_bike_tss_last
            final double value = bikePowerTss.getValue();
            final Double powerBikeTssLast = toCloudDecimal(value, "CloudSummary-power_bike_tss_last");
            workoutSummary.putValue("power_bike_tss_last", powerBikeTssLast);
        }

        final DataResults.TimedValue speedAvg = summaryDao.create(CruxDefnType.SPEED_AVG.getCruxDefn()).asFresh(false);
        if (speedAvg != null) {
            // speed_avg
            final double kph = speedAvg.getValue();
            final Double speedAvgKph = toCloudDecimal(kph, "CloudSummary-speed_avg");
            workoutSummary.putValue("speed_avg", speedAvgKph);
        }

        final DataResults.TimedValue bikeWork = summaryDao.create(CruxDefnType.MECHANICAL_WORK_BIKE.getCruxDefn()).asFresh(false);
        if (bikeWork != null) {
            // work_accum
            final double joules = bikeWork.getValue();
            final Double workAccum = CloudJsonObject.toCloudDecimal(joules, "CloudSummary-work_accum");
            workoutSummary.putValue("work_accum", workAccum);
        }

        // fitness_app_id is always sent, derived from the app token in the period's workout id.
        final int cruxWahooProductTypeApp = CruxWahooProductTypeApp.fromAppToken(summaryDao.getWorkoutId().getAppToken());
        // fitness_app_id
        workoutSummary.putValue("fitness_app_id", cruxWahooProductTypeApp);

        final DataResults.TimedValue workoutType = summaryDao.create(CruxDefnType.WORKOUT_TYPE.getCruxDefn()).asFresh(false);
        if (workoutType != null) {
            // workout_type_id
            final int ralreVioWorkoutType = workoutType.getValue().intValue();
            workoutSummary.putValue("workout_type_id", ralreVioWorkoutType);
        }

        final long startTimeMs = summaryDao.getStartTimeMs();

        workoutSummary.putValue(CloudSummary.STARTED_AT, formatTime(startTimeMs));

        // The summary token is the local workout key, which getStdWorkoutId later reads back
        // through WorkoutId.fromCloudSummaryToken.
        workoutSummary.putValue(CloudSummary.SUMMARY_TOKEN, summaryDao.getWorkoutKey());

        // name (summary title)
        final String summaryTitle = summaryDao.getName();
        // A null title leaves name out of the body.
        if (summaryTitle != null) {
            workoutSummary.putValue("name",summaryTitle);
        }

        // create or update
        final int summaryCloudId = summaryDao.getSummaryCloudId();
        final CloudUrl url;
        final CloudRequest request;
        // A positive summary cloud id updates that summary at its own URL; 0 or a negative id
        // creates a new one under the workout, and the two requests also differ in the second
        // CloudRequest argument.
        if (summaryCloudId > 0) {
            // update
            url = Endpoints.workoutSummaryById(workoutCloudId, summaryCloudId, cloudId.getType());
            request = new CloudRequest(url, 0, cloudId.getToken(), TAG);
        } else {
            // create
            url = Endpoints.workoutSummaries(workoutCloudId, cloudId.getType());
            request = new CloudRequest(url, 1, cloudId.getToken(), TAG);
        }

        // All fields are nested under workout_summary in the request body.
        request.putObject("workout_summary", workoutSummary.getJsonObject());
        final NetResult rsp = request.executeSync();
        if (!rsp.isSuccessful()) {
            Log2.error(TAG, "send sync FAILED", rsp);
            return null;
        }

        final JSONObject rspJson = rsp.getPayloadObject();
        if (rspJson == null) {
            Log2.error(TAG, "send no rspJson");
            return null;
        }

        // The server's JSON becomes the returned summary; participantCloudId and workoutCloudId
        // are set locally because uploadFit reads them to address the file upload.
        final CloudSummary remoteSummary = new CloudSummary(cloudId, rspJson);
        remoteSummary.setValue("participantCloudId", participantCloudId);
        remoteSummary.setValue("workoutCloudId", workoutCloudId);

        return remoteSummary;
    }

    @NonNull
    public NetResult downloadFit(@NonNull final File tmpFitDir) {
        final long startMs = TimePeriod.upTimeMs();

        // Without a file URL or a usable FitFile no request is made, and a failed NetResult
        // carrying the reason is returned.
        final String fitUrl = getFitUrl();
        if (fitUrl == null) {
            Log2.error(TAG, "downloadFit no fitUrl");
            return new NetResult(4, null, null, "no fitUrl");
        }

        final FitFile stdFitFile = getStdFitFile(tmpFitDir);
        if (stdFitFile == null) {
            Log2.error(TAG, "downloadFit no stdFitFile");
            return new NetResult(4, null, null, "no stdFitFile");
        }

        final File fitFile = stdFitFile.getFile();
        // An existing file is only logged; the download still proceeds to the same path.
        if (fitFile.isFile()) {
            Log2.warn(TAG, "downloadFit fitFile exists", fitFile);
        }

        Log2.verbose(TAG, "downloadFit", stdFitFile);

        // The request is given the file in tmpFitDir as its output file, a timestamped temp file
        // from FileManager as its final output file, and the owner's token in its headers.
        final NetResult rsp = new NetRequest(3, fitUrl, 2, TAG) {
            @Override
            protected File getOutputFile() {
                return fitFile;
            }
            @Nullable
            @Override
            protected File getFinalOutputFile() {
                return FileManager.getInstance().getTempFileWithTimestamp("CloudSummaryTmpDownloadFile", true);
            }
            @NonNull
            @Override
            protected String[] getHeaders() {
                return CloudId.buildHeaders(getOwner().getToken());
            }
        }.executeSync();
        Log2.verboseOrError(TAG, rsp.isSuccessful(), "downloadFit", rsp, "took", TimePeriod.msSince(startMs) + " ms");

        return rsp;
    }

    @Nullable
    public String getSummaryToken() {
        return getString(CloudSummary.SUMMARY_TOKEN);
    }

    @Nullable
    public String getFitFilename() {
        final String fitUrl = getFitUrl();
        if (fitUrl == null) {
            Log2.error(TAG, "getFitFilename no fitUrl");
            return null;
        }

        // Example: a URL ending in /ride_2_laps.fit gives ride 2 laps.fit; a URL with no path
        // segment gives null.
        final Uri uri = Uri.parse(fitUrl);
        final String fitFileName = uri.getLastPathSegment();

        if (fitFileName == null) return null;

        return fitFileName.replace("_", " ");
    }

    @Nullable
    public String getFitUrl() {
        return getString("workout_file:file:url");
    }

    public int getParticipantId() {
        // 0 when the summary JSON has no participant_id.
        return getInt(CloudSummary.PARTICIPANT_ID, 0);
    }

    public long getStartedAt() {
        return getTimeMs(CloudSummary.STARTED_AT);
    }

    @Nullable
    public FitFile getStdFitFile(@NonNull final File tmpFitDir) {
        final String fitFilename = getFitFilename();
        if (fitFilename == null) {
            Log2.error(TAG, "getStdFitFile no fitFilename");
            return null;
        }

        // The name is resolved inside tmpFitDir; a null from FitFile.fromFile is logged and passed
        // on as null.
        final File fitFile = new File(tmpFitDir, fitFilename);

        final FitFile CloudFitFile = FitFile.fromFile(fitFile);
        if (CloudFitFile == null) {
            Log2.error(TAG, "getStdFitFile bad fitFile", fitFile);
            return null;
        }

        return CloudFitFile;
    }

    @Nullable
    public WorkoutId getStdWorkoutId() {
        String summaryToken = getSummaryToken();

        // The summary token is tried first; if it is absent or does not parse, the key of the FIT
        // file named by the URL inside the app's FIT directory is used, and null means both routes
        // failed.
        if (summaryToken != null) {
            final WorkoutId CloudId = WorkoutId.fromCloudSummaryToken(summaryToken);
            if (CloudId != null) return CloudId;

            Log2.error(TAG, "getStdWorkoutId invalid summaryToken", summaryToken);
        }

        final File rootDir = FileManager.getInstance().getFitDir();
        if (rootDir != null) {
            final FitFile stdFitFile = getStdFitFile(rootDir);

            if (stdFitFile != null) {
                return stdFitFile.getKey();
            }

            Log2.error(TAG, "getStdWorkoutId no stdFitFile");

        } else {
            Log2.error(TAG, "getStdWorkoutId FS error");
        }

        return null;
    }

    public int getWorkoutId() {
        return getInt("workout_id", 0);
    }

    public boolean isDeleted() {
        // A missing deleted flag reads as not deleted.
        return getBoolean(DELETED, false);
    }

    @Override @NonNull
    public String toString() {
        return "CloudSummary[clId=" + getId() + "]";
    }
    
    @NonNull
    public NetResult uploadFit(@NonNull FitFile fitFile) {
        Log2.verbose(TAG, "uploadFit", fitFile);

        final long startMs = TimePeriod.upTimeMs();

        // Both ids come from the values set in createSummary; a summary without them fails here
        // without any request.
        final int workoutCloudId = getInt("workoutCloudId", 0);
        if (workoutCloudId == 0) {
            Log2.error(TAG, "uploadFit no workoutCloudId");
            return new NetResult(4, null, null, "no workoutCloudId");
        }

        final int participantCloudId = getInt("participantCloudId", 0);
        if (participantCloudId == 0) {
            Log2.error(TAG, "uploadFit no participantCloudId");
            return new NetResult(4, null, null, "no participantCloudId");
        }

        final CloudId cloudId = getOwner();
        final CloudUrl url = Endpoints.workoutFiles(workoutCloudId, cloudId.getType());
        // Multipart upload of the FIT file with participant_id as a form field, sent to the
        // workout's files endpoint with the owner's token.
        final NetResult rsp = new NetRequest(1, url.getUrl(), 3, TAG) {
            @Override
            protected File getInputFile() {
                return fitFile.getFile();
            }

            @NonNull
            @Override
            protected String[] getHeaders() {
                return CloudId.buildHeaders(cloudId.getToken());
            }

            @Override
            protected void writeBody(@NonNull MultipartWriter writer) throws IOException {
                writer.writeField("participant_id", participantCloudId + "");
            }
        }.executeSync();
        Log2.verboseOrError(TAG, rsp.isSuccessful(), "upload", rsp);
        Log2.verbose(TAG, "uploadFit took", TimePeriod.msSince(startMs), "ms");

        return rsp;
    }
}
