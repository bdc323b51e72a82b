/*
 * Describes a route, both as metadata through Route and as a sequence of track points through
 * CrumbTrail. The track points are wrapped in a ListWrapper and read by index through getCrumb,
 * size and getLastSector. Course points and course sectors are kept as lists and handed out as
 * copies, and an optional elevation profile is read by index. Identity rests on the route id and
 * uuid: getCruxRouteId and getId build new ids from them on every call, and equals also compares
 * the creation date. The uuid is the only field that can change after construction.
 */
package app.route.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.routes2.CrumbId;
import app.routes2.CrumbTrail;
import app.routes2.RouteFileType;
import app.routes2.RoutePoint;
import app.units.Distance;
import app.units.GeoLocation;
import app.util2.ListWrapper;
import app.util2.Pair;

import com.ralrevio.crux.route.CruxRouteId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RouteImpl implements Route, CrumbTrail {

    @NonNull
    private static final String TAG = "RouteImplem";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    @NonNull
    private final String name;

    /**
     * Together with uuid this forms the route's identity in getCruxRouteId, equals and hashCode.
     */
    private final int routeId;

    /**
     * Not final, so setUuid can replace it.
     */
    @NonNull
    private String uuid;

    @NonNull
    private final RouteFileType sport;

    @NonNull
    private final String description;

    private final int ascent;

    private final int descent;

    private final boolean loop;

    @NonNull
    private final Distance distance;

    @Nullable
    private final Distance climbDistance;

    @Nullable
    private final GeoLocation startLocation;

    @NonNull
    private final Date createdAt;

    @Nullable
    private final String sourceName;

    /**
     * Holds the RoutePoint list passed in as "sectors": these are the track crumbs, not the
     * CourseSector objects kept in the sectors field.
     */
    @NonNull
    private final ListWrapper<RoutePoint> sectorStore;

    /**
     * Kept as passed in; getCoursePoints hands out a copy instead of this list.
     */
    @NonNull
    private final List<CoursePoint> coursePoints;

    /**
     * Holds the CourseSector list passed in as "course".
     */
    @NonNull
    private final List<CourseSector> sectors;

    /**
     * Null means no profile is available; hasElevationProfile and getElevationPointCount both rely
     * on that.
     */
    @Nullable
    private final List<Pair<Float, Float>> elevationProfile;

    /**
     * Creates a {@code RouteImpl}.
     *
     * @param name             the name of the route
     * @param description      the description of the route
     * @param routeId          the id of this route
     * @param createdAt        when the route was created
     * @param uuid             the route UUID
     * @param sport            the type of route
     * @param ascent           the total ascent of the route
     * @param descent          the total descent of the route
     * @param loop             {@code true} if this route is a loop
     * @param distance         the total distance of the route
     * @param climbDistance    the distance climbing on the route if applicable
     * @param startLocation    the starting location of the route if applicable
     * @param sourceName       the source name
     * @param sectors          the route points
     * @param coursePoints     the course points
     * @param course           the course sectors
     * @param elevationProfile the elevation profile of the route if the data is available
     */
    protected RouteImpl(@NonNull String name,
                        @NonNull String description,
                        int routeId,
                        @NonNull Date createdAt,
                        @NonNull String uuid,
                        @NonNull RouteFileType sport,
                        int ascent,
                        int descent,
                        boolean loop,
                        @NonNull Distance distance,
                        @Nullable Distance climbDistance,
                        @Nullable GeoLocation startLocation,
                        @Nullable String sourceName,
                        @NonNull List<RoutePoint> sectors,
                        @NonNull List<CoursePoint> coursePoints,
                        @NonNull List<CourseSector> course,
                        @Nullable List<Pair<Float, Float>> elevationProfile) {
        this.name = name;
        this.routeId = routeId;
        this.uuid = uuid;
        this.sport = sport;
        this.description = description;
        this.ascent = ascent;
        this.descent = descent;
        this.loop = loop;
        this.distance = distance;
        this.climbDistance = climbDistance;
        this.startLocation = startLocation;
        this.createdAt = createdAt;
        this.sourceName = sourceName;
        this.sectorStore = new ListWrapper<>(sectors);
        this.coursePoints = coursePoints;
        this.sectors = course;
        this.elevationProfile = elevationProfile;
    }

    @NonNull
    public List<CourseSector> getSectors() {
        // A new ArrayList, so callers can add or remove items without changing the route, though
        // the CourseSector objects are shared.
        return new ArrayList<>(sectors);
    }

    @Nullable
    public Pair<Float, Float> getElevationPoint(int index) {
        // Without a profile, any index gives null; with one, an index outside 0 to size minus 1
        // throws IndexOutOfBoundsException, as List.get does.
        return (elevationProfile != null) ? elevationProfile.get(index) : null;
    }

    public int getElevationPointCount() {
        // Zero when there is no profile, so a loop from 0 to this count never reaches
        // getElevationPoint with a missing profile.
        return (elevationProfile != null) ? elevationProfile.size() : 0;
    }

    @NonNull
    public RoutePoint getLastSector() {
        // Reads the crumb at index size minus 1, so the route is expected to have at least one
        // point.
        return sectorStore.getNonNullAt(sectorStore.size() - 1);
    }

    public boolean hasCoursePoints() {
        return coursePoints.size() > 0;
    }

    public boolean hasElevationProfile() {
        return elevationProfile != null;
    }

    /**
     * equals and hashCode read the uuid, so changing it while the route is in a hash-based
     * collection leaves it filed under its old hash.
     */
    public void setUuid(@NonNull String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int size() {
        return sectorStore.size();
    }

    @Override
    public int getAscent() {
        return ascent;
    }

    @Override
    public boolean hasClimbs() {
        if (sectorStore.isEmpty()) return false;
        int size = sectorStore.size();
        // Returns true at the first point that has an altitude, so one such point is enough even
        // if the route never climbs.
        for (int i = 0; i < size; i++) {
            if (sectorStore.getNonNullAt(i).hasAltitude()) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass is never equal to a plain
        // RouteImpl.
        if (o == null || RouteImpl.class != o.getClass()) return false;

        RouteImpl that = (RouteImpl) o;

        if (routeId != that.routeId) return false;
        if (!uuid.equals(that.uuid)) return false;
        // createdAt takes part in equals but not in hashCode; equal routes still share a hash,
        // because the hash uses only fields that equals also compares.
        if (!createdAt.equals(that.createdAt)) return false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getSourceName() {
        return sourceName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public String getDescription() {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public Distance getDistance() {
        return distance;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRouteId() {
        return routeId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // For example, routeId 3 gives 93 plus the uuid's hash.
        return 31 * routeId + uuid.hashCode();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public Distance getClimbDistance() {
        return climbDistance;
    }

    public double getDistanceMeters() {
        return distance.getValue();
    }

    @Override
    @NonNull
    public RoutePoint getCrumb(int index) {
        return sectorStore.getNonNullAt(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public RouteFileType getSport() {
        return sport;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public GeoLocation getStartLocation() {
        return startLocation;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isLoop() {
        return loop;
    }

    @Override
    @NonNull
    public CrumbId getId() {
        // The crumb-trail id is built from the route id and uuid, so it changes after setUuid.
        return CrumbId.forRoute(getCruxRouteId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public String getUuid() {
        return uuid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public String toString() {
        return "RouteImplem [" + getCruxRouteId() + " " + getName() + "]";
    }

    @Override
    @Nullable
    public Double getClimbDistanceValue() {
        // Unboxes to the distance value, or null when no climbing distance is known.
        return climbDistance == null ? null : climbDistance.getValue();
    }

    @Override
    @NonNull
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    @NonNull
    public ListWrapper<RoutePoint> getCrumbs() {
        return sectorStore;
    }

    @Override
    public int getDescent() {
        return descent;
    }

    @Override
    @NonNull
    public CruxRouteId getCruxRouteId() {
        // A new object on every call, so compare ids with equals, not ==.
        return new CruxRouteId(getRouteId(), getUuid());
    }

    /**
     * Callback that receives a StdRouteBuilder when a change is reported.
     */
    public interface RouteListener {

        void onChange(@NonNull StdRouteBuilder builder);

    }

    @NonNull
    public List<CoursePoint> getCoursePoints() {
        // Returns a copy, like getSectors, so changes to the returned list do not reach the route.
        return new ArrayList<>(coursePoints);
    }
}
