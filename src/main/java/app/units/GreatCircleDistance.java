package app.units;

import androidx.annotation.NonNull;

class GreatCircleDistance {

   /**
    * Calculates the great circle distance between two positions given in degrees,
    * using the spherical law of cosines.
    *
    * @param unit : K = kilometers
    *               N = nautical miles
    *               all other = statute miles
    */
   private static double haversineDistance(final double lat1, final double lon1, final double lat2, final double lon2, final char unit) {
      double theta = lon1 - lon2;
      double dist = Math.sin(GreatCircleDistance.toRadians(lat1)) * Math.sin(GreatCircleDistance.toRadians(lat2)) + Math.cos(GreatCircleDistance.toRadians(lat1)) * Math.cos(GreatCircleDistance.toRadians(lat2)) * Math.cos(GreatCircleDistance.toRadians(theta));
      // Identical points return 0 before acos, where rounding could otherwise leave a tiny nonzero
      // distance.
      if (theta == 0 && lat1 - lat2 == 0) {
         return 0;
      }
      // Rounding can push the cosine slightly outside [-1, 1], where acos returns NaN. The clamp
      // keeps it in range.
      dist = Math.acos(Math.max(-1.0, Math.min(1.0, dist)));
      dist = GreatCircleDistance.toDegrees(dist);
      // Each degree of arc is 60 nautical miles, and 1.1515 turns that into statute miles, so 1°
      // gives about 69.09 mi.
      dist = dist * 60 * 1.1515;
      switch (unit) {
      case 'K':
         // Converts statute miles to kilometers, so 1° gives about 111.19 km.
         dist = dist * 1.609344;
         break;
      case 'N':
         dist = dist * 0.8684;
         break;
      default: // statute miles
      }
      return (dist);
   }

   public static double distanceBetween(@NonNull final GeoLocation fromPosition, @NonNull final GeoLocation toPosition) {
      return GreatCircleDistance.distanceInMeters(fromPosition.getLatitude(), fromPosition.getLongitude(), toPosition.getLatitude(), toPosition.getLongitude());
   }

   /**
    * Calculate distance between 2 latitude/longitude positions in meters.
    *
    * @param las1 Position 1 latitude
    * @param los1 Position 1 longitude
    * @param las2 Position 2 latitude
    * @param los2 Position 2 longitude
    * @return Distance between pos 1 and pos 2 in meters
    */
   public static double distanceInMeters(final double las1, final double los1, final double las2, final double los2) {
      // Multiplies kilometers by 1000, so 1° of arc is about 111190 m.
      return haversineDistance(las1, los1, las2, los2, 'K') * 1_000.0;
   }

   /**
    * This function converts decimal degrees to radians
    */
   private static double toRadians(final double deg) {
      return (deg * Math.PI / 180.0);
   }

   /**
    * This function converts radians to decimal degrees
    */
   private static double toDegrees(final double rad) {
      return (rad * 180.0 / Math.PI);
   }

}
