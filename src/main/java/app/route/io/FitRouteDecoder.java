/*
 * Turns a FIT course file into a route. It overrides the parser's course, course point and record
 * callbacks to collect a name, a sport code, course points and track points into its own fields.
 * After the parser reports success, parseSync hands these to the StdRouteBuilder given at
 * construction. The record callback keeps lastPoint, lastDistance and lastAltitude between calls,
 * so each record's derived distance and altitude depend on the record kept before it. When parsing
 * fails the builder receives nothing from this decoder.
 */
package app.route.io;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.annotation.CallSuper;

import app.log.Log2;
import app.routes2.RoutePoint;
import app.route.sync.CoursePoint;
import app.route.sync.CoursePoint.CoursePointType;
import app.route.sync.StdRouteBuilder;
import app.units.Angle;
import app.units.GeoLocation;

import com.ralrevio.crux.fit.CruxFitParser;
import com.ralrevio.crux.fit.ICruxFitCourseMesg;
import com.ralrevio.crux.fit.ICruxFitCoursePointMesg;
import com.ralrevio.crux.fit.ICruxFitRecordMesg;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static app.log.Log2.error;
import static app.log.Log2.reportAssertion;
import static app.log.Log2.verbose;

class FitRouteDecoder extends CruxFitParser {

    //
    // PUBLIC
    //

    public FitRouteDecoder(@NonNull String filePath, @NonNull StdRouteBuilder route) {
        super(filePath);
        // The builder is only written in parseSync. Until then the callbacks collect into this
        // object's own lists.
        this.route = route;
    }

    @Override
    @CallSuper
    protected void onCourseMesg(@NonNull ICruxFitCourseMesg mesg) {
        Log2.verbose("onCourseMesg", mesg);
        // A course message without a name leaves any earlier name in place. The sport below is
        // replaced by every course message, whether or not it has a name.
        final String name = mesg.getName();
        if (name != null) {
            this.name = name;
        }

        sport = CruxWorkoutType.fromFitSport(mesg.getSportCode(), 0);
    }


    @Override
    @CallSuper
    protected void onCoursePointMesg(@NonNull ICruxFitCoursePointMesg mesg) {
        Log2.verbose("onCoursePointMesg", mesg);
        final Integer l1 = mesg.getPositionLat();
        final Integer l2 = mesg.getPositionLong();
        final Float d = mesg.getDistance();
        final int t = mesg.getCoursePointTypeCode();

        final String name = mesg.getName();
        // A course point is dropped unless latitude, longitude and distance are all present. A
        // missing name alone does not drop it.
        if ((l1 != null) && (l2 != null) && (d != null)) {
            double lat = Angle.binaryToDegrees(l1);
            double lon = Angle.binaryToDegrees(l2);
            float distance = d;
            GeoLocation location = new GeoLocation(lat, lon);
            CoursePointType type = mapCoursePointType(t);
            final String exitNumber;
            final String exitName;
            // A generic point whose name starts with EXIT becomes a roundabout exit. With the name
            // "EXIT 2:Main Street" the pattern gives exit number "2" and exit name "Main Street".
            // "EXIT ramp" has no colon and so does not match: the whole name is kept and the
            // number stays null.
            if ((type == CoursePointType.OTHER) && (name != null) && name.startsWith("EXIT")) {
                type = CoursePointType.ROUNDABOUT;
                final Matcher exitMatcher = EXIT_PATTERN.matcher(name);
                if (exitMatcher.find()) {
                    exitNumber = exitMatcher.group(1);
                    exitName = exitMatcher.group(2);
                } else {
                    exitNumber = null;
                    exitName = name;
                }
            } else {
                exitNumber = null;
                exitName = name;
            }
            coursePoints.add(new CoursePoint(type, location, distance, null, exitName, exitNumber));
        }
    }

    @Override
    @CallSuper
    protected void onRecordMesg(@NonNull ICruxFitRecordMesg mesg) {
        final Integer l1 = mesg.getPositionLat();
        final Integer l2 = mesg.getPositionLong();
        // Records without a position are skipped entirely. They neither add a point nor change the
        // previous-point state used below.
        if ((l1 == null) || (l2 == null)) {
            verbose("onRecordMesg", l1, l2, "ignoring");
            return;
        }

        verbose("onRecordMesg", l1, l2);
        final Float altitude = mesg.getAltitude();
        final Float distance = mesg.getDistance();
        double lat = Angle.binaryToDegrees(l1);
        double lon = Angle.binaryToDegrees(l2);
        double altitudeM = 0;
        // A missing altitude falls back to the stored previous altitude, and to 0 when that is
        // also null.
        if ((altitude != null) || (lastAltitude != null)) {
            altitudeM = (altitude != null) ? altitude : lastAltitude;
        }
        double distanceM = 0;

        GeoLocation pt = new GeoLocation(lat, lon);
        // Without a recorded distance, the cumulative distance is derived as the previous total
        // plus the straight distance to the previous point. For example, a total of 100 and a gap
        // of 25 give 125. A record with no distance before any point was kept gets 0.
        if (distance == null) {
            if (lastPoint != null) {
                distanceM = lastDistance + pt.distanceTo(lastPoint);
            }
        } else {
            distanceM = distance;
        }

        trackPoints.add(new RoutePoint(lat, lon, altitudeM, distanceM));
        // These values carry over to the next record. lastDistance takes the derived value, so
        // totals keep accumulating across records that have no distance of their own.
        lastAltitude = altitude;
        lastDistance = distanceM;
        lastPoint = pt;
    }

