/*
 * Tests that TrainerRoad planned workouts are downloaded and turned into plans once the app's
 * TrainerRoad client is authorized. Each test first seeds the server with a schedule list and one
 * workout's details through give. It then fetches the client's auth URL without following
 * redirects, takes the code from the Location header and passes that code to authorize. The plan
 * files are then awaited in the provider's plan folder. The open and give helpers are shared with
 * TrainingPeaksPlanSyncTest, which in turn supplies loadYesterdaysPlan here.
 */
package com.ralrevio.support.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import app.config2.FileManager;
import app.http.HttpConnections;
import com.ralrevio.boltcompanion.BCPlanListActivity;
import com.ralrevio.support.managers.StdAppService;
import com.ralrevio.support.share.TrainerRoadClient;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class TrainerRoadPlanSyncTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * Redirects are turned off so a caller can read the Location header of a redirect answer
     * itself, as the log-in steps do to get the code or the redirect target.
     */
    static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) HttpConnections.toServer(new URL(url)).openConnection();
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    /** The coach puts a plan on the site. */
    static void give(String url, String json) throws Exception {
        // The body is written as UTF-8 JSON, and the server must answer 200 or the seeding fails
        // before any app step runs.
        HttpURLConnection conn = open(url);
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, conn.getResponseCode());
    }

    @Test
    public void plannedWorkoutsComeDownWhenTheSiteIsSignedIn() throws Exception {
        // The first interval spans the whole workout with IsFake set. The real ones run from 0 to
        // 300 s and from 300 to 1500 s, so the expected length is 300 + 1200 = 1500 s, shown as
        // 0:25:00.
        String details = "{\"Workout\":{\"Name\":\"Antelope\",\"IntervalData\":["
                + "{\"Name\":\"Fake\",\"IsFake\":true,\"Start\":0,\"End\":1500},"
                + "{\"Name\":\"Warm up\",\"Start\":0,\"End\":300,\"StartTargetPowerPercent\":50},"
                + "{\"Name\":\"Tempo\",\"Start\":300,\"End\":1500,\"StartTargetPowerPercent\":85}]}}";
        // Network calls run through UiTestSupport.onWorker, which returns the lambda's value.
        // Seeding needs no value, so the lambda returns null.
        UiTestSupport.onWorker(() -> {
            give("https://api.trainerroad.com/api/PlannedWorkouts",
                    "{\"Data\":{\"ScheduledWorkouts\":[{\"WorkoutId\":501,\"ScheduledDate\":\"2030-01-02\",\"Name\":\"Antelope\"}]}}");
            give("https://api.trainerroad.com/api/PlannedWorkouts/501", details);
            return null;
        });

        // The service starts the app's managers; signing the site in makes the plan manager sync
        Robolectric.buildService(StdAppService.class).create();
        TrainerRoadClient client = new TrainerRoadClient(rule.app());
        // The auth URL answers with a redirect whose Location carries a code query parameter.
        // Reading it here replaces the browser step.
        String code = UiTestSupport.onWorker(() -> {
            HttpURLConnection conn = open(client.getAuthUrl());
            return Uri.parse(conn.getHeaderField("Location")).getQueryParameter("code");
        });
        // authorize reports through a callback, so the result lands in an AtomicReference. Null
        // means the callback has not run yet, which the await below polls for.
        final AtomicReference<Boolean> authorized = new AtomicReference<>();
        client.authorize(authorized::set, code);
        UiTestSupport.await(() -> authorized.get() != null);
        assertTrue(authorized.get());

        FileManager files = FileManager.getInstance();
        // The details file is named from the workout id plus details.json, and the summary beside
        // it from the id plus summary.json, both in the provider's plan folder.
        File downloaded = files.getPlanFile(new TrainerRoadPlanProvider(rule.app()).getProviderType(), "501details.json");
        UiTestSupport.await(downloaded::isFile);
        // The details file can appear before the sync ends, so the test also waits for
        // isSyncInProgress to turn false before reading the summary.
        UiTestSupport.await(() -> !StdPlanManager.getInstance().getSyncManager().isSyncInProgress());
        File summary = new File(downloaded.getParentFile(), "501summary.json");
        assertEquals("Antelope", new JSONObject(new String(Files.readAllBytes(summary.toPath()), StandardCharsets.UTF_8)).getString("Name"));
        // The stored details must match the seeded JSON exactly.
        assertEquals(details, new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

        // Converted to a plan: the plan list shows its name, day and length (the whole-workout "fake" interval left out)
        BCPlanListActivity list = UiTestSupport.launch(BCPlanListActivity.class, new Intent(rule.app(), BCPlanListActivity.class));
        UiTestSupport.await(() -> UiTestSupport.showsText(list, "Antelope"));
        // containsAll checks separate text views: the heading with the site name and scheduled
        // day, the workout name, and the length.
        assertTrue(UiTestSupport.texts(list).containsAll(Arrays.asList("TrainerRoad - 2 JAN", "Antelope", "0:25:00")));
    }

    @Test
    public void yesterdaysPlanIsKeptByTheSync() throws Exception {
        UiTestSupport.onWorker(() -> {
            give("https://api.trainerroad.com/api/PlannedWorkouts",
                    "{\"Data\":{\"ScheduledWorkouts\":[{\"WorkoutId\":502,\"ScheduledDate\":\"2030-01-02\",\"Name\":\"Baxter\"}]}}");
            give("https://api.trainerroad.com/api/PlannedWorkouts/502", "{\"Workout\":{\"Name\":\"Baxter\",\"IntervalData\":[]}}");
            return null;
        });
        // Yesterday's plan is saved and loaded before the client is authorized, so the sync that
        // authorization starts meets an existing plan.
        File yesterday = TrainingPeaksPlanSyncTest.loadYesterdaysPlan(
                new TrainerRoadPlanProvider(rule.app()).getProviderType(), "500.plan", "Antelope");
        TrainerRoadClient client = new TrainerRoadClient(rule.app());
        // These are the same auth-code steps as in the first test, in one line. The authorize
        // result is ignored because the test waits on the downloaded file instead.
        String code = UiTestSupport.onWorker(() -> Uri.parse(open(client.getAuthUrl()).getHeaderField("Location")).getQueryParameter("code"));
        client.authorize(ok -> { }, code);

        // Old plans are cleared before the new one comes down
        UiTestSupport.await(new File(yesterday.getParentFile(), "502details.json")::isFile);
        assertTrue(yesterday.isFile());
    }
}
