package app.geo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.units.GeoLocation;

import java.util.HashSet;
import java.util.Set;

/**
 * Help calculate the needed Geohashing calculations
 */

public class GeoHashHelper {
    
    private static final PrefixLogger LOG = new PrefixLogger("StdGeoHashHelper");

    /**
     * Get a bounding box for geohashes which cover the geo area within the specified coordinates.
     * @param northLatDeg North edge of the bounding box in degrees
     * @param westLonDeg West edge of the bounding box in degrees
     * @param southLatDeg South edge of the bounding box in degrees
     * @param eastLonDeg East edge of the bounding box in degrees
     * @param geoHashLength The length of the geohashes in characters
     * @return The covering of boundingbox, or null on error
     */
    @Nullable
    private static com.github.davidmoten.geo.Coverage coverBoundingBox(
            double northLatDeg,
            double westLonDeg,
            double southLatDeg,
            double eastLonDeg,
            int geoHashLength) {
        
        try {
            // Any exception from this call is logged and turned into null, so callers must check
            // for null.
            return com.github.davidmoten.geo.GeoHash.coverBoundingBox(northLatDeg, westLonDeg, southLatDeg, eastLonDeg, geoHashLength);
        } catch (Exception e) {
            LOG.error("coverBoundingBox Exception", e);
            e.printStackTrace();
            return null;
        }
        
    }
    
    public static String encodeHash(double latDeg, double lonDeg) {
        try {
            // On failure this returns an empty string instead of throwing.
            return com.github.davidmoten.geo.GeoHash.encodeHash(latDeg, lonDeg);
        } catch (Exception e) {
            LOG.error("encodeHash Exception", e);
            e.printStackTrace();
            return "";
        }
    }
    
    /**
     * Find the geohash length to cover the given bounding box
     * @param northLatDeg North edge of the bounding box in degrees
     * @param westLonDeg West edge of the bounding box in degrees
     * @param southLatDeg South edge of the bounding box in degrees
     * @param eastLonDeg East edge of the bounding box in degrees
     * @return The length of geohashes needed to cover the area, or 0 on error
     */
    private static int hashLengthToCover(
            double northLatDeg, double westLonDeg, double southLatDeg, double eastLonDeg) {
        
        try {
            // A return of 0 signals failure here; hashesToCoverArea raises it to 1.
            return com.github.davidmoten.geo.GeoHash.hashLengthToCoverBoundingBox(northLatDeg, westLonDeg, southLatDeg, eastLonDeg);
        } catch (Exception e) {
            LOG.error("hashLengthToCoverBoundingBox Exception", e);
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Get a set of hashes which covers the geo area within the specified coordinates
     * @param northLatDeg North edge of the bounding box in degrees
     * @param westLonDeg West edge of the bounding box in degrees
     * @param southLatDeg South edge of the bounding box in degrees
     * @param eastLonDeg East edge of the bounding box in degrees
     * @return The set of hashes which covers the bounding box
     */
    @NonNull
    public static Set<String> hashesToCoverArea(double northLatDeg, double westLonDeg, double southLatDeg, double eastLonDeg) {
        
        LOG.verbose("hashesToCoverArea topLat="+northLatDeg, "bottomLat="+southLatDeg, "leftLon="+westLonDeg, "rightLon="+eastLonDeg);
        
        // This is a set, so hashes produced by both halves of a split box are kept only once.
        Set<String> toCoverSet = new HashSet<>();
        
        // west > east means the box crosses the 180th meridian. For example, west 170 and east
        // -170 split into [-180, -170] and [170, 180]. Each half has west <= east, so recursion
        // stops after one level.
        if (westLonDeg > eastLonDeg) {
            // Deals with the 180th meridian issues.  Split into 2 bboxes, one for each side of the 180 line and then combine
            LOG.verbose("hashesToCoverArea covers the 180th meridian, split into 2 bounding boxes");
            toCoverSet.addAll(hashesToCoverArea(northLatDeg, -180, southLatDeg, eastLonDeg));
            toCoverSet.addAll(hashesToCoverArea(northLatDeg, westLonDeg, southLatDeg, 180));
        } else {  // (leftLon <= rightLon)
            // The length is kept at least 1, so a failed length lookup still leads to a covering
            // attempt.
            int geohashLen = Math.max(1, hashLengthToCover(northLatDeg, westLonDeg, southLatDeg, eastLonDeg));
            com.github.davidmoten.geo.Coverage bbox = coverBoundingBox(northLatDeg, westLonDeg, southLatDeg, eastLonDeg, geohashLen);
            // A null box or a null set leaves the result empty instead of failing.
            if (bbox != null) {
                Set<String> bboxHashes = bbox.getHashes();
                if (bboxHashes != null) {
                    toCoverSet.addAll(bboxHashes);
                }
            }
        }
        
        // The result is never null; it is empty when every step failed.
        return toCoverSet;
    }
    
    /**
     * Get a set of hashes which covers the specified circle
     * 
     * @param centerLatDeg The center point of the circle
     * @param centerLonDeg The center point of the circle
     * @param radiusM The radius of the area to cover with hashes
     * @return The set of hashes which covers the specified circle
     */
    @NonNull
    public static Set<String> hashesToCoverCircle(double centerLatDeg, double centerLonDeg, double radiusM) {

        LOG.verbose("hashesToCoverArea lat="+centerLatDeg, "lng="+centerLonDeg, "radiusM="+radiusM);
        
        final GeoLocation center = new GeoLocation(centerLatDeg, centerLonDeg);
        // 45 * 7 = 315 and 45 * 3 = 135 are the northwest and southeast diagonals. They give the
        // top-left and bottom-right corners of the box.
        GeoLocation nwLoc = center.offsetBy(45 * 7, radiusM * Math.sqrt(2));
        GeoLocation seLoc = center.offsetBy(45 * 3, radiusM * Math.sqrt(2));
        double topLat = nwLoc.getLatitude();
        double leftLon = nwLoc.getLongitude();
        double bottomLat = seLoc.getLatitude();
        double rightLon = seLoc.getLongitude();

        // Pass these into the hash calculation
        // Deal with edge case when some of the pts surpass the poles
        if (topLat > centerLatDeg && bottomLat > centerLatDeg) {
            // Both are north of the center point, so cover the south pole shoulders
            LOG.info("hashesToCoverArea covers the south pole fix lat values");
            // The higher of the two corner latitudes becomes the top edge, so the box reaches from
            // it down to the pole.
            topLat = Math.max(topLat, bottomLat);
            bottomLat = -90;
            leftLon = -180;
            rightLon = 180;
        } else if (topLat < centerLatDeg && bottomLat < centerLatDeg) {
            // Both are south of the center point, so cover the north pole shoulders
            LOG.info("hashesToCoverArea covers the north pole fix lat values");
            // The lower of the two corner latitudes becomes the bottom edge, so the box reaches
            // from it up to the pole.
            bottomLat = Math.min(topLat, bottomLat);
            topLat = 90;
            leftLon = -180;
            rightLon = 180;
        }
        
        // Corner longitudes that wrapped past 180 give west > east, and hashesToCoverArea then
        // splits the box.
        return hashesToCoverArea(topLat, leftLon, bottomLat, rightLon);
        
    }

}
