/*
 * Tests the share-site list screen and the OAuth log-in screen against the test server. Before
 * each test the list is built and set up through a controller, which the password test later
 * pauses and resumes around the basic log-in screen. row waits for a site's label and climbs to
 * the ShareSiteItemView that holds it; tap clicks that row and returns the intent it started. The
 * OAuth tests fetch the web view's last loaded page straight from the server with redirects off,
 * take its Location header as the redirect, and hand that to the web view client by hand.
 */
package com.ralrevio.support.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import app.http.HttpConnections;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteOAuthLoginActivity;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class ShareSiteScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * Kept so the list can be paused while the log-in screen runs and resumed afterwards, as when
     * another screen covers it.
     */
    private ActivityController<UIShareSiteActivity> controller;

    private UIShareSiteActivity screen;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(UIShareSiteActivity.class,
                new Intent(rule.app(), UIShareSiteActivity.class).putExtra("mode", 0)).setup();
        screen = controller.get();
    }

    private ShareSiteItemView row(ShareSite site) {
        String label = site.getLabel(screen);
        // Rows may only appear once the main looper has run, so the label is waited for; enclosing
        // then walks up from the label to the row view.
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(screen.getWindow().getDecorView(), label) != null);
        return UiTestSupport.enclosing(
                UiTestSupport.findViewWithText(screen.getWindow().getDecorView(), label), ShareSiteItemView.class);
    }

    private Intent tap(ShareSite site) {
        View row = row(site);
        // The message names the site when no row holds its label.
        assertNotNull("row for " + site, row);
        row.performClick();
        // Null when the tap started no activity.
        return Shadows.shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void passwordSiteIsLinkedThroughItsLogIn() {
        // The account must exist on the server before the log-in screen submits these credentials.
        rule.server().addShareSiteUser("ridewithgps.com", "rider@example.com", "secret1");
        Intent next = tap(ShareSite.RIDEWITHGPS);

        assertEquals(UIShareSiteBasicAuthLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ShareSite.RIDEWITHGPS, next.getSerializableExtra("shareSiteType"));

        // The list is paused before the log-in screen is built, as it would be when covered by
        // that screen.
        controller.pause();
        UIShareSiteBasicAuthLoginActivity login = Robolectric.buildActivity(UIShareSiteBasicAuthLoginActivity.class, next)
                .setup().get();
        ((EditText) login.findViewById(R.id.ui_ssbala_username)).setText("rider@example.com");
        ((EditText) login.findViewById(R.id.ui_ssbala_password)).setText("secret1");
        login.findViewById(R.id.ui_ssbala_login).performClick();
        UiTestSupport.await(login::isFinishing);
        // A successful link ends with the log-in screen finishing with RESULT_OK.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());

        controller.resume();
        // After resuming, the row's action icon must turn into the check drawable, identified by
        // the resource id the drawable was created from.
        UiTestSupport.await(() -> Shadows.shadowOf(((ImageView) row(ShareSite.RIDEWITHGPS)
                .findViewById(R.id.ui_ssi_action)).getDrawable()).getCreatedFromResId() == R.drawable.ic_check);
    }

    @Test
    public void oauthSiteOpensTheWebLogIn() {
        Intent next = tap(ShareSite.STRAVA);

        assertNotNull(next);
        assertEquals(com.ralrevio.support.share.ShareSiteOAuthLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void oauthLogInWithARefusedCodeEndsInFailure() throws Exception {
        Activity login = Robolectric.buildActivity(ShareSiteOAuthLoginActivity.class, new Intent(rule.app(),
                ShareSiteOAuthLoginActivity.class).putExtra("shareSiteType", ShareSite.TRAININGPEAKS2)).setup().get();
        WebView web = UiTestSupport.find(login.getWindow().getDecorView(), WebView.class);
        // The redirect carries the code the server gave out; replaceAll swaps only the code's
        // value, up to the next ampersand or the end, so for example code=abc&x=1 becomes
        // code=unknown&x=1 and every other parameter is left as the server sent it.
        String redirect = loginRedirect(web);
        // The site refuses a code that it never gave out
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect.replaceAll("code=[^&]*", "code=unknown"));
        UiTestSupport.await(login::isFinishing);
        // A refused code must end in RESULT_AUTH_FAILED, not in plain success.
        assertEquals(ShareSiteOAuthLoginActivity.RESULT_AUTH_FAILED, Shadows.shadowOf(login).getResultCode());
    }

    @Test
    public void sportTracksLogInTakesOnlyTheCodeOfItsOwnRequest() throws Exception {
        Activity first = Robolectric.buildActivity(ShareSiteOAuthLoginActivity.class, new Intent(rule.app(),
                ShareSiteOAuthLoginActivity.class).putExtra("shareSiteType", ShareSite.SPORTTRACKS)).setup().get();
        WebView firstWeb = UiTestSupport.find(first.getWindow().getDecorView(), WebView.class);
        // The redirect comes from the first screen's log-in page, so it answers the first screen's
        // request.
        String redirect = loginRedirect(firstWeb);
        // The user opened the log-in twice; the first one's answer reaches the second
        Activity second = Robolectric.buildActivity(ShareSiteOAuthLoginActivity.class, new Intent(rule.app(),
                ShareSiteOAuthLoginActivity.class).putExtra("shareSiteType", ShareSite.SPORTTRACKS)).setup().get();
        WebView secondWeb = UiTestSupport.find(second.getWindow().getDecorView(), WebView.class);
        // Handed to the second screen, whose own request it did not answer, the redirect must make
        // that screen fail.
        Shadows.shadowOf(secondWeb).getWebViewClient().shouldOverrideUrlLoading(secondWeb, redirect);
        UiTestSupport.await(second::isFinishing);
        assertEquals(ShareSiteOAuthLoginActivity.RESULT_AUTH_FAILED, Shadows.shadowOf(second).getResultCode());

        // The same redirect given to the first screen afterwards must still succeed, so the second
        // screen's failure leaves the first request able to complete.
        Shadows.shadowOf(firstWeb).getWebViewClient().shouldOverrideUrlLoading(firstWeb, redirect);
        UiTestSupport.await(first::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(first).getResultCode());
    }

    /** Where the site sends the browser back after the log-in page that the web view loaded. */
    private static String loginRedirect(WebView web) throws Exception {
        // The connection blocks, so it runs on a worker through onWorker while the main looper
        // keeps going.
        return UiTestSupport.onWorker(() -> {
            HttpURLConnection conn = (HttpURLConnection) HttpConnections.toServer(
                    new URL(Shadows.shadowOf(web).getLastLoadedUrl())).openConnection();
            // Redirects are not followed, so the server's own answer is kept and its Location
            // header, the redirect itself, can be read instead of the page it points to.
            conn.setInstanceFollowRedirects(false);
            return conn.getHeaderField("Location");
        });
    }
}
