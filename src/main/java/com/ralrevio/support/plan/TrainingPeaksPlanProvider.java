/*
 * Syncs TrainingPeaks workouts into the local plan directory of provider type 1. performSync
 * checks authorization, network and the plan directory, refreshes the access token and fetches
 * workout summaries starting today. It then prunes the directory, and for each usable summary
 * writes a summary file, downloads the workout file and converts the pair into a plan file.
 * AuthorizedRequest adds a bearer header from the shared TrainingPeaksClient, and
 * WorkoutFileRequest extends it to download into a file.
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
import app.json.JsonHelper;
import app.json.JsonObjectWrapper;
import app.log.PrefixLogger;
import app.log.LogFormat;
import app.units.TimeInstant;
import app.units.TimePeriod;
import com.ralrevio.boltcompanion.R;
import app.config2.FileManager;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanConverterTrainingPeaks;
import com.ralrevio.support.share.TrainingPeaksClient;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TrainingPeaksPlanProvider extends PlanSyncProvider {

    private static final String LOG_TAG = "StdPlanProviderTrainingPeaks";
    private static final PrefixLogger log = new PrefixLogger(LOG_TAG);

    @NonNull
    private final TrainingPeaksClient auth;

    protected TrainingPeaksPlanProvider(@NonNull Context context) {
        // Provider type 1 names this provider in PlanLabels.getProviderNameResId and selects the
        // directory and file paths that performSync uses.
        super(context, 1);
        auth = new TrainingPeaksClient(context);
    }

    @Override
    public boolean isAuthorized() {
        return auth.isAuthorized();
    }

    @Override
    public boolean performSync() {
        // Taken before any check; the elapsed time is logged only when the sync reaches its end.
        final long startMs = TimePeriod.upTimeMs();

        // The network and file work below blocks, so this must be called from a background thread.
        ThreadChecker.assertNotOnMainThread();

        // Unauthorized, offline or no plan directory all return false before any file is touched.
        if (!isAuthorized()) {
            log.verbose("sync not authenticated");
            return false;
        }

        // Check network.
        if (!NetworkUtils.isOnline(getContext())) {
            log.verbose("sync no network");
            return false;
        }

        final FileManager fileManager = FileManager.getInstance();
        final File planTypeDir = FileManager.getInstance().getPlanTypeDir(getProviderType());
        if (planTypeDir == null) {
            log.error("sync FS error");
            return false;
        }

        log.verbose(">> TrainingPeaksClient refreshAccessTokenSync in sync");
        // The refresh result is only logged; the sync carries on with whatever token auth then
        // holds.
        boolean success = auth.refreshAccessToken();
        log.verboseOrError(success, "<< TrainingPeaksClient refreshAccessTokenSync in sync", LogFormat.okOrFailed(success));

        // Start of today in yyyy-MM-dd form; together with numberOfDays=5 it sets the range of
        // workouts requested.
        final String todayDateString = TimeInstant.startOfToday().format2("yyyy-MM-dd");
        final String apiUrl = TrainingPeaksClient
                .getApiBaseUrl() + "/v1/workouts/wod/" + todayDateString + "?numberOfDays=5&includeDescription=true";

        log.verbose(">> TPeaksRequest sync in sync", apiUrl);
        // A failed request, or a payload that is not a JSON array, ends the sync with false before
        // any file is deleted.
        NetResult result = new AuthorizedRequest(3, apiUrl, 0).executeSync();
        final boolean successJson = result.isSuccessful();
        log.verboseOrError(successJson, "<< TPeaksRequest sync in sync", result);

        if (!successJson) {
            return false;
        }

        JSONArray json = result.getPayloadArray();
        if (json == null) {
            log.error("sync no JSONArray");
            return false;
        }

        // Plans are kept from the start of yesterday up to, but not including, the start of today.
        final TimeInstant startOfToday = TimeInstant.startOfToday();
        final TimeInstant startOfYesterday = startOfToday.minusDuration(TimePeriod.ONE_DAY);

        // Delete old plans
        final List<File> planFiles = FileUtils.listFilesAll(planTypeDir);
        // Every file in the directory is deleted unless it parses as a plan starting at or after
        // the start of yesterday and before the start of today. This includes summary and workout
        // files, unreadable files, and today's and future plans, which are re-fetched below.
        // Deletion runs before any download, so a day whose download fails has no plan until the
        // next sync.
        for (File planFile : planFiles) {
            final CruxPlan plan = StdPlanManager.getInstance().getPlanFromFile(planFile);
            if (plan != null) {
                final TimeInstant startTime = plan.getScheduledStartTime();
                if (startTime != null) {
                    if (startTime.getEpochMillis() >= startOfYesterday.getEpochMillis()
                            && startTime.getEpochMillis() < startOfToday.getEpochMillis()) {
                        log.debug("sync keeping yesterdays plan", plan);
                        continue;
                    }
                }
            }
            final boolean deleted = planFile.delete();
            log.verboseOrError(deleted, "sync delete", planFile, LogFormat.okOrFailed(deleted));
        }

        // Get workout files

        final int n = json.length();
        log.verbose("sync fetching", n, "plans");

        // Each summary is handled on its own: a failure logs and moves on to the next, and the
        // method still returns true.
        for (int i = 0; i < n; i++) {
            final JsonObjectWrapper summary = JsonHelper.getWrappedObjectItem(json, i);
            if (summary == null) {
                log.error("sync json at", i);
                continue;
            }

            // Only summaries listing a "json" workout file format are fetched, since the download
            // below asks for format=json.
            if (!isJsonWorkoutFile(summary)) {
                // Just not available in that format
                log.error("sync no json workout file available for summary", i);
                continue;
            }

            final Integer id = summary.optInteger("Id");
            if (id == null) {
                log.error("sync no id in", i);
                continue;
            }

            // A missing WorkoutType counts as Bike, and only Bike or MTB in any letter case is
            // kept.
            final String workoutType = summary.optStringOr("WorkoutType", "Bike");
            if (!workoutType.equalsIgnoreCase("Bike") && !workoutType.equalsIgnoreCase("MTB")) {
                log.warn("sync filtering workout type", workoutType);
                continue;
            }

            // All three file names come from the numeric Id, so Id 42 gives 42.summary.json,
            // 42.json and 42.plan, and a later sync reuses the same paths.
            final File summaryFile = fileManager.getPlanFile(getProviderType(), id + ".summary.json");
            final File workoutFile = fileManager.getPlanFile(getProviderType(), id + ".json");
            final File planFile = fileManager.getPlanFile(getProviderType(), id + ".plan");

            if (summaryFile == null || workoutFile == null || planFile == null) {
                log.error("sync FS error");
                continue;
            }

            // An existing summary is removed first; if that fails, this workout is skipped instead
            // of being written over it.
            if (summaryFile.isFile()) {
                if (!summaryFile.delete()) {
                    log.error("sync delete FAILED", summaryFile);
                    continue;
                }
            }

            // Written before the download, so a failed download leaves this summary on disk with
            // no workout or plan file.
            if (!JsonHelper.writeObjectToFile(summary.getJsonObject(), summaryFile)) {
                log.error("sync writeToFile FAILED", summaryFile);
                continue;
            }

            final String workoutFileUrl = TrainingPeaksClient
                    .getApiBaseUrl() + "/v1/workouts/wod/file/" + id + "/?format=" + "json";

            log.verbose(">> TPeaksRequest sync in sync", workoutFileUrl);
            // result is reused here, and WorkoutFileRequest sends the body to workoutFile.
            result = new WorkoutFileRequest(this, 3, workoutFileUrl, 2, workoutFile).executeSync();
            final boolean workoutSuccess = result.isSuccessful();
            log.verboseOrError(workoutSuccess, "<< TPeaksRequest sync in sync", result);

            if (!workoutSuccess) {
                continue;
            }

            // Any old plan file is removed so conversion starts without it; if removal fails, no
            // conversion happens.
            if (planFile.isFile()) {
                if (!planFile.delete()) {
                    log.error("sync delete FAILED", planFile);
                    continue;
                }
            }

            log.verbose("sync converting", summaryFile, workoutFile, planFile);
            final CruxPlanConverterTrainingPeaks conv = new CruxPlanConverterTrainingPeaks(summaryFile, workoutFile, planFile);
            // A failed conversion is only logged and leaves the return value unchanged.
            final boolean converted = conv.convertSync();
            log.verboseOrError(converted, "sync conversion to plan", LogFormat.okOrFailed(converted));
        }

        log.verbose("sync took", TimePeriod.msSince(startMs), "ms");
        // True means the sync ran to its end, not that every workout was stored.
        return true;
    }

    @Override
    public boolean isNetwork() {
        return true; // Workouts get imported as local files.
    }

    @Override
    public boolean isFullSync() {
        return false; // Only fetch the next 5 days
    }

    @Override
    public int getTitleResId() {
        return R.string.share_site_trainingpeaks;
    }

    @Override
    public String toString() {
        return "StdPlanProviderTrainingPeaks []";
    }

    /**
     * Scans WorkoutFileFormats for "json" in any letter case; a missing array or no match returns
     * false.
     */
    private static boolean isJsonWorkoutFile(@NonNull JsonObjectWrapper summary) {
        JSONArray workoutFileFormatsJson = summary.getJsonArray("WorkoutFileFormats");
        if (workoutFileFormatsJson == null) return false;
        int n = workoutFileFormatsJson.length();
        String workoutFileFormat = null;
        for (int i = 0; i < n; i++) {
            // A JSONException on an entry is printed and the loop goes on to the next entry.
            try { workoutFileFormat = workoutFileFormatsJson.getString(i); } catch (JSONException e) { e.printStackTrace(); }
            if (workoutFileFormat != null && workoutFileFormat.equalsIgnoreCase("json")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request which automatically adds the access token header.
     */
    class AuthorizedRequest extends NetRequest {
        /**
         * This is an inner class, not a static one, so each instance belongs to a
         * TrainingPeaksPlanProvider and reads that provider's auth. LOG_TAG is passed up for
         * request logging.
         */
        public AuthorizedRequest(int method, @NonNull String url, int bodyType) {
            super(method, url, bodyType, LOG_TAG);
        }

        @Nullable
        @Override
        protected String[] getHeaders() {
            // Reads the token each time headers are asked for, not at construction. The array
            // holds the header name followed by its value.
            return new String[]{"Authorization", "Bearer " + auth.getAccessToken()};
        }
    }
}
