/*
 * Tests that the TrainingPeaks workout of the day comes down and becomes a plan once the site is
 * linked through the OAuth log-in screen. Each test seeds today's workout list and the workout's
 * structure file with give, then builds ShareSiteOAuthLoginActivity for TRAININGPEAKS2. It fetches
 * the URL the screen's WebView last loaded without following redirects, and feeds the Location
 * back to the WebView client as if the page had navigated there. loadYesterdaysPlan saves a plan
 * dated the day before and waits until the plan manager has loaded it; TrainerRoadPlanSyncTest
 * uses it too.
 */
package com.ralrevio.support.plan;

import static com.ralrevio.support.plan.TrainerRoadPlanSyncTest.give;
import static com.ralrevio.support.plan.TrainerRoadPlanSyncTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import app.config2.FileManager;
import com.ralrevio.boltcompanion.BCPlanListActivity;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.support.managers.StdAppService;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteOAuthLoginActivity;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class TrainingPeaksPlanSyncTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void todaysWorkoutComesDownConvertedOnceTheSiteIsLinked() throws Exception {
        // WorkoutDay is today's ISO date at midnight, so the seeded workout matches the current
        // day whenever the test runs.
        String today = LocalDate.now().toString();
        UiTestSupport.onWorker(() -> {
            give("https://api.trainingpeaks.com/v1/workouts/wod", "[{\"Id\":601,\"WorkoutType\":\"Bike\","
                    + "\"WorkoutFileFormats\":[\"json\"],\"Title\":\"Sweet spot\",\"WorkoutDay\":\"" + today + "T00:00:00\"}]");
            // The warm-up lasts 5 minutes, or 300 s. It is followed by a block repeated twice of
            // On for 300 s and Off for 150 s, giving 300 + 2 × 450 = 1200 s, which the list shows
            // as 0:20:00.
            give("https://api.trainingpeaks.com/v1/workouts/wod/file/601", "{\"Structure\":["
                    + "{\"Name\":\"Warm up\",\"Length\":{\"Value\":5,\"Unit\":\"Minute\"},\"Targets\":[{\"MinValue\":50,\"MaxValue\":60}]},"
                    + "{\"Length\":{\"Value\":2,\"Unit\":\"Repetition\"},\"Steps\":["
                    + "{\"Name\":\"On\",\"Length\":{\"Value\":300,\"Unit\":\"Second\"},\"Targets\":[{\"MinValue\":88,\"MaxValue\":93}]},"
                    + "{\"Name\":\"Off\",\"Length\":{\"Value\":150,\"Unit\":\"Second\"}}]}]}");
            return null;
        });

        // Linked through the site's web log-in (its /OAuth/Authorize); the new link makes the plan manager sync
        Robolectric.buildService(StdAppService.class).create();
        // setup() takes the activity through create, start and resume, so its WebView exists and
        // its last loaded URL can be read.
        Activity login = Robolectric.buildActivity(ShareSiteOAuthLoginActivity.class, new Intent(rule.app(),
                ShareSiteOAuthLoginActivity.class).putExtra("shareSiteType", ShareSite.TRAININGPEAKS2)).setup().get();
        WebView web = UiTestSupport.find(login.getWindow().getDecorView(), WebView.class);
        String redirect = UiTestSupport.onWorker(() -> open(shadowOf(web).getLastLoadedUrl()).getHeaderField("Location"));
        // Handing the redirect to shouldOverrideUrlLoading plays the browser's navigation back to
        // the app, which completes the log-in.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        UiTestSupport.await(login::isFinishing);
        // RESULT_OK confirms that the link was made.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Converted to a plan: the plan list shows its title and its length (the warm-up and the repeated steps)
        BCPlanListActivity list = UiTestSupport.launch(BCPlanListActivity.class, new Intent(rule.app(), BCPlanListActivity.class));
        UiTestSupport.await(() -> UiTestSupport.showsText(list, "Sweet spot"));
        // The text list is passed as the failure message, so a failing run shows what the screen
        // held.
        assertTrue(UiTestSupport.texts(list).toString(), UiTestSupport.texts(list).contains("0:20:00"));
    }

    @Test
    public void yesterdaysPlanIsKeptByTheSync() throws Exception {
        UiTestSupport.onWorker(() -> {
            give("https://api.trainingpeaks.com/v1/workouts/wod", "[{\"Id\":602,\"WorkoutType\":\"Bike\","
                    + "\"WorkoutFileFormats\":[\"json\"],\"Title\":\"Tempo\",\"WorkoutDay\":\"" + LocalDate.now() + "T00:00:00\"}]");
            give("https://api.trainingpeaks.com/v1/workouts/wod/file/602", "{\"Structure\":["
                    + "{\"Name\":\"Tempo\",\"Length\":{\"Value\":5,\"Unit\":\"Minute\"},\"Targets\":[{\"MinValue\":80,\"MaxValue\":85}]}]}");
            return null;
        });
        // The provider type chooses the folder where both the old plan and the new 602.plan live.
        int type = new TrainingPeaksPlanProvider(rule.app()).getProviderType();
        File yesterday = loadYesterdaysPlan(type, "600.plan", "Sweet spot");
        Activity login = Robolectric.buildActivity(ShareSiteOAuthLoginActivity.class, new Intent(rule.app(),
                ShareSiteOAuthLoginActivity.class).putExtra("shareSiteType", ShareSite.TRAININGPEAKS2)).setup().get();
        WebView web = UiTestSupport.find(login.getWindow().getDecorView(), WebView.class);
        String redirect = UiTestSupport.onWorker(() -> open(shadowOf(web).getLastLoadedUrl()).getHeaderField("Location"));
        // No result code is checked here, because the test only needs the link to start a sync.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);

        // Old plans are cleared before today's comes down
        UiTestSupport.await(FileManager.getInstance().getPlanFile(type, "602.plan")::isFile);
        // The earlier day's file must still be present after the sync.
        assertTrue(yesterday.isFile());
    }

    /**
     * Yesterday's plan, synced the day before: its day starts at midnight, the start of the keep
     * window. Saves it in the provider's plan folder and lets the app's plan manager load it.
     */
    static File loadYesterdaysPlan(int providerType, String fileName, String name) {
        // The plan goes into the same folder the provider's sync writes to, under the given file
        // name.
        File yesterday = FileManager.getInstance().getPlanFile(providerType, fileName);
        CruxPlanEditor editor = new CruxPlanEditor();
        editor.setName(name);
        // BASIC_ISO_DATE writes year, month and day as eight digits with no separators, and
        // minusDays(1) makes it the day before the run.
        editor.setScheduled(LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE));
        // save reports success as a boolean, so a failed write stops the test here rather than
        // later.
        assertTrue(editor.save(yesterday.getPath()));

        // Creating StdAppService starts the app's managers, which the plan manager calls below
        // use.
        Robolectric.buildService(StdAppService.class).create();
        // After reading the plan folder, the next line polls until getPlanFromFile returns a plan
        // for the saved file, so callers can rely on it being loaded.
        StdPlanManager.getInstance().syncFromFiles(false);
        UiTestSupport.await(() -> StdPlanManager.getInstance().getPlanFromFile(yesterday) != null);
        return yesterday;
    }
}
