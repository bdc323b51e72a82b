/*
 * Turns BBS JSON, read from a file or given as an object, into a StdRouteBuilder, and returns null
 * when a required field is missing or malformed. fromJson chooses one of four shapes by the first
 * key it finds, checking race_details, race_id, course_details and course_id in that order. The
 * details parsers first build a summary builder. Only when loadDetail is true do they fill course
 * points, sectors and track points from the same details object. Each filler collects its whole
 * list before handing it to the builder, so one bad entry makes it return false and the whole
 * parse yield null.
 */
package app.route.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.json.JsonHelper;
import app.log.Log2;
import app.units.Angle;
import app.units.Distance;
import app.units.GeoLocation;
import app.units.Power;
import app.units.Speed;
import app.units.TimePeriod;
import app.units.Weight;
import app.fit.session.StdFormatter;
import app.routes2.RouteFileType;
import app.routes2.RoutePoint;
import app.route.sync.CoursePoint;
import app.route.sync.CourseSector;
import app.route.sync.StdRouteBuilder;

import com.ralrevio.crux.track.CruxDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a StdRouteBuilder from BBS race or course JSON.
 */
public class BbsFactory {

    @NonNull
    private static final String TAG = "BBSFactory";

    /**
     * Returns null when the file cannot be read as a JSON object. Otherwise it passes through
     * whatever fromJson returns, which is null for unrecognized or incomplete JSON.
     */
    @Nullable
    public static StdRouteBuilder fromFile(@NonNull File file, int providerType, boolean loadDetail) {
        Log2.dArgs(TAG, "fromFile", file, "providerType=" + providerType, "loadDetail=" + loadDetail);

        JSONObject jsonObject = JsonHelper.objectFromFile(file);
        if (jsonObject == null) {
            Log2.d(TAG, "fromFile JsonHelper.fromFile FAILED");
            return null;
        }

        return fromJson(jsonObject, providerType, loadDetail);
    }

    /**
     * Only the course_details value fetched through the "course_details:0" path is used, and it
     * must itself carry course_id for the summary to be built. With loadDetail false the result
     * has a name, an id and a distance but no track. With loadDetail true, missing or bad
     * track_points make the result null rather than a partial route. Unlike race details, no
     * course points or sectors are read here.
     */
    @Nullable
    @WorkerThread
    private static StdRouteBuilder parseCourseDetails(@NonNull JSONObject json, int providerType, boolean loadDetail) {
        Object courseObject = JsonHelper.getValue(json, "course_details:0");
        if (!(courseObject instanceof JSONObject)) {
            Log2.e(TAG, "fromCourseDetailsJson no course_details");
            return null;
        }

        JSONObject courseJson = (JSONObject) courseObject;

        StdRouteBuilder routeBuilder = parseCourseSummary(courseJson, providerType);
        if (routeBuilder == null) {
            Log2.e(TAG, "fromRaceJson fromCourseSummaryJson FAILED");
            return null;
        }

        if (!loadDetail) {
            return routeBuilder;
        }

        if (!setTrackPoints(routeBuilder, courseJson)) {
            Log2.e(TAG, "fromRaceJson setTrackPoints FAILED");
            return null;
        }

        return routeBuilder;
    }

    /**
     * race_id and race_name are required, while race_updated and race_distance are optional. The
     * numeric id becomes the route id as text, so race_id 42 gives "42".
     */
    @Nullable
    @WorkerThread
    private static StdRouteBuilder parseRaceSummary(@NonNull JSONObject json, int providerType) {
        Integer intRaceId = JsonHelper.getInteger(json, "race_id");
        if (intRaceId == null) {
            Log2.e(TAG, "fromRaceSummaryJson no race_id");
            return null;
        }

        String name = JsonHelper.getString(json, "race_name");
        if (name == null) {
            Log2.e(TAG, "fromRaceSummaryJson no race_name");
            return null;
        }

        String id = intRaceId + "";

        StdRouteBuilder routeBuilder = new StdRouteBuilder(providerType, name, id, RouteFileType.BBS_RACE_JSON);

        // A missing update time falls back to the epoch (new Date(0)) instead of failing, so such
        // a race still loads with a zero created date.
        Date updateDate = JsonHelper.getDate(json, "race_updated");
        if (updateDate == null) {
            Log2.w(TAG, "fromRaceSummaryJson no race_updated");
            updateDate = new Date(0);
        }
        routeBuilder.setCreatedDate(updateDate);

        // race_distance is taken as meters. When it is absent, the builder's distance is left
        // unset rather than set to zero.
        Double courseDistanceM = JsonHelper.getDouble(json, "race_distance");
        if (courseDistanceM != null) {
            routeBuilder.setDistance(Distance.ofMeters(courseDistanceM));
        }
        Log2.v(TAG, "fromRaceSummaryJson distanceM=" + courseDistanceM);

        return routeBuilder;
    }

