/*
 * Drives the cloud log-in screen against the test server. Before each test an account is added on
 * the server and the screen is launched with its log-in extra set. Each test then fills in the
 * e-mail and password and taps log in through logIn. A wrong password must show the screen's
 * incorrect-credentials text while the screen stays open and the client stays signed out. A
 * malformed e-mail must be refused with the invalid-e-mail text.
 */
package com.ralrevio.support.ui.cloud;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class CloudLogInScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    private UICloudActivity screen;

    @Before
    public void openLogIn() {
        rule.server().addUser("eve@example.com", "open sesame", "Eve", "Park");
        Intent intent = new Intent(rule.app(), UICloudActivity.class).putExtra("launch_log_in", true);
        screen = UiTestSupport.launch(UICloudActivity.class, intent);
    }

    private void logIn(String email, String password) {
        ((EditText) screen.findViewById(R.id.ui_clif_email)).setText(email);
        ((EditText) screen.findViewById(R.id.ui_clif_password)).setText(password);
        screen.findViewById(R.id.ui_clif_login).performClick();
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() {
        logIn("eve@example.com", "wrong");

        String incorrect = screen.getString(R.string.Email_or_Password_is_incorrect);
        // The expected text is read from the screen's own resources, so the check follows the
        // app's wording; await runs the main looper so the request's reply can reach the screen.
        UiTestSupport.await(() -> UiTestSupport.showsText(screen, incorrect));
        assertFalse(screen.isFinishing());
        assertFalse(new WahooCloudClient(rule.app()).isLoggedIn());
    }

    @Test
    public void invalidEmailIsRefusedBeforeAnyRequest() {
        logIn("not-an-email", "whatever");

        // Checked right after the tap, before await has run the main looper at all, so the screen
        // must not have closed on the spot.
        assertFalse(screen.isFinishing());
        UiTestSupport.await(() -> UiTestSupport.showsText(screen, screen.getString(R.string.Email_is_invalid)));
    }
}
