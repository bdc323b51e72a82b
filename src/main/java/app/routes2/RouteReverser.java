/*
 * Produces a reversed copy of a route. The breadcrumb list is reversed, and the course points are
 * put in reverse order and rewritten so that each turn is mirrored and its distance is measured
 * from the new start. The result is built through a fresh builder under the original's id and
 * uuid, with the name suffixed by a localized "reversed" string.
 */
package app.routes2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.route.sync.CoursePoint;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;
import app.units.GeoLocation;
import app.util2.LocaleUtils;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.managers.StdApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class RouteReverser {

    /**
     * Maps a course point type to its meaning when ridden backwards. Left and right variants swap,
     * ARRIVE and DEPART swap, climb categories and SPINT become CONTINUE, and the other listed
     * types are kept. Any unlisted value also falls back to CONTINUE.
     */
    @NonNull
    private static CoursePoint.CoursePointType mirrorTurnType(@NonNull CoursePoint.CoursePointType type) {
        switch (type) {
            case CLIMB_1ST_CAT:
            case CLIMB_2ND_CAT:
            case CLIMB_3RD_CAT:
            case CLIMB_4TH_CAT:
            case CLIMB_HORS_CAT:
            case SPINT:
                return CoursePoint.CoursePointType.CONTINUE;
            case FOOD:
            case OTHER:
            case FIRST_AID:
            case SUMMIT:
            case VALLY:
            case WATER:
            case WARNING:
            case U_TURN:
            case CONTINUE:
            case ROUNDABOUT:
            case WAY_POINT:
                return type;
            case SLIGHT_LEFT:
                return CoursePoint.CoursePointType.SLIGHT_RIGHT;
            case SHARP_LEFT:
                return CoursePoint.CoursePointType.SHARP_RIGHT;
            case SHARP_RIGHT:
                return CoursePoint.CoursePointType.SHARP_LEFT;
            case RIGHT:
                return CoursePoint.CoursePointType.LEFT;
            case LEFT:
                return CoursePoint.CoursePointType.RIGHT;
            case SLIGHT_RIGHT:
                return CoursePoint.CoursePointType.SLIGHT_LEFT;
            case ROUNDABOUT_LEFT:
                return CoursePoint.CoursePointType.ROUNDABOUT_RIGHT;
            case ROUNDABOUT_RIGHT:
                return CoursePoint.CoursePointType.ROUNDABOUT_LEFT;
            case ARRIVE:
                return CoursePoint.CoursePointType.DEPART;
            case DEPART:
                return CoursePoint.CoursePointType.ARRIVE;

        }
        return CoursePoint.CoursePointType.CONTINUE;
    }

    /**
     * Expects the points already in reversed order, each carrying its distance from the original
     * start. Each emitted point takes the previous point's location and mirrored type, the current
     * point's description, and the accumulated offset. Example: distances 1000, 400, 0 give
     * offsets 0, 600 and 1000, with the last point added after the loop and without a description.
     * A one-point list yields one point at offset 0; an empty list is returned as given.
     */
    @SuppressWarnings("JavaDoc")
    @NonNull
    private static List<CoursePoint> mirrorInstructions(@NonNull List<CoursePoint> instructions) {
        int ncp = instructions.size();
        if (ncp < 1)
            return instructions;

        ListIterator<CoursePoint> cpIter = instructions.listIterator();
        CoursePoint previous = cpIter.next();
        double distanceOff = 0;

        List<CoursePoint> reversedInstructions = new ArrayList<>(ncp);

        while (cpIter.hasNext()) {
            CoursePoint current = cpIter.next();

            CoursePoint.CoursePointType from = mirrorTurnType(previous.getType());

            String desc = current.getDescription();

            // A U_TURN without its own text borrows the description of the point that follows it,
            // if there is one.
            if ((desc == null) && (current.getType() == CoursePoint.CoursePointType.U_TURN)) {
                ListIterator<CoursePoint> subCpIter = instructions.listIterator(cpIter.nextIndex());
                if (subCpIter.hasNext()) {
                    desc = subCpIter.next().getDescription();
                }
            }
            CoursePoint cp = new CoursePoint(from, previous.getLocation(), distanceOff, null, desc, null);
            reversedInstructions.add(cp);
            distanceOff += previous.getDistance() - current.getDistance();

            previous = current;
        }

        CoursePoint.CoursePointType to = mirrorTurnType(previous.getType());
        reversedInstructions.add(new CoursePoint(to, previous.getLocation(), distanceOff, null, null, null));

        return reversedInstructions;
    }

    @SuppressWarnings("JavaDoc")
    @WorkerThread
    @Nullable
    public static RouteImpl reverseRoute(@NonNull RouteImpl original) {
        ArrayList orgCrumbs = original.getCrumbs().copy();
        // With no crumbs there is nothing to reverse, so no route is produced.
        if (orgCrumbs.isEmpty()) {
            return null;
        }

        Collections.reverse(orgCrumbs);

        List<CoursePoint> orgCoursePoints = original.getCoursePoints();
        // Course points are reversed before mirroring because mirrorInstructions reads them in the
        // travel order of the reversed route.
        Collections.reverse(orgCoursePoints);
        List<CoursePoint> reverseCoursePoints = mirrorInstructions(orgCoursePoints);

        String name = String.format(LocaleUtils.getDefaultLocale(), "%s %s", original.getName(),
                StdApp.getContext().getString(R.string.route_name_reversed));

        GeoLocation start = original.getCrumb(0).getLocation();

        StdRouteBuilder builder = new StdRouteBuilder(original.getRouteId(), name, original.getUuid(), RouteFileType.NO_FILE);
        builder.setMode(original.getDescent());
        builder.setStartLocation(start);
        builder.setCrumbs(orgCrumbs, true);
        builder.setCoursePoints(reverseCoursePoints, false);
        return builder.build();
    }

}
