package com.ralrevio.crux.location;

/**
 * The core's cheap ruler: near one latitude, degrees of latitude and longitude scale to metres by
 * constant factors (from the WGS84 ellipsoid's radii of curvature there), so distances over a few
 * hundred kilometres need no trigonometry per point.
 */
public final class CruxCheapRulerPeer {

    private static final double EQUATORIAL_RADIUS_M = 6378137.0;
    private static final double FLATTENING = 1.0 / 298.257223563;
    private static final double E2 = FLATTENING * (2 - FLATTENING);

    /** Metres per degree of longitude and of latitude. */
    public final double kx;
    public final double ky;

    public CruxCheapRulerPeer(double latDeg) {
        double m = Math.PI / 180.0 * EQUATORIAL_RADIUS_M;
        double cos = Math.cos(Math.toRadians(latDeg));
        double w2 = 1.0 / (1.0 - E2 * (1.0 - cos * cos));
        double w = Math.sqrt(w2);
        kx = m * w * cos;
        ky = m * w * w2 * (1.0 - E2);
    }

    /** The distance from a point to the segment between two others. */
    public double distanceToSegmentM(double lat, double lon, double lat1, double lon1, double lat2, double lon2) {
        double x = wrap(lon - lon1) * kx;
        double y = (lat - lat1) * ky;
        double dx = wrap(lon2 - lon1) * kx;
        double dy = (lat2 - lat1) * ky;
        double len2 = dx * dx + dy * dy;
        double t = (len2 == 0) ? 0 : Math.max(0, Math.min(1, (x * dx + y * dy) / len2));
        double ex = x - t * dx;
        double ey = y - t * dy;
        return Math.sqrt(ex * ex + ey * ey);
    }

    private static double wrap(double deg) {
        while (deg < -180) {
            deg += 360;
        }
        while (deg > 180) {
            deg -= 360;
        }
        return deg;
    }
}
