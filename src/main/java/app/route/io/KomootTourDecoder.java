/*
 * Decodes tour JSON files into StdRouteBuilder objects, reading them with Android's streaming
 * JsonReader. decodeTourFile reads one tour file twice. The first pass collects the coordinate
 * items under _embedded.coordinates as route points. The second pass reads the tour fields and
 * turns the _embedded.directions items into course points, each tied to a route point by its
 * index. Before the first direction is decoded, accumulateDistances records the running distance
 * on each point, so each course point can carry its distance from the start. decodeToursFile walks
 * the _embedded.tours list of a tours file, decoding only summary fields and handing each accepted
 * tour to a TourCallback; both public methods catch and log IOException and JSONException.
 */
package app.route.io;

import static app.route.sync.CoursePoint.CoursePointType.CONTINUE;
import static app.route.sync.CoursePoint.CoursePointType.DEPART;
import static app.route.sync.CoursePoint.CoursePointType.LEFT;
import static app.route.sync.CoursePoint.CoursePointType.RIGHT;
import static app.route.sync.CoursePoint.CoursePointType.ROUNDABOUT;
import static app.route.sync.CoursePoint.CoursePointType.SHARP_LEFT;
import static app.route.sync.CoursePoint.CoursePointType.SHARP_RIGHT;
import static app.route.sync.CoursePoint.CoursePointType.SLIGHT_LEFT;
import static app.route.sync.CoursePoint.CoursePointType.SLIGHT_RIGHT;
import static app.route.sync.CoursePoint.CoursePointType.U_TURN;

