package com.ralrevio.support.livetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.cloud.Endpoints;
import app.support.FayeClient;
import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class LiveTrackPublishTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void trackPointReachesTheLiveTrackChannel() throws Exception {
        File delta = new File(Files.createTempDirectory("deltas").toFile(), "ELEMNT-7-1.fit");
        Files.write(delta.toPath(), new byte[]{14, 16, 42});
        JSONObject point = LiveTrackPubSubManager.createPublishJson(12, null, new File[]{delta}, null);

        FayeClient client = new FayeClient(Endpoints.socketUrl(Endpoints.PRODUCTION));
        client.connect();
        ServerRule.await(client::isConnected);
        assertTrue(client.publish("/livetrack/rider-token", point));
        ServerRule.await(() -> rule.server().getPublished("/livetrack/rider-token").length() == 1);

        JSONObject data = rule.server().getPublished("/livetrack/rider-token").getJSONObject(0).getJSONObject("data");
        assertEquals(12, data.getInt("user_id"));
        JSONArray fits = data.getJSONArray("fit");
        assertEquals(1, fits.length());
        assertTrue(Base64.decode(fits.getString(0), Base64.NO_WRAP).length > 0);

        client.release();
        ServerRule.await(() -> client.getStatus() == FayeClient.ConnectionStatus.DISCONNECTED);
        assertEquals(false, client.publish("/livetrack/rider-token", point));
    }
}