    @Override
    @WorkerThread
    public boolean parseSync() {
        // On failure this returns before touching the builder, so the builder gets either all of
        // the collected data or none of it.
        boolean ok = super.parseSync();
        if (!ok) {
            error(TAG, "decode parseSync FAILED");
            return false;
        }

        // The course name replaces the route id only when some course message supplied one.
        if (name != null) {
            route.setRouteId(name);
        }
        route.setRouteType(sport);
        route.setCrumbs(trackPoints, false);
        route.setCoursePoints(coursePoints, false);
        return true;
    }

    //
    // PRIVATE
    //

    @NonNull
    private static final String TAG = "StdFitRouteDecoder";

    /**
     * Group 1 is the exit number (letters or digits) and group 2 the exit name after the colon
     * (word characters and spaces). find() is used, so the match need not span the whole name.
     */
    @NonNull
    private static final Pattern EXIT_PATTERN = Pattern.compile("EXIT ([a-zA-Z0-9]+):([\\w\\s]+)");

    @NonNull
    private final List<RoutePoint> trackPoints = new ArrayList<>();

    @NonNull
    private final List<CoursePoint> coursePoints = new ArrayList<>();

    @NonNull
    private final StdRouteBuilder route;

    @Nullable
    private String name;

    /**
     * Sport code handed to the builder when no course message arrives. Each course message
     * overwrites it.
     */
    private int sport = 47;

    /**
     * This field, lastPoint and lastDistance hold the previous kept record's state, which
     * onRecordMesg uses to fill in a missing altitude or distance.
     */
    @Nullable
    private Float lastAltitude = null;

    @Nullable
    private GeoLocation lastPoint = null;

    private double lastDistance = 0;

    /** Maps a FIT course point type code to a course point type. */
    @NonNull
    private static CoursePoint.CoursePointType mapCoursePointType(int t) {
        // Some codes share a type; for example, 8 and 18 both give CONTINUE. Codes 0, 24, 25 and
        // 255 give OTHER directly. Any code not listed is reported as an assertion and also yields
        // OTHER, so an unexpected code does not stop decoding.
        switch (t) {
            case 0:
                return CoursePointType.OTHER;
            case 1:
                return CoursePointType.SUMMIT;
            case 2:
                return CoursePointType.VALLY;
            case 3:
                return CoursePointType.WATER;
            case 4:
                return CoursePointType.FOOD;
            case 5:
                return CoursePointType.WARNING;
            case 6:
                return CoursePointType.LEFT;
            case 7:
                return CoursePointType.RIGHT;
            case 8:
                return CoursePointType.CONTINUE;
            case 9:
                return CoursePointType.FIRST_AID;
            case 10:
                return CoursePointType.CLIMB_4TH_CAT;
            case 11:
                return CoursePointType.CLIMB_3RD_CAT;
            case 12:
                return CoursePointType.CLIMB_2ND_CAT;
            case 13:
                return CoursePointType.CLIMB_1ST_CAT;
            case 14:
                return CoursePointType.CLIMB_HORS_CAT;
            case 15:
                return CoursePointType.SPINT;
            case 16:
                return CoursePointType.SLIGHT_LEFT;
            case 17:
                return CoursePointType.SLIGHT_RIGHT;
            case 18:
                return CoursePointType.CONTINUE;
            case 19:
                return CoursePointType.SLIGHT_LEFT;
            case 20:
                return CoursePointType.SHARP_LEFT;
            case 21:
                return CoursePointType.SLIGHT_RIGHT;
            case 22:
                return CoursePointType.SHARP_RIGHT;
            case 23:
                return CoursePointType.U_TURN;
            case 24:
                return CoursePointType.OTHER;
            case 25:
                return CoursePointType.OTHER;
            case 255:
                return CoursePointType.OTHER;
            default:
                reportAssertion(t);
                return CoursePointType.OTHER;
        }
    }
}
