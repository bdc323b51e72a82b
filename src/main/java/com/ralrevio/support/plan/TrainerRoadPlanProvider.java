/*
 * Fetches TrainerRoad workouts planned from today through two days ahead and converts them into
 * .plan files under plan type 6. performSync runs off the main thread. It checks authorization and
 * network, refreshes the client, then requests the list of planned workouts and prunes old local
 * files. For each workout it writes a summary JSON, downloads the detail JSON with
 * TrainerRoadDownloadRequest and converts the files with CruxPlanConverterTrainerRoad. Every
 * request goes through TrainerRoadRequest, which adds a Bearer header from the client.
 */
package com.ralrevio.support.plan;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.ThreadChecker;
import app.http.NetRequest;
import app.http.NetResult;
import app.http.NetworkUtils;
import app.json.FileUtils;
import app.json.JsonArrayWrapper;
import app.json.JsonHelper;
import app.json.JsonObjectWrapper;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import app.units.TimePeriod;
import com.ralrevio.boltcompanion.R;
import app.config2.FileManager;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanConverterTrainerRoad;
import com.ralrevio.support.share.TrainerRoadClient;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

public class TrainerRoadPlanProvider extends PlanSyncProvider {

    @NonNull
    private static final String TAG = "StdPlanProviderTrainerRoad";

    @NonNull
    private final TrainerRoadClient auth;

    public TrainerRoadPlanProvider(@NonNull Context context) {
        super(context, 6);
        // The client is always created here rather than passed in by the caller.
        auth = new TrainerRoadClient(context);
    }

    @Override
    public boolean isAuthorized() {
        return auth.isAuthorized();
    }

