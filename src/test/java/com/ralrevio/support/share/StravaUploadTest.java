/*
 * Checks the Strava upload path against the test server. StdAppService runs the app's managers,
 * and a ShareUploadEvents listener captures what the upload manager reports. signIn drives the
 * OAuth screen through its browser hop and redirect, and is public static so other tests can link
 * a site the same way. The test records a ride and awaits its upload, then revokes the site on the
 * server and reuploads from the ride's details to see the refusal. outcome holds one report at a
 * time and is cleared before the second.
 */
package com.ralrevio.support.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.fit.session.StdSessionWorkoutTest;
import app.fit.session.WorkoutId;
import app.http.HttpConnections;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdAppService;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.workouthistory.UIWorkoutDetailsActivity;
import server.ServerRule;

/**
 * The app's share-site uploads: signed in to the site through its web log-in, a ride recorded on
 * the phone goes up when it stops; once the user withdraws the app's access on the site, a
 * reupload from the ride's upload screen is refused, reported as an authentication error, and the
 * site asks for a log-in again.
 */
@RunWith(RobolectricTestRunner.class)
public class StravaUploadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    /** The outcome the upload manager broadcast: the site's workout id, or the error. */
    private final AtomicReference<String> outcome = new AtomicReference<>();

    /**
     * Each callback overwrites outcome with the workout, site and either the site's workout id or
     * the status, separated by spaces.
     */
    private final StdShareSiteUploadManager.ShareUploadEvents events = new StdShareSiteUploadManager.ShareUploadEvents() {
        @Override
        protected void onUploadSucceeded(WorkoutId workout, ShareSite site, String siteWorkoutId) {
            outcome.set(workout + " " + site + " " + siteWorkoutId);
        }

        @Override
        protected void onUploadFailed(WorkoutId workout, ShareSite site, ShareSiteClient.UploadStatus status) {
            outcome.set(workout + " " + site + " " + status);
        }
    };

    /**
     * The site's web log-in, on the screen that the intent opens: the browser is sent to the site,
     * which redirects back to the app.
     */
    public static void signIn(Intent screen) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Activity login = Robolectric.buildActivity(ShareSiteOAuthLoginActivity.class, screen).setup().get();
        // The log-in screen opens the auth URL through a started intent, and that intent's data is
        // the URL to fetch.
        Uri authUrl = shadowOf(login).getNextStartedActivity().getData();
        // Redirects are not followed, so Location holds the callback URL the site sends back to
        // the app.
        String redirect = UiTestSupport.onWorker(() -> {
            HttpURLConnection conn = (HttpURLConnection) HttpConnections.toServer(new URL(authUrl.toString())).openConnection();
            conn.setInstanceFollowRedirects(false);
            return conn.getHeaderField("Location");
        });
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect));
        // Resolving through the package manager checks that the app declares an activity for the
        // redirect, and the assertion fails otherwise.
        ResolveInfo handler = app.getPackageManager().resolveActivity(back, 0);
        assertNotNull("no activity takes the site's redirect", handler);
        // The handler's class name is set explicitly because Robolectric builds the activity from
        // this intent instead of routing it.
        Activity done = Robolectric.buildActivity(ShareSiteOAuthLoginActivity.class,
                back.setClassName(app, handler.activityInfo.name)).setup().get();
        UiTestSupport.await(done::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(done).getResultCode());
    }

    /** Waits for what the upload manager reports for the ride. */
    private String awaitUpload(WorkoutId ride) {
        UiTestSupport.await(() -> outcome.get() != null);
        // For example, "<ride id> STRAVA 123" becomes "ride STRAVA 123", so assertions need not
        // spell out the id.
        return outcome.get().replace(ride + " ", "ride ");
    }

    @Test
    public void aRecordedRideGoesUpAndARevokedSiteRefusesItsReupload() throws Exception {
        Robolectric.buildService(StdAppService.class).create();
        // The listener is attached before the ride is recorded, so the first upload's report is
        // not missed.
        events.attach(rule.app());
        signIn(new Intent(rule.app(), ShareSiteOAuthLoginActivity.class).putExtra("shareSiteType", ShareSite.STRAVA));

        WorkoutId ride = StdSessionWorkoutTest.recordRide().getKey();
        String uploaded = awaitUpload(ride);
        JSONArray uploads = rule.server().getUploads();
        JSONObject upload = uploads.getJSONObject(uploads.length() - 1);
        // The reported site id must equal the id the server gave the last upload.
        assertEquals("ride STRAVA " + upload.getInt("id"), uploaded);
        assertEquals("www.strava.com", upload.getString("host"));
        assertEquals("fit", upload.getJSONObject("fields").getString("data_type"));

        // Revoking on the server withdraws the app's access there.
        rule.server().revokeShareSite("www.strava.com");
        Intent intent = new Intent(rule.app(), UIWorkoutDetailsActivity.class);
        ride.putInIntent(intent, "stdWorkoutId");
        // The ride id under stdWorkoutId and a sessionCount of 1 are the extras the details screen
        // is opened with.
        intent.putExtra("sessionCount", 1);
        UIWorkoutDetailsActivity details = UiTestSupport.launch(UIWorkoutDetailsActivity.class, intent);
        UiTestSupport.await(() -> UiTestSupport.showsText(details, "Edit workout"));
        shadowOf(details).clickMenuItem(R.id.ht_wd_upload_workout);
        // Uploaded shows because the first upload succeeded.
        UiTestSupport.await(() -> UiTestSupport.showsText(details, "Uploaded"));
        View row = UiTestSupport.findViewWithText(details.getWindow().getDecorView(), "Strava");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        // "View in Strava", "Reupload"
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        // outcome is cleared before the click, so awaitUpload waits for the reupload's report and
        // not the earlier success.
        outcome.set(null);
        // Item 1 is the second choice, Reupload.
        shadowOf(choices).clickOnItem(1);

        assertEquals("ride STRAVA AUTH_ERROR", awaitUpload(ride));
        // An unchanged upload count shows that the server recorded nothing for the refused
        // attempt.
        assertEquals(uploads.length(), rule.server().getUploads().length());
        String unauthenticated = details.getString(R.string.UNAUTHENTICATED_APPS);
        UiTestSupport.await(() -> !UiTestSupport.showsText(details, "Uploaded"));
        List<String> texts = UiTestSupport.texts(details);
        // Strava listed after the unauthenticated heading means the site moved to the section that
        // asks for a log-in again.
        assertTrue(texts.indexOf("Strava") > texts.indexOf(unauthenticated));
    }
}
