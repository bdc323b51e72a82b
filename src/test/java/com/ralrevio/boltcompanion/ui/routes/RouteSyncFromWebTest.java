package com.ralrevio.boltcompanion.ui.routes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import app.cloud.Endpoints;
import app.http.HttpConnections;
import app.routes2.StdRouteSyncManager;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.cloud.UICloudActivity;
import com.ralrevio.support.view.StdFloatingMenuButton;
import server.ServerRule;

/**
 * The route list's "Sync from web" against the replacement server, from the app's start. Alone in
 * its class, so that the app is fresh (the managers keep the first test's app for the whole JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSyncFromWebTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    /** What the web site does with the user's routes: it puts them on the cloud's Parse server. */
    private static JSONObject post(String path, String type, byte[] body) throws Exception {
        URL url = new URL(Endpoints.baseUrl(Endpoints.PRODUCTION) + "parse/" + path);
        HttpURLConnection conn = (HttpURLConnection) HttpConnections.toServer(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", type);
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body);
        }
        assertEquals(201, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A route that the user made on the web comes down when "Sync from web" is tapped in the route list. */
    @Test
    public void syncFromWebBringsDownARouteMadeOnTheWeb() throws Exception {
        BCMainActivity home = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        AtomicInteger cloudSyncs = new AtomicInteger();
        new StdRouteSyncManager.SyncBroadcastReceiver() {
            @Override
            protected void onProviderSyncComplete(int providerType) {
                if (providerType == 10) cloudSyncs.incrementAndGet();
            }
        }.attach(home);
        JSONObject user = rule.server().addUser("wes@example.com", "pw", "Wes", "Bo");
        UICloudActivity logIn = UiTestSupport.launch(UICloudActivity.class,
                new Intent(rule.app(), UICloudActivity.class).putExtra("launch_log_in", true));
        ((EditText) logIn.findViewById(R.id.ui_clif_email)).setText("wes@example.com");
        ((EditText) logIn.findViewById(R.id.ui_clif_password)).setText("pw");
        logIn.findViewById(R.id.ui_clif_login).performClick();
        // Signing in syncs the cloud's routes once; the route is made on the web after that
        UiTestSupport.await(() -> cloudSyncs.get() > 0);

        String gpx = "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Web loop</name><trkseg>"
                + "<trkpt lat=\"51.500\" lon=\"-0.100\"/><trkpt lat=\"51.510\" lon=\"-0.100\"/></trkseg></trk></gpx>";
        JSONObject file = UiTestSupport.onWorker(() -> post("files/loop.gpx", "application/gpx+xml", gpx.getBytes(StandardCharsets.UTF_8)));
        JSONObject route = new JSONObject().put("user_id", user.getInt("id")).put("provider", "WAHOO")
                .put("name", "Web loop").put("distance", 1112.0).put("file_type", "gpx")
                .put("file_data", new JSONObject().put("__type", "File").put("name", file.getString("name")).put("url", file.getString("url")));
        UiTestSupport.onWorker(() -> post("classes/RoutesV3", "application/json", route.toString().getBytes(StandardCharsets.UTF_8)));

        BCRouteListActivity.launch(home);
        BCRouteListActivity list = UiTestSupport.launch(BCRouteListActivity.class, shadowOf(home).getNextStartedActivity());
        StdFloatingMenuButton menu = list.findViewById(R.id.slf_menu_launcher);
        menu.findViewById(R.id.sfml2_button).performClick();
        ((View) UiTestSupport.findViewWithText(menu, list.getString(R.string.routes_Sync_from_web)).getParent()).performClick();
        UiTestSupport.await(() -> UiTestSupport.showsText(list, "Web loop"));
    }
}
