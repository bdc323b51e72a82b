/*
 * Loads a GPX file or stream into a caller-supplied StdRouteBuilder and reports success as a
 * boolean. fromFile opens the file and hands it to fromStream, which parses it, closes the stream
 * and uses only the first track. That track's first point sets the start location, and every point
 * of every segment becomes a crumb. The parsed course points, and the name when present, are
 * copied into the builder.
 */
package app.route.io;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;
import app.units.Distance;
import app.units.GeoLocation;
import app.routes2.RoutePoint;
import app.route.sync.StdRouteBuilder;
import route.builder.gpx.GpxParser;
import route.builder.gpx.GpxRoute;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Factory to create GPX routes.
 */
public class GpxFactory {

    private static final PrefixLogger LOG = new PrefixLogger("GPXFactory");

    /**
     * Returns false when the file cannot be opened. Otherwise the opened stream goes to
     * fromStream, which closes it.
     */
    public static boolean fromFile(@NonNull File file, @NonNull StdRouteBuilder routeBuilder) {
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            LOG.error("fromFile FileNotFoundException", e);
            e.printStackTrace();
        }

        if (inputStream == null) {
            return false;
        } else {
            return fromStream(inputStream, routeBuilder);
        }
    }

    /**
     * The stream is closed in the finally block whether or not parsing succeeds, so callers must
     * not use it afterwards. Parse errors are only logged, which leaves gpx null and the result
     * false.
     */
    public static boolean fromStream(@NonNull InputStream inputStream, @NonNull StdRouteBuilder routeBuilder) {
        GpxRoute gpx = null;

        try {
            LOG.verbose("fromStream parsing GPX file");
            gpx = GpxParser.parse(inputStream);
        } catch (IOException e) {
            LOG.error("fromStream IOException", e);
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            LOG.error("fromStream XmlPullParserException", e);
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                LOG.error("fromStream IOException (close)", e);
                e.printStackTrace();
            }
        }

        if (gpx == null) {
            return false;
        }

        List<GpxRoute.GpxTrack> tracks = gpx.getTracks();
        if (tracks.isEmpty()) {
            LOG.error("load FAILED no tracks");
            return false;
        }

        // Further tracks are ignored. The start location is set only when this track's first
        // segment has at least one point.
        GpxRoute.GpxTrack track = tracks.get(0);
        List<GpxRoute.GpxSegment> segments = track.getSegments();
        if (!segments.isEmpty()) {
            List<GpxRoute.GpxTrackPoint> points = segments.get(0).getPoints();
            if (!points.isEmpty()) {
                GeoLocation startLocation = toLatLng(points.get(0));
                routeBuilder.setStartLocation(startLocation);
            }
        }

        List<RoutePoint> crumbs = new ArrayList<>();
        // Sums only the rises in elevation between consecutive points that both have an elevation,
        // and that sum is what setTrackDistance receives: elevations 100, 105, 102 and 110 give 5
        // + 8 = 13 m. A point without elevation clears lastEle, so the rise to the following point
        // is skipped. lastEle also carries across segment boundaries.
        double rideingDistM = 0;
        Double lastEle = null;
        for (GpxRoute.GpxSegment segment : track.getSegments()) {
            for (GpxRoute.GpxTrackPoint point : segment.getPoints()) {
                GeoLocation ll = toLatLng(point);

                boolean hasElevation = point.getElevation() != null;
                crumbs.add(new RoutePoint(ll, hasElevation));

                Double ele = point.getElevation();
                if (ele != null && lastEle != null) {
                    double deltaElevM = ele - lastEle;
                    if (deltaElevM > 0) {
                        rideingDistM += deltaElevM;
                    }
                }
                lastEle = ele;
            }
        }
        routeBuilder.setTrackDistance(Distance.ofMeters(rideingDistM));
        routeBuilder.setCrumbs(crumbs, true);

        routeBuilder.setCoursePoints(gpx.getCoursePoints(), true);

        String name = gpx.getName();
        // A non-null GPX name becomes the route id. Otherwise the builder's id is left untouched.
        if (name != null) {
            routeBuilder.setRouteId(name);
        }
        return true;
    }

    /**
     * A missing elevation is filled as 0 m here, so only the hasElevation value passed to
     * RoutePoint separates a real 0 m from a missing one.
     */
    private static GeoLocation toLatLng(@NonNull GpxRoute.GpxTrackPoint point) {
        double elevationM = 0;
        if (point.getElevation() != null) {
            elevationM = point.getElevation();
        }
        return new GeoLocation(point.getLatitude(), point.getLongitude(), elevationM);
    }

}
