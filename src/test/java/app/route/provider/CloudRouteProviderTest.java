package app.route.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import app.cloud.CloudId;
import app.config2.FileManager;
import app.route.sync.ParseRoute;
import app.route.sync.RouteImpl;
import app.routes2.RouteFileType;
import app.routes2.RouteImportUtils;
import app.routes2.StdRouteManager;
import app.routes2.StdRouteSyncManager;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.support.managers.StdAppService;
import com.ralrevio.support.share.ShareSiteClient;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.UiTestSupport;
import server.ServerRule;

/**
 * The app's cloud routes: a route imported while an account is signed in goes up to the route
 * server, and the route sync brings it back to a phone that does not have it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRouteProviderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void importedRouteGoesUpAndComesBackWithTheSync() throws Exception {
        rule.server().addUser("dan@example.com", "pw", "Dan", "Ko");
        Robolectric.buildService(StdAppService.class).create();
        final AtomicReference<Boolean> loggedIn = new AtomicReference<>();
        new WahooCloudClient(rule.app()).authorizeForEnvironment("dan@example.com", "pw", 0, new ShareSiteClient.BooleanCallback() {
            @Override
            public void onResult(boolean ok) {
                loggedIn.set(ok);
            }
        });
        UiTestSupport.await(() -> CloudId.getCurrent() != null);

        // Imported as the import screen does: into the routes folder, and to the cloud as well
        byte[] gpx = ("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Lake loop</name><trkseg>"
                + "<trkpt lat=\"47.000\" lon=\"8.000\"><ele>400</ele></trkpt>"
                + "<trkpt lat=\"47.001\" lon=\"8.000\"><ele>410</ele></trkpt>"
                + "<trkpt lat=\"47.002\" lon=\"8.000\"><ele>405</ele></trkpt>"
                + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8);
        File file = FileManager.getInstance().getRouteFileForId(new CruxRouteId(10, "lake.gpx"));
        Files.write(file.toPath(), gpx);
        RouteImpl route = UiTestSupport.onWorker(() -> RouteImportUtils.importInternalRouteFile(rule.app(), file, RouteFileType.UNKNOWN, true));
        // The route takes the id that the cloud gave it
        CruxRouteId id = route.getCruxRouteId();
        assertNotNull(UiTestSupport.onWorker(() -> ParseRoute.findRemote(id)));

        // A phone without the route gets it from the sync
        UiTestSupport.onWorker(() -> {
            ParseRoute.deleteLocal(id);
            return null;
        });
        assertNull(UiTestSupport.onWorker(() -> ParseRoute.findLocal(id)));
        StdRouteSyncManager sync = StdRouteManager.getInstance().getRouteProviders();
        sync.syncAll();
        UiTestSupport.await(() -> !sync.isSyncing());

        assertNotNull(UiTestSupport.onWorker(() -> ParseRoute.findLocal(id)));
        assertArrayEquals(gpx, Files.readAllBytes(FileManager.getInstance().getRouteFileForId(id).toPath()));
        assertTrue(loggedIn.get());
    }
}
