/*
 * Runs a route through the cloud and back against a local test server: a user is created on the
 * server, a one-point GPX track is written to a temporary file and uploaded with the route's
 * fields, then the route list is fetched and the file downloaded into a second directory. The
 * server is started once for the class and the rule gives each test its handle to it. Each network
 * step either reports through a listener that the test polls, or runs on a worker through
 * UiTestSupport.onWorker, which hands its value back to the test thread.
 */
package app.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.http.NetResult;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

@RunWith(RobolectricTestRunner.class)
public class CloudRouteSyncTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Static and run once before any test, so every test's rule finds the server already
        // running.
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void routeGoesUpWithItsFileAndComesBackDown() throws Exception {
        JSONObject user = rule.server().addUser("dan@example.com", "pw", "Dan", "Ko");
        // The route is tied to the server's new user by the user's id and token taken from the
        // addUser reply.
        CloudId cloudId = new CloudId(user.getInt("id"), user.getString("token"), Endpoints.PRODUCTION);
        byte[] gpx = "<gpx><trk><trkseg><trkpt lat=\"51.5\" lon=\"-0.1\"/></trkseg></trk></gpx>".getBytes(StandardCharsets.UTF_8);
        File gpxFile = new File(Files.createTempDirectory("routes").toFile(), "loop.gpx");
        Files.write(gpxFile.toPath(), gpx);

        CloudRoute route = new CloudRoute(cloudId);
        route.putValue("name", "River loop");
        route.putValue("provider_type", 3);
        route.putValue("provider_id", "loop-1");
        route.putValue("distance", 12500.0);
        // The listener fires on another thread, so both results go through atomic references;
        // created is set before done, so once the await sees done it can read created too.
        final AtomicReference<NetResult> done = new AtomicReference<>();
        final AtomicReference<CloudRoute> created = new AtomicReference<>();
        route.uploadAsync(gpxFile, new CloudJsonObject.CloudObjectListener<CloudRoute>() {
            @Override
            public void onSuccess(NetResult result, CloudRoute object) {
                created.set(object);
                done.set(result);
            }
        });
        UiTestSupport.await(() -> done.get() != null);
        assertTrue(done.get().isSuccessful());
        assertTrue(created.get().getId() > 0);

        // The fetch runs on a worker and only its returned list comes back; exactly one route is
        // expected for this new user.
        List<CloudRoute> routes = UiTestSupport.onWorker(() -> CloudRoute.fetchAll(cloudId, 0));
        assertEquals(1, routes.size());
        CloudRoute pulled = routes.get(0);
        assertEquals(created.get().getId(), pulled.getId());
        assertEquals("River loop", pulled.getName());
        assertEquals(12500.0, pulled.getDistance(), 0.0);
        assertNotNull(pulled.getFileUrl());

        File downloads = Files.createTempDirectory("downloads").toFile();
        NetResult download = UiTestSupport.onWorker(() -> pulled.downloadFile(downloads));
        assertTrue(download.isSuccessful());
        // The bytes found at the route's file location under the download directory must equal the
        // GPX that was uploaded, byte for byte.
        assertArrayEquals(gpx, Files.readAllBytes(pulled.getRouteFile(downloads).toPath()));
    }
}
