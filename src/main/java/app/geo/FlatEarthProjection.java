package app.geo;

import android.util.Pair;

import androidx.annotation.NonNull;

import app.units.GeoLocation;

/**
 * This performs geo projections on the assumption that the Earth is locally a flat plane surface.
 */
public class FlatEarthProjection {

    private final double metersPerLat;
    private final double metersPerLon; // These are local to the latitude we initialize for.

    /**
     * Both factors are fixed here, so every later result uses this one latitude. Points far north
     * or south of it are scaled as if they lay at it.
     */
    public FlatEarthProjection(double latDeg) {
        double latRad = latDeg * Math.PI / 180.0;

        // Series terms (in km) for the length of one degree of latitude
        double m1 = 111.13209; // latitude calculation term 1
        double m2 = -0.56605; // latitude calculation term 2
        double m3 = 0.0012; // latitude calculation term 3
        // Series terms (in km) for the length of one degree of longitude
        double p1 = 111.41513; // longitude calculation term 1
        double p2 = -0.09455; // longitude calculation term 2
        double p3 = 0.00012; // longitude calculation term 3

        // Calculate the conversion multipliers (meters per degree) for this latitude.
        metersPerLat = (m1 + (m2 * Math.cos(2 * latRad)) + (m3 * Math.cos(4 * latRad))) * 1000.0;
        // At latDeg 0 every cosine is 1, giving metersPerLat = 110567.24 and metersPerLon =
        // 111320.70. At latDeg 90, metersPerLat = 111699.34 and metersPerLon falls to about zero,
        // so longitude differences there add almost nothing.
        metersPerLon = ((p1 * Math.cos(latRad)) + (p2 * Math.cos(3 * latRad)) + (p3 * Math.cos(5 * latRad))) * 1000.0;
    }

    /**
     * Use a flat-earth projection to calculate the bearing from the source lat/lon to the dest lat/lon.
     * 
     * @param srcLat Latitude where bearing line begins
     * @param srcLon Longitude where bearing line begins
     * @param dstLat Latitude where bearing line ends
     * @param dstLon Longitude where bearing line ends
     * @return The bearing to get from the source to the dest in degrees
     */
    public double bearingDeg(final double srcLat, final double srcLon, final double dstLat, final double dstLon) {
        
        // Despite the usual naming, deltaY holds the east offset and deltaX the north offset, both
        // in meters.
        final double deltaY = (dstLon - srcLon) * metersPerLon;
        final double deltaX = (dstLat - srcLat) * metersPerLat;
        double bearingDeg;
        // Without this check, coincident points would come out as 90, because atan2(-0.0, 0.0) is
        // -0.0 and the offset below adds 90.
        if ((deltaX == 0) && (deltaY == 0)) {
            bearingDeg = 0;
        } else {
            // atan2(-north, east) plus 90 gives a clockwise angle from north: north is 0, east 90,
            // south 180 and west 270. The raw sum lies in [-90, 270], so wrapping negatives gives
            // [0, 360).
            bearingDeg = (Math.atan2(-deltaX, deltaY) * 180.0 / Math.PI) + 90.0;
            if (bearingDeg < 0) bearingDeg += 360;
        }
        
        return bearingDeg;
    }

    /**
     * This uses a flat projection to estimate the bearing between two points
     * See {@link FlatEarthProjection#bearingDeg(double, double, double, double)}
     * @param src The source location
     * @param dst The destination location
     * @return The bearing to get from the source to the dest in degrees
     */
    public double bearing(@NonNull GeoLocation src, @NonNull GeoLocation dst) {
        return bearingDeg(
                src.getLatitude(), 
                src.getLongitude(), 
                dst.getLatitude(), 
                dst.getLongitude());
    }