    /**
     * Looser than parseRaceSummary: only course_id is required, and a missing course_name becomes
     * an empty name after the error is logged. The created date is always the epoch because no
     * date field is read. Courses get the same BBS_RACE_JSON file type as races.
     */
    @Nullable
    @WorkerThread
    private static StdRouteBuilder parseCourseSummary(@NonNull JSONObject json, int providerType) {
        Integer intCourseId = JsonHelper.getInteger(json, "course_id");
        if (intCourseId == null) {
            Log2.e(TAG, "fromCourseSummaryJson no course_id");
            return null;
        }

        String name = JsonHelper.getString(json, "course_name");
        if (name == null) {
            Log2.e(TAG, "fromCourseSummaryJson no course_name");
            name = "";
        }

        String id = intCourseId + "";

        StdRouteBuilder routeBuilder = new StdRouteBuilder(providerType, name, id, RouteFileType.BBS_RACE_JSON);
        routeBuilder.setCreatedDate(new Date(0));

        Double courseDistanceM = JsonHelper.getDouble(json, "course_distance");
        if (courseDistanceM != null) {
            routeBuilder.setDistance(Distance.ofMeters(courseDistanceM));
        }
        Log2.v(TAG, "fromCourseSummaryJson distanceM=" + courseDistanceM);

        return routeBuilder;
    }

    /**
     * The first match wins, so an object holding both race_details and course_details is parsed as
     * race details. An object holding both race_id and course_id is parsed as a race summary. The
     * summary shapes ignore loadDetail, and an object with none of the four keys yields null
     * without logging.
     */
    @Nullable
    @WorkerThread
    public static StdRouteBuilder fromJson(@NonNull JSONObject json, int providerType, boolean loadDetail) {
        Log2.dArgs(TAG, "fromJson providerType", providerType, "loadDetail", loadDetail);

        if (JsonHelper.getValue(json, "race_details") != null) {
            Log2.d(TAG, "fromJson race-details json detected");
            return parseRaceDetails(json, providerType, loadDetail);

        } else if (JsonHelper.getInteger(json, "race_id") != null) {
            Log2.d(TAG, "fromJson race json detected");
            return parseRaceSummary(json, providerType);

        } else if (JsonHelper.getValue(json, "course_details") != null) {
            Log2.d(TAG, "fromJson course-details json detected");
            return parseCourseDetails(json, providerType, loadDetail);

        } else if (JsonHelper.getInteger(json, "course_id") != null) {
            Log2.d(TAG, "fromJson course json detected");
            return parseCourseSummary(json, providerType);

        } else {
            return null;
        }
    }

