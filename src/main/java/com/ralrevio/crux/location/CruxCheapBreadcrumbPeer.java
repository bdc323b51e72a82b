package com.ralrevio.crux.location;

import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxPeers;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's breadcrumb: a track that keeps only the points needed to draw it. A new point
 * replaces the last kept one while that one lies within the tolerance of the straight line from
 * the point before it to the new point; otherwise the last point stays and the new one follows.
 */
public final class CruxCheapBreadcrumbPeer {

    static final double TOLERANCE_M = 5.0;

    private final List<double[]> points = new ArrayList<>();
    private int totalAdds;
    @Nullable
    private CruxCheapRulerPeer ruler;

    @Nullable
    public static CruxCheapBreadcrumbPeer get(long handle) {
        return CruxPeers.get(handle, CruxCheapBreadcrumbPeer.class);
    }

    public void add(long sec, double lat, double lon) {
        totalAdds++;
        if (ruler == null) {
            ruler = new CruxCheapRulerPeer(lat);
        }
        int n = points.size();
        if (n >= 2) {
            double[] a = points.get(n - 2);
            double[] b = points.get(n - 1);
            if (ruler.distanceToSegmentM(b[1], b[2], a[1], a[2], lat, lon) <= TOLERANCE_M) {
                points.set(n - 1, new double[]{sec, lat, lon});
                return;
            }
        }
        points.add(new double[]{sec, lat, lon});
    }

    public int size() {
        return points.size();
    }

    public int getTotalAdds() {
        return totalAdds;
    }

    public double getLat(int i) {
        return (i >= 0 && i < points.size()) ? points.get(i)[1] : 0;
    }

    public double getLon(int i) {
        return (i >= 0 && i < points.size()) ? points.get(i)[2] : 0;
    }
}
