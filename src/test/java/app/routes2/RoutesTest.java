package app.routes2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


import app.codec.ByteReader;
import app.config2.FileManager;
import app.route.RouteInfo;
import app.route.sync.ParseRoute;
import app.route.sync.RouteImpl;

import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.track.CruxWorkoutType;

import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    /**
     * A GPX file imported as the route import screen does it is listed with the stored routes,
     * its details are built for the details screen, and its id is what goes to the device.
     */
    @Test
    public void anImportedRouteIsListedShownAndSent() throws Exception {
        CruxRouteId id = new CruxRouteId(10, "lake.gpx");
        File file = FileManager.getInstance().getRouteFileForId(id);
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\">"
                + "<metadata><name>Lake loop</name></metadata><trk><name>Lake loop</name><trkseg>"
                + "<trkpt lat=\"47.000\" lon=\"8.000\"><ele>400</ele></trkpt>"
                + "<trkpt lat=\"47.001\" lon=\"8.000\"><ele>410</ele></trkpt>"
                + "<trkpt lat=\"47.002\" lon=\"8.000\"><ele>405</ele></trkpt>"
                + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        RouteImpl imported = Executors.newSingleThreadExecutor().submit(() -> RouteImportUtils.importInternalRouteFile(
                RuntimeEnvironment.getApplication(), file, RouteFileType.UNKNOWN, false)).get();
        assertNotNull(imported);
        assertEquals(id, imported.getCruxRouteId());

        AtomicReference<List<ParseRoute>> listed = new AtomicReference<>();
        ParseRoute.queryAllLocal(listed::set);
        UiTestSupport.await(() -> listed.get() != null);
        assertEquals(1, listed.get().size());
        assertEquals("Lake loop", listed.get().get(0).getName());

        // The details screen's map builds the stored route as the map's object manager does
        RouteImpl shown = Executors.newSingleThreadExecutor().submit(
                () -> BuildRouteTask.buildRoute(ParseRoute.findLocal(id), false, null).getRoute()).get();
        assertNotNull(shown);
        assertEquals("Lake loop", shown.getName());
        assertEquals(3, shown.getCrumbs().size());
        assertEquals(222, shown.getDistanceMeters(), 2);

        // What the config processor hands to the BLE layer to have the device load the route
        RouteInfo send = new RouteInfo(1, id, 0);
        assertEquals(send, RouteInfo.decode(new ByteReader(send.encode())));
    }

    /** A run route from a share site is stored as a run, and reads back as one from the stored routes. */
    @Test
    public void aStoredRunRouteReadsBackAsARun() throws Exception {
        CruxRouteId id = new CruxRouteId(8, "7");
        File file = FileManager.getInstance().getRouteFileForId(id);
        Files.write(file.toPath(), ("{\"id\":7,\"name\":\"Park run\",\"type\":2,\"sub_type\":1,"
                + "\"map\":{\"summary_polyline\":\"_p~iF~ps|U_ulLnnqC\"}}").getBytes(StandardCharsets.UTF_8));
        RouteImpl imported = Executors.newSingleThreadExecutor().submit(() -> RouteImportUtils.importInternalRouteFile(
                RuntimeEnvironment.getApplication(), file, RouteFileType.STRAVA_JSON, false)).get();
        assertEquals(CruxWorkoutType.RUNNING, imported.getAscent());

        try {
            assertEquals(CruxWorkoutType.RUNNING, (int) Executors.newSingleThreadExecutor().submit(
                    () -> ParseRoute.findLocal(id).getAscent()).get());
        } finally {
            Executors.newSingleThreadExecutor().submit(() -> ParseRoute.deleteLocal(id)).get();
        }
    }
}
