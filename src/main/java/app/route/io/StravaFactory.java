/*
 * Builds a StdRouteBuilder from a Strava route JSON object, either read from a file or passed in
 * directly. fromJson needs an id and a name, copies the optional summary fields, and, when asked,
 * builds the track points ("crumbs"). It builds them from the latlng, altitude and distance
 * entries of the "streams" array, found by getJsonStream. If there is no latlng stream, it decodes
 * the summary polyline instead. Two helpers decode an encoded polyline through PolylineCodec, one
 * into RoutePoint and one into GeoLocation lists.
 */
package app.route.io;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.geo.PolylineCodec;
import app.json.JsonHelper;
import app.log.PrefixLogger;
import app.route.sync.StdRouteBuilder;
import app.routes2.RouteFileType;
import app.routes2.RoutePoint;
import app.units.Distance;
import app.units.GeoLocation;
import app.units.TimePeriod;
import app.util2.SafeList;

import com.ralrevio.crux.track.CruxWorkoutType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StravaFactory {

    /**
     * Shared by all the static methods below.
     */
    @NonNull
    private final static PrefixLogger log = new PrefixLogger("StravaFactory");

    /**
     * Decodes an encoded polyline into points that carry only latitude and longitude, with no
     * altitude or distance. fromJson uses this as its fallback when there is no latlng stream.
     */
    @NonNull
    public static SafeList<RoutePoint> crumbsFromPolyline(@NonNull String polyline) {
        final SafeList<RoutePoint> crumbs =
                new PolylineCodec<RoutePoint>()
                        .decodePoints(polyline,
                                new PolylineCodec.PointMapper<RoutePoint>() {
                                    @Override
                                    public RoutePoint map(double latitude, double longitude) {
                                        return new RoutePoint(latitude, longitude);
                                    }
                                });
        log.info("crumbsFromPolyline", crumbs.size(), "crumbs");
        return crumbs;
    }

    /**
     * Reads the whole file as a JSON object and passes it to fromJson. It returns null when
     * JsonHelper yields no object. It runs on a worker thread because of the file I/O.
     */
    @Nullable
    public static @WorkerThread
    StdRouteBuilder fromFile(@NonNull File file, boolean buildCruxCourse) {
        log.info("fromFile", file, "loadDetail", buildCruxCourse);

        final JSONObject json = JsonHelper.objectFromFile(file);
        if (json == null) {
            log.error("fromFile JsonHelper.fromFile FAILED", file);
            return null;
        }

        return fromJson(json, buildCruxCourse);
    }

    /**
     * Returns null when "id" or "name" is missing, or when a JSONException occurs while reading
     * the stream points. Otherwise it returns the builder, even if no crumbs were set.
     */
    @Nullable
    public static @WorkerThread
    StdRouteBuilder fromJson(@NonNull JSONObject json, boolean buildCruxCourse) {
        // Start time for the "took" log line at the end.
        long beg = TimePeriod.upTimeMs();

        final Long id = JsonHelper.getLong(json, "id");
        if (id == null) {
            log.error("fromJson missing id");
            return null;
        }

        final String tag = "fromJson " + id;
        final String name = JsonHelper.getString(json, "name");
        if (name == null) {
            log.error(tag, "missing name");
            return null;
        }

        log.info(tag, name, "loadDetail=" + buildCruxCourse);

        // The numeric id becomes the string route id through concatenation with "".
        final StdRouteBuilder course = new StdRouteBuilder(8, name, id + "", RouteFileType.STRAVA_JSON);
        course.setHasElevation(JsonHelper.getBooleanOr(json, "starred", false));

        final Integer type = JsonHelper.getInteger(json, "type");
        final Integer subType = JsonHelper.getInteger(json, "sub_type");

        // The route type is set only when both "type" and "sub_type" are present. If either is
        // missing, the builder keeps its default.
        if (type != null && subType != null) {
            final int workoutType = CruxWorkoutType.workoutTypeFromStravaRouteType(type, subType);
            course.setRouteType(workoutType);
            log.verbose(tag, "fromJson", workoutType, "from", type, subType);
        }

        final String description = JsonHelper.getString(json, "description");
        if (description != null) {
            course.setDescription(description);
        }

        final Double distance = JsonHelper.getDouble(json, "distance");
        if (distance != null) {
            log.verbose(tag, "summaryDistanceM", distance);
            course.setDistance(Distance.ofMeters(distance));
        }

        final Double ascentM = JsonHelper.getDouble(json, "elevation_gain");
        if (ascentM != null) {
            log.verbose(tag, "summaryElevationM", ascentM);
            course.setElevationGain(Distance.ofMeters(ascentM));
        }

        final Integer createdAtUnixTime = JsonHelper.getInteger(json, "timestamp");
        if (createdAtUnixTime != null) {
            // The timestamp is in seconds and is scaled to milliseconds with a long factor. For
            // example, 1600000000 * 1000 needs 64 bits, because it is far past the int maximum of
            // about 2.1e9.
            final Date date = new Date(createdAtUnixTime * 1000L); // In milli-seconds
            course.setCreatedDate(date);
            log.verbose(tag, "updatedAt", date);
        }

        final String polyline = JsonHelper.getString(json, "map:polyline");
        final String summaryPolyline = JsonHelper.getString(json, "map:summary_polyline");

        // The full polyline takes priority over the summary polyline when both are present.
        if (polyline != null) {
            log.verbose(tag, "using polyline");
            course.setCourseName(polyline);

        } else if (summaryPolyline != null) {
            log.verbose(tag, "using summary polyline");
            course.setCourseName(summaryPolyline);
        }

        if (buildCruxCourse) {
            final Pair<JSONObject, JSONArray> latlngStream = getJsonStream(json, "latlng");

            // Without a usable latlng stream, crumbs come only from the summary polyline. If that
            // is also absent, the builder gets no crumbs. The true flag matches the one the stream
            // branch passes when no distance data exists, since decoded points have none.
            if (latlngStream == null || latlngStream.first == null || latlngStream.second == null) {
                if (summaryPolyline != null) {
                    log.verbose(tag, "crumbs from polyline");
                    final SafeList<RoutePoint> crumbs = crumbsFromPolyline(summaryPolyline);
                    course.setCrumbs(crumbs, true);
                }

            } else { // lat,lon stream found - find and parse altitude and distance streams if present

                final JSONArray latlngData = latlngStream.second;
                final int latlngSize = latlngData.length();
                log.verbose(tag, "crumbs from streams", latlngSize);

                // Try and read elevation stream
                final Pair<JSONObject, JSONArray> altitudeStream = getJsonStream(json, "altitude");
                final JSONArray altitudeData;
                // Altitude is used only if its array has exactly one value per location. A size
                // mismatch of even one element discards every altitude, so no value is paired with
                // the wrong point; each crumb then gets 0.
                if (altitudeStream != null && altitudeStream.second != null) {
                    final int altitudeSize = altitudeStream.second.length();
                    if (altitudeSize == latlngSize) {
                        altitudeData = altitudeStream.second;
                    } else {
                        altitudeData = null;
                        log.error(tag, "elevation/location stream size mismatch", altitudeSize, latlngSize);
                    }
                } else {
                    altitudeData = null;
                    log.error(tag, "no elevation stream");
                }

                // Try and read distance stream
                final Pair<JSONObject, JSONArray> distanceStream = getJsonStream(json, "distance");
                final JSONArray distanceData;
                // Same rule as altitude: distances are used only when the array length matches the
                // latlng array.
                if (distanceStream != null && distanceStream.second != null) {
                    final int distanceSize = distanceStream.second.length();
                    if (distanceSize == latlngSize) {
                        distanceData = distanceStream.second;
                    } else {
                        distanceData = null;
                        log.error(tag, "elevation/distance stream size mismatch", distanceSize, latlngSize);
                    }
                } else {
                    distanceData = null;
                    log.warn(tag, "no distance stream, will calculate from locations");
                }

                // Read Crumb data
                final List<RoutePoint> crumbs = new ArrayList<>();
                // Each latlng entry is read as a [lat, lon] array. Any JSONException, such as a
                // short entry or a non-numeric value, aborts the whole build with null instead of
                // returning a partial track.
                try {
                    for (int i=0; i<latlngSize; i++) {
                        final JSONArray latlng = (JSONArray) latlngData.get(i);
                        final double lat = latlng.getDouble(0);
                        final double lon = latlng.getDouble(1);
                        // A missing altitude or distance stream is filled with 0 for every point.
                        final double alt = (altitudeData == null) ? 0 : altitudeData.getDouble(i);
                        final double dst = (distanceData == null) ? 0 : distanceData.getDouble(i);

                        crumbs.add(new RoutePoint(lat, lon, alt,dst));
                    }
                } catch (JSONException e) {
                    log.error(tag, "JSONException", e);
                    e.printStackTrace();
                    return null;
                }

                // With no usable distance stream, the builder is asked to work out distances from
                // the locations, as the earlier warning says.
                final boolean calculateDistance = (distanceData == null);
                course.setCrumbs(crumbs, calculateDistance);
            }
        }

        log.verbose(tag, "took", TimePeriod.msSince(beg), "ms");
        return course;
    }

    /**
     * Returns the first element of "streams" whose "type" equals the requested type, paired with
     * its "data" array. Entries that are not objects are skipped. A matching entry whose data is
     * not an array is logged, and the scan goes on. The result is null when "streams" is not an
     * array, when nothing matches, or when an entry has no "type" string. In that last case
     * getString throws and ends the scan, even if a later entry would match.
     */
    @Nullable
    private static Pair<JSONObject, JSONArray> getJsonStream(@NonNull JSONObject json, @NonNull String type) {
        final Object streamsO = JsonHelper.getValue(json, "streams");
        if (!(streamsO instanceof JSONArray)) {
            log.error("getJSONStream invalid streams");
            return null;
        }

        final JSONArray streams = (JSONArray) streamsO;

        final int length = streams.length();

        try {
            for (int i=0; i< length; i++) {
                final Object streamO = streams.get(i);
                if (!(streamO instanceof JSONObject)) {
                    log.error("getJSONStream invalid stream");
                    continue;
                }

                final JSONObject stream = (JSONObject) streamO;
                final String streamType = stream.getString("type");
                if (streamType.equals(type)) {
                    final Object dataO = JsonHelper.getValue(stream, "data");
                    if (dataO instanceof JSONArray) {
                        return new Pair<>(stream, (JSONArray) dataO);
                    } else {
                        log.error("getJSONStream invalid data");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            log.error("getJSONStream JSONException", e);
        }

        return null;
    }

    /**
     * Decodes an encoded polyline the same way as crumbsFromPolyline, but yields plain GeoLocation
     * values.
     */
    @NonNull
    public static List<GeoLocation> locationsFromPolyline(@NonNull String polyline) {
        final List<GeoLocation> locations =
                new PolylineCodec<GeoLocation>()
                        .decodePoints(polyline,
                                new PolylineCodec.PointMapper<GeoLocation>() {
                                    @Override
                                    public GeoLocation map(double latitude, double longitude) {
                                        return new GeoLocation(latitude, longitude);
                                    }
                                });

        log.debug("locationsFromPolyline", locations.size());
        return locations;
    }

}
