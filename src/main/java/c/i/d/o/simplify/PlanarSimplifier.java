/*
 * Supplies squared 2D Euclidean distances, using x and y only, to the shared simplification
 * passes.
 */
package c.i.d.o.simplify;

public class PlanarSimplifier extends Simplifier<Points2D> {
  public PlanarSimplifier(Points2D planarPoints) {
    super(planarPoints);
  }

  @Override
  public double distance(int i, int j) {
    Points2D pp = getPoints();
    double dx = pp.xAt(i) - pp.xAt(j);
    double dy = pp.yAt(i) - pp.yAt(j);
    return dx * dx + dy * dy;
  }

  /**
   * Projects p onto the line through s and e, clamps the projection to the segment and returns the
   * squared distance; e.g. s (0,0), e (2,0) and p (3,1) give kb 1.5, which clamps to e, so the
   * result is 2.
   */
  @Override
  public double segmentDistance(int p, int s, int e) {
    Points2D pp = getPoints();
    double vx, vy, wx, wy, ux, uy, dx, dy, mv, kb;
    vx = pp.xAt(s);
    vy = pp.yAt(s);
    wx = pp.xAt(e);
    wy = pp.yAt(e);
    ux = pp.xAt(p);
    uy = pp.yAt(p);
    dx = wx - vx;
    dy = wy - vy;
    // A zero-length segment skips the projection and measures to s.
    if (dx != 0 || dy != 0) {
      // if segment length not 0
      mv = dx * dx + dy * dy; // squared distance from v to w
      kb = ((ux - vx) * dx + (uy - vy) * dy) / mv;
      if (kb > 1) {
        vy = wy;
        vx = wx;
      } else if (kb > 0) {
        vx += dx * kb;
        vy += dy * kb;
      }
    }
    dx = ux - vx;
    dy = uy - vy;
    return dx * dx + dy * dy;
  }
}
