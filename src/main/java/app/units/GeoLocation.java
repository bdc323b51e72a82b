/*
 * Immutable geographic point holding latitude and longitude in degrees, plus elevation and a
 * timestamp, with spherical-earth navigation helpers. Bearing and destination use great-circle
 * formulas on a sphere of 6,371 km radius. Distances are delegated to GreatCircleDistance and
 * returned in meters. Interpolation and segment projection work linearly on the raw degree values.
 * The navigation instance methods pass this point's coordinates into the matching static helper.
 */
package app.units;

import android.location.Location;
import android.util.Pair;

import androidx.annotation.NonNull;

import app.log.LogCounter;

public class GeoLocation {

   @NonNull
   public static Angle bearingBetween(@NonNull final GeoLocation start, @NonNull final GeoLocation end) {
      final double lat1 = start.latitudeRadians();
      final double lat2 = end.latitudeRadians();
      final double lon1 = start.longitudeRadians();
      final double lon2 = end.longitudeRadians();

      // atan2 yields the initial bearing in (-π, π], measured clockwise from north. From (0,0) to
      // (0,1) it gives π/2, which is east; toward (0,-1) it gives -π/2.
      double theta = Math.atan2(Math.sin(lon2 - lon1) * Math.cos(lat2), Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1));
      theta = theta % (2D * Math.PI);
      // Negative bearings are shifted into [0, 2π), so -π/2 becomes 3π/2. The second modulo
      // catches a tiny negative value that rounds to exactly 2π after the addition and turns it
      // into 0.
      if (theta < 0.0) {
         theta += (2D * Math.PI);
      }
      theta = theta % (2D * Math.PI);
      return Angle.fromRadians(theta);
   }

   @NonNull
   public static GeoLocation destinationPoint(final double flat, final double flon, final double degrees, final double inMeters) {
      // Great-circle arc in radians on a sphere with a mean radius of 6,371,000 m.
      final double angularDistance = inMeters / 6_371_000;
      final double trueCourse = Angle.toRadians(degrees);
      final double lat1 = Angle.toRadians(flat);
      final double lon1 = Angle.toRadians(flon);
      final double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angularDistance) + Math.cos(lat1) * Math.sin(angularDistance) * Math.cos(trueCourse));
      final double dlon = Math.atan2(Math.sin(trueCourse) * Math.sin(angularDistance) * Math.cos(lat1), Math.cos(angularDistance) - Math.sin(lat1) * Math.sin(lat2));
      // Wraps longitude into [-π, π). Adding 3π keeps the left operand positive, so Java's % never
      // returns a negative. In degrees, 190 becomes (190+540)%360-180 = -170.
      final double lon2 = ((lon1 + dlon + 3 * Math.PI) % (2 * Math.PI)) - Math.PI;
      return new GeoLocation(Angle.toDegrees(lat2), Angle.toDegrees(lon2));
   }

   public static double distanceBetweenCoordinates(final double aLat, final double aLon, final double bLat, final double bLon) {
      return GreatCircleDistance.distanceInMeters(aLat, aLon, bLat, bLon);
   }

   public static double distanceBetween(@NonNull final GeoLocation fromPosition, @NonNull final GeoLocation toPosition) {
      return GreatCircleDistance.distanceBetween(fromPosition, toPosition);
   }

   @NonNull
   public static GeoLocation interpolate(@NonNull final GeoLocation pointA, @NonNull final GeoLocation pointB, double frac) {
      // A straight linear blend of degrees and elevation: frac 0 returns A's values and 1 returns
      // B's. frac is not clamped, so values outside 0..1 extrapolate. The result carries no
      // timestamp.
      final double lat = pointB.latitude * (frac) + pointA.latitude * (1D - frac);
      final double lon = pointB.longitude * (frac) + pointA.longitude * (1D - frac);
      final double elev = pointB.getElevation() * (frac) + pointA.getElevation() * (1D - frac);
      return new GeoLocation(lat, lon, elev);
   }

   @NonNull
   public static Pair<GeoLocation, Double> nearestPointOnSegment(@NonNull final GeoLocation geoPoint, @NonNull final GeoLocation lineStart, @NonNull final GeoLocation lineEnd) {
      // Treats longitude as x and latitude as y in a flat plane and projects the point onto the
      // segment using the dot product.
      final double abX = geoPoint.getLongitude() - lineStart.getLongitude();
      final double abY = geoPoint.getLatitude() - lineStart.getLatitude();
      final double xDiff = lineEnd.getLongitude() - lineStart.getLongitude();
      final double yDiff = lineEnd.getLatitude() - lineStart.getLatitude();
      final double dot = abX * xDiff + abY * yDiff;
      GeoLocation best = null;
      // A dot product at or below zero means the projection falls before the start. This also
      // covers a zero-length segment, where dot is 0.
      if (dot <= 0D) {
         best = lineStart;
      }
      else {
         final double len = xDiff * xDiff + yDiff * yDiff;
         // squared length of the segment
         if (len < dot) {
            best = lineEnd;
         }
         else {
            // Example: start (0,0), end at lat 0 lon 2, point at lat 1 lon 1. That gives dot 2,
            // len 4 and pos 0.5, so the nearest point is lat 0 lon 1.
            final double pos = dot / len;
            final double interpLon = lineStart.getLongitude() + xDiff * pos;
            final double interpLat = lineStart.getLatitude() + yDiff * pos;
            final double interpEle = lineStart.getElevation() + (lineEnd.getElevation() - lineStart.getElevation()) * pos;
            best = new GeoLocation(interpLat, interpLon, interpEle);
         }
      }
      // The returned distance is in great-circle meters, even though the projection was planar.
      final double distance = GeoLocation.distanceBetween(geoPoint, best);
      return new Pair<GeoLocation, Double>(best, distance);
   }

   @NonNull
   private final static LogCounter DIMENSION;

   @NonNull
   private final static String NAME;

   @NonNull
   public final static GeoLocation ZERO;

   static {
      NAME = "GeoLocation";
      // DIMENSION must be set before ZERO, whose construction increments it.
      DIMENSION = new LogCounter(GeoLocation.NAME, 100);
      ZERO = new GeoLocation(0D, 0D, 0D);
   }

   private final double latitude;
   private final double longitude;
   private final double elevation;
   /**
    * Only the four-argument constructor sets timestamp; the others leave it at 0.
    */
   private final long timestamp;

   @NonNull
   public Angle bearingTo(@NonNull final GeoLocation to) {
      return GeoLocation.bearingBetween(this, to);
   }

   @NonNull
   public GeoLocation offsetBy(final double heading, final double distanceMeters) {
      return GeoLocation.destinationPoint(this.latitude, this.longitude, heading, distanceMeters);
   }

   @NonNull
   public GeoLocation destinationFor(@NonNull final Angle heading, @NonNull final Distance distance) {
      return GeoLocation.destinationPoint(this.latitude, this.longitude, heading.getValue(), distance.getValue());
   }

   public double distanceToCoordinates(double lat, double lon) {
      return GeoLocation.distanceBetweenCoordinates(getLatitude(), getLongitude(), lat, lon);
   }

   public double distanceToLocation(@NonNull Location location) {
      // Reads latitude and longitude from the Android Location and ignores its altitude.
      return GeoLocation.distanceBetweenCoordinates(getLatitude(), getLongitude(), location.getLatitude(), location.getLongitude());
   }

   public double distanceTo(@NonNull final GeoLocation other) {
      return GeoLocation.distanceBetween(this, other);
   }

   public double getElevation() {
      return this.elevation;
   }

   public double getLatitude() {
      return this.latitude;
   }

   public double latitudeRadians() {
      return Angle.degreesToRadians(this.latitude);
   }

   public double getLongitude() {
      return this.longitude;
   }

   public double longitudeRadians() {
      return Angle.degreesToRadians(this.longitude);
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   @NonNull
   @Override
   public String toString() {
      return "GeoLocation [loc=" + this.latitude + "," + this.longitude + " elevM=" + this.elevation + "]";
   }

   public GeoLocation(double lat, double lon) {
      this.latitude = lat;
      this.longitude = lon;
      this.elevation = 0;
      this.timestamp = 0;
   }

   public GeoLocation(double lat, double lon, double ele) {
      DIMENSION.increment();
      this.latitude = lat;
      this.longitude = lon;
      this.elevation = ele;
      this.timestamp = 0;
   }

   public GeoLocation(long time, double lat, double lon, double ele) {
      this.latitude = lat;
      this.longitude = lon;
      this.elevation = ele;
      this.timestamp = time;
   }
}
