/*
 * Measures positions against a breadcrumb route on a flat-earth projection referenced to the first
 * crumb's latitude. It gives straight distances and bearings to crumbs, heading alignment checks,
 * and snapping of a position onto a nearby segment. projectOntoRoute walks segments forward from a
 * given crumb and bounds its search by each crumb's fallback altitude, used as the cumulative
 * distance along the route. CrumbNavigator builds one projector per route and calls it on each
 * fix.
 */
package app.routes2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.geo.FlatEarthProjection;
import app.log.PrefixLogger;

/**
 * Model of a route that can snap to it.
 */
public class RouteProjector {

    @NonNull
    final CrumbTrail route;

    @NonNull
    final FlatEarthProjection geodesy;

    /**
     * An empty route still yields a projector, referenced to latitude 0, and only a log line
     * records it.
     */
    public RouteProjector(@NonNull CrumbTrail route) {
        this.route = route;
        int size = route.size();
        if (size > 0) {
            RoutePoint firstCrumb = route.getCrumb(0);
            geodesy = new FlatEarthProjection(firstCrumb.getLatitude());
        } else {
            geodesy = new FlatEarthProjection(0);
            PrefixLogger.logStatic("StdCrumbDefn doesn't have any locations!");
        }
    }

    /**
     * Aligned when the bearing to the crumb is within 90° of the heading, measured the shorter way
     * round. Heading 350° and bearing 10° differ by 340°, which folds to 20°, so they are aligned.
     */
    private boolean isHeadingAligned(double lat, double lon, double heading, double crumbLat, double crumbLon) {
        double bearingDeg = geodesy.bearingDeg(lat, lon, crumbLat, crumbLon);
        double diff = Math.abs(heading - bearingDeg);
        if (diff > 180) {
            diff = 360 - diff;
        }

        return diff <= 90;
    }

    @Nullable
    public RouteProjection projectOntoRoute(double lat, double lon, int from, double minimum, double maximum, double segmentLength) {
        RoutePoint target = route.getCrumb(from);
        RoutePoint end = route.getCrumb(route.size() - 1);

        int bestIndex = -1;
        FlatEarthProjection.ProjectionResult best = null;
        double prevLat = target.getLatitude();
        double prevLon = target.getLongitude();
        double targetAlt = target.getFallbackAltitudeOr(0);
        double endAlt = end.getFallbackAltitudeOr(0);
        // The search window in along-route terms, clamped to the route end. From a crumb at 1000
        // with minimum 100 and maximum 500 on a 1300 route, the window is 1100 to 1300.
        double findFrom = Math.min(targetAlt + minimum, endAlt);
        double findTo = Math.min(targetAlt + maximum, endAlt);

        for (int index = from + 1, size = route.size(); index < size; index++) {
            RoutePoint crumb = route.getCrumb(index);
            double crumbAlt = crumb.getFallbackAltitudeOr(0);
            double crumbLat = crumb.getLatitude();
            double crumbLon = crumb.getLongitude();

            // Snaps in two dimensions; every altitude argument is 0.
            FlatEarthProjection.ProjectionResult proj = geodesy.snapToSegment(lat, lon, 0, prevLat, prevLon, 0, crumbLat, crumbLon, 0);

            if (best == null) {
                bestIndex = index;
                best = proj;
            } else if (proj.getDistanceM() < best.getDistanceM()) {
                bestIndex = index;
                best = proj;
            }

            boolean beyondMax = crumbAlt > findTo;
            // A segment is far enough once its end crumb reaches findFrom, or sooner if isSnapped
            // reports true for the best match so far.
            boolean farEnough = (crumbAlt >= findFrom) || best.isSnapped();
            boolean inRegion = farEnough && (best.getDistanceM() < segmentLength);

            // The walk stops at the first segment where the best match is both close enough and
            // far enough along, or once a crumb lies past findTo. Segments beyond that point are
            // never examined.
            if (inRegion || beyondMax) {
                break;
            }

            prevLat = crumbLat;
            prevLon = crumbLon;
        }

        if (best != null) {
            boolean nearSegment = best.getDistanceM() < segmentLength;
            // This parses as (bestIndex != 1 || snapped) ? nearSegment : false. A best match on
            // the first segment therefore counts only if it snapped; any other match needs only
            // the distance test.
            boolean onSegment = (bestIndex != 1) || best.isSnapped() ? nearSegment : false;

            return new RouteProjection(best, bestIndex, onSegment);
        } else {
            return null;
        }
    }

    public double distanceToCrumb(double lat, double lon, int index) {
        RoutePoint crumb = route.getCrumb(index);
        double crumbLat = crumb.getLatitude();
        double crumbLon = crumb.getLongitude();
        return geodesy.distanceM(lat, lon, crumbLat, crumbLon);
    }

    public double distanceToEnd(double lat, double lon) {
        int index = route.size() - 1;
        return distanceToCrumb(lat, lon, index);
    }

    public double distanceToStart(double lat, double lon) {
        return distanceToCrumb(lat, lon, 0);
    }

    /**
     * Uses the segment that starts at index, or for the last crumb the segment that ends there.
     * The threshold is in degrees, with the same shorter-way folding as isHeadingAligned.
     */
    public boolean isAlignedWithSegment(double heading, int index, double threshold) {
        int size = route.size();
        int second = (index == size - 1) ? index : index + 1;
        int first = (index == size - 1) ? index - 1 : index;

        RoutePoint firstCrumb = route.getCrumb(first);
        RoutePoint secondCrumb = route.getCrumb(second);
        double firstLat = firstCrumb.getLatitude();
        double firstLon = firstCrumb.getLongitude();
        double secondLat = secondCrumb.getLatitude();
        double secondLon = secondCrumb.getLongitude();
        double bearingDeg = geodesy.bearingDeg(firstLat, firstLon, secondLat, secondLon);
        double diff = Math.abs(heading - bearingDeg);
        if (diff > 180) {
            diff = 360 - diff;
        }

        return diff <= threshold;
    }

    public boolean isHeadingAlignedWithCrumb(double lat, double lon, double heading, int index) {
        RoutePoint target = route.getCrumb(index);
        return isHeadingAligned(lat, lon, heading, target.getLatitude(), target.getLongitude());
    }

    public boolean isHeadingAlignedWithStart(double lat, double lon, double heading) {
        return isHeadingAlignedWithCrumb(lat, lon, heading, 0);
    }

    /**
     * alongRoute holds the altitude component of the snapped point, and crumbIndex is the end
     * crumb of the matched segment.
     */
    public static class RouteProjection {
        public final double latitude;
        public final double longitude;
        public final double alongRoute;
        public final double distance;
        public final int crumbIndex;
        public final boolean onSegment;

        RouteProjection(@NonNull FlatEarthProjection.ProjectionResult proj, int index, boolean onSegment) {
            this.latitude = proj.getLat();
            this.longitude = proj.getLon();
            this.alongRoute = proj.getAlt();
            this.distance = proj.getDistanceM();
            this.crumbIndex = index;
            this.onSegment = onSegment;
        }
    }
}
