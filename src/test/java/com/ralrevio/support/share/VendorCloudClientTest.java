/*
 * Tests logging in to the vendor cloud through WahooCloudClient, using a user added on the test
 * server. logIn blocks until the client's callback answers. Afterwards a fresh client reports
 * being logged in, and the stored CloudId carries the server's id and token, so the login outlives
 * the client object that made it.
 */
package com.ralrevio.support.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import app.cloud.CloudId;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class VendorCloudClientTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    private Boolean logIn(String email, String password) throws InterruptedException {
        // The callback's boolean is held in an AtomicReference so that null can mean no answer
        // yet, which the await polls for.
        final AtomicReference<Boolean> result = new AtomicReference<>();
        new WahooCloudClient(rule.app()).authorizeForEnvironment(email, password, 0, new ShareSiteClient.BooleanCallback() {
            @Override
            public void onResult(boolean ok) {
                result.set(ok);
            }
        });
        UiTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void logInKeepsTheCloudAccount() throws Exception {
        JSONObject user = rule.server().addUser("ann@example.com", "secret", "Ann", "Lee");

        assertTrue(logIn("ann@example.com", "secret"));

        // A new client instance still reports being logged in, which shows the login state is
        // stored rather than kept on the first client.
        WahooCloudClient client = new WahooCloudClient(rule.app());
        assertTrue(client.isLoggedIn());
        CloudId cloudId = new ShareSiteDataStore(rule.app()).getCloudId();
        assertNotNull(cloudId);
        assertEquals(user.getInt("id"), cloudId.getServerId());
        assertEquals(user.getString("token"), cloudId.getToken());

        // Calling deauthorize on this client ends the stored login, so isLoggedIn turns false.
        client.deauthorize();
        assertFalse(client.isLoggedIn());
    }
}
