/*
 * Assembles a RouteImpl from raw route data. Callers construct it with provider type, id, title
 * and source, then pass crumbs to setCrumbs and course points to setCoursePoints, fill in the
 * other properties through the setters, and call build. When asked to, setCrumbs stores each
 * crumb's cumulative distance in meters in the crumb's fallback-altitude slot. Both build and
 * calculateCoarsePointDistances read distances back from that slot, so crumbs must be set before
 * course points whose distances are to be matched. The builder keeps its own lists and passes
 * those list instances to the RouteImpl constructor.
 */
package app.route.sync;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.routes2.RouteFileType;
import app.routes2.RoutePoint;
import app.units.Distance;
import app.units.GeoLocation;
import app.util2.Pair;

import com.ralrevio.crux.route.CruxRouteElevFilter;
import com.ralrevio.crux.route.CruxRouteProviderType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StdRouteBuilder {

    @NonNull
    private static final String TAG = "StdRouteBuilder";

    /**
     * Rendered through CruxRouteProviderType.toString in toString.
     */
    private int providerType;

    @NonNull
    private String routeId;

    @NonNull
    private String routeTitle;

    @NonNull
    private RouteFileType source;

    @NonNull
    private String description = "";

    private int routeType = 0;

    private int mode = 1;

    @NonNull
    private Date createdDate = new Date();

    private boolean hasElevation;

    /**
     * Stays null until setDistance or setCrumbs with calculateDistances runs; build then falls
     * back to the last crumb's stored distance.
     */
    @Nullable
    private Distance distance;

    /**
     * Written by both setTrackDistance and setElevationGain, so whichever of the two is called
     * last decides the value.
     */
    @Nullable
    private Distance trackDistance;

    @Nullable
    private GeoLocation startLocation;

    /**
     * After setCrumbs with calculateDistances, each non-null crumb's fallback altitude holds its
     * cumulative distance in meters from the first crumb.
     */
    @NonNull
    private final List<RoutePoint> crumbs = new ArrayList<>();

    @Nullable
    private String courseName;

    @NonNull
    private final List<CoursePoint> coursePoints = new ArrayList<>();

    @NonNull
    private final List<CourseSector> markers = new ArrayList<>();

    /**
     * Pairs of (distance m, elevation m) emitted by the elevation filter; cleared and refilled on
     * every setCrumbs call and passed to RouteImpl as null when empty.
     */
    @NonNull
    private final List<Pair<Float, Float>> elevations = new ArrayList<>();

    public StdRouteBuilder(int providerType, @NonNull String routeId, @NonNull String routeTitle, @NonNull RouteFileType source) {
        this.providerType = providerType;
        this.routeId = routeId;
        this.routeTitle = routeTitle;
        this.source = source;
    }

    /**
     * Walks the crumbs once, in order, and snaps each course point to the first crumb within 20 m
     * of it that follows the crumb matched to the previous course point. It copies that crumb's
     * stored distance and location into the course point. Course points that no crumb comes near
     * keep their old values and block matching of every later course point.
     */
    private void calculateCoarsePointDistances() {
        int coursePtCount = coursePoints.size();
        int crumbCount = crumbs.size();

        // At least two crumbs and two course points are required; otherwise nothing is changed and
        // only a warning is logged.
        if (coursePtCount >= 2 && crumbCount >= 2) {
            // will set : dist_meters,geoLat,geoLong
            final float[] results = new float[1];
            // j is the index of the next course point waiting for a match, so matching never goes
            // backwards along the route.
            int j = 0;
            CoursePoint mapCoursePoint = coursePoints.get(j);
            for (RoutePoint bp : crumbs) {
                Location.distanceBetween(bp.getLatitude(), bp.getLongitude(), mapCoursePoint.getLocation().getLatitude(), mapCoursePoint.getLocation().getLongitude(), results);
                // Example: a crumb 12 m from course point 0 matches, so point 0 takes that crumb's
                // distance and location, and the next crumb is tested against point 1.
                if (results[0] < 20) {
                    mapCoursePoint.setDistance(bp.getFallbackAltitudeOr(0));
                    mapCoursePoint.setLocation(bp.getLocation());
                    j++;
                    // Once every course point is matched, mapCoursePoint stays on the last one, so
                    // any later crumb within 20 m moves that last point further along.
                    if (j < coursePtCount) {
                        mapCoursePoint = coursePoints.get(j);
                    }
                }
            }
        } else {
            Log2.warn(TAG, "calculateCoarsePointDistances not enough points coursePtCount=" + coursePtCount, "crumbCount=" + crumbCount);
        }
    }

    /**
     * Returns null only when no distance was set and there are no crumbs to derive one from.
     * Otherwise it may add a final ARRIVE course point and then creates the route.
     */
    @Nullable
    public RouteImpl build() {
        int numPoints = crumbs.size();

        // Fallback: the last crumb's stored value is taken as the total length, which is
        // meaningful only if setCrumbs computed cumulative distances.
        if (distance == null) {
            if (numPoints > 0) {
                Log2.info(TAG, "distance not set, using last value from distances");
                distance = Distance.fromMeters(crumbs.get(numPoints - 1).getFallbackAltitudeOr(0));
            } else {
                Log2.error(TAG, "build failed, no distances");
                return null;
            }
        }

        // Add arrive course point if not already specified
        if (coursePoints.size() > 0 && numPoints > 0) {
            CoursePoint lastCoursePoint = coursePoints.get(coursePoints.size() - 1);
            RoutePoint lastBcp = crumbs.get(numPoints - 1);
            GeoLocation lastLoc = lastBcp.getLocation();
            double lastDistanceM = lastBcp.getFallbackAltitudeOr(0);
            // Example: the last course point is at 4980 m and the last crumb at 5000 m; the gap of
            // 20 m exceeds 10 m, so an ARRIVE point is appended at the last crumb's location and
            // 5000 m. A gap of 10 m or less adds nothing.
            if (Math.abs(lastCoursePoint.getDistance() - lastDistanceM) > 10) {
                Log2.info(TAG, "build Adding last ARRIVE course point");
                CoursePoint coursePoint = new CoursePoint(CoursePoint.CoursePointType.ARRIVE,
                        lastLoc, lastDistanceM, null, null, null);
                coursePoints.add(coursePoint);
            }
        }

        // An empty elevation list is passed as null rather than as an empty list.
        RouteImpl route =
                new RouteImpl(routeId, description, providerType, createdDate, routeTitle,
                        source, routeType, mode,
                        hasElevation,
                        distance, trackDistance,
                        startLocation, courseName,
                        crumbs, coursePoints, markers,
                        elevations.size() > 0 ? elevations : null);
        return route;
    }

    @NonNull
    public String getRouteTitle() {
        return routeTitle;
    }

    /**
     * Replaces all course points. With calculateDistances true, the crumbs must already be set,
     * because matching reads their stored distances and locations.
     */
    public void setCoursePoints(@NonNull List<CoursePoint> coursePoints, boolean calculateDistances) {
        Log2.verbose(TAG, "setCoursePoints", coursePoints.size(), "calculateDistances=" + calculateDistances);
        this.coursePoints.clear();
        this.coursePoints.addAll(coursePoints);
        if (calculateDistances) {
            calculateCoarsePointDistances();
        }
    }

    // ===========================================================================
    // Builder props
    // ===========================================================================

    @NonNull
    public StdRouteBuilder setMarkers(@NonNull List<CourseSector> markers) {
        // Copies the elements into the builder's own list, so later changes to the caller's list
        // do not reach the builder.
        this.markers.clear();
        this.markers.addAll(markers);
        return this;
    }

    @NonNull
    public StdRouteBuilder setMode(int mode) {
        this.mode = mode;
        return this;
    }

    @NonNull
    public StdRouteBuilder setRouteType(int routeType) {
        this.routeType = routeType;
        return this;
    }

    @NonNull
    public StdRouteBuilder setDescription(@NonNull String description) {
        this.description = description;
        return this;
    }

    /**
     * The total ascent of the route: the climb distance that setTrackDistance also sets.
     */
    @NonNull
    public StdRouteBuilder setElevationGain(@NonNull Distance elevationGain) {
        this.trackDistance = elevationGain;
        return this;
    }

    @NonNull
    public StdRouteBuilder setDistance(@NonNull Distance distance) {
        this.distance = distance;
        return this;
    }

    @NonNull
    public StdRouteBuilder setTrackDistance(@NonNull Distance trackDistance) {
        this.trackDistance = trackDistance;
        return this;
    }

    @NonNull
    public StdRouteBuilder setRouteId(@NonNull String routeId) {
        this.routeId = routeId;
        return this;
    }

    /**
     * Unlike most setters, this returns void and cannot be chained.
     */
    public void setRouteTitle(@NonNull String routeTitle) {
        this.routeTitle = routeTitle;
    }

    @NonNull
    public StdRouteBuilder setCreatedDate(@NonNull Date createdDate) {
        this.createdDate = createdDate;
        return this;
    }

    /**
     * Returns void, so it cannot be chained; the flag is passed unchanged to RouteImpl.
     */
    public void setHasElevation(boolean hasElevation) {
        this.hasElevation = hasElevation;
    }

    @NonNull
    public StdRouteBuilder setStartLocation(@NonNull GeoLocation startLocation) {
        this.startLocation = startLocation;
        return this;
    }

    /**
     * Replaces the crumbs, resets the start location and elevation profile from them, and, when
     * calculateDistances is true, writes cumulative distances into the crumbs and sets the total
     * distance.
     */
    public void setCrumbs(@NonNull List<RoutePoint> crumbs, boolean calculateDistances) {
        Log2.verbose(TAG, "setStdCrumbs", crumbs.size(), "calculateDistances=" + calculateDistances);
        this.crumbs.clear();
        this.crumbs.addAll(crumbs);

        // Update start location
        if (crumbs.size() > 0) {
            // Overrides any earlier setStartLocation call; a setStartLocation call made after this
            // one wins. An empty list leaves the previous start location in place.
            startLocation = crumbs.get(0).getLocation();
        }

        elevations.clear();
        // The filter reports the points it keeps through onElevation; each report is appended to
        // elevations as a float pair.
        CruxRouteElevFilter routeElevFilter = new CruxRouteElevFilter() {
            @Override
            protected void onElevation(double distanceM, double elevationM) {
                Pair<Float, Float> pair = new Pair<>((float) (distanceM), (float) elevationM);
                elevations.add(pair);
            }
        };

        // Trace: crumbs 100 m and then 150 m apart get stored distances 0, 100 and 250, and the
        // total distance becomes 250 m.
        RoutePoint last = null;
        double distance = 0;
        int size = crumbs.size();
        for (int i = 0; i < size; ++i) {
            RoutePoint cur = crumbs.get(i);
            // A null crumb is skipped and last keeps the previous non-null crumb, so the next gap
            // is measured across the null entry.
            if (cur != null) {
                if (calculateDistances) {
                    if (last == null) {
                        cur.setFallbackAltitude(0);
                    } else {
                        // Update distances
                        GeoLocation lastLoc = last.getLocation();
                        GeoLocation curLoc = cur.getLocation();
                        distance += GeoLocation.distanceBetween(lastLoc, curLoc);
                        cur.setFallbackAltitude(distance);
                    }
                    last = cur;
                }

                // Only crumbs with an altitude reach the filter; the final flag is true only when
                // the list's last index is the one being added.
                if (cur.hasAltitude()) {
                    routeElevFilter.addPoint((float) cur.getFallbackAltitudeOr(0), (float) cur.getAltitudeOr(0), i == size - 1);
                }
            }
        }

        // A computed distance always replaces any earlier setDistance value; call setDistance
        // afterwards to keep a value of your own.
        if (calculateDistances) {
            if (this.distance != null && this.distance.getValue() != distance) {
                Log2.warn(TAG, "calculateDistances " + distance, " != distance", this.distance.getValue(), "this might cause nav issues");
            }
            this.distance = Distance.fromMeters(distance);
        }
    }

    @NonNull
    public StdRouteBuilder setCourseName(@NonNull String courseName) {
        this.courseName = courseName;
        return this;
    }

    @Override
    public @NonNull String toString() {
        return "StdRouteBuilder[" + CruxRouteProviderType.toString(providerType) + ":" + routeTitle + " " + routeId + "]";
    }
}
