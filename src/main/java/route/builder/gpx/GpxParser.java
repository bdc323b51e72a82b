/*
 * Reads a GPX XML stream into a GpxRoute using Android's pull parser. parse positions the parser
 * on the root element, and readGpx walks its children: it hands trk to readTrack, rte to
 * readRoute, wpt to readWaypointElement and metadata to readMetadata, and skips anything else with
 * skipElement. Each reader is entered with the parser on its element's start tag and returns with
 * it on the matching end tag, which is what lets the caller's loop resume with next(). Tracks and
 * routes both become GpxTrack values, and waypoints become CoursePoint values.
 */
package route.builder.gpx;

import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.route.sync.CoursePoint;
import route.builder.gpx.GpxRoute.GpxSegment;
import route.builder.gpx.GpxRoute.GpxTrack;
import route.builder.gpx.GpxRoute.GpxTrackPoint;
import app.units.GeoLocation;
import app.util2.TypeConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GpxParser {

    @NonNull
    private final static PrefixLogger log = new PrefixLogger("GpxParser");

    /**
     * A null namespace in require matches the element whatever its namespace.
     */
    private static final String namespace = null;

    @NonNull
    public static GpxRoute parse(@NonNull InputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw tag name, so prefixed tags do
            // not match the plain names in the switches.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(in, null);
            // Moves past the prolog and whitespace to the root start tag, which readGpx then
            // requires to be gpx.
            parser.nextTag();
            return readGpx(parser);
        } finally {
            in.close();
        }
    }

    // ===========================================================================
    // Private
    // ===========================================================================

    @Nullable
    private static CoursePoint readWaypoint(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        // Start tag <wpt>
        // Store any attributes
        String latStr   = parser.getAttributeValue(null, "lat");
        // Attributes can only be read while the parser sits on the start tag, so they are captured
        // before the loop advances.
        String lonStr   = parser.getAttributeValue(null, "lon");

        String         title = "";
        // Default type used when the waypoint has no name child.
        CoursePoint.CoursePointType      type  = CoursePoint.parseType("other");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String wptName = parser.getName();

            switch (wptName) {
                // The name child's text is parsed as the point type, and the desc child's text
                // becomes the title.
                case "name" :
                    String typeStr = readText(parser, wptName);
                    if (typeStr != null ) {
                        type = CoursePoint.parseType(typeStr);
                    }
                    break;
                case "desc" :
                    title = readText(parser, wptName);
                    break;
                default     :
                    log.verbose("readRoute ignoring rte", wptName);
                    skipElement(parser);
            }
        }

        // latStr and lonStr should be present - it's also possible to have an "ele" tag
        if ((latStr != null) && (lonStr != null)) {
            // A value that does not parse yields null, and the waypoint is then rejected below.
            Double lat = TypeConverter.parseDouble(latStr);
            Double lon = TypeConverter.parseDouble(lonStr);
            if (lat != null && lon != null) {
                GeoLocation location = new GeoLocation(lat, lon);
                // The distance starts at 0; only the type, location and title come from the file.
                return new CoursePoint(type, location, 0, title, null, null);
            } else {
                log.error("readWptPoint invalid lat/lon", "latStr=" + latStr, "lonStr=" + lonStr);
            }
        } else {
            log.error("readWptPoint no lat/lon", "latStr=" + latStr, "lonStr=" + lonStr);
        }

        // Null when the lat or lon attribute is missing or does not parse.
        return null;
    }

    @NonNull
    private static GpxRoute readGpx(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        String mainTitle = null;
        List<GpxTrack> tracks = new ArrayList<>();
        List<CoursePoint>    coursePoints = new ArrayList<>();

        // Throws unless the parser is on a gpx start tag.
        parser.require(XmlPullParser.START_TAG, namespace, "gpx");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            log.verbose("readGpx", name);
            // Starts by looking for the rte/trk tag
            switch (name) {
                case "trk" :
                    tracks.add(readTrack(parser));
                    break;
                case "rte" :
                    tracks.add(readRoute(parser));
                    break;
                case "wpt" :
                    CoursePoint coursePoint = readWaypointElement(parser);
                    coursePoints.add(coursePoint);
                    break;
                case "metadata":
                    mainTitle = readMetadata(parser);
                    break;
                default :
                    skipElement(parser);
                    break;
            }
        }

        // The first non-empty track name replaces the metadata name. Example: metadata name "A"
        // with track names "" and "B" gives "B".
        for (GpxTrack track : tracks) {
            String t = track.getName();
            if (!t.isEmpty()) {
                mainTitle = t;
                break;
            }
        }
        log.verbose("readGpx", mainTitle, tracks.size(), "tracks", coursePoints.size(), "coursePoints");

        // The name is null when neither metadata nor any track supplies one.
        return new GpxRoute(mainTitle, tracks, coursePoints);
    }

    @Nullable
    private static String readMetadata(@NonNull XmlPullParser parser)  throws IOException, XmlPullParserException {
        String title = null;
        parser.require(XmlPullParser.START_TAG, namespace, "metadata");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String mdName = parser.getName();
            // Only the name child is read; every other metadata child is skipped whole.
            if (mdName.equals("name")) {
                title = readText(parser, mdName);
            } else {
                skipElement(parser);
            }
        }
        return title;
    }

    /**
     * Shared by trkpt and rtept: it reads the lat and lon attributes and any ele child. It returns
     * null when lat or lon is missing or unparsable, with an error logged only for the missing
     * case.
     */
    @Nullable
    private static GpxTrackPoint readTrackPoint(@NonNull XmlPullParser p) throws XmlPullParserException, IOException {
        // Start tag <trkpt>
        // Store any attributes
        String latStr = p.getAttributeValue(null, "lat");
        String lonStr = p.getAttributeValue(null, "lon");
        // Holds the parsed elevation; it stays null when there is no ele child, when the ele is
        // empty or when the ele does not parse.
        Double eleStr = null;

        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = p.getName();

            switch (name) {
                case "ele":
                    String mele = readText(p, name);
                    if (mele == null || mele.length() == 0) {
                        // An empty elevation clears any earlier value
                        eleStr = null;
                        break;
                    }
                    // If a point has several ele children, the last one decides the value.
                    eleStr = TypeConverter.parseDouble(mele);
                    break;
                default:
                    log.verbose("trkpt - " + name);
                    skipElement(p);
                    break;
            }
        }

        // latStr and lonStr should be present - it's also possible to have an "ele" tag
        if (latStr != null && lonStr != null) {
            // A parse failure here falls through to the final return null without logging.
            Double lat = TypeConverter.parseDouble(latStr);
            Double lon = TypeConverter.parseDouble(lonStr);
            if (lat != null && lon != null) {
                return new GpxTrackPoint(lat, lon, eleStr);
            }
        } else {
            log.error("readTrackPoint Invalid lat/lon value", "lat", latStr, "lon", lonStr);
            return null;
        }
        return null;
    }

    /**
     * Turns an rte element into a GpxTrack with a single segment holding its points in file order;
     * rtept elements that fail to parse are dropped.
     */
    @NonNull
    private static GpxTrack readRoute(@NonNull XmlPullParser p) throws XmlPullParserException, IOException {
        ArrayList<GpxTrackPoint> points = new ArrayList<>();

        String routeName = "";

        p.require(XmlPullParser.START_TAG, namespace, "rte");
        while (p.next() != XmlPullParser.END_TAG) {
            if (p.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = p.getName();
            switch (name) {
                case "rtept":
                    GpxTrackPoint point = readRoutePoint(p);
                    if (point != null) {
                        points.add(point);
                    }
                    break;
                case "name":
                    String mname = readText(p, name);
                    if (mname != null) {
                        routeName = mname;
                    }
                    break;
                case "number":
                    // The route number is read but not used
                    readText(p, name);
                    break;
                default:
                    log.verbose("readRoute ignoring rte", name);
                    skipElement(p);
                    break;
            }

        }

        // Routes have no segments of their own, so all points go into one segment.
        GpxSegment[] segments = new GpxSegment[]{new GpxSegment(points)};
        return new GpxTrack(routeName, new ArrayList<>(Arrays.asList(segments)));
    }

    /**
     * Checks that the parser is on an rtept start tag, then reads it with the same code as track
     * points.
     */
    @Nullable
    private static GpxTrackPoint readRoutePoint(@NonNull XmlPullParser parser)
            throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "rtept");
        return readTrackPoint(parser);
    }

    /**
     * Returns the element's text, or "" when the element is empty, and always leaves the parser on
     * the element's end tag. An element that contains a child element instead of text makes the
     * final require throw.
     */
    @Nullable
    private static String readText(@NonNull XmlPullParser parser, @NonNull String tag) throws IOException, XmlPullParserException {
        String result = "";
        parser.require(XmlPullParser.START_TAG, namespace, tag);
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // Steps from the text to the end tag; nextTag throws if a start tag follows the text.
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, namespace, tag);
        return result;
    }

    /**
     * Collects every trkseg in file order; if there are several name children, the last one wins.
     */
    private static GpxTrack readTrack(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
        List<GpxSegment> segments = new ArrayList<>();
        String trackName = "";
        parser.require(XmlPullParser.START_TAG, namespace, "trk");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                case "trkseg" :
                    segments.add(readTrackSegment(parser));
                    break;
                case "name" :
                    String mname= readText(parser, name);
                    if (mname != null) {
                        trackName = mname;
                    }
                    break;
                default       :
                    log.verbose("trk - " + name);
                    skipElement(parser);
            }

        }
        return new GpxTrack(trackName, segments);
    }

    /**
     * Checks that the parser is on a trkpt start tag before the shared point reader runs.
     */
    @Nullable
    private static GpxTrackPoint readTrackPointElement(@NonNull XmlPullParser parser)
            throws XmlPullParserException,IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "trkpt");
        return readTrackPoint(parser);
    }

    /**
     * Builds one segment from its trkpt children in file order, dropping points that return null
     * and skipping other children.
     */
    private static GpxSegment readTrackSegment(@NonNull XmlPullParser parser)
            throws XmlPullParserException,IOException {

        ArrayList<GpxTrackPoint> points = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, namespace, "trkseg");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals("trkpt")) {
                GpxTrackPoint point = readTrackPointElement(parser);
                if (point != null) {
                    points.add(point);
                }
            } else {
                log.verbose("trkseg - " + name);
                skipElement(parser);
            }
        }

        return new GpxSegment(points);
    }

    /**
     * Checks that the parser is on a wpt start tag before the waypoint is read.
     */
    @Nullable
    private static CoursePoint readWaypointElement(@NonNull XmlPullParser parser)
            throws XmlPullParserException,IOException {
        parser.require(XmlPullParser.START_TAG, namespace, "wpt");
        return readWaypoint(parser);
    }

    /**
     * Consumes the current element and all its children by counting depth. For <a><b/></a>: the
     * start of a gives depth 1, the start of b gives 2, the end of b gives 1 and the end of a
     * gives 0, which leaves the parser on a's end tag.
     */
    private static void skipElement(@NonNull XmlPullParser parser)
            throws XmlPullParserException,IOException {
        // Must be called on a start tag, otherwise the depth count would not pair with the right
        // end tag.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
