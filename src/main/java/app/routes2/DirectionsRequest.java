/*
 * Fetches a cycling route between two points from the Mapbox Directions web service and turns the
 * JSON reply into a Directions object of course points, geometry and distance. fetchRoute builds
 * the request URL, opens the connection and hands the stream to parseRoute. parseRoute walks
 * routes, legs and steps and classifies each maneuver through toManeuverType and
 * modifierToTurnType. An instance wraps one origin and destination pair. fetchAsync runs
 * fetchRoute off the main thread and reports a result to the callback only when it succeeds and
 * cancel was not called.
 */
package app.routes2;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.http.HttpConnections;
import app.json.JsonHelper;
import app.log.PrefixLogger;
import app.route.sync.CoursePoint;
import app.units.GeoLocation;
import app.util.TimedAsyncTask;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectionsRequest {

    private static final String BASE_URL = "https://api.mapbox.com/directions/v5/mapbox/cycling";

    /**
     * Sent as the access_token query parameter of each request.
     */
    private static final String ACCESS_TOKEN = "YOUR_MAPBOX_ACCESS_TOKEN";

    @NonNull
    private static final String TAG = "StdMapBoxDirectionsReq";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    //----------------------------------------------------------------------------------------------
    // STATIC
    //----------------------------------------------------------------------------------------------

    @NonNull
    private static CoursePoint.CoursePointType modifierToTurnType(@NonNull String modifier) {
        // Exact, case-sensitive match of the modifier text; any other value, such as a capitalised
        // or empty modifier, yields OTHER.
        switch (modifier) {
            case "straight":
                return CoursePoint.CoursePointType.CONTINUE;
            case "right":
                return CoursePoint.CoursePointType.RIGHT;
            case "slight right":
                return CoursePoint.CoursePointType.SLIGHT_RIGHT;
            case "sharp right":
                return CoursePoint.CoursePointType.SHARP_RIGHT;
            case "left":
                return CoursePoint.CoursePointType.LEFT;
            case "slight left":
                return CoursePoint.CoursePointType.SLIGHT_LEFT;
            case "sharp left":
                return CoursePoint.CoursePointType.SHARP_LEFT;
            case "uturn":
                return CoursePoint.CoursePointType.U_TURN;
        }
        return CoursePoint.CoursePointType.OTHER;
    }

    /**
     * Blocking network call that returns the parsed route, or null when the connection, the stream
     * or the parse fails; I/O and null-pointer errors are logged, not thrown.
     */
    @Nullable
    @WorkerThread
    public static Directions fetchRoute(@NonNull LatLng start, @NonNull LatLng finish) {
        HttpURLConnection connection = null;

        try {
            // Coordinates go longitude first, as the service expects, with six decimals from %f in
            // the US locale so the separator is always a dot; e.g. a start at latitude 48.1,
            // longitude 11.5 becomes 11.500000,48.100000.
            String uriString = String.format(Locale.US,
                    "%s/%f,%f;%f,%f?&access_token=%s&steps=true&overview=full&exclude=ferry",
                    BASE_URL,
                    start.getLongitude(),
                    start.getLatitude(),
                    finish.getLongitude(),
                    finish.getLatitude(),
                    ACCESS_TOKEN);

            connection = HttpConnections.openConnection(new URL(uriString));

            // HttpURLConnection throws IOException here for an HTTP error status, and the catch
            // below turns that into a null result.
            InputStream inputStream = connection.getInputStream();

            if (inputStream == null) {
                LOG.error("doInBackground no stream");
            } else {
                // The return value is computed before the finally block runs, so parseRoute reads
                // the whole stream before the connection is disconnected.
                return parseRoute(inputStream);
            }

        } catch (IOException ex) {
            LOG.error("doInBackground IOException", ex);
            ex.printStackTrace();
        } catch (NullPointerException ex) {
            LOG.error("doInBackground NullPointerException", ex);
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Reads the routes, their legs and the steps' maneuvers from a directions response.
     */
    @Nullable
    private static Directions parseRoute(@NonNull InputStream inputStream) {
        // A missing required key such as geometry, distance, name, instruction, type or location
        // makes the org.json getters throw JSONException, caught below, so one malformed step
        // discards the whole result.
        try {
            JSONObject fileObject = JsonHelper.objectFromStream(inputStream);
            if (fileObject == null) {
                LOG.error("interpretStream JsonHelper.fromStream FAILED");
                return null;
            }

            JSONArray routes = fileObject.getJSONArray("routes");
            if (routes == null) {
                LOG.error("interpretStream no routes");
                return null;
            }

            List<CoursePoint> steps = new ArrayList<>();
            String geometryStr = null;
            double distance = 0;

            // Geometry and distance are overwritten for each route, so the last route's values are
            // kept, while the steps of every route and leg go into one list.
            int routesJSON = routes.length();
            for (int r = 0; r < routesJSON; r++) {

                JSONObject route = routes.getJSONObject(r);
                if (route == null) {
                    return null;
                }

                geometryStr = route.getString("geometry");
                distance = route.getDouble("distance");

                JSONArray legs = route.getJSONArray("legs");
                if (legs == null) {
                    LOG.error("interpretStream no legs");
                    return null;
                }

                int legsJSON = legs.length();
                for (int lg = 0; lg < legsJSON; lg++) {

                    JSONObject leg = legs.getJSONObject(lg);
                    if (leg == null) {
                        LOG.error("interpretStream no leg");
                        return null;
                    }

                    JSONArray stepsJSON = leg.getJSONArray("steps");
                    if (stepsJSON == null) {
                        LOG.error("interpretStream no steps");
                        return null;
                    }

                    int stepsJSONC = stepsJSON.length();
                    for (int sn = 0; sn < stepsJSONC; sn++) {

                        JSONObject step = stepsJSON.getJSONObject(sn);
                        if (step == null) {
                            LOG.error("interpretStream no step");
                            return null;
                        }

                        String name = step.getString("name");
                        double stepDistance = step.getDouble("distance");

                        JSONObject maneuver = step.getJSONObject("maneuver");
                        if (maneuver == null) {
                            LOG.error("interpretStream no maneuver");
                            return null;
                        }

                        // modifier and exit are optional; when absent they stay null and are
                        // passed as null to toManeuverType and to the CoursePoint.
                        String modifier = maneuver.has("modifier") ? maneuver.getString("modifier") : null;
                        String exit = maneuver.has("exit") ? maneuver.getString("exit") : null;

                        String typeStr = maneuver.getString("type");
                        if (typeStr == null) {
                            LOG.error("interpretStream no type");
                            return null;
                        }
                        CoursePoint.CoursePointType type = toManeuverType(typeStr, modifier);

                        String instruction = maneuver.getString("instruction");
                        JSONArray location = maneuver.getJSONArray("location");
                        if (location == null) {
                            LOG.error("interpretStream no location");
                            return null;
                        }

                        GeoLocation coord = null;
                        // The service gives location as [longitude, latitude], so index 1 is
                        // passed first; a location of any other length leaves coord null and the
                        // step is dropped without failing the parse.
                        if (location.length() == 2) {
                            coord = new GeoLocation(location.getDouble(1), location.getDouble(0));
                        }

                        if (coord != null) {
                            steps.add(new CoursePoint(type, coord, stepDistance, instruction, name, exit));
                        }
                    }
                }
            }

            // A result needs a geometry, at least one kept step and a positive distance; e.g. an
            // empty routes array leaves geometryStr null and the method returns null.
            if (geometryStr != null && !steps.isEmpty() && distance > 0) {
                return new Directions(geometryStr, steps, distance);
            }

        } catch (JSONException ex) {
            LOG.error("interpretStream JSONException", ex);
            ex.printStackTrace();
        }

        return null;
    }

    @NonNull
    private static CoursePoint.CoursePointType toManeuverType(@NonNull String typeStr, @Nullable String modifier) {
        // Check order matters: depart and arrive win over any modifier, and roundabout types test
        // "right" before "left", so a roundabout with "slight right" gives ROUNDABOUT_RIGHT. Other
        // types use the modifier, e.g. type turn with "sharp left" gives SHARP_LEFT, and they fall
        // back to CONTINUE when the modifier is absent.
        if (typeStr.equals("depart")) {
            return CoursePoint.CoursePointType.DEPART;

        } else if (typeStr.equals("arrive")) {
            return CoursePoint.CoursePointType.ARRIVE;

        } else if (typeStr.equals("rotary") || typeStr.equals("roundabout") || typeStr.equals("roundabout turn")) {

            if (modifier != null && modifier.contains("right")) {
                return CoursePoint.CoursePointType.ROUNDABOUT_RIGHT;

            } else if (modifier != null && modifier.contains("left")) {
                return CoursePoint.CoursePointType.ROUNDABOUT_LEFT;
            } else {
                return CoursePoint.CoursePointType.ROUNDABOUT;
            }
        } else if (modifier != null) {
            return modifierToTurnType(modifier);
        } else {
            return CoursePoint.CoursePointType.CONTINUE;
        }
    }

    //----------------------------------------------------------------------------------------------
    // FIELD
    //----------------------------------------------------------------------------------------------

    @NonNull
    private final LatLng origin;

    @NonNull
    private final LatLng destination;

    /**
     * Set by cancel and read only when the async fetch completes; it is never reset, so it also
     * silences every later fetchAsync on this instance.
     */
    private boolean cancelled = false;

    public DirectionsRequest(@NonNull LatLng origin, @NonNull LatLng destination) {
        this.origin = origin;
        this.destination = destination;
    }

    /**
     * Does not stop the network call; it only keeps onComplete from invoking the callback.
     */
    public void cancel() {
        this.cancelled = true;
    }

    //----------------------------------------------------------------------------------------------
    // CALLBACK
    //----------------------------------------------------------------------------------------------

    public interface DirectionsCallback {
        /**
         * Receives the request too, so one listener can tell several requests apart.
         */
        void onRouteFetched(@NonNull DirectionsRequest req, @NonNull Directions directions);
    }

    //----------------------------------------------------------------------------------------------
    // ASYNC
    //----------------------------------------------------------------------------------------------

    @SuppressLint("StaticFieldLeak")
    public void fetchAsync(@NonNull DirectionsCallback callback) {
        // The anonymous task keeps references to this request and to the callback until it
        // completes.
        new TimedAsyncTask<Void, Void, Directions>("StdMapBoxDirectionsReq", "fetchDirectionsAsync") {

            @Override
            protected Directions onBackground(@NonNull Void[] voids) {
                return fetchRoute(origin, destination);
            }

            @Override
            protected void onComplete(@Nullable Directions directions, boolean isCancelled) {
                // The callback fires only on success without an earlier cancel; a failed fetch
                // yields null and the caller hears nothing.
                if (!cancelled && directions != null) {
                    callback.onRouteFetched(DirectionsRequest.this, directions);
                }
            }
        }.start();
    }

}