    /**
     * Fills course points, sectors and track points in that order. Any failing step returns null
     * and discards the builder, even though earlier steps have already written into it.
     */
    @Nullable
    @WorkerThread
    private static StdRouteBuilder parseRaceDetails(@NonNull JSONObject json, int providerType, boolean loadDetail) {
        Object raceSummaryObject = JsonHelper.getValue(json, "race_details:0:race_summary:0");
        if (!(raceSummaryObject instanceof JSONObject)) {
            Log2.d(TAG, "fromRaceDetailsJson no race_summary");
            return null;
        }

        JSONObject raceSummaryJson = (JSONObject) raceSummaryObject;

        StdRouteBuilder routeBuilder = parseRaceSummary(raceSummaryJson, providerType);
        if (routeBuilder == null) {
            Log2.e(TAG, "fromRaceDetailsJson fromRaceSummaryJson FAILED");
            return null;
        }

        if (!loadDetail) {
            return routeBuilder;
        }

        // The first race_details element is fetched again as a whole because course_points,
        // segments and track_points are read from it, beside race_summary.
        Object courseObject = JsonHelper.getValue(json, "race_details:0");
        if (!(courseObject instanceof JSONObject)) {
            Log2.e(TAG, "fromRaceDetailsJson no race_details");
            return null;
        }

        JSONObject courseJson = (JSONObject) courseObject;

        if (!setCoursePoints(routeBuilder, courseJson)) {
            Log2.e(TAG, "fromRaceDetailsJson setCoursePoints FAILED");
            return null;
        }

        if (!setCourseSectors(routeBuilder, courseJson)) {
            Log2.e(TAG, "fromRaceDetailsJson setCourseSectors FAILED");
            return null;
        }


        if (!setTrackPoints(routeBuilder, courseJson)) {
            Log2.e(TAG, "fromRaceDetailsJson setTrackPoints FAILED");
            return null;
        }

        return routeBuilder;
    }

