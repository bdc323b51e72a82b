/*
 * Holds the result of GPX parsing: an optional name, a list of tracks built from trk or rte
 * elements, and course points built from waypoints. Each track has a name and a list of segments,
 * and each segment holds points with latitude, longitude and an optional elevation. The route
 * getters return new ArrayList copies, and the nested getters return new SafeList objects, so
 * callers never receive the stored list instances.
 */
package route.builder.gpx;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.route.sync.CoursePoint;
import app.util2.SafeList;

import java.util.ArrayList;
import java.util.List;

public class GpxRoute {
    @NonNull private final List<GpxTrack>       tracks;         // Either track or route points
    @NonNull private final List<CoursePoint>    coursePoints;

    @Nullable
    private final String            name;

    public GpxRoute(@Nullable String name, @NonNull List<GpxTrack> tracks, @NonNull List<CoursePoint> coursePoints) {
        this.name = name;
        this.tracks = tracks;
        this.coursePoints = coursePoints;
    }

    /**
     * A new ArrayList holding the same elements, so adding to or removing from it leaves the route
     * unchanged.
     */
    @NonNull
    public List<CoursePoint> getCoursePoints() {
        return new ArrayList<>(coursePoints);
    }

    @Nullable
    public String getName() {
        return name;
    }

    @NonNull
    public List<GpxTrack> getTracks() {
        return new ArrayList<>(tracks);
    }

    public static class GpxTrackPoint {
        private final double  latitude;
        private final double  longitude;
        /**
         * Null when the point had no ele child or its text did not parse.
         */
        @Nullable
        private final Double  elevation;

        public GpxTrackPoint(double latitude, double longitude, @Nullable Double elevation) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.elevation = elevation;
        }

        @Nullable
        public Double getElevation() {
            return elevation;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    public static class GpxSegment {
        @NonNull private final List<GpxTrackPoint> points;

        public GpxSegment(@NonNull List<GpxTrackPoint> points) {
            this.points = points;
        }

        /**
         * Each call returns a new SafeList built from the stored point list.
         */
        @NonNull
        public List<GpxTrackPoint> getPoints() {
            return new SafeList<>(points);
        }
    }

    public static class GpxTrack {
        @NonNull private final List<GpxSegment> segments;
        @NonNull private final String           name;

        public GpxTrack(@NonNull String name, @NonNull List<GpxSegment> segments) {
            this.segments = segments;
            this.name = name;
        }

        @NonNull
        public String getName() {
            return name;
        }

        @NonNull
        public List<GpxSegment> getSegments() {
            return new SafeList<>(segments);
        }
    }

}
