/*
 * Builds route builders from a JSON track object. The id and name fields are required, and null is
 * returned when either is missing. The description, distance and elevation_gain fields are
 * optional, while an updated timestamp that fails to parse makes the whole result null.
 * createEmptyRoute gives a builder with the same provider code, GPX type and route type but no
 * JSON data.
 */
package app.route.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.json.JsonHelper;
import app.log.Log2;
import app.routes2.RouteFileType;
import app.route.sync.StdRouteBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import static app.log.Log2.reportAssertion;
import static app.log.Log2.verbose;
import static app.units.Distance.ofMeters;
import static app.units.TimePeriod.msSince;
import static app.units.TimePeriod.upTimeMs;

public class SingleTracksFactory {

    //
    // PUBLIC
    //

    @NonNull
    public static StdRouteBuilder createEmptyRoute(@NonNull String routeName, @NonNull String routeId) {
        StdRouteBuilder route = new StdRouteBuilder(32, routeName, routeId, RouteFileType.GPX);
        route.setRouteType(0);
        return route;
    }

    @Nullable
    public static StdRouteBuilder fromJson(@NonNull JSONObject json) {
        long start = upTimeMs();

        final Long id = JsonHelper.getLong(json, "id");
        if (id == null) {
            Log2.error(TAG, "fromJson missing id");
            return null;
        }

        final String name = JsonHelper.getString(json, "name");
        if (name == null) {
            Log2.error(TAG, "fromJson missing name");
            return null;
        }

        // The numeric id becomes the route id as text, so 987 gives "987".
        final String routeId = id + "";
        StdRouteBuilder route = new StdRouteBuilder(32, name, routeId, RouteFileType.GPX);
        route.setRouteType(0);

        String description = JsonHelper.getString(json, "description");
        if (description != null) {
            route.setDescription(description);
        }

        // The distance is read as meters, so 1500 is taken as 1500 meters.
        Double summaryDistanceM = JsonHelper.getDouble(json, "distance");
        if (summaryDistanceM != null) {
            verbose(TAG, "fromJson summaryDistanceM=" + summaryDistanceM);
            route.setDistance(ofMeters(summaryDistanceM));
        }

        Double summaryElevationM = JsonHelper.getDouble(json, "elevation_gain");
        if (summaryElevationM != null) {
            verbose(TAG, "fromJson summaryElevationM=" + summaryElevationM);
            route.setElevationGain(ofMeters(summaryElevationM));
        }

        final String updated = JsonHelper.getString(json, "updated");
        // With no updated field the created date is left unset. A parsed date is used as it is,
        // with no check of its year.
        if (updated != null) {
            final Date updatedAt = parseDate(updated);
            if (updatedAt == null) {
                Log2.error(TAG, "fromJson bad updatedAtStr", updated);
                return null;
            }
            route.setCreatedDate(updatedAt);
            verbose(TAG, "fromJson updatedAt=" + updatedAt);
        }

        Log2.verbose(TAG, "fromJson took", msSince(start), "ms");
        return route;
    }

    //
    // PRIVATE
    //

    @NonNull
    private static final String TAG = "SingleTracksFactory";

    /**
     * Expects a timestamp with a T between date and time and a numeric offset such as +0200. The
     * instance is shared, so parsing is done while holding a lock on it.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    @Nullable
    private static Date parseDate(@Nullable String s) {
        if (s == null) {
            return null;
        }
        // Every Z in the string is rewritten, not only the trailing one. "12:30:45Z" becomes
        // "12:30:45+0000", the offset form the format's Z letter reads.
        s = s.replace("Z", "+0000");

        try {
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.parse(s);
            }
        } catch (ParseException e) {
            // A parse failure is reported and becomes null, which fromJson turns into a null
            // route.
            reportAssertion("dateFromString failed to parse date", e);
            return null;
        }
    }

}