    /**
     * Use a flat-earth projection to calculate the distance between two points.
     * Note: This uses the projection factors metersPerLat and metersPerLon, which were
     * created at the specific global latitude passed in at construction.
     * 
     * @param srcLat The source latitude
     * @param srcLon The source longitude
     * @param dstLat The destination latitude
     * @param dstLon The destination longitude
     * @return distance in meters
     */
    public double distanceM(final double srcLat, final double srcLon, final double dstLat, final double dstLon) {
        
        // The subtraction order does not matter, because both terms are squared.
        final double diffM_x = (srcLon - dstLon) * metersPerLon;
        final double diffM_y = (srcLat - dstLat) * metersPerLat;

        // This is the straight-line length in the local plane. At a construction latitude of 0, a
        // 0.001 degree longitude step gives about 111.32 m.
        return Math.sqrt((diffM_x * diffM_x) + (diffM_y * diffM_y));
        
    }

    /**
     * This uses a flat-earth approximation to estimate a distance between two points
     * See {@link FlatEarthProjection#distanceM(double, double, double, double)}
     * @param src The source location
     * @param dst The destination location
     * @return The distance between the two points
     */
    public double distance(@NonNull GeoLocation src, @NonNull GeoLocation dst) {
        return distanceM(
                src.getLatitude(), 
                src.getLongitude(), 
                dst.getLatitude(), 
                dst.getLongitude());
    }

    /**
     * Use a flat-earth projection to calculate the closest point on a line segment to the given point.
     * Note: This uses the projection factors metersPerLat and metersPerLon, which were
     * created at the specific global latitude passed in at construction.
     * 
     * @param pt The information to get the distance to
     * @param startPt One end of the line segment to find the distance to
     * @param endPt The other end of the line segment to find the distance to
     * @return Pair where first point is the closest location on the line segment, and the distance to it (in meters) is the second item
     */
    @NonNull
    public Pair<GeoLocation, Double> closestPointOnSegment(
            @NonNull final GeoLocation pt, 
            @NonNull final GeoLocation startPt, 
            @NonNull final GeoLocation endPt) {
        
        // Use segPointA as origin and use local variables for the target point location and the end point location
        double ptX = pt.getLongitude() - startPt.getLongitude();
        // These offsets stay in degrees; the products below weigh them by the meter factors, so the
        // projection is perpendicular in the local plane.
        double ptY = pt.getLatitude() - startPt.getLatitude();
        double endX = endPt.getLongitude() - startPt.getLongitude();
        double endY = endPt.getLatitude() - startPt.getLatitude();
        double deltaAltM = endPt.getElevation() - startPt.getElevation();
        
        double lonSq = metersPerLon * metersPerLon;
        double latSq = metersPerLat * metersPerLat;
        double dot = ptX * endX * lonSq + ptY * endY * latSq;
        double endLenSq = endX * endX * lonSq + endY * endY * latSq;
        GeoLocation closestPt;
        // dot <= 0 means pt projects at or before startPt. A zero-length segment gives dot 0 and
        // lands here, so the division below never sees an endLenSq of 0.
        if (dot <= 0) {
            // Closest point is at the start of the segment
            closestPt = startPt;
        } else if (endLenSq < dot) {
            // Closest point is at the end of the segment
            closestPt = endPt;
        } else {
            // Closest is somewhere in the middle of the segment
            double scale = dot / endLenSq;
            // scale is the fraction along the segment and lies in (0, 1]. For example, dot 5 and
            // endLenSq 10 give 0.5, the midpoint in latitude, longitude and elevation.
            double lon = startPt.getLongitude() + (endX * scale);
            double lat = startPt.getLatitude() + (endY * scale);
            double elev = startPt.getElevation() + (scale * deltaAltM);
            closestPt = new GeoLocation(lat, lon, elev);
        }
        
        // Get the distance in meters from the point to the segment
        double distanceM = distance(pt, closestPt);
        
        // When the point is clamped, the first item is the same startPt or endPt object passed in.
        return new Pair<>(closestPt, distanceM);
    }

