/*
 * Drives the app's screens against the test server. A stored ride is opened from the main screen's
 * history, and the upload screen's RideWithGPS row leads first to the basic-auth log-in and, once
 * linked, to an upload. Robolectric does not start activities on its own, so each next screen is
 * taken from the started-activity queue and built by hand. The row helper finds the site's label
 * by its display text and climbs to the enclosing UploadShareSiteView. The server's recorded
 * uploads then confirm the upload's host and size.
 */
package com.ralrevio.support.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.config2.FileManager;
import app.fit.session.FitFile;
import app.fit.session.WorkoutId;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.common.UISummaryMapItem;
import com.ralrevio.support.ui.share.UIShareSiteBasicAuthLoginActivity;
import com.ralrevio.support.ui.workouthistory.UIWorkoutDetailsActivity;
import com.ralrevio.support.ui.workouthistory.UploadShareSiteView;
import server.ServerRule;

/**
 * A workout uploaded to RideWithGPS from its details: the upload screen links the site through
 * its log-in, and a tap on the site's row sends the workout's FIT file.
 */
@RunWith(RobolectricTestRunner.class)
public class RideWithGpsUploadTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aWorkoutGoesUpFromItsDetails() throws Exception {
        // The server account must exist before the log-in screen submits these credentials.
        rule.server().addShareSiteUser("ridewithgps.com", "rider@example.com", "secret1");
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        // storeRide is given the temporary folder and returns the ride's id, which is later used
        // to find the FIT file whose size is compared.
        WorkoutId ride = UiTestSupport.storeRide(tmp.getRoot(), "tok1", 1, "Lunch loop");

        // the workout tab's history opens the workout's details, and its menu the upload screen
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(main.getWindow().getDecorView(), "Lunch loop") != null);
        UiTestSupport.enclosing(UiTestSupport.findViewWithText(main.getWindow().getDecorView(), "Lunch loop"),
                UISummaryMapItem.class).performClick();
        Intent next;
        // The click may queue other activities first, so the loop drains the queue until it
        // reaches the details screen's intent.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(UIWorkoutDetailsActivity.class.getName()));
        ActivityController<UIWorkoutDetailsActivity> details = Robolectric.buildActivity(UIWorkoutDetailsActivity.class, next).setup();
        // clickMenuItem is retried inside await until it returns true, because the menu may not be
        // ready at once.
        UiTestSupport.await(() -> shadowOf(details.get()).clickMenuItem(R.id.ht_wd_upload_workout));
        UiTestSupport.await(() -> row(details.get()) != null);

        // not linked yet: the row opens the site's log-in
        row(details.get()).performClick();
        next = shadowOf(details.get()).getNextStartedActivity();
        // Pausing the details screen while the log-in runs, and resuming it afterwards, follows
        // the lifecycle of one screen covering another.
        details.pause();
        UIShareSiteBasicAuthLoginActivity login = Robolectric.buildActivity(UIShareSiteBasicAuthLoginActivity.class, next)
                .setup().get();
        ((EditText) login.findViewById(R.id.ui_ssbala_username)).setText("rider@example.com");
        ((EditText) login.findViewById(R.id.ui_ssbala_password)).setText("secret1");
        login.findViewById(R.id.ui_ssbala_login).performClick();
        UiTestSupport.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        details.resume();

        // linked: a tap uploads the workout's FIT file, and the row says so
        UiTestSupport.await(() -> shadowOf(((ImageView) row(details.get()).findViewById(R.id.ui_uwss_action))
                .getDrawable()).getCreatedFromResId() == R.drawable.ic_cloud_upload_blue);
        row(details.get()).performClick();
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(row(details.get()), details.get().getString(R.string.Uploaded)) != null);
        JSONArray uploads = rule.server().getUploads();
        // The newest recorded upload is the last element of the server's list.
        JSONObject upload = uploads.getJSONObject(uploads.length() - 1);
        assertEquals("ridewithgps.com", upload.getString("host"));
        // The uploaded size must equal the length of the ride's FIT file, looked up by its workout
        // id.
        assertEquals(FitFile.queryFirstByKey(FileManager.getInstance().getFitDir(), ride).getFile().length(), upload.getLong("size"));
    }

    private static UploadShareSiteView row(Activity details) {
        // Returns null until the label is on screen, so callers can poll it inside await.
        View label = UiTestSupport.findViewWithText(details.getWindow().getDecorView(), ShareSite.RIDEWITHGPS.getLabel(details));
        return label == null ? null : UiTestSupport.enclosing(label, UploadShareSiteView.class);
    }
}
