package com.ralrevio.support.ui.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.cloud.CloudId;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

/**
 * The log-in as the app does it from its start: the cloud screen starts the app's managers, and
 * the cloud manager takes the account that the screen signs in. Alone in its class, so that the
 * app is fresh (the managers keep the first test's app for the whole JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudLogInFromStartTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void logInSignsTheAccountInAndCloses() {
        rule.server().addUser("eve@example.com", "open sesame", "Eve", "Park");
        UICloudActivity screen = UiTestSupport.launch(UICloudActivity.class,
                new Intent(rule.app(), UICloudActivity.class).putExtra("launch_log_in", true));

        ((EditText) screen.findViewById(R.id.ui_clif_email)).setText("eve@example.com");
        ((EditText) screen.findViewById(R.id.ui_clif_password)).setText("open sesame");
        screen.findViewById(R.id.ui_clif_login).performClick();

        UiTestSupport.await(screen::isFinishing);
        assertEquals(UICloudActivity.RESULT_DONE, Shadows.shadowOf(screen).getResultCode());
        assertTrue(new WahooCloudClient(rule.app()).isLoggedIn());
        UiTestSupport.await(() -> CloudId.getCurrent() != null);
        assertEquals(new ShareSiteDataStore(rule.app()).getCloudId(), CloudId.getCurrent());
    }
}
