/*
 * Runs a ride end to end against a local test server. The app service starts, the cloud client
 * signs in, live tracking is enabled, and a workout with one position is started through the
 * session manager. The test waits for the server to record a publish on the rider's channel, then
 * stops the workout. It checks the first message's user, state, position and the FIT data it
 * carries.
 */
package com.ralrevio.support.livetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import app.cloud.CloudUser;
import app.codec.GzipCodec;
import app.config2.StdCfgManager;
import app.fit.session.StdSessionManager;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.managers.StdAppService;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

/**
 * A ride recorded on the phone goes live: with live tracking on and the account signed in, the
 * app's live-track manager opens the session in the cloud and posts the ride's points to the
 * rider's Faye channel.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrackPublishTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the server once for the class; the rule below then gives each test access to the
        // server and the app.
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void aLiveRideIsPostedToTheRidersChannel() throws Exception {
        JSONObject user = rule.server().addUser("liv@example.com", "pw", "Liv", "Moe");
        // The channel path comes from the token the server issued to the new user, so it can only
        // be built after addUser.
        String channel = "/livetrack/" + user.getString("livetrack_token");
        Robolectric.buildService(StdAppService.class).create();
        // The callback asserts success; sign-in finishes later, so the next line waits for a
        // current user.
        new WahooCloudClient(rule.app()).authorizeForEnvironment("liv@example.com", "pw", 0, ok -> assertTrue(ok));
        UiTestSupport.await(() -> CloudUser.current() != null);
        StdCfgManager.getInstance().setLiveTrackingEnabled(true);

        StdSessionManager sessions = StdSessionManager.getInstance();
        sessions.startWorkout();
        // Latitude and longitude arrive as two separate samples; the published message must carry
        // both.
        sessions.onTypeSample(0, CruxDataType.LAT, System.currentTimeMillis(), 47.0);
        sessions.onTypeSample(0, CruxDataType.LON, System.currentTimeMillis(), 8.0);
        // Stopping only after a publish has been seen keeps the checked message the one sent while
        // the ride was in progress.
        UiTestSupport.await(() -> rule.server().getPublished(channel).length() > 0);
        sessions.stopWorkoutFull();

        JSONObject data = rule.server().getPublished(channel).getJSONObject(0).getJSONObject("data");
        assertEquals(user.getInt("id"), data.getInt("user_id"));
        assertEquals("in_progress", data.getString("workout_state"));
        assertEquals(47.0, data.getDouble("lat"), 1e-6);
        assertEquals(8.0, data.getDouble("lon"), 1e-6);
        // Each delta is the ride so far as a compressed FIT file
        byte[] delta = GzipCodec.decompress(Base64.decode(data.getJSONArray("fit").getString(0), Base64.NO_WRAP));
        // Bytes 8 to 11 of a FIT file header hold the ASCII text ".FIT", which confirms the delta
        // is a FIT file.
        assertEquals(".FIT", new String(delta, 8, 4, StandardCharsets.US_ASCII));
    }
}