    @Override
    public boolean performSync() {
        long nowMs = TimePeriod.upTimeMs();
        ThreadChecker.assertNotOnMainThread();

        if (!isAuthorized()) {
            Log2.error(TAG, "sync not authenticated");
            return false;
        }

        if (!NetworkUtils.isOnline(getContext())) {
            Log2.verbose(TAG, "sync no network");
            return false;
        }

        FileManager fileManager = FileManager.getInstance();
        File destDir = fileManager.getPlanTypeDir(getProviderType());
        if (destDir == null) {
            Log2.error(TAG, "sync FS error");
            return false;
        }

        // The refresh must succeed before the list request; otherwise the sync stops before any
        // local file is touched.
        if (!auth.refreshSynchronously()) {
            Log2.error(TAG, "sync refreshSynchronously FAILED");
            return false;
        }

        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Falls back to the default-zone calendar if no UTC calendar is returned.
        if (calendar == null) calendar = Calendar.getInstance();

        String startDate = TimeInstant.startOfDay(calendar).format2("yyyy-MM-dd");
        // The range runs from the start of the calendar's day D to the start of D+2, both
        // formatted as yyyy-MM-dd in the query string.
        String endDate = TimeInstant.startOfDayOffset(calendar, 2).format2("yyyy-MM-dd");
        String url = "https://api.trainerroad.com/api/PlannedWorkouts?startDate=" + startDate + "&endDate=" + endDate;
        Log2.verbose(TAG, ">> TRoadRequest sync in sync", url);
        TrainerRoadRequest scheduledWorkoutsRequest = new TrainerRoadRequest(3, url, 0);
        NetResult result = scheduledWorkoutsRequest.executeSync();
        boolean success = result.isSuccessful();
        Log2.verboseOrError(TAG, success, "<< TRoadRequest sync in sync", result);
        // A failed list request returns false before pruning, so existing local files are kept.
        if (!success) {
            return false;
        }

        JsonObjectWrapper json = result.getPayloadObjectValue();
        if (json == null) {
            Log2.error(TAG, "sync no JSONObject");
            return false;
        }

        // The keep window uses TimeInstant.startOfToday, separately from the calendar that set the
        // request range.
        TimeInstant now = TimeInstant.startOfToday();
        TimeInstant yesterday = now.minusDuration(TimePeriod.ONE_DAY);

        for (File planFile : FileUtils.listFilesAll(destDir)) {
            CruxPlan plan = StdPlanManager.getInstance().getPlanFromFile(planFile);
            if (plan != null) {
                TimeInstant scheduledStartTime = plan.getScheduledStartTime();
                if (scheduledStartTime != null) {
                    // Keeps only plans scheduled from the start of yesterday to before the start of
                    // today. Everything else in the directory, including summary and JSON files, is deleted.
                    if ((scheduledStartTime.getEpochMillis() >= yesterday.getEpochMillis()) && (scheduledStartTime.getEpochMillis() < now.getEpochMillis())) {
                        Log2.debug(TAG, "sync keeping yesterdays plan", plan);
                        continue;
                    }
                }
            }
            boolean deleted = planFile.delete();  // Do this synchronously
            Log2.verboseOrError(TAG, deleted, "sync delete", planFile, LogFormat.okOrFailed(deleted));
        }

        // When the array is missing, false is returned after local files have already been pruned.
        JsonArrayWrapper scheduledWorkouts = json.getJsonArrayWrapper("Data:ScheduledWorkouts");
        if (scheduledWorkouts == null) {
            Log2.error(TAG, "sync no scheduledWorkouts");
            return false;
        }

        final int count = scheduledWorkouts.size();
        Log2.verbose(TAG, "sync fetching", count, "plans");

        for (int i = 0; i < count; i++) {
            JsonObjectWrapper plannedWorkout = scheduledWorkouts.getItem(i);
            if (plannedWorkout == null) {
                Log2.error(TAG, "sync json at", i);
                continue;
            }

            Integer workoutId = plannedWorkout.optInteger("WorkoutId");
            if (workoutId == null) {
                Log2.error(TAG, "sync no WorkoutId in", i);
                continue;
            }

            // The date is only checked and logged here; nothing below uses it.
            String date = plannedWorkout.optString("ScheduledDate");
            if (date == null) {
                Log2.warn(TAG, "sync no ScheduledDate in", i);
            }

            // WorkoutId 42 gives "42summary.json", "42details.json", "42.fit" and "42.plan"; the
            // first two have no dot before the suffix.
            File summaryFile = fileManager.getPlanFile(getProviderType(), workoutId + "summary.json");
            File intervalDataFile = fileManager.getPlanFile(getProviderType(), workoutId + "details.json");
            File intervalDataNoteFile = fileManager.getPlanFile(getProviderType(), workoutId + ".fit");
            File planFile = fileManager.getPlanFile(getProviderType(), workoutId + ".plan");

            if ((intervalDataNoteFile == null) || (summaryFile == null) || (intervalDataFile == null) || (planFile == null)) {
                Log2.error(TAG, "sync FS error");
                continue;
            }

            // 1. create summary json
            if (!JsonHelper.writeObjectToFile(plannedWorkout.getJsonObject(), summaryFile)) {
                Log2.error(TAG, "sync failed to write summary file", i);
                continue;
            }

            // 2. download interval data json
            url = "https://api.trainerroad.com/api/PlannedWorkouts/" + workoutId;
            Log2.verbose(TAG, ">> TRoadRequest sync in sync", url);
            // The url variable is reused for the detail endpoint, and the response is saved into
            // intervalDataFile.
            TrainerRoadDownloadRequest downloadRequest = new TrainerRoadDownloadRequest(this, 3, url, 2, intervalDataFile);
            NetResult downloadResult = downloadRequest.executeSync();
            // A failed download skips this workout but leaves its summary file already written.
            success = downloadResult.isSuccessful();
            Log2.verboseOrError(TAG, success, "<< TRoadRequest sync in sync", downloadResult);
            if (!success) {
                continue;
            }

            // 3. use interval data json and summary json to generate .plan
            if (planFile.isFile()) {
                // Do this synchronously
                boolean deleted = planFile.delete();
                // If an existing plan file cannot be removed, conversion is skipped for this
                // workout.
                if (!deleted) {
                    Log2.error(TAG, "sync delete FAILED", planFile);
                    continue;
                }
            }

            Log2.verbose(TAG, "sync converting", intervalDataFile, intervalDataNoteFile, planFile);
            // This method never writes the .fit path itself; it is only passed to the converter
            // along with the two JSON files.
            CruxPlanConverterTrainerRoad converterTask = new CruxPlanConverterTrainerRoad(summaryFile, intervalDataFile, intervalDataNoteFile, planFile);
            success = converterTask.convertSync();
            Log2.verboseOrError(TAG, success, "sync conversion to plan", LogFormat.okOrFailed(success));
        }

        Log2.verbose(TAG, "sync took", TimePeriod.msSince(nowMs), "ms");
        // Returns true once the list was fetched, whatever happened to individual workouts.
        return true;
    }

    @Override
    public boolean isNetwork() {
        return true;
    }

    @Override
    public boolean isFullSync() {
        return false;
    }

    @Override
    public int getTitleResId() {
        return R.string.share_site_trainerroad;
    }

    @NonNull
    @Override
    public String toString() {
        return "StdPlanProviderTrainerRoad []";
    }

    class TrainerRoadRequest extends NetRequest {

        public TrainerRoadRequest(int method, @NonNull String url, int bodyType) {
            super(method, url, bodyType, TAG);
        }

        @Nullable
        @Override
        protected String[] getHeaders() {
            // Only an Authorization header is sent, built as "Bearer " plus auth.getUserName().
            return new String[]{
                    "Authorization", "Bearer " + auth.getUserName(),
            };
        }
    }
}
