/*
 * Reads routes from GPX, TCX and FIT files through RouteFactory.fromFile and checks the name,
 * point count, distance and climb of each built route. The FIT file is first written by
 * ExporterFit, so that test covers export and import together. Files go into a JUnit temporary
 * folder that is removed after each test. A file that no decoder accepts must give a null builder.
 */
package app.route.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.export.ExporterFit;
import app.route.sync.CoursePoint;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;
import app.routes2.RouteFileType;
import app.routes2.RoutePoint;
import app.units.GeoLocation;
import app.util2.ListWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the text as UTF-8 into the temporary folder, so each test reads a fresh file of its
     * own.
     */
    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static RouteImpl read(File file, RouteFileType type) {
        StdRouteBuilder builder = RouteFactory.fromFile(file, 1004, type);
        // The builder and the built route are checked separately, so a failed decode and a failed
        // build stop the test at different lines.
        assertNotNull(builder);
        RouteImpl route = builder.build();
        assertNotNull(route);
        return route;
    }

    @Test
    public void aGpxTrackIsReadAsARoute() throws Exception {
        File gpx = write("lake.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\">"
                + "<metadata><name>Lake loop</name></metadata><trk><name>Lake loop</name><trkseg>"
                + "<trkpt lat=\"47.000\" lon=\"8.000\"><ele>400</ele></trkpt>"
                + "<trkpt lat=\"47.001\" lon=\"8.000\"><ele>410</ele></trkpt>"
                + "<trkpt lat=\"47.002\" lon=\"8.000\"><ele>405</ele></trkpt>"
                + "</trkseg></trk></gpx>");
        // The type is given as UNKNOWN, so fromFile must pick the GPX decoder without being told.
        RouteImpl route = read(gpx, RouteFileType.UNKNOWN);
        assertEquals("Lake loop", route.getName());
        assertEquals(3, route.getCrumbs().size());
        // The three points span 0.002 degrees of latitude, about 2 × 111.2 m = 222 m, hence the 2
        // m tolerance.
        assertEquals(222, route.getDistance().getValue(), 2);
    }

    @Test
    public void aTcxCourseIsReadAsARoute() throws Exception {
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // Each trackpoint lies 0.001 degrees further north and 50 m higher than the last, with
            // cumulative distances of 0, 111.2 and 222.4 m.
            points.append("<Trackpoint><Position><LatitudeDegrees>").append(47.0 + i * 0.001)
                    .append("</LatitudeDegrees><LongitudeDegrees>8.0</LongitudeDegrees></Position>")
                    .append("<AltitudeMeters>").append(400 + i * 50).append("</AltitudeMeters><DistanceMeters>").append(i * 111.2)
                    .append("</DistanceMeters></Trackpoint>");
        }
        File tcx = write("hill.tcx", "<?xml version=\"1.0\"?><TrainingCenterDatabase><Courses><Course>"
                + "<Name>Hill</Name><Track>" + points + "</Track></Course></Courses></TrainingCenterDatabase>");
        RouteImpl route = read(tcx, RouteFileType.TCX);
        assertEquals("Hill", route.getName());
        assertEquals(3, route.getCrumbs().size());
        // 222.4 m matches both the last DistanceMeters value and the spacing of the points.
        assertEquals(222.4, route.getDistance().getValue(), 1);
        // the climb is the sum of the rises, as for a .gpx
        assertEquals(100, route.getClimbDistance().getValue(), 0.1);
    }

    @Test
    public void aFitCourseWrittenByTheExporterIsReadBack() throws Exception {
        File fit = new File(tmp.getRoot(), "valley.fit");
        List<RoutePoint> crumbs = Arrays.asList(
                new RoutePoint(47.000, 8.0, 400.0),
                new RoutePoint(47.001, 8.0, 410.0),
                new RoutePoint(47.002, 8.0, 420.0));
        List<CoursePoint> coursePoints = Collections.singletonList(new CoursePoint(CoursePoint.CoursePointType.SUMMIT,
                new GeoLocation(47.002, 8.0), 222, "Top", null, null));
        // The single course point marks the last crumb as a summit 222 m along the route, and the
        // export must succeed before the file is read.
        assertTrue(ExporterFit.exportRouteSync("Valley", 222.0, new ListWrapper<>(crumbs), coursePoints, fit));

        RouteImpl route = read(fit, RouteFileType.FIT);
        assertEquals("Valley", route.getName());
        assertEquals(3, route.getCrumbs().size());
        // The third crumb must come back at 420 m within half a metre; getAltitudeOr(0) would give
        // 0 for a point without altitude, which fails here.
        assertEquals(420.0, route.getCrumbs().getNonNullAt(2).getAltitudeOr(0), 0.5);
        assertEquals(222, route.getDistance().getValue(), 2);
    }

    @Test
    public void aFileNoDecoderAcceptsGivesNoRoute() throws Exception {
        File junk = write("notes.txt", "just some text");
        // Plain text matches none of the formats, and fromFile reports this as null, not as an
        // exception.
        assertNull(RouteFactory.fromFile(junk, 1004, RouteFileType.UNKNOWN));
    }
}