    /**
     * Every course_points entry needs latitude, longitude and distance. The first entry missing
     * one of them returns false before anything reaches the builder. A missing or non-array
     * course_points key makes getJSONArray throw, and that is also reported as false.
     */
    private static boolean setCoursePoints(@NonNull StdRouteBuilder routeBuilder, @NonNull JSONObject json) {
        ArrayList<CoursePoint> coursePoints = new ArrayList<>();

        try {
            JSONArray coursePointsJson = json.getJSONArray("course_points");

            if (coursePointsJson != null) {
                for (int i = 0, size = coursePointsJson.length(); i < size; i++) {
                    JSONObject point = (JSONObject) coursePointsJson.get(i);

                    Double lat = JsonHelper.getDouble(point, "latitude");
                    Double lng = JsonHelper.getDouble(point, "longitude");
                    Double dist = JsonHelper.getDouble(point, "distance");
                    Double power = JsonHelper.getDouble(point, "power");
                    Double speed = JsonHelper.getDouble(point, "speed");

                    if (lng == null || lat == null || dist == null) {
                        Log2.eArgs(TAG, "fromJson Invalid lat/lng in point.", lng, lat, dist);
                        return false;
                    }

                    GeoLocation latLng = new GeoLocation(lat, lng);

                    String infoText = null;

                    // The label is built only when both power and speed are present: power with
                    // its unit and a newline, then speed with its unit, giving a two-line text. If
                    // either is missing, the point has no text.
                    if (power != null && speed != null) {
                        StdFormatter formatter = StdFormatter.getInstance();
                        String powerTxt = formatter.formatValueWithUnitsAt(CruxDataType.POWER, power, "[v][u]\n", 0);
                        String speedTxt = formatter.formatValueWithUnitsAt(CruxDataType.SPEED, speed, "[v][u]", 0);
                        infoText = powerTxt + speedTxt;
                    }

                    coursePoints.add(new CoursePoint(CoursePoint.CoursePointType.WAY_POINT, latLng, dist, infoText, null, null));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log2.wArgs(TAG, "getCoursePoints failed to read course_points from json", e);
            return false;
        }

        routeBuilder.setCoursePoints(coursePoints, false);

        return true;
    }

    /**
     * Segments hold only their own length, so each sector's start distance is the running sum of
     * the lengths before it: lengths 500, 300 and 200 give starts 0, 500 and 800. wind_effect,
     * drag_effect and air_density are optional. The other fields read here are required.
     */
    private static boolean setCourseSectors(@NonNull StdRouteBuilder routeBuilder, @NonNull JSONObject json) {
        ArrayList<CourseSector> sectors = new ArrayList<>();

        try {
            JSONArray segmentsJson = json.getJSONArray("segments");

            if (segmentsJson != null) {
                double startDistanceM = 0;

                for (int i = 0, size = segmentsJson.length(); i < size; i++) {
                    JSONObject segment = (JSONObject) segmentsJson.get(i);

                    Double distanceM = JsonHelper.getDouble(segment, "distance");
                    Double grade = JsonHelper.getDouble(segment, "grade");
                    Double power = JsonHelper.getDouble(segment, "power");
                    Double speed = JsonHelper.getDouble(segment, "speed");
                    Double time = JsonHelper.getDouble(segment, "time");
                    Double windEffect = JsonHelper.getDouble(segment, "wind_effect");
                    Double rollingResistance = JsonHelper.getDouble(segment, "rolling_resistance");
                    Double dragEffect = JsonHelper.getDouble(segment, "drag_effect");
                    Double airDensity = JsonHelper.getDouble(segment, "air_density");
                    Double bikeWeight = JsonHelper.getDouble(segment, "bike_weight"); // kg
                    Double riderWeight = JsonHelper.getDouble(segment, "rider_weight");// kg

                    if (power == null || speed == null || time == null || distanceM == null || grade == null ||
                            rollingResistance == null || bikeWeight == null || riderWeight == null) {
                        Log2.eObject(TAG, "setCourseSectors Invalid segment.", segment);
                        return false;
                    }

                    Distance startDistance = Distance.ofMeters(startDistanceM);
                    Angle g = Angle.fromGrade(grade);
                    Power p = Power.fromWatts(power);
                    Speed s = Speed.fromMps(speed);

                    // wind_effect is taken directly as a wind speed in meters per second. When it
                    // is absent, the sector's wind speed is null.
                    Speed windSpeed = null;
                    if (windEffect != null) {
                        windSpeed = Speed.fromMps(windEffect);
                    }

                    // Exists only when both values are given: 0.3 and 1.2 give 0.36, and either
                    // one alone gives null.
                    Double dragCoefficient = null;
                    if (dragEffect != null && airDensity != null) {
                        dragCoefficient = dragEffect * airDensity;
                    }

                    // Both weights are in kilograms and are summed, so 8 and 70 give 78 kg. time
                    // is taken as seconds.
                    Weight totalWeight = Weight.ofKilograms(bikeWeight + riderWeight);
                    TimePeriod duration = TimePeriod.ofSeconds(time);

                    CourseSector sector =
                            new CourseSector(startDistance, g, p, s, duration, windSpeed, dragCoefficient,
                                    rollingResistance, totalWeight);
                    sectors.add(sector);
                    Log2.vArgs(TAG, "setCourseSectors ADD", sector);

                    // The start advances only after the sector is added, so a segment's own length
                    // counts toward the next sector's start, not its own.
                    startDistanceM += distanceM;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log2.wArgs(TAG, "setCourseSectors failed to read segments from json", e);
            return false;
        }

        routeBuilder.setMarkers(sectors);

        return true;
    }

    /**
     * Every track_points entry needs latitude, longitude, elevation and distance. The first
     * incomplete point returns false with nothing passed to the builder.
     */
    private static boolean setTrackPoints(@NonNull StdRouteBuilder routeBuilder, @NonNull JSONObject json) {
        try {
            JSONArray crumbsJson = json.getJSONArray("track_points");
            if (crumbsJson != null) {

                List<RoutePoint> crumbs = new ArrayList<>(crumbsJson.length());

                for (int i = 0, size = crumbsJson.length(); i < size; i++) {
                    JSONObject point = (JSONObject) crumbsJson.get(i);

                    Double lat = JsonHelper.getDouble(point, "latitude");
                    Double lng = JsonHelper.getDouble(point, "longitude");
                    Double alt = JsonHelper.getDouble(point, "elevation");
                    Double dist = JsonHelper.getDouble(point, "distance");

                    if (lng == null || lat == null || dist == null || alt == null) {
                        Log2.eArgs(TAG, "fromJson Invalid lat/lng in point " + lng, lat, dist, alt);
                        return false;
                    }

                    crumbs.add(new RoutePoint(lat, lng, alt, dist));
                }

                routeBuilder.setCrumbs(crumbs, false);

            } else {
                Log2.e(TAG, "fromJson Invalid track_points");
                return false;
            }
        } catch (JSONException e) {
            Log2.wArgs(TAG, "fromJson Failed to load detail", e);
            return false;
        }

        return true;
    }

}
