/*
 * Syncs scheduled workouts from the TodaysPlan service into .plan files in this provider's plan
 * directory. performSync pages through an activity search whose body comes from buildSearchQuery
 * via TodaysPlanSearchRequest. After the first page that returns JSON, it prunes old local files.
 * For each result it then writes a summary JSON, downloads the workout JSON with fetchPlanFile and
 * converts both files with CruxPlanConverterTodaysPlan. All requests take their headers and base
 * URL from the auth client, which subclasses supply through the protected constructor. Syncing
 * must run off the main thread and needs authorization and a network connection.
 */
package com.ralrevio.support.plan;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.http.NetRequest;
import app.http.NetResult;
import app.http.NetworkUtils;
import app.json.FileUtils;
import app.json.JsonArrayWrapper;
import app.json.JsonHelper;
import app.json.JsonObjectWrapper;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.units.TimePeriod;
import com.ralrevio.boltcompanion.R;
import app.config2.FileManager;

import com.ralrevio.crux.plan.CruxPlan;
import com.ralrevio.crux.plan.CruxPlanConverterTodaysPlan;
import com.ralrevio.support.share.TodaysPlanClient;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class TodaysPlanProvider extends PlanSyncProvider {

    @NonNull
    private static final String TAG = "StdPlanProviderTodaysPlan";

    @NonNull
    private static final PrefixLogger log = new PrefixLogger(TAG);

    @NonNull
    private final TodaysPlanClient auth;

    /**
     * Lets subclasses pick the provider type id and the client; the public constructor uses type 2
     * with a TodaysPlanClient.
     */
    protected TodaysPlanProvider(@NonNull Context context, int id, @NonNull TodaysPlanClient auth) {
        super(context, id);
        this.auth = auth;
    }

    private String getBaseUrl() {
        return auth.getBaseUrl();
    }

    @NonNull
    static JSONObject buildSearchQuery(long fromTs, long toTs) {
        JSONObject search = new JSONObject();
        JsonHelper.putValue(search, "opts", 1);

        {
            JSONObject criteria = new JSONObject();
            JsonHelper.putValue(search, "criteria", criteria);
            {
                // A bound of zero or less is left out of the criteria entirely.
                if (fromTs > 0) {
                    JsonHelper.putValue(criteria, "fromTs", fromTs);
                }
                if (toTs > 0) {
                    JsonHelper.putValue(criteria, "toTs", toTs);
                }
                {
                    JSONArray isNull = new JSONArray();
                    JsonHelper.putValue(criteria, "isNull", isNull);
                    {
                        isNull.put("fileId");
                    }
                }
                {
                    JSONArray isNull = new JSONArray();
                    JsonHelper.putValue(criteria, "isNotNull", isNull);
                    {
                    }
                }
                {
                    JSONArray excludeWorkouts = new JSONArray();
                    JsonHelper.putValue(criteria, "excludeWorkouts", excludeWorkouts);
                    {
                        excludeWorkouts.put("rest");
                    }
                }
            }
        }
        {
            JSONArray fields = new JSONArray();
            JsonHelper.putValue(search, "fields", fields);
            {
                fields.put("scheduled.name");
                fields.put("scheduled.day");
                fields.put("workout");
                fields.put("state");
                fields.put("reason");
            }
        }
        return search;
    }

    @Override
    public boolean isAuthorized() {
        return auth.isAuthorized();
    }

    @Override
    public boolean performSync() {

        // Taken before the checks so the final log reports the whole duration of the sync.
        final long nowMs = TimePeriod.upTimeMs();
        ThreadChecker.assertNotOnMainThread();

        if (!isAuthorized()) {
            log.verbose("sync not authenticated");
            return false;
        }

        if (!NetworkUtils.isOnline(getContext())) {
            log.verbose("sync no network");
            return false;
        }

        final FileManager fileManager = FileManager.getInstance();
        final File destDir = fileManager.getPlanTypeDir(getProviderType());

        if (destDir == null) {
            log.error("sync FS error");
            return false;
        }

        String baseUrl = getBaseUrl();

        boolean deletedTodaysPlan = false;

        // Starts at -1 because the increment at the top of the loop makes the first request page
        // 0.
        int page = -1;

        boolean keepSyncing = true;
        while (keepSyncing) {
            page++;
            // Each page requests 10 results from offset page*10, e.g. page 2 requests
            // ".../search/20/10".
            String url = baseUrl + "/rest/users/activities/search/" + (page * 10) + "/" + 10;

            log.verbose(">> TPlanRequest sync in sync page=" + page);
            TodaysPlanSearchRequest searchRequest = new TodaysPlanSearchRequest(this, 1, url, 0);
            NetResult searchResult = searchRequest.executeSync();
            boolean searchSuccess = searchResult.isSuccessful();
            log.verboseOrError(searchSuccess, "<< TPlanRequest sync in sync page=" + page, searchResult);

            // A failed request, missing JSON or missing results array ends paging, but the method
            // still returns true.
            if (!searchSuccess) {
                break;
            }

            JsonObjectWrapper searchResultJson = searchResult.getPayloadObjectValue();
            if (searchResultJson == null) {
                log.error("sync no json");
                break;
            }

            // Pruning runs once, only after the first page returned a JSON body, so if the first
            // request fails, local files stay untouched.
            if (!deletedTodaysPlan) {

                TimeInstant now = TimeInstant.startOfToday();
                TimeInstant yesterday = now.minusDuration(TimePeriod.ONE_DAY);

                // Every file in the directory is checked here, including summary and workout JSON
                // files from earlier syncs.
                for (File planFile : FileUtils.listFilesAll(destDir)) {

                    CruxPlan plan = StdPlanManager.getInstance().getPlanFromFile(planFile);

                    if (plan != null) {
                        TimeInstant scheduledStartTime = plan.getScheduledStartTime();

                        if (scheduledStartTime != null) {

                            // Keeps only plans scheduled from the start of yesterday to before the
                            // start of today. Files that don't parse as a plan are deleted.
                            if ((scheduledStartTime.getEpochMillis() >= yesterday.getEpochMillis()) && (scheduledStartTime.getEpochMillis() < now.getEpochMillis())) {
                                log.debug("sync keeping yesterdays plan", plan);
                                continue;
                            }
                        }
                    }

                    boolean deleted = planFile.delete();  // Do this synchronously
                    log.verboseOrError(deleted, "sync delete", planFile, LogFormat.okOrFailed(deleted));
                }

                deletedTodaysPlan = true;
            }

            // If the results array is missing, paging stops after pruning has already happened.
            JsonArrayWrapper results = searchResultJson.getJsonArrayWrapper("result:results");
            if (results == null) {
                log.error("sync results field");
                break;
            }

            final int summaryCount = results.size();
            log.verbose("sync summaryCount=" + summaryCount);
            for (int i = 0; i < summaryCount; i++) {

                JsonObjectWrapper activitySummaryJson = results.getItem(i);
                if (activitySummaryJson == null) {
                    log.error("sync no summary json", i);
                } else {

                    // A result without an integer workoutId is skipped, because the id names every
                    // file written for that workout.
                    Integer workoutId = activitySummaryJson.optInteger("workoutId");
                    if (workoutId == null) {
                        log.error("sync no workoutId", i);
                        continue;
                    }

                    // For workoutId 123 this gives "123.summary.json"; fetchPlanFile then writes
                    // "123.json" and conversion writes "123.plan".
                    String summaryFilename = workoutId + ".summary.json";

                    // Save the summary

                    final File summaryFile = new File(destDir, summaryFilename);
                    JSONObject jsonObject = activitySummaryJson.getJsonObject();
                    // The summary is written before the download because the converter reads both
                    // files; if the write fails, the workout is skipped.
                    if (!JsonHelper.writeObjectToFile(jsonObject, summaryFile)) {
                        log.error("sync failed to write summary file", i);
                        continue;
                    }

                    // Download the corresponding .plan

                    log.verbose("sync fetchPlanFile", i, workoutId);
                    File planFileJson = fetchPlanFile(workoutId);

                    if (planFileJson == null) {
                        log.error("sync fetchPlanFile FAILED", i, workoutId);
                        continue;
                    }

                    File planFile = FileManager.getInstance().getPlanFile(getProviderType(), workoutId + ".plan");
                    if (planFile == null) {
                        log.error("sync FS error");
                        continue;
                    }

                    log.verbose("sync converting", summaryFile, planFileJson, planFile);
                    CruxPlanConverterTodaysPlan converterTask = new CruxPlanConverterTodaysPlan(summaryFile, planFileJson, planFile);
                    // The conversion result is only logged, so a failed workout does not stop the
                    // remaining ones.
                    boolean success = converterTask.convertSync();
                    log.verboseOrError(success, "sync conversion to plan", LogFormat.okOrFailed(success));
                }
            }

            // A page with fewer than 10 results is treated as the last. A full page of 10 triggers
            // another request, which may return 0 results and then stop.
            if (summaryCount < 10) {
                keepSyncing = false;
            }
        }
        log.verbose("sync took", TimePeriod.msSince(nowMs), "ms");
        // Returns true once the initial checks pass, regardless of failures in paging, downloads
        // or conversions.
        return true;
    }

    @Override
    public int getTitleResId() {
        return R.string.share_site_todaysplan;
    }

    @Override
    public boolean isNetwork() {
        return true;
    }

    @Override
    public boolean isFullSync() {
        return false;
    }

    @Nullable
    @WorkerThread
    protected File fetchPlanFile(int workoutId) {
        ThreadChecker.assertNotOnMainThread();

        String url = getBaseUrl() + "/rest/plans/workouts/fragment/workout/" + workoutId;
        File tmpFile = FileManager.getInstance().getPlanFile(getProviderType(), workoutId + ".json");

        if (tmpFile == null) {
            log.error("fetchPlanFile FS error");
            return null;
        }

        log.verbose(">> TPlanRequest sync in fetchPlanFile", workoutId);
        TodaysPlanDownloadRequest downloadRequest = new TodaysPlanDownloadRequest(this, 3, url, 1, tmpFile);
        NetResult downloadResult = downloadRequest.executeSync();
        boolean success = downloadResult.isSuccessful() && tmpFile.isFile();
        log.verboseOrError(success, "<< TPlanRequest sync complete fetchPlanFile", workoutId, downloadResult);
        return success ? tmpFile : null;
    }

    public TodaysPlanProvider(@NonNull Context context) {
        // The standard TodaysPlan provider uses plan type 2 and its own TodaysPlanClient.
        this(context, 2, new TodaysPlanClient(context));
    }

    @NonNull
    @Override
    public String toString() {
        return "StdPlanProviderTodaysPlan []";
    }

    /**
     * Inner class, so each request reads its headers from the enclosing provider's auth client;
     * subclasses are built with provider.super.
     */
    class TodaysPlanRequest extends NetRequest {

        public TodaysPlanRequest(int method, @NonNull String url, int bodyType) {
            super(method, url, bodyType, TAG);
        }

        @Nullable
        @Override
        protected String[] getHeaders() {
            // Headers are name/value pairs: Api-Key carries the client id, and Authorization is
            // "Bearer " followed by auth.getUserName().
            return new String[]{
                    "Api-Key", auth.getClientId(),
                    "Authorization", "Bearer " + auth.getUserName(),
            };
        }
    }
}