    /**
     * Snap a sample point to the given target line (which goes from targetLineStart to targetLineEnd),
     * while also interpolating the target's altitude.  How far off of the line the sample point is is returned in distanceFromLineM
     * @param samplePointLat The sample's latitude
     * @param samplePointLon The sample's longitude
     * @param samplePointAltM The sample's altitude
     * @param targetLineStartLat The target line's start latitude
     * @param targetLineStartLon The target line's start longitude
     * @param targetLineStartAltM the target line's start altitude
     * @param targetLineEndLat The target line's end latitude
     * @param targetLineEndLon The target line's end longitude
     * @param targetLineEndAltM The target line's end altitude
     * @return The snap results, which contains the point on the target line (targetLineStart-> targetLineEnd)
     *            which is closest to the sample point position, plus the interpolated altitude between
     *            the start and end points, plus the distanceFromLineM which is the distance from the line to the sample pt.
     */
    @NonNull
    public ProjectionResult snapToSegment(
            double samplePointLat,
            double samplePointLon,
            double samplePointAltM,
            double targetLineStartLat,
            double targetLineStartLon,
            double targetLineStartAltM,
            double targetLineEndLat,
            double targetLineEndLon,
            double targetLineEndAltM) {
        
        // Use segPointA as origin and use local variables for the target point location and the end point location
        double snapX = samplePointLon * metersPerLon - targetLineStartLon * metersPerLon;
        // These offsets are scaled to meters before the dot product, so the projection is
        // perpendicular in the local plane.
        double snapY = samplePointLat * metersPerLat - targetLineStartLat * metersPerLat;
        double endX = targetLineEndLon * metersPerLon - targetLineStartLon * metersPerLon;
        double endY = targetLineEndLat * metersPerLat - targetLineStartLat * metersPerLat;
        double deltaAltM = targetLineEndAltM - targetLineStartAltM;
        double interpolatedPointLat;
        double interpolatedPointLon;
        double interpolatedPointAlt;
        
        boolean didSnap;
        
        double dot = snapX * endX + snapY * endY;
        // A zero-length segment gives dot 0 and resolves to the start without any division.
        if (dot <= 0) {
            // Closest point is at the start of the segment
            interpolatedPointLat = targetLineStartLat;
            interpolatedPointLon = targetLineStartLon;
            interpolatedPointAlt = targetLineStartAltM;
            // didSnap is false whenever the result is clamped to either end point. It is true only
            // for a foot inside the segment, including the case where dot equals endLenSq.
            didSnap = false;
        } else {
            double endLenSq = endX * endX + endY * endY;
            if (endLenSq < dot) {
                // Closest point is at the end of the segment
                interpolatedPointLat = targetLineEndLat;
                interpolatedPointLon = targetLineEndLon;
                interpolatedPointAlt = targetLineEndAltM;
                didSnap = false;
            } else {
                // didSnap point is somewhere in the middle of the segment
                // Use the percentage along the segment to interpolate the altitude of the target point
                double scale = dot / endLenSq;
                // Adding in meters and then dividing equals startLon plus (endX / metersPerLon) *
                // scale degrees.
                interpolatedPointLon = (targetLineStartLon * metersPerLon + endX * scale) / metersPerLon;
                interpolatedPointLat = (targetLineStartLat * metersPerLat + endY * scale) / metersPerLat;
                // Altitude follows the same fraction as position. For example, scale 0.25 from 100
                // m to 200 m gives 125 m.
                interpolatedPointAlt = targetLineStartAltM + (scale * deltaAltM);
                didSnap = true;
            }
        }
        
        // Get the distance in meters from the point to the didSnap point location
        double distanceFromLine = distanceM(samplePointLat, samplePointLon, interpolatedPointLat, interpolatedPointLon);
        
        // distanceFromLine is horizontal only; neither altitude enters it.
        return new ProjectionResult(interpolatedPointLat, interpolatedPointLon, interpolatedPointAlt, distanceFromLine, didSnap);
    }

    /**
     * This is an immutable result. Its fields are package-private and set once, in the
     * constructor.
     */
    public static class ProjectionResult {
        final double lat, lon, alt;
        final double distanceM;
        final boolean snapped;
        
        ProjectionResult(double lat, double lon, double alt, double distanceM, boolean snapped) {
            this.lat = lat;
            this.lon = lon;
            this.alt = alt;
            this.distanceM = distanceM;
            this.snapped = snapped;
        }

        public double getDistanceM() {
            return distanceM;
        }

        public double getAlt() {
            return alt;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public boolean isSnapped() {
            return snapped;
        }
    }
}