import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.analytics.events.StdAnalyticsManager;
import app.cloud.AppLogSyncManager;
import app.json.FileUtils;
import app.log.Log2;
import app.log.PrefixLogger;
import app.routes2.RouteFileType;
import app.routes2.RoutePoint;
import app.route.sync.CoursePoint;
import app.route.sync.CoursePoint.CoursePointType;
import app.route.sync.StdRouteBuilder;
import app.units.Distance;
import app.units.GeoLocation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class KomootTourDecoder {

    /**
     * Sport codes a tour must have to be imported. decodeTour checks with List.contains, so the
     * match is exact and case-sensitive: "MTB" or "mtb " would be rejected and the tour dropped.
     */
    private static
    @NonNull
    final List<String> supportedSports = Arrays.asList("mtb", "racebike", "touringbicycle", "mtb_advanced", "mtb_easy", "unicycle", "citybike", "downhillbike", "e_touringbicycle", "e_mtb", "e_racebike", "e_mtb_easy", "e_mtb_advanced");

    /**
     * One formatter shared by every call to parseDate. SimpleDateFormat keeps mutable parse state,
     * so each use is wrapped in a synchronized block on this object. The trailing Z pattern letter
     * accepts numeric offsets such as +0000, which is why parseDate rewrites a literal Z before
     * parsing.
     */
    private static
    @NonNull
    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    private static
    @NonNull
    final PrefixLogger logger = new PrefixLogger("KomootFactory");

    // used to detect timestamps that end in whole seconds followed by Z
    private static
    @NonNull
    final Pattern timezonePattern = Pattern.compile(":[0-9][0-9]Z");

    // comes in like this
    // items: [
    // {
    // lat: 47.86782,
    // lng: 10.293042,
    // alt: 1129.8
    // }
    // , ...

    //-----------------------------------------------------------------------------------------
    // Internals
    //-----------------------------------------------------------------------------------------

    // set the distance for each waypoint
    private static
    void accumulateDistances(
            @NonNull
            final List<RoutePoint> waypoints) {
        // Walks the list once, keeping a running sum of leg lengths from
        // GeoLocation.distanceBetween. The sum is stored on each point through
        // setFallbackAltitude, and decodeDirection reads it back with getFallbackAltitudeOr.
        // Example: three points with legs of 100 and 250 get 0, 100 and 350. Null entries are
        // skipped and do not break the chain; the next non-null point is measured from the last
        // non-null one.
        int size = waypoints.size();
        RoutePoint prev = null;
        double distM = 0;
        for (int i=0; i < size; i++) {
            RoutePoint wp = waypoints.get(i);
            if (wp != null) {
                if (prev == null) {
                    // The first non-null point starts the route, so its running distance is zero.
                    wp.setFallbackAltitude(0);
                } else {
                    GeoLocation pt = wp.getLocation();
                    double legM = GeoLocation.distanceBetween(prev.getLocation(), pt);
                    distM += legM;
                    wp.setFallbackAltitude(distM);
                }
                // Only non-null points become the previous point, so each leg is measured between
                // two real locations.
                prev = wp;
            }
        }
    }

    private static
    @Nullable
    Date parseDate(
            @Nullable
            final String str) {
        // A null input yields null. decodeTour then treats the tour as missing changed_at and
        // throws.
        if (str == null) {
            return null;
        }

        // the timezone is returned as Z (Zulu), which the date format does not accept,
        // so it is replaced with an explicit offset; timestamps without milliseconds
        // get ".000" added so that they match the format
        Matcher matcher = timezonePattern.matcher(str);
        // find() searches anywhere in the string, not only at its end. Any ":dd" followed by Z
        // marks a timestamp with whole seconds and no fraction.
        boolean found = matcher.find();
        String str2;
        if (found) {
            // A value ending ":05Z" becomes ":05.000+0000", and one ending ".123Z" becomes
            // ".123+0000". String.replace changes every Z in the string, not only the last one.
            str2 = str.replace("Z", ".000+0000");
        } else {
            str2 = str.replace("Z", "+0000");
        }

        try {
            // Guards the shared dateFormat, because concurrent parse calls on one SimpleDateFormat
            // can corrupt each other's results.
            synchronized (dateFormat) {
                return dateFormat.parse(str2);
            }
        } catch (ParseException e) {
            // A parse failure is reported and turned into null instead of being thrown. For a
            // tour, that null later becomes the "no changed_at" JSONException in decodeTour.
            Log2.reportAssertion("dateFromString failed to parse date", e);
            return null;
        }
    }

    private static
    @Nullable
    RoutePoint decodeCoordinate(
            @NonNull
            final JsonReader jreader) throws IOException, JSONException {
        // Boxed Doubles stay null until their key is seen, so a missing field can be told apart
        // from a real 0.0 value. The caller has already called beginObject and calls endObject
        // afterwards. This loop must consume every name in the object, skipping unknown ones, or
        // that endObject would fail.
        Double lat = null;
        Double lng = null;
        Double alt = null;
        while (jreader.hasNext()) {
            String itemObjName = jreader.nextName();
            if (itemObjName == null) {
                throw new JSONException("Missing itemObjName");
            }
            switch (itemObjName) {
                case "lat":
                    lat = jreader.nextDouble();
                    break;
                case "lng":
                    lng = jreader.nextDouble();
                    break;
                case "alt":
                    alt = jreader.nextDouble();
                    break;
                default:
                    jreader.skipValue();
                    break;
            }
        }
        // All three of lat, lng and alt are required. An item lacking any one of them gives null,
        // which decodeCoordinates logs and leaves out of the list, shifting the index of every
        // later point down by one.
        if (lat == null ||
            lng == null ||
            alt == null) {
            return null;
        }

        GeoLocation pt = new GeoLocation(lat, lng, alt);
        return new RoutePoint(pt, true);
    }

    // reads one item of the "directions" list:
    // {
    // "_embedded": {
    // "directions": {
    // "items": [
    private static
    @Nullable
    CoursePoint decodeDirection(
            @NonNull
            final JsonReader jreader,
            @NonNull
            final List<RoutePoint> waypoints) throws IOException, JSONException {
        // Stays null unless the item describes a roundabout with an exits array. It then becomes
        // the exit count as text.
        String text = null;

        Integer index = null;
        String type = null;
        String streetName = null;
        Integer exitNum = null;  // number of roundabout exits
        while (jreader.hasNext()) {
            String itemObjName = jreader.nextName();
            if (itemObjName == null) {
                throw new JSONException("Missing itemObjName");
            }
            switch (itemObjName) {
                case "index":
                    index = jreader.nextInt();
                    break;
                case "type":
                    type = jreader.nextString();
                    break;
                case "street_name":
                    streetName = jreader.nextString();
                    break;
                case "roundabout":
                    // The roundabout value is read as an object. Only its "exits" array is used,
                    // and other keys inside it are skipped.
                    jreader.beginObject();
                    while (jreader.hasNext()) {
                        String roundaboutObjName = jreader.nextName();
                        if (roundaboutObjName == null) {
                            throw new JSONException("Missing roundaboutObjName");
                        }
                        switch (roundaboutObjName) {
                            case "exits":
                                // Counts the array elements without reading them, so each element
                                // can have any shape. Three elements of any kind give exitNum 3.
                                int exits = 0;
                                jreader.beginArray();
                                while (jreader.hasNext()) {
                                    jreader.skipValue();
                                    exits++;
                                }
                                jreader.endArray();
                                exitNum = exits;
                                break;
                            default:
                                jreader.skipValue();
                                break;
                        }
                    }
                    jreader.endObject();
                    break;
                default:
                    jreader.skipValue();
                    break;
            }
        }

        // Checks run only after the whole object has been read, so keys may come in any order. A
        // missing index or type, or an index not below the number of points, throws and aborts
        // decoding of the whole file.
        if (index == null) {
            throw new JSONException("decodeDirectionsItem no index");
        }
        int n = waypoints.size();
        if (index >= n) {
            throw new JSONException("decodeDirectionsItem invalid index " + index + " " + n);
        }
        if (type == null) {
            throw new JSONException("decodeDirectionsItem no type");
        }
        CoursePointType pointType;
        // Type codes are compared ignoring case, so "tl" and "TL" both map to LEFT. TLL and TFL
        // both map to SLIGHT_LEFT, and TLR and TFR both map to SLIGHT_RIGHT. Any code not listed
        // here throws JSONException.
        if (type.equalsIgnoreCase("S")) {
            pointType = DEPART;
        } else if (type.equalsIgnoreCase("TL")) {
            pointType = LEFT;
        } else if (type.equalsIgnoreCase("TSL")) {
            pointType = SHARP_LEFT;
        } else if (type.equalsIgnoreCase("TLL")) {
            pointType = SLIGHT_LEFT;
        } else if (type.equalsIgnoreCase("TFL")) {
            pointType = SLIGHT_LEFT;
        } else if (type.equalsIgnoreCase("TR")) {
            pointType = RIGHT;
        } else if (type.equalsIgnoreCase("TSR")) {
            pointType = SHARP_RIGHT;
        } else if (type.equalsIgnoreCase("TLR")) {
            pointType = SLIGHT_RIGHT;
        } else if (type.equalsIgnoreCase("TFR")) {
            pointType = SLIGHT_RIGHT;
        } else if (type.equalsIgnoreCase("TS")) {
            pointType = CONTINUE;
        } else if (type.equalsIgnoreCase("TU")) {
            pointType = U_TURN;
        } else if (type.equalsIgnoreCase("ROUNDABOUT")) {
            pointType = ROUNDABOUT;
        } else if (type.equalsIgnoreCase("P")) {
            // P type codes are skipped
            logger.info("decodeDirectionsItem ignoring course point", type);
            // Returning null does not stop decoding. decodeDirections logs an error for it and
            // goes on with the next item.
            return null;
        } else {
            throw new JSONException("decodeDirectionsItem invalid type " + type);
        }
        // Example: a roundabout item with an exits array of 4 elements produces the text "4".
        if (exitNum != null) {
            text = exitNum + "";
        }
        RoutePoint wp = waypoints.get(index);
        GeoLocation pt = wp.getLocation();
        // Reads the running distance that accumulateDistances stored on this point, or 0 if none
        // was set. This only works if accumulateDistances has already run over the same list,
        // which decodeDirections ensures.
        double distanceM = wp.getFallbackAltitudeOr(0);
        return new CoursePoint(pointType, pt, distanceM, null, streetName, text);
    }

    // comes in like this
    // "_embedded": {
    // "coordinates": {
    // "items": [

    private static
    void decodeCoordinates(
            @NonNull
            final JsonReader jreader,
            @NonNull
            final List<RoutePoint> coords) throws IOException, JSONException {
        // Used on the first pass over a tour file, positioned inside the root object. Only
        // _embedded.coordinates.items is decoded; every other key at each level is skipped, so
        // tour fields and directions are ignored here.
        while (jreader.hasNext()) {
            String tourObjName = jreader.nextName();
            if (tourObjName == null) {
                throw new JSONException("Missing tourObjName");
            }
            switch (tourObjName) {
                case "_embedded":
                    jreader.beginObject();
                    while (jreader.hasNext()) {
                        String _embeddedObjName = jreader.nextName();
                        if (_embeddedObjName == null) {
                            throw new JSONException("Missing _embeddedObjName");
                        }
                        switch (_embeddedObjName) {
                            case "coordinates":
                                // A coordinates value that is not an object, such as null, is
                                // skipped rather than failing on beginObject.
                                if (jreader.peek() != JsonToken.BEGIN_OBJECT) {
                                    jreader.skipValue();
                                    break;
                                }
                                jreader.beginObject();
                                while (jreader.hasNext()) {
                                    String coordinatesObjName = jreader.nextName();
                                    if (coordinatesObjName == null) {
                                        throw new JSONException("Missing coordinatesObjName");
                                    }
                                    switch (coordinatesObjName) {
                                        case "items":
                                            jreader.beginArray();
                                            while (jreader.hasNext()) {
                                                // Each item must be an object. beginObject and
                                                // endObject are called here, and decodeCoordinate
                                                // reads only the fields between them.
                                                jreader.beginObject();
                                                RoutePoint crumb = decodeCoordinate(jreader);
                                                jreader.endObject();
                                                // Incomplete items are logged and dropped, so the
                                                // list may hold fewer points than the file has
                                                // items.
                                                if (crumb != null) {
                                                    coords.add(crumb);
                                                } else {
                                                    logger.error("decodeTour decodeCoordinatesItem FAILED");
                                                }
                                            }
                                            jreader.endArray();
                                            break;
                                        default:
                                            jreader.skipValue();
                                            break;
                                    }
                                }
                                jreader.endObject();
                                break;
                            default:
                                jreader.skipValue();
                                break;
                        }
                    }
                    jreader.endObject();
                    break;
                default:
                    jreader.skipValue();
                    break;
            }
        }
    }

    // comes in like this
    // "_embedded": {
    // "directions": {
    // "items": [

    private static
    void decodeDirections(
            @NonNull
            final JsonReader jreader,
            @NonNull
            final List<RoutePoint> waypoints,
            @NonNull
            final List<CoursePoint> coursePoints)
            throws IOException, JSONException {
        // The caller has entered the _embedded object. This flag makes sure distances are
        // accumulated at most once, even if several "items" keys appear.
        boolean gotDistances = false;
        while (jreader.hasNext()) {
            String _embeddedObjName = jreader.nextName();
            if (_embeddedObjName == null) {
                throw new JSONException("Missing _embeddedObjName");
            }
            switch (_embeddedObjName) {
                case "directions":
                    if (jreader.peek() != JsonToken.BEGIN_OBJECT) {
                        jreader.skipValue();
                        break;
                    }
                    jreader.beginObject();
                    while (jreader.hasNext()) {
                        String directionsObjName = jreader.nextName();
                        if (directionsObjName == null) {
                            throw new JSONException("Missing directionsObjName");
                        }
                        switch (directionsObjName) {
                            case "items":
                                // Distances are computed only when the first directions list is
                                // reached. The waypoints were all collected in the first pass, so
                                // every running distance is known before any course point needs
                                // one.
                                if (!gotDistances) {
                                    accumulateDistances(waypoints);
                                    gotDistances = true;
                                }
                                jreader.beginArray();
                                while (jreader.hasNext()) {
                                    // decodeDirection consumes all names of the item, so the
                                    // endObject after it matches even when the item is dropped as
                                    // a P type.
                                    jreader.beginObject();
                                    CoursePoint wp = decodeDirection(jreader, waypoints);
                                    if (wp != null) {
                                        coursePoints.add(wp);
                                    } else {
                                        logger.error("decodeTour decodeDirectionsItem FAILED");
                                    }
                                    // Closes the item in both cases, so the reader stays aligned
                                    // for the next array element.
                                    jreader.endObject();
                                }
                                jreader.endArray();
                                break;
                            default:
                                jreader.skipValue();
                                break;
                        }
                    }
                    jreader.endObject();
                    break;
                default:
                    jreader.skipValue();
                    break;
            }
        }
    }

    @Nullable
    @WorkerThread
    private static
    StdRouteBuilder decodeTour(
            @NonNull
            final JsonReader jreader,
            final int providerId,
            @Nullable
            final List<RoutePoint> crumbs,
            boolean fullObject) throws IOException, JSONException {
        // When fullObject is false, as for the tours list, course points are not collected and
        // _embedded is skipped. Only the summary fields are read.
        List<CoursePoint> coursePoints;
        if (fullObject) {
            coursePoints = new ArrayList<>();
        } else {
            coursePoints = null;
        }
        Long id = null;
        String name = null;
        String sport = null;
        Date changedAt = null;
        Double distanceM = null;
        Double elevationM = null;

        while (jreader.hasNext()) {
            String tourObjName = jreader.nextName();
            if (tourObjName == null) {
                throw new JSONException("Missing tourObjName");
            }
            switch (tourObjName) {
                case "id":
                    id = jreader.nextLong();
                    break;
                case "name":
                    name = jreader.nextString();
                    break;
                case "sport":
                    sport = jreader.nextString();
                    break;
                case "changed_at":
                    String str = jreader.nextString();
                    changedAt = parseDate(str);
                    break;
                case "distance":
                    distanceM = jreader.nextDouble();
                    break;
                case "elevation_up":
                    elevationM = jreader.nextDouble();
                    break;

                case "_embedded":
                    // In summary mode the embedded coordinates and directions are skipped in one
                    // step without being parsed.
                    if (!fullObject) {
                        jreader.skipValue();
                        break;
                    }
                    // A full decode needs the points from the first pass; without them, directions
                    // could not be tied to points.
                    if (crumbs == null) {
                        throw new JSONException("decodeTour crumbs is null");
                    }
                    if (coursePoints == null) {
                        throw new JSONException("decodeTour coursePoints is null");
                    }
                    jreader.beginObject();
                    decodeDirections(jreader, crumbs, coursePoints);
                    jreader.endObject();
                    break;

                default:
                    jreader.skipValue();
                    break;
            }
        }
        // id, name, sport and changed_at are required; a tour missing any of them throws. distance
        // and elevation_up are optional and are set only when present.
        if (id == null) {
            throw new JSONException("no id");
        }
        if (name == null) {
            throw new JSONException("no name");
        }
        if (sport == null) {
            throw new JSONException("no sport");
        }
        if (changedAt == null) {
            throw new JSONException("no changed_at");
        }

        // Runs after the required-field checks. A complete tour with an unsupported sport returns
        // null instead of throwing, so a tours list skips it and a single-file decode yields null.
        if (!supportedSports.contains(sport)) {
            logger.warning("decodeTour tour name", name, "sport type not supported", sport);
            return null;
        }

        // The numeric id is turned into the route's string id, so id 12345 becomes "12345".
        // changed_at is used as the creation date.
        StdRouteBuilder commonRoute = new StdRouteBuilder(providerId, name, "" + id, RouteFileType.KOMOOT_JSON);
        commonRoute.setCreatedDate(changedAt);
        if (distanceM != null) {
            commonRoute.setDistance(Distance.ofMeters(distanceM));
        }
        if (elevationM != null) {
            commonRoute.setElevationGain(Distance.ofMeters(elevationM));
        }

        // Both lists are null in summary mode, so a summary route carries no points or course
        // points.
        if (crumbs != null) {
            commonRoute.setCrumbs(crumbs, false);
        }
        if (coursePoints != null) {
            commonRoute.setCoursePoints(coursePoints, false);
        }

        int nc = 0;
        if (crumbs != null) {
            nc = crumbs.size();
        }
        int np = 0;
        if (coursePoints != null) {
            np = coursePoints.size();
        }
        logger.info("decodeTour", name,
                nc + " crumbs", np + " coursePoints");
        return commonRoute;
    }


    //-----------------------------------------------------------------------------------------
    // Importer
    //-----------------------------------------------------------------------------------------

    // reads one tour file
    @Nullable
    public static
    StdRouteBuilder decodeTourFile(
            @NonNull
            final File file,
            final int providerId) {
        // Decodes one full tour file into a route with points and course points. It returns null
        // if there are no points, the sport is unsupported, or reading fails.
        logger.debug("decodeTourFile providerType", providerId);

        JsonReader reader = null;
        try {
            // first pass: the coordinates
            List<RoutePoint> crumbs = new ArrayList<>();
            // First pass over the file, collecting only the coordinates. Directions refer to
            // points by index and need their running distances, and the JSON may list directions
            // before coordinates. Reading the file twice avoids depending on key order.
            reader = new JsonReader(new FileReader(file));
            reader.beginObject();
            decodeCoordinates(reader, crumbs);
            reader.endObject();
            // Closed here because the reader variable is reassigned for the second pass. Only the
            // second reader is left for the finally block.
            reader.close();

            // A tour with no usable points is rejected before the second pass, because every
            // direction index would be out of range.
            if (crumbs.size() == 0) {
                logger.error("decodeTourFile no crumbs");
                return null;
            }

            // second pass: the tour and its directions
            StdRouteBuilder ret = null;
            // Second pass with a fresh reader from the start of the file. It reads the tour fields
            // and the directions, using the points gathered in the first pass.
            reader = new JsonReader(new FileReader(file));
            reader.beginObject();
            ret = decodeTour(reader, providerId, crumbs, true);
            reader.endObject();
            // A failure while closing is only printed, so a decoded route is still returned.
            try {
                reader.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
            return ret;

        } catch (final FileNotFoundException e) {
            logger.error("decodeTourFile FileNotFoundException", e);
            e.printStackTrace();

        } catch (final IOException e) {
            logger.error("decodeTourFile IOException", e);
            e.printStackTrace();

        } catch (final JSONException e) {
            // Each failure path logs the error and falls through to return null.
            logger.error("decodeTourFile JSONException", e);
            e.printStackTrace();
            // For malformed JSON, the file is registered with the log sync manager, and its whole
            // content is read again and attached to the error sent to analytics.
            AppLogSyncManager.getInstance().registerLogFile(file, "Komoot_decodeTourFile_JSONException", true);
            StdAnalyticsManager.trackError(e,"= Route Json =\n\n"+ FileUtils.readString(file)+"\n",false);

        } finally {
            // Closes whichever reader is still assigned. After a failure in the first pass, that
            // is the first reader.
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    // receives each tour read from a tours file
    public interface TourCallback {
        /**
         * Called synchronously on the decoding thread, once per tour that decodes and has a
         * supported sport, in file order. The route holds only summary fields, with no points or
         * course points.
         */
        void onTour(
                @NonNull
                final StdRouteBuilder route);
    }

    // reads multiple tours from a tours file
    public static
    int decodeToursFile(
            @NonNull
            final File file,
            final int providerId,
            @NonNull
            final TourCallback callback) {
        // Counts only the tours passed to the callback. Tours with an unsupported sport are
        // skipped without being counted.
        int count = 0;
        JsonReader reader = null;
        try {
            reader = new JsonReader(new FileReader(file));
            reader.beginObject();
            // Only _embedded.tours at the root is read. Other keys at the root and inside
            // _embedded are skipped.
            while (reader.hasNext()) {
                String rootObjName = reader.nextName();
                if (rootObjName == null) {
                    throw new JSONException("Missing rootObjName");
                }
                switch (rootObjName) {
                    case "_embedded":
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String embeddedObjName = reader.nextName();
                            if (embeddedObjName == null) {
                                throw new JSONException("Missing embeddedObjName");
                            }
                            switch (embeddedObjName) {
                                case "tours":
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        // Summary mode: no points are passed and fullObject is
                                        // false, so each tour's own _embedded content is skipped.
                                        StdRouteBuilder tour = decodeTour(reader, providerId, null, false);
                                        reader.endObject();
                                        // A null result, an unsupported sport, is silently
                                        // dropped. A JSONException for one tour, such as a missing
                                        // id, ends the whole loop through the outer catch.
                                        if (tour != null) {
                                            callback.onTour(tour);
                                            count++;
                                        }
                                    }
                                    reader.endArray();
                                    break;
                                default:
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (final FileNotFoundException e) {
            // On any caught failure the method still returns the count so far. Callbacks already
            // made for earlier tours stay in effect.
            logger.error("decodeToursFile FileNotFoundException", e);
            e.printStackTrace();

        } catch (final IOException e) {
            logger.error("decodeToursFile IOException", e);
            e.printStackTrace();

        } catch (final JSONException e) {
            logger.error("decodeToursFile JSONException", e);
            e.printStackTrace();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Zero means either a tours file with no accepted tours or a failure before the first one;
        // the caller cannot tell these apart from the value.
        return count;
    }


}
