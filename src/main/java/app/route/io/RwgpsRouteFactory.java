/*
 * Converts route JSON into StdRouteBuilder objects, either from an already parsed JSONObject
 * through fromJson or by streaming a file with android JsonReader. The three streaming decoders
 * find the route objects, and each one hands the reader to readNextRoute, which collects summary
 * fields and, on request, track points and course points. Course points from both paths go through
 * createCoursePoint. It takes the type from the "t" field and mines the instruction text "n" with
 * the static regexes for a street name, an exit number or a fallback address. The only shared
 * state is the immutable static patterns. The reading helpers expect the caller to open and close
 * the JSON object they read.
 */
package app.route.io;

import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.json.JsonHelper;
import app.log.Log2;
import app.route.sync.CoursePoint;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;
import app.routes2.RouteFileType;
import app.routes2.RoutePoint;
import app.units.Distance;
import app.units.GeoLocation;
import app.units.TimePeriod;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RwgpsRouteFactory {
    /**
     * Log tag used by every message this class writes.
     */
    @NonNull private static final String TAG = "RWGPSFactory";

    /**
     * Roundabout wording with a numbered exit and a street. For example, "At roundabout, take exit
     * 2 onto Oak Rd" gives exit "2" and street "Oak Rd"; the lazy exit group stops at the first "
     * onto ".
     */
    private final static Pattern roundaboutExitOntoPattern = Pattern.compile("At (roundabout|traffic circle), take exit (.*?) onto (.*)");
    /**
     * Fallback without a street. It must be tried after the pattern above, because its greedy
     * group would otherwise take "2 onto Oak Rd" as the exit.
     */
    private final static Pattern roundaboutExitPattern = Pattern.compile("At (roundabout|traffic circle), take exit (.*)");
    /**
     * Ordinal wording such as "At the roundabout, take the 3rd exit onto Elm St". The single digit
     * 1-9 becomes the exit and the ordinal suffix is skipped.
     */
    private final static Pattern roundaboutTakeExitOntoPattern = Pattern.compile("At the (roundabout|traffic circle), take the ([1-9]).*?exit onto (.*)");
    /**
     * Same ordinal wording where the road is kept. For example, "take the 1st exit and stay on Elm
     * St" gives exit "1" and street "Elm St".
     */
    private final static Pattern roundaboutStayOnPattern = Pattern.compile("At the (roundabout|traffic circle), take the ([1-9]).*?exit and stay on (.*)");
    /**
     * Turn-style roundabout wording. Group 2 holds the direction words, which createCoursePoint
     * turns into an arrow when they are plain "right" or "left".
     */
    private final static Pattern roundaboutTurnPattern = Pattern.compile("At the (roundabout|traffic circle), turn (.*?) onto (.*)");
    /**
     * General "X onto Street" rule, tried last among the non-roundabout wordings; only group 2,
     * the street, is used.
     */
    private final static Pattern ontoPattern = Pattern.compile("(.*?) onto (.*)");
    /**
     * Each of these five patterns captures the text after a fixed phrase as group 1, read through
     * firstGroup. Because find() is used, the phrase may sit anywhere, so "Road becomes Main St"
     * yields "Main St".
     */
    private final static Pattern becomesPattern = Pattern.compile("becomes (.*)");
    private final static Pattern continueOntoPattern = Pattern.compile("Continue onto (.*)");
    private final static Pattern towardPattern = Pattern.compile("toward (.*)");
    private final static Pattern stayOnPattern = Pattern.compile("to stay on (.*)");
    private final static Pattern continueOnPattern = Pattern.compile("to continue on (.*)");

    /**
     * Maps the plain turn types to the exact lowercase wording of a bare instruction.
     * createCoursePoint matches the whole lowercased instruction against it, so "Turn Right" alone
     * is recognised but "Turn right onto Main St" is not. Every other type gets null, which sends
     * it straight to the text parsing.
     */
    @Nullable
    private static String turnTypeToText(@NonNull CoursePoint.CoursePointType coursePointType) {
        switch (coursePointType) {
            case CONTINUE:
                return "continue";
            case SLIGHT_RIGHT:
                return "turn slight right";
            case RIGHT:
                return "turn right";
            case SHARP_RIGHT:
                return "turn sharp right";
            case SLIGHT_LEFT:
                return "turn slight left";
            case LEFT:
                return "turn left";
            case SHARP_LEFT:
                return "turn sharp left";
            default:
                return null;
        }
    }

    /**
     * Builds a course point from raw fields, logging and returning null if any of the five is
     * missing. The type comes from t; the instruction n may then change it to a roundabout or
     * U-turn type. n is also split into a street name (nickname) and an exit number, or is kept
     * whole as the address when no wording is recognised.
     */
    @Nullable
    private static CoursePoint createCoursePoint(@Nullable Double y, @Nullable Double x, @Nullable Double dM, @Nullable String t, @Nullable String n) {
        if (x == null) {
            Log2.error(TAG, "createCoursePoint no x");
            return null;
        }
        if (y == null) {
            Log2.error(TAG, "createCoursePoint no y");
            return null;
        }
        if (dM == null) {
            Log2.error(TAG, "createCoursePoint no distanceM");
            return null;
        }
        if (n == null) {
            Log2.error(TAG, "createCoursePoint no rawInstruction");
            return null;
        }
        if (t == null) {
            Log2.error(TAG, "createCoursePoint no t");
            return null;
        }

        // Unknown type strings become OTHER, which falls to the default branch below and keeps the
        // whole instruction as the address.
        CoursePoint.CoursePointType coursePointType = parseCoursePointType(t);

        String address = null;
        String nickname = null;
        String exitNumber = null;

        // Example: t "left" and n "Turn left" lowercase to "turn left", which matches fully. No
        // street, exit or address is stored, and the point carries only its type, location and
        // distance.
        String turnTypeText = turnTypeToText(coursePointType);
        if ((turnTypeText != null) && n.toLowerCase().matches(turnTypeText) ) {
            // plain turn instruction, no street name to extract
        }
        else {
            // Only turn-like types get text parsing. For example, t "food" gives FOOD, which goes
            // to default and stores n as the address.
            switch (coursePointType) {
                case CONTINUE:
                case SLIGHT_RIGHT:
                case RIGHT:
                case SHARP_RIGHT:
                case SLIGHT_LEFT:
                case LEFT:
                case SHARP_LEFT:
                case ROUNDABOUT:
                case ROUNDABOUT_LEFT:
                case ROUNDABOUT_RIGHT:
                    // The roundabout test comes first, so roundabout wording that also says "onto"
                    // is read by the roundabout patterns. The type becomes ROUNDABOUT whatever
                    // turn type t gave.
                    if (n.contains("roundabout") || n.contains("traffic circle")) {
                        coursePointType = CoursePoint.CoursePointType.ROUNDABOUT;

                        // The patterns are tried from most to least specific, and the first that
                        // finds a match sets the exit and, where present, the street.
                        Matcher m = roundaboutExitOntoPattern.matcher(n);

                        if (m.find()) {
                            exitNumber = m.group(2);
                            nickname = m.group(3);
                        }
                        else {
                            m = roundaboutExitPattern.matcher(n);
                            if (m.find()) {
                                exitNumber = m.group(2);
                            }
                            else {
                                m = roundaboutTakeExitOntoPattern.matcher(n);
                                if (m.find()) {
                                    exitNumber = m.group(2);
                                    nickname = m.group(3);
                                }
                                else {
                                    m = roundaboutStayOnPattern.matcher(n);
                                    if (m.find()) {
                                        exitNumber = m.group(2);
                                        nickname = m.group(3);
                                    }
                                    else {
                                        m = roundaboutTurnPattern.matcher(n);
                                        if (m.find()) {
                                            exitNumber = m.group(2);
                                            // Plain "right" or "left" becomes ROUNDABOUT_RIGHT
                                            // with exit ">" or ROUNDABOUT_LEFT with exit "<".
                                            // Other direction text, e.g. "slight right", stays as
                                            // the exit string with type ROUNDABOUT.
                                            if (exitNumber != null) {
                                                if (exitNumber.equalsIgnoreCase("right")) {
                                                    coursePointType = CoursePoint.CoursePointType.ROUNDABOUT_RIGHT;
                                                    exitNumber = ">";
                                                } else if (exitNumber.equalsIgnoreCase("left")) {
                                                    coursePointType = CoursePoint.CoursePointType.ROUNDABOUT_LEFT;
                                                    exitNumber = "<";
                                                }
                                            }
                                            nickname = m.group(3);
                                        }
                                        else {
                                            // Unrecognised roundabout wording keeps type
                                            // ROUNDABOUT and stores the full instruction as the
                                            // address, so the text is still shown.
                                            Log2.warn(TAG, "createCoursePoint unknown roundabout instruction ", n);
                                            address = n;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (n.contains("U-turn")) {
                        // A U-turn replaces the given turn type and keeps the full text as the
                        // address, with no street extracted.
                        coursePointType = CoursePoint.CoursePointType.U_TURN;
                        address = n;
                    } else if (n.contains("becomes")) {
                        // The phrase checks in this chain run in order, and the first phrase
                        // contained in n decides which pattern extracts the street.
                        nickname = firstGroup(n, becomesPattern);
                    }
                    else if (n.contains("continue onto")) {
                        nickname = firstGroup(n, continueOntoPattern);
                    }
                    else if (n.contains("toward")) {
                        // Example: "Turn left onto Elm St toward Downtown" has no "becomes" but
                        // contains "toward", so the street becomes "Downtown", not "Elm St".
                        nickname = firstGroup(n, towardPattern);
                    }
                    else if (n.contains("to stay on")) {
                        nickname = firstGroup(n, stayOnPattern);
                    }
                    else if (n.contains("to continue on")) {
                        nickname = firstGroup(n, continueOnPattern);
                    }
                    else {
                        // Last resort: "Bear right onto Main St" gives street "Main St". With no "
                        // onto " at all, a warning is logged and the instruction is kept whole as
                        // the address.
                        Matcher m = ontoPattern.matcher(n);
                        if (m.find()) {
                            nickname = m.group(2);
                        }
                        else {
                            Log2.warn(TAG, "createCoursePoint cannot parse instruction", coursePointType, n);
                            address = n;
                        }
                    }
                    break;

                default:
                    // Non-turn types such as summit, water or warnings keep the instruction text
                    // unchanged as the address.
                    address = n;
                    break;
            }
        }

        // y goes first as latitude and x as longitude, the same order used for the start location
        // and track points.
        GeoLocation coursePointGeoLocation = new GeoLocation(y, x);
        return new CoursePoint(coursePointType, coursePointGeoLocation, dM, address, nickname, exitNumber);
    }

    /**
     * Reads the course point fields from a JSONObject with JsonHelper and hands them to
     * createCoursePoint, so tree and stream input share the same checks and text parsing.
     */
    @Nullable
    private static CoursePoint parseCoursePoint(@NonNull JSONObject coursePoint) {
        return createCoursePoint(
                JsonHelper.getDouble(coursePoint, "y"),
                JsonHelper.getDouble(coursePoint, "x"),
                JsonHelper.getDouble(coursePoint, "d"),
                JsonHelper.getString(coursePoint, "t"),
                JsonHelper.getString(coursePoint, "n")
        );
    }

    /**
     * Builds a route from a parsed JSONObject and returns null when id or name is missing. With
     * loadDetail it also returns null when a track point lacks coordinates or the detail arrays
     * cannot be read. Without loadDetail only summary fields are read and no crumbs or course
     * points are set.
     */
    @Deprecated @WorkerThread
    public static @Nullable StdRouteBuilder fromJson(@NonNull JSONObject routeObject, boolean loadDetail) {
        long startMs = TimePeriod.upTimeMs();
        Integer id = JsonHelper.getInteger(routeObject, "id");
        if (id == null) {
            Log2.error(TAG, "fromJson invalid id in JSON");
            return null;
        }
        String idTag = "fromJson " + id;

        String name = JsonHelper.getString(routeObject, "name");
        if (name == null) {
            Log2.error(TAG, idTag, "invalid name in JSON");
            return null;
        }

        Log2.info(TAG, idTag, name, "loadDetail=" + loadDetail);

        // The numeric id is stored as its decimal string, e.g. 12345 becomes "12345".
        String id2 = id + "";

        StdRouteBuilder route = new StdRouteBuilder(11, name, id2, RouteFileType.RWGPS_JSON);

        String desc = JsonHelper.getString(routeObject, "description");
        if (desc != null) {
            route.setDescription(desc);
        }

        route.setHasElevation(JsonHelper.optBooleanOr(routeObject, "wf_starred", false));

        Double distance, elevationGain;
        // When a metrics member exists, distance and gain come only from the metrics-prefixed
        // keys, with no fallback to the top-level ones.
        if (routeObject.has("metrics")) {
            Log2.verbose(TAG, idTag, "loading distance from metrics sub-json");
            distance = JsonHelper.getDouble(routeObject, "metrics:distance");
            elevationGain = JsonHelper.getDouble(routeObject, "metrics:ele_gain");
        }
        else {
            Log2.verbose(TAG, idTag, "loading distance from top level");
            distance = JsonHelper.getDouble(routeObject, "distance");
            elevationGain = JsonHelper.getDouble(routeObject, "elevation_gain");
        }

        if (distance != null) {
            // Values are floored to whole meters, e.g. 12345.9 becomes 12345 m; a missing value
            // leaves the distance unset.
            route.setDistance(Distance.ofMeters(Math.floor(distance)));
        }

        if (elevationGain != null) {
            route.setElevationGain(Distance.ofMeters(Math.floor(elevationGain)));
        }

        Double startLat = JsonHelper.getDouble(routeObject, "first_lat");
        Double startLon = JsonHelper.getDouble(routeObject, "first_lng");
        // The start location is set only when both coordinates are present.
        if ((startLat != null) && (startLon != null)) {
            route.setStartLocation(new GeoLocation(startLat, startLon));
        }

        // updated_at may be an ISO 8601 string or a number of seconds. The number is tried only
        // when the string parse yields null.
        Date updatedAt = JsonHelper.getDate(routeObject, "updated_at");
        if (updatedAt == null) {
            Log2.verbose(TAG, idTag, "updatedAt not ISO8601 date, trying from integer value");
            Integer updated_at = JsonHelper.getInteger(routeObject, "updated_at");
            if (updated_at != null) {
                // Multiplying by 1000L makes the product a long. With int arithmetic, any value
                // above 2,147,483 seconds would overflow; for example, 1,600,000,000 s must become
                // 1,600,000,000,000 ms.
                updatedAt = new Date(updated_at * 1000L);
            }
        }

        if (updatedAt != null) {
            Log2.verbose(TAG, idTag, "updatedAt", updatedAt);
            route.setCreatedDate(updatedAt);
        }

        if (loadDetail) {
            Log2.verbose(TAG, idTag, "loading crumbs");
            try {
                // getJSONArray throws JSONException if track_points is absent or not an array; the
                // catch below then makes the whole route null.
                JSONArray crumbArray = routeObject.getJSONArray("track_points");

                int points = crumbArray.length();
                List<RoutePoint> crumbs = new ArrayList<>(points);

                boolean foundMissingDistance = false;
                // Altitude carries forward: a point without e reuses the last altitude seen, and
                // points before the first altitude get 0.0.
                double lastAltitude = 0.0;

                for (int i = 0, crumbArrayLength = crumbArray.length(); i < crumbArrayLength; i++) {
                    JSONObject point = (JSONObject) crumbArray.get(i);
                    Double lat = JsonHelper.getDouble(point, "y");
                    Double lon = JsonHelper.getDouble(point, "x");
                    Double alt = JsonHelper.getDouble(point, "e");
                    Double dist = JsonHelper.getDouble(point, "d");

                    // One point without coordinates rejects the entire route here, whereas the
                    // streaming reader drops only that point.
                    if ((lon == null) || (lat == null)) {
                        Log2.error(TAG, idTag, "invalid lat/lng in point", lon, lat);
                        return null;
                    }

                    // A missing distance becomes 0.0. The flag is raised only for points after the
                    // first, since the first point normally sits at distance 0, and the warning is
                    // logged once.
                    if (dist == null) {
                        dist = 0.0;

                        if (i != 0) {
                            if (!foundMissingDistance) {
                                Log2.warn(TAG, idTag, "no distance at", i, "calculate our own distances");
                                foundMissingDistance = true;
                            }
                        }
                    }
                    if (alt != null) {
                        lastAltitude = alt;
                    } else {
                        alt = lastAltitude;
                    }
                    crumbs.add(new RoutePoint(lat, lon, alt, dist));
                }
                // The flag goes to the builder along with the crumbs so it knows some distances
                // were filled with 0.0.
                route.setCrumbs(crumbs, foundMissingDistance);

                List<CoursePoint> coursePoints = new ArrayList<>();

                // As with track_points, a missing course_points array throws and makes the whole
                // route null, even though the crumbs were already set.
                JSONArray coursePointArray = routeObject.getJSONArray("course_points");
                for (int i = 0, coursePointArrayLength = coursePointArray.length(); i < coursePointArrayLength; i++) {
                    CoursePoint coursePoint = parseCoursePoint((JSONObject) coursePointArray.get(i));
                    // Course points that fail createCoursePoint are left out without failing the
                    // route.
                    if (coursePoint != null) {
                        Log2.verbose(TAG, idTag, "adding", coursePoint);
                        coursePoints.add(coursePoint);
                    }
                }
                route.setCoursePoints(coursePoints, false);
            } catch (JSONException e) {
                Log2.warn(TAG, idTag, "JSONException", e);
                e.printStackTrace();
                return null;
            }
        }

        Log2.verbose(TAG, idTag, "took", TimePeriod.msSince(startMs), "ms");

        return route;
    }

    /**
     * Reads one route from a file in either of two layouts: a top-level "route" object, or a flat
     * object whose "id" member is followed by the route fields. Any exception is logged and
     * swallowed, and the result is whichever route was last built before the failure, or null.
     */
    @Nullable public static StdRouteBuilder decodeRouteFile(@NonNull File routeFile, boolean loadDetail) {
        Log2.verbose(TAG, "decodeRouteFile", routeFile, "loadDetail=" + loadDetail);

        StdRouteBuilder route = null;

        JsonReader jsonReader = null;

        try {
            jsonReader = new JsonReader(new FileReader(routeFile));

            // The file must start with an object; otherwise beginObject throws and null is
            // returned.
            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String name = JsonHelper.readName(jsonReader);

                switch (name) {
                    case "route":
                        Log2.verbose(TAG, "decodeRouteFile decoding new format");
                        jsonReader.beginObject();
                        // readNextRoute reads the members of the nested object but does not close
                        // it, so endObject must follow here.
                        route = readNextRoute(jsonReader, null, loadDetail);
                        jsonReader.endObject();
                        break;
                    case "id":
                        Log2.verbose(TAG, "decodeRouteFile decoding old format");
                        // In the flat layout the id has already been consumed, so it is passed in.
                        // readNextRoute then reads the remaining members of this same top-level
                        // object, after which hasNext is false and the loop ends. Members before
                        // id are skipped by the default branch.
                        int id = jsonReader.nextInt();
                        route = readNextRoute(jsonReader, id, loadDetail);
                        break;
                    // Unknown members are skipped. If the file holds both layouts, the last route
                    // read wins.
                    default:
                        jsonReader.skipValue();
                }
            }

            jsonReader.endObject();
        } catch (Exception e) {
            Log2.error(TAG, "decodeRouteFile Exception", e);
            e.printStackTrace();
        } finally {
            // The reader is closed on every path, and closing a JsonReader also closes the
            // FileReader it wraps.
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Logs at verbose level on success and at error level when the result is null.
        Log2.verboseOrError(TAG, (route != null), "decodeRouteFile", route);
        return route;
    }

    /**
     * Streams a file whose "results" array holds route objects and builds summaries only, because
     * loadDetail is false and track and course points are skipped. Each valid route goes to the
     * listener as soon as it is read. Returns how many were delivered; an exception stops the
     * scan, but routes already delivered still count.
     */
    public static int decodeRoutes(@NonNull File routeFile, @NonNull RouteImpl.RouteListener routeListener) {
        int count = 0;
        JsonReader jsonReader = null;

        try {
            jsonReader = new JsonReader(new FileReader(routeFile));

            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String name = JsonHelper.readName(jsonReader);

                switch (name) {
                    case "results":
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            // Each element must be an object. readNextRoute consumes its members
                            // and the endObject here closes it.
                            jsonReader.beginObject();
                            StdRouteBuilder routeBuilder = readNextRoute(jsonReader, null, false);
                            // Routes missing id or name come back null and are neither delivered
                            // nor counted.
                            if (routeBuilder != null) {
                                routeListener.onChange(routeBuilder);
                                count++;
                            }
                            jsonReader.endObject();
                        }
                        jsonReader.endArray();
                        break;
                    default:
                        jsonReader.skipValue();
                }

            }
            jsonReader.endObject();
        } catch (Exception e) {
            Log2.error(TAG, "decodeRoutes Exception", e);
            e.printStackTrace();
        } finally {
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Works like decodeRoutes, except each results element wraps the route in a "route" member and
     * the wrapper's other members are skipped. Only summaries are built, and the return value
     * counts delivered routes.
     */
    public static int decodePinnedRoutes(@NonNull File routeFile, @NonNull RouteImpl.RouteListener routeListener) {

        int count = 0;
        JsonReader jsonReader = null;

        try {
            jsonReader = new JsonReader(new FileReader(routeFile));

            jsonReader.beginObject();

            while (jsonReader.hasNext()) {
                String name = JsonHelper.readName(jsonReader);

                switch (name) {
                    case "results":
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            jsonReader.beginObject();
                            // A wrapper holding several route members delivers each one, and each
                            // adds to the count.
                            while (jsonReader.hasNext()) {
                                String routeObjectName = JsonHelper.readName(jsonReader);
                                switch (routeObjectName) {
                                    case "route":
                                        jsonReader.beginObject();
                                        StdRouteBuilder routeBuilder = readNextRoute(jsonReader, null, false);
                                        if (routeBuilder != null) {
                                            routeListener.onChange(routeBuilder);
                                            count++;
                                        }
                                        jsonReader.endObject();

                                        break;

                                    default:
                                        jsonReader.skipValue();
                                }
                            }
                            jsonReader.endObject();
                        }
                        jsonReader.endArray();
                        break;
                    default:
                        jsonReader.skipValue();
                }

            }
            jsonReader.endObject();
        } catch (Exception e) {
            Log2.error(TAG, "decodePinnedRoutes Exception", e);
            e.printStackTrace();
        } finally {
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Reads the members of one course point object whose beginObject the caller has already
     * consumed, and the caller must call endObject afterwards. Unknown members are skipped. The
     * values collected go through createCoursePoint, which returns null if any of the five is
     * missing.
     */
    private static @Nullable CoursePoint readCoursePoint(@NonNull JsonReader jsonReader) throws IOException, JSONException {
        Double x = null, y = null, d = null;
        String t = null, n = null;

        while (jsonReader.hasNext()) {
            String corusePointName = JsonHelper.readName(jsonReader);
            switch (corusePointName) {
                case "x":
                    x = JsonHelper.readDouble(jsonReader);
                    break;
                case "y":
                    y = JsonHelper.readDouble(jsonReader);
                    break;
                case "d":
                    d = JsonHelper.readDouble(jsonReader);
                    break;
                case "t":
                    t = JsonHelper.readString(jsonReader);
                    break;
                case "n":
                    n = JsonHelper.readString(jsonReader);
                    break;
                default:
                    jsonReader.skipValue();
            }
        }

        return (createCoursePoint(y, x, d, t, n));
    }

    /**
     * Reads the remaining members of the current object and builds a route from them; the caller
     * opens and closes the object. routeId may be passed when the id was consumed earlier, but an
     * "id" member here replaces it. Returns null without an id or name. With loadDetail false only
     * summary fields are set, and crumbs and course points stay empty.
     */
    @WorkerThread
    private static @Nullable StdRouteBuilder readNextRoute(@NonNull JsonReader jsonReader, @Nullable Integer routeId,  boolean loadDetail) throws IOException, JSONException {
        List<RoutePoint> crumbs = new ArrayList<>();
        boolean foundMissingDistance = false;
        List<CoursePoint> coursePoints = new ArrayList<>();

        String name = null;
        Double startLon = null;
        Double startLat = null;
        Double distance = null;
        Double elevationGain = null;
        Date createdDate = null;
        String description = null;

        // Members may come in any order, and for repeated or overlapping keys the last one read
        // wins. For example, a top-level distance after the metrics object replaces the metrics
        // distance.
        while (jsonReader.hasNext()) {
            String metadataName = JsonHelper.readName(jsonReader);

            switch (metadataName) {
                case "id":
                    routeId = JsonHelper.readInt(jsonReader);
                    Log2.verbose(TAG, "readNextRoute id", routeId);
                    break;
                case "name":
                    name = JsonHelper.readString(jsonReader);
                    Log2.verbose(TAG, "readNextRoute name", name);
                    break;
                case "description":
                    description = JsonHelper.readString(jsonReader);
                    Log2.verbose(TAG, "readNextRoute description", description);
                    break;
                case "first_lng":
                    startLon = JsonHelper.readDouble(jsonReader);
                    Log2.verbose(TAG, "readNextRoute startLon", startLon);
                    break;
                case "first_lat":
                    startLat = JsonHelper.readDouble(jsonReader);
                    Log2.verbose(TAG, "readNextRoute startLat", startLat);
                    break;
                case "distance":
                    distance = JsonHelper.readDouble(jsonReader);
                    Log2.verbose(TAG, "readNextRoute distance", distance);
                    break;
                case "elevation_gain":
                    elevationGain = JsonHelper.readDouble(jsonReader);
                    Log2.verbose(TAG, "readNextRoute elevation", elevationGain);
                    break;
                case "metrics":
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String metricsName = JsonHelper.readName(jsonReader);
                        switch (metricsName) {
                            case "distance":
                                distance = JsonHelper.readDouble(jsonReader);
                                Log2.verbose(TAG, "readNextRoute metrics:distance", distance);
                                break;
                            case "ele_gain":
                                elevationGain = JsonHelper.readDouble(jsonReader);
                                Log2.verbose(TAG, "readNextRoute metrics:elevation", elevationGain);
                                break;
                            default:
                                jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    break;
                case "updated_at":
                    // peek decides the format without consuming the value. A string is parsed as a
                    // date, and a number is treated as seconds and scaled to milliseconds as a
                    // long. Anything else, such as null, is skipped and leaves the date unset.
                    JsonToken updatedType = jsonReader.peek();
                    if (updatedType == JsonToken.STRING) {
                        createdDate = JsonHelper.readDate(jsonReader);
                    }
                    else if (updatedType == JsonToken.NUMBER) {
                        long updated_at = jsonReader.nextLong();
                        createdDate = new Date(updated_at * 1000L);
                    }
                    else {
                        Log2.error(TAG, "readNextRoute bad date", updatedType);
                        jsonReader.skipValue();
                    }
                    Log2.verbose(TAG, "readNextRoute updatedAt", createdDate);
                    break;

                case "track_points":
                    // skipValue steps over the whole array at once, which keeps the reader aligned
                    // without parsing any points.
                    if (!loadDetail) {
                        Log2.verbose(TAG, "readNextRoute skipping track_points");
                        jsonReader.skipValue();
                        break;
                    }
                    jsonReader.beginArray();

                    // lastAltitude persists across points: a point without e takes the previous
                    // altitude, and points before any altitude get 0.0.
                    double lastAltitude = 0.0;
                    // i counts every element, including points later dropped for missing
                    // coordinates, so only the very first element may lack a distance without
                    // raising the flag.
                    for (int i = 0; jsonReader.hasNext(); i++) {
                        Double x = null, y = null;
                        Double d = null;
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String trackPointName = JsonHelper.readName(jsonReader);
                            switch (trackPointName) {
                                case "x":
                                    x = JsonHelper.readDouble(jsonReader);
                                    break;
                                case "y":
                                    y = JsonHelper.readDouble(jsonReader);
                                    break;
                                case "e":
                                    Double e = JsonHelper.readDouble(jsonReader);
                                    if (e != null) {
                                        lastAltitude = e;
                                    }
                                    break;
                                case "d":
                                    d = (JsonHelper.readDouble(jsonReader));
                                    break;
                                default:
                                    jsonReader.skipValue();
                            }

                        }

                        // A missing distance is stored as 0.0. The flag is raised for any element
                        // but the first and is passed to setCrumbs below.
                        if (d == null) {
                            if (i != 0) {
                                Log2.warn(TAG,  "readNextRoute missing distance, calculate ou own");
                                foundMissingDistance = true;
                            }
                            d = 0.0;
                        }

                        // A point without both coordinates is dropped with a warning, and the rest
                        // of the route still loads.
                        if ((y != null) && (x != null)) {
                            crumbs.add(new RoutePoint(y, x, lastAltitude, d));
                        }
                        else {
                            Log2.warn(TAG, "readNextRoute missing lat/lon");
                        }

                        jsonReader.endObject();
                    }

                    jsonReader.endArray();
                    Log2.verbose(TAG, "readNextRoute", crumbs.size(), "crumbs");
                    break;
                case "course_points":
                    if (!loadDetail) {
                        Log2.verbose(TAG, "readNextRoute skipping course_points");
                        jsonReader.skipValue();
                        break;
                    }
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        // Each element is opened here and closed after readCoursePoint, which
                        // reads only the members; invalid points are logged and left out.
                        jsonReader.beginObject();
                        CoursePoint coursePoint = readCoursePoint(jsonReader);
                        jsonReader.endObject();
                        if (coursePoint != null) {
                            coursePoints.add(coursePoint);
                        }
                        else {
                            Log2.warn(TAG, "readNextRoute bad coursePoint");
                        }
                    }
                    jsonReader.endArray();
                    Log2.verbose(TAG, "readNextRoute", coursePoints.size(), "coursePoints");
                    break;
                default:
                    jsonReader.skipValue();
            }
            
        }

        // Checked only after the whole object is read, because id and name can appear anywhere
        // among the members.
        if (routeId == null) {
            Log2.error(TAG, "readNextRoute no id");
            return null;
        }

        if (name == null) {
            Log2.error(TAG, "readNextRoute no name");
            return null;
        }

        // The route id is stored as its decimal string, the same as in fromJson.
        StdRouteBuilder route = new StdRouteBuilder(11, name, "" + routeId, RouteFileType.RWGPS_JSON);

        if (distance != null) {
            // Floored to whole meters, e.g. 5012.7 becomes 5012 m.
            route.setDistance(Distance.ofMeters(Math.floor(distance)));
        }

        if (elevationGain != null) {
            route.setElevationGain(Distance.ofMeters(Math.floor(elevationGain)));
        }

        if ((startLat != null) && (startLon != null)) {
            route.setStartLocation(new GeoLocation(startLat, startLon));
        }

        if (createdDate != null) {
            route.setCreatedDate(createdDate);
        }

        if (description != null) {
            route.setDescription(description);
        }


        // Crumbs and course points are always set, as empty lists when detail was skipped.
        route.setCrumbs(crumbs, foundMissingDistance);
        route.setCoursePoints(coursePoints, false);

        return route;
    }

    /**
     * Returns capture group 1 of the first match found anywhere in s, or null when the pattern
     * does not occur.
     */
    private static @Nullable String firstGroup(@NonNull String s, @NonNull Pattern pattern) {
        Matcher m = pattern.matcher(s);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Maps the t field to a type ignoring case, so "Right" and "RIGHT" both give RIGHT. "generic"
     * and any unknown value give OTHER, the latter with a warning. No value here produces a
     * roundabout or U-turn type; those come only from the instruction text.
     */
    private static @NonNull CoursePoint.CoursePointType parseCoursePointType(@NonNull String t) {
        if (t.equalsIgnoreCase("right")) {
            return CoursePoint.CoursePointType.RIGHT;
        } else if (t.equalsIgnoreCase("left")) {
            return CoursePoint.CoursePointType.LEFT;
        } else if (t.equalsIgnoreCase("straight")) {
            return CoursePoint.CoursePointType.CONTINUE;
        } else if (t.equalsIgnoreCase("danger")) {
            return CoursePoint.CoursePointType.WARNING;
        } else if (t.equalsIgnoreCase("generic")) {
            return CoursePoint.CoursePointType.OTHER;
        } else if (t.equalsIgnoreCase("summit")) {
            return CoursePoint.CoursePointType.SUMMIT;
        } else if (t.equalsIgnoreCase("valley")) {
            return CoursePoint.CoursePointType.VALLY;
        } else if (t.equalsIgnoreCase("water")) {
            return CoursePoint.CoursePointType.WATER;
        } else if (t.equalsIgnoreCase("food")) {
            return CoursePoint.CoursePointType.FOOD;
        } else if (t.equalsIgnoreCase("first aid")) {
            return CoursePoint.CoursePointType.FIRST_AID;
        } else if (t.equalsIgnoreCase("1st category")) {
            return CoursePoint.CoursePointType.CLIMB_1ST_CAT;
        } else if (t.equalsIgnoreCase("2nd category")) {
            return CoursePoint.CoursePointType.CLIMB_2ND_CAT;
        } else if (t.equalsIgnoreCase("3rd category")) {
            return CoursePoint.CoursePointType.CLIMB_3RD_CAT;
        } else if (t.equalsIgnoreCase("4th category")) {
            return CoursePoint.CoursePointType.CLIMB_4TH_CAT;
        } else if (t.equalsIgnoreCase("hors category")) {
            return CoursePoint.CoursePointType.CLIMB_HORS_CAT;
        } else if (t.equalsIgnoreCase("sprint")) {
            return CoursePoint.CoursePointType.SPINT;
        } else {
            Log2.warn(TAG, "Unknown Type", t);
            return CoursePoint.CoursePointType.OTHER;
        }

    }
}
