/*
 * Builds route builders from a JSON route summary object. fromJson needs an id and a name and
 * returns null without either. The summary, length, ascent and conditionDate fields are optional,
 * but a conditionDate that fails to parse also makes the result null. createEmptyRoute makes a
 * builder with the same provider code, GPX file type and route type, without any JSON.
 */
package app.route.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.routes2.RouteFileType;
import app.route.sync.StdRouteBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import static app.json.JsonHelper.getDouble;
import static app.json.JsonHelper.getLong;
import static app.json.JsonHelper.getString;
import static app.log.Log2.error;
import static app.log.Log2.info;
import static app.log.Log2.reportAssertion;
import static app.log.Log2.verbose;
import static app.units.Distance.fromKilometers;
import static app.units.Distance.ofMeters;
import static app.units.TimePeriod.msSince;
import static app.units.TimePeriod.upTimeMs;

public class MtbProjectFactory {

    //
    // PUBLIC
    //

    @NonNull
    public static StdRouteBuilder createEmptyRoute(@NonNull String routeName, @NonNull String routeId) {
        StdRouteBuilder activity = new StdRouteBuilder(33, routeName, routeId, RouteFileType.GPX);
        activity.setRouteType(0);
        return activity;
    }

    @Nullable
    @WorkerThread
    public static StdRouteBuilder fromJson(@NonNull JSONObject json) {
        long start = upTimeMs();

        final Long id = getLong(json, "id");
        if (id == null) {
            error(TAG, "fromJson missing id");
            return null;
        }

        final String name = getString(json, "name");
        if (name == null) {
            error(TAG, "fromJson missing name");
            return null;
        }

        // The numeric id becomes the route id as text, so 12345 gives "12345".
        String routeId = id + "";
        StdRouteBuilder activity = new StdRouteBuilder(33, name, routeId, RouteFileType.GPX);
        activity.setRouteType(0);

        String summary = getString(json, "summary");
        if (summary != null) {
            activity.setDescription(summary);
        }

        // The length is passed to fromKilometers, so a value of 12.5 is taken as 12.5 kilometers.
        Double summaryDistanceM = getDouble(json, "length");
        if (summaryDistanceM != null) {
            verbose(TAG, "fromJson summaryDistanceM=" + summaryDistanceM);
            activity.setDistance(fromKilometers(summaryDistanceM));
        }

        Double summaryElevationM = getDouble(json, "ascent");
        if (summaryElevationM != null) {
            verbose(TAG, "fromJson summaryElevationM=" + summaryElevationM);
            // The ascent value is what gets stored as elevation gain.
            activity.setElevationGain(ofMeters(summaryElevationM));
        }

        final String updatedAtStr = getString(json, "conditionDate");
        final Calendar calendar = Calendar.getInstance();
        // An absent conditionDate leaves the created date unset on the builder.
        if ((updatedAtStr != null) && (calendar != null)) {
            final Date updatedAt = parseDate(updatedAtStr);
            if (updatedAt == null) {
                error(TAG, "fromJson bad updatedAtStr", updatedAtStr);
                return null;
            }
            calendar.setTime(updatedAt);
            final Date newUpdatedAt;
            // A parsed year of 1970 or earlier is replaced by the current time rather than
            // rejected. Only a string that fails to parse rejects the whole route.
            if (calendar.get(Calendar.YEAR) <= 1970) {
                verbose(TAG, "fromJson got a bad date, use today instead.");
                newUpdatedAt = new Date();
            } else {
                newUpdatedAt = updatedAt;
            }
            activity.setCreatedDate(newUpdatedAt);
            verbose(TAG, "fromJson updatedAt=" + newUpdatedAt);
        }

        verbose(TAG, "fromJson took", msSince(start), "ms");
        return activity;
    }

    //
    // PRIVATE
    //

    @NonNull
    private static final String TAG = "MTBProjectFactory";

    /**
     * The pattern carries no zone, so the default time zone applies when parsing. SimpleDateFormat
     * keeps internal state while parsing, which is why this shared instance is only used inside a
     * block synchronized on itself.
     */
    @NonNull
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Nullable
    private static Date parseDate(@Nullable String s) {
        // A parse failure is reported and turned into null, and fromJson treats that null as a
        // reason to reject the whole route.
        if (s == null) {
            info(TAG, "dateFromString dateString is null");
            return null;
        }

        try {
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.parse(s);
            }
        } catch (ParseException e) {
            reportAssertion("dateFromString failed to parse date", e);
            return null;
        }
    }

}
