/*
 * Supplies squared 3D Euclidean distances, using x, y and z, to the shared simplification passes.
 */
package c.i.d.o.simplify;

public class SpatialSimplifier extends Simplifier<Points3D> {

  public SpatialSimplifier(Points3D planarPoints) {
    super(planarPoints);
  }

  @Override
  public double distance(int i, int j) {
    Points3D pp = getPoints();
    double dx = pp.xAt(i) - pp.xAt(j);
    double dy = pp.yAt(i) - pp.yAt(j);
    double dz = pp.zAt(i) - pp.zAt(j);
    return dx * dx + dy * dy + dz * dz;
  }

  /**
   * The same clamped projection as the planar case, with z added; a kb at or below 0 keeps the
   * start point. E.g. s (0,0,0), e (0,0,2) and p (1,0,-1) give kb -0.5, so the distance is
   * measured to s and the result is 2.
   */
  @Override
  public  double segmentDistance(int p, int s, int e) {
    Points3D pp = getPoints();
    double vx, vy, vz, wx, wy, wz, ux, uy, uz, dx, dy, dz, mv, kb;
    vx = pp.xAt(s);
    vy = pp.yAt(s);
    vz = pp.zAt(s);
    wx = pp.xAt(e);
    wy = pp.yAt(e);
    wz = pp.zAt(e);
    ux = pp.xAt(p);
    uy = pp.yAt(p);
    uz = pp.zAt(p);
    dx = wx - vx;
    dy = wy - vy;
    dz = wz - vz;
    // When the segment has zero length, the distance is measured to s.
    if (dx != 0 || dy != 0 || dz != 0) {
      // if segment length not 0
      mv = dx * dx + dy * dy + dz * dz; // squared distance from v to w
      kb = ((ux - vx) * dx + (uy - vy) * dy + (uz - vz) * dz) / mv;
      if (kb > 1) {
        vy = wy;
        vx = wx;
        vz = wz;
      } else if (kb > 0) {
        vx += dx * kb;
        vy += dy * kb;
        vz += dz * kb;
      }

    }
    dx = ux - vx;
    dy = uy - vy;
    dz = uz - vz;
    return dx * dx + dy * dy + dz * dz;
  }
}
