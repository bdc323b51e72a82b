/*
 * Reads a TCX course document from a file or stream into a StdRouteBuilder with an XmlPullParser.
 * loadStream creates a single-use TcxParser. Its parse() descends TrainingCenterDatabase, then
 * Courses, then Course, turning Trackpoint elements into RoutePoints and CoursePoint elements into
 * CoursePoints. When the walk finishes, it hands the results to the builder. Elements it does not
 * recognise are skipped whole. Any XML or I/O error makes the load return false, and the stream is
 * closed either way.
 */
package app.route.io;

import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import app.log.PrefixLogger;
import app.route.sync.CoursePoint;
import app.route.sync.CoursePoint.CoursePointType;
import app.route.sync.StdRouteBuilder;
import app.routes2.RoutePoint;
import app.units.Distance;
import app.units.GeoLocation;
import app.util2.TypeConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TcxFactory {

    /**
     * Holds the parsing state for one stream: the pull parser, the target builder, the collected
     * points and course points, and the climb totals. parse() closes the stream, so each instance
     * is used once.
     */
    private static class TcxParser {
        @NonNull private final InputStream stream;
        @NonNull private final List<RoutePoint> points = new ArrayList<>();
        @NonNull private final List<CoursePoint> coursePoints = new ArrayList<>();

        @NonNull
        final XmlPullParser parser = Xml.newPullParser();
        @NonNull
        final StdRouteBuilder course;
        /**
         * Set once any trackpoint lacks DistanceMeters, and never cleared. It is passed to
         * setCrumbs so that a single missing distance affects the whole track.
         */
        boolean noDistance;
        // The rises of the track, as a .gpx sums them, and the last altitude read
        double climbM;
        /**
         * Null until a point with an altitude is read. It becomes null again after any point
         * without one, so the next rise is not counted across the gap.
         */
        @Nullable Double lastAlt;

        private TcxParser(@NonNull InputStream stream, @NonNull StdRouteBuilder course) {
            this.stream = stream;
            this.course = course;
        }

        /**
         * Returns true only if the whole document parses. On failure, setCrumbs and the later
         * calls are skipped, though a Course Name may already have set the route id. The finally
         * block closes the stream in every case.
         */
        private boolean parse() {
            try {
                // With namespaces off, getName returns the tag names as written. The require
                // calls, which pass a null namespace, then match whatever xmlns the document
                // declares.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // Passing a null encoding lets the parser work out the encoding from the document
                // itself.
                parser.setInput(stream, null);
                // Moves to the root start tag, which parseTcx then requires to be
                // TrainingCenterDatabase.
                parser.nextTag();
                parseTcx();
                course.setCrumbs(points, noDistance);
                course.setTrackDistance(Distance.ofMeters(climbM));
                course.setCoursePoints(coursePoints, true);
                return true;
            } catch (XmlPullParserException e) {
                log.error("parse", e);
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                log.error("parse, e");
                e.printStackTrace();
                return false;
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    log.error("parse (close)", e);
                    e.printStackTrace();
                }
            }
        }

        /**
         * Clears the course points, so with several Course elements only the last one's points
         * survive. A Name child sets the builder's route id.
         */
        private void parseCourse() throws XmlPullParserException, IOException {
            log.verbose("parseCourse");
            coursePoints.clear();
            parser.require(XmlPullParser.START_TAG, null, "Course");

            // Each child handler consumes its element up to that element's own END_TAG. The first
            // END_TAG this loop meets is therefore the Course closing tag. The same pattern is
            // used in every parse and read loop below.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                final String name = parser.getName();
                if (name.equals("Name")) {
                    log.verbose("parseCourse read Name");
                    course.setRouteId(readText(parser, name));
                } else if (name.equals("Track")) {
                     parseTrack();
                } else if (name.equals("CoursePoint")) {
                    final CoursePoint coursePoint = readCoursePoint(parser);
                    if (coursePoint != null) {
                        coursePoints.add(coursePoint);
                    }
                } else {
                    log.verbose("parseCourse skip", name);
                    skipElement(parser);
                }
            }
        }

        /**
         * Walks the children of Courses, handing each Course to parseCourse and skipping anything
         * else.
         */
        private void parseCourses() throws XmlPullParserException, IOException {
            log.verbose("parseCourses");
            parser.require(XmlPullParser.START_TAG, null, "Courses");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("Course")) {
                    parseCourse();
                } else {
                    log.verbose("parseCourses skip", name);
                    skipElement(parser);
                }
            }
        }

        /**
         * Requires the root to be TrainingCenterDatabase and descends only into Courses.
         */
        private void parseTcx() throws XmlPullParserException, IOException {
            log.verbose("parseTcx");
            parser.require(XmlPullParser.START_TAG, null, "TrainingCenterDatabase");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("Courses")) {
                    parseCourses();
                } else {
                    log.verbose("parseTcx skip", name);
                    skipElement(parser);
                }
            }
        }

        /**
         * Resets the points, the climb and lastAlt, so if a course has several Track elements,
         * only the last one's points and climb are kept.
         */
        private void parseTrack() throws XmlPullParserException, IOException {
            log.verbose("parseTrack");
            points.clear();
            climbM = 0;
            lastAlt = null;
            parser.require(XmlPullParser.START_TAG, null, "Track");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("Trackpoint")) {
                    parseTrackPoint();
                } else {
                    log.verbose("parseTrack skip", name);
                    skipElement(parser);
                }
            }
        }

        /**
         * A trackpoint with no complete Position is logged and dropped. A missing altitude becomes
         * 0, and a missing distance becomes 0 and sets noDistance. Empty AltitudeMeters or
         * DistanceMeters text counts as missing.
         */
        private void parseTrackPoint() throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Trackpoint");
            Double lat = null;
            Double lon = null;
            Double alt = null;
            Double dst = null;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                log.verbose("readTrackPoint - " + name);
                // Starts by looking for the entry tag
                if (name.equals("Position")) {
                    log.verbose("parseTrackPoint readPosition");
                    final Pair<Double, Double> pos = readPosition(parser);
                    if (pos != null) {
                        lat = pos.first;
                        lon = pos.second;
                    }
                } else if (name.equals("AltitudeMeters")) {
                    log.verbose("parseTrackPoint AltitudeMeters");
                    String altitudeMetersS = readText(parser, name);
                    if (altitudeMetersS.length() != 0) {
                        alt = Double.parseDouble(altitudeMetersS);
                    }
                } else if (name.equals("DistanceMeters")) {
                    log.verbose("parseTrackPoint DistanceMeters");
                    String distanceMetersS = readText(parser, name);
                    if (distanceMetersS.length() != 0) {
                        dst = Double.parseDouble(distanceMetersS);
                    }
                } else {
                    log.verbose("parseTrackPoint skip", name);
                    skipElement(parser);
                }
            }
            if (lat == null || lon == null) {
                log.error("parseTrackPoint Invalid lat/lon value", "lat", lat, "lon", lon);
            } else {
                log.debug("parseTrackPoint", lat, lon, alt, dst);
                // Only rises between consecutive points that both have an altitude are added. For
                // example, altitudes 100, 105, 103, 110 give 5 + 7 = 12. Altitudes 100, none, 110
                // give 0, because the gap resets lastAlt.
                if (alt != null && lastAlt != null && alt > lastAlt) climbM += alt - lastAlt;
                lastAlt = alt;
                if (alt == null) { alt = 0d; }
                if (dst == null) {
                    dst = 0d;
                    noDistance = true;
                }
                points.add(new RoutePoint(lat, lon, alt, dst));
            }
        }

        /**
         * Needs a Position and a PointType; Notes is optional. It returns null otherwise, and
         * parseCourse then leaves the point out. Every point is created with 0.0 as its third
         * argument.
         */
        @Nullable
        private static CoursePoint readCoursePoint(@NonNull XmlPullParser parser)
                throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "CoursePoint");
            Double lat = null;
            Double lon = null;
            String typeS = null;
            String notes = null;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for the entry tag
                if (name.equals("Position")) {
                    log.verbose("readCoursePoint readPosition");
                    final Pair<Double, Double> pos = readPosition(parser);
                    if (pos != null) {
                        lat = pos.first;
                        lon = pos.second;
                    }
                } else if (name.equals("PointType")) {
                    log.verbose("readCoursePoint PointType");
                    typeS = readText(parser, name);
                } else if (name.equals("Notes")) {
                    log.verbose("readCoursePoint Notes");
                    notes = readText(parser, name);
                } else {
                    log.verbose("readCoursePoint skip", name);
                    skipElement(parser);
                }
            }
            // A missing PointType also lands here, although the message mentions only lat/lon.
            if (lat == null || lon == null || typeS == null) {
                log.error("readCoursePoint Invalid lat/lon value", "lat", lat, "lon", lon);
                return null;
            } else {
                log.debug("readCoursePoint", lat, lon);

                final CoursePointType type = typeFromTcxType(typeS);
                return new CoursePoint(type, new GeoLocation(lat, lon), 0.0, notes, null, null);
            }
        }

        /**
         * Returns a pair only when both LatitudeDegrees and LongitudeDegrees hold non-empty text.
         * Otherwise it returns null, and the caller keeps its coordinates null.
         */
        @Nullable
        private static Pair<Double, Double> readPosition(@NonNull XmlPullParser parser)
                throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "Position");
            Double lat = null;
            Double lon = null;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for the entry tag
                if (name.equals("LatitudeDegrees")) {
                    String latS = readText(parser, name);
                    lat = latS.isEmpty() ? null : TypeConverter.parseDouble(latS);
                } else if (name.equals("LongitudeDegrees")) {
                    String lonS = readText(parser, name);
                    lon = lonS.isEmpty() ? null : TypeConverter.parseDouble(lonS);
                } else {
                    log.verbose("readPosition skip", name);
                    skipElement(parser);
                }
            }
            if (lat == null || lon == null) {
                log.error("readPosition Invalid lat/lon value lat", lat, "lon", lon);
                return null;
            } else {
                return new Pair<>(lat, lon);
            }
        }

        // Extract the text values of a tag in the xml file
        @NonNull
        private static String readText(@NonNull XmlPullParser parser, @NonNull String name)
                throws IOException, XmlPullParserException {
            // An empty element such as <Notes/> gives "". After the text, nextTag must reach this
            // element's END_TAG. Child elements make require throw, which fails the whole parse.
            parser.require(XmlPullParser.START_TAG, null, name);
            String result = "";
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, null, name);
            return result;
        }

        /**
         * Must be called on a START_TAG. It counts nesting until the matching END_TAG and leaves
         * the parser there, which the callers' loops rely on. For example, <A><B/></A> goes to
         * depth 2 at B, back to 1 at B's end, and to 0 at A's end.
         */
        private static void skipElement(@NonNull XmlPullParser parser)
                throws XmlPullParserException, IOException {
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

        /**
         * Matches the TCX point type names case-insensitively. Any unknown name is logged and
         * mapped to OTHER, the same result as "Generic".
         */
        @NonNull
        private static CoursePointType typeFromTcxType(@NonNull String tcxType) {
            if (tcxType.equalsIgnoreCase("Generic")) { return CoursePointType.OTHER; }
            if (tcxType.equalsIgnoreCase("Summit")) { return CoursePointType.SUMMIT; }
            if (tcxType.equalsIgnoreCase("Valley")) { return CoursePointType.VALLY; }
            if (tcxType.equalsIgnoreCase("Water")) { return CoursePointType.WATER; }
            if (tcxType.equalsIgnoreCase("Food")) { return CoursePointType.FOOD; }
            if (tcxType.equalsIgnoreCase("Danger")) { return CoursePointType.WARNING; }
            if (tcxType.equalsIgnoreCase("Left")) { return CoursePointType.LEFT; }
            if (tcxType.equalsIgnoreCase("Right")) { return CoursePointType.RIGHT; }
            if (tcxType.equalsIgnoreCase("Straight")) { return CoursePointType.CONTINUE; }
            if (tcxType.equalsIgnoreCase("First Aid")) { return CoursePointType.FIRST_AID; }
            if (tcxType.equalsIgnoreCase("4th Category")) { return CoursePointType.CLIMB_4TH_CAT; }
            if (tcxType.equalsIgnoreCase("3rd Category")) { return CoursePointType.CLIMB_3RD_CAT; }
            if (tcxType.equalsIgnoreCase("2nd Category")) { return CoursePointType.CLIMB_2ND_CAT; }
            if (tcxType.equalsIgnoreCase("1st Category")) { return CoursePointType.CLIMB_1ST_CAT; }
            if (tcxType.equalsIgnoreCase("Hors Category")) { return CoursePointType.CLIMB_HORS_CAT; }
            if (tcxType.equalsIgnoreCase("Sprint")) { return CoursePointType.SPINT; }
            log.warn("typeFromTcxType unknown type", tcxType);
            return CoursePointType.OTHER;
        }
    }

    /**
     * Shared with the nested parser, whose static methods log through it.
     */
    @NonNull
    private static final PrefixLogger log = new PrefixLogger("TCXFactory");

    /**
     * Returns false if the file cannot be opened. The && stops loadStream from being called with a
     * null stream.
     */
    public static boolean loadFile(@NonNull File file, @NonNull StdRouteBuilder course) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            log.error("fromFile FileNotFoundException", e);
            e.printStackTrace();
        }

        return (fis != null) && loadStream(fis, course);
    }

    /**
     * The stream is always closed by parse(), so the caller must not reuse it.
     */
    public static boolean loadStream(@NonNull InputStream stream, @NonNull StdRouteBuilder course) {
        return new TcxParser(stream, course).parse();
    }

}
