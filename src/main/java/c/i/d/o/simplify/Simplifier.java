/*
 * Reduces an ordered point sequence to a subset of indices that keeps its shape within a distance
 * tolerance, and returns the kept indices as a BitSet. Subclasses supply squared point-to-point
 * and point-to-segment distances, so simplifyFiltered squares the threshold once and every
 * comparison uses squared values. An optional radial pass drops points too close to the last kept
 * one. Its result, or the caller's selection, limits which indices the Douglas-Peucker pass may
 * add.
 */
package c.i.d.o.simplify;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

abstract class Simplifier<T extends PointSet> {

  private final T points;

  protected Simplifier(T points) {
    this.points = points;
  }

  protected T getPoints() {
    return points;
  }

  //******************************************************************************************************************
  // API.
  //******************************************************************************************************************

  public BitSet simplify(double threshold, boolean radially) {
    // A null selection lets every index be considered.
    return simplifyFiltered(null, threshold, radially);
  }

  public BitSet simplifyFiltered(BitSet selection, double threshold, boolean radially) {
    // The threshold is squared once here because both distance methods return squared lengths;
    // e.g. a threshold of 2 is compared against 4.
    threshold *= threshold;
    if (!radially)
      selection = radialSimplify(selection, threshold);
    return douglasPeucker(selection, threshold);
  }

  //******************************************************************************************************************
  // Cruncher.
  //******************************************************************************************************************

  BitSet douglasPeucker(BitSet selection, double tolerance) {
    // An empty point set makes include.set(-1) throw IndexOutOfBoundsException, and a single point
    // returns just index 0.
    final int size = points.size();
    BitSet include = new BitSet(size);
    include.set(0);
    include.set(size - 1);
    // Avoid recursion using a stack.
    List<Span> segments = new ArrayList<Span>();
    // Each span is a pair of kept indices whose interior still needs checking; spans are processed
    // last in, first out.
    segments.add(new Span(0, size - 1));
    while (!segments.isEmpty()) { // While we have unprocessed segments.
      // Take the top segment from the stack.
      Span current = segments.remove(segments.size() - 1);
      // Look for the index with max distance
      double maxDist = 0.0;
      int maxIndex = -1;
      // start/finish point of the interval
      int st = current.start, et = current.end;
      // Only interior points in the selection are candidates, so unselected points are never
      // added, while indices 0 and size - 1 are kept regardless.
      for (int i = st + 1; i < et; i++)
        if ((null == selection) || (selection.get(i))) {
          double dist = segmentDistance(i, st, et);
          // Found a new candidate
          if (dist > maxDist) {
            // remember
            maxDist = dist;
            maxIndex = i;
          }
        }
      // If the max tolerance is exceeded
      if (maxDist > tolerance) {
        // Push the current indices before the split point 
        include.set(maxIndex);
        // Both halves share the split point as an endpoint. A span whose farthest point is within
        // tolerance pushes nothing, so its interior stays excluded.
        segments.add(new Span(st, maxIndex));
        // Push the current indices after the split point.
        segments.add(new Span(maxIndex, et));
      }
    }
    return include;
  }

  /**
   * Walks forward and keeps each selected point whose squared distance to the last kept one
   * exceeds the tolerance. E.g. with a squared tolerance of 1 and points at x 0, 0.5, 1.2 and 1.5,
   * it keeps 0 and 1.2, then adds 1.5 as the last index.
   */
  BitSet radialSimplify(BitSet selection, double tolerance) {
    final int size = points.size();
    BitSet inc = new BitSet(size);
    int last = 0;
    inc.set(last);
    int i = 1;
    for (; i < size; i++) {
      if ((selection == null) || selection.get(i))
        if (distance(i, last) > tolerance) {
          inc.set(i);
          last = i;
        }
    }
    // After the loop i equals size, so i - 1 is the last index; it is kept even when it is not
    // selected.
    if (last != i - 1)
      inc.set(i - 1);
    return inc;
  }

  /**
   * The squared distance between points i and j.
   */
  public abstract double distance(int i, int j);

  /**
   * The squared distance from point p to the segment from s to e.
   */
  public abstract double segmentDistance(int p, int s, int e);

  //******************************************************************************************************************
  // Private classes.
  //******************************************************************************************************************

  private static class Span {

    int start;
    int end;

    private Span(int start, int end) {
      this.start = start;
      this.end = end;
    }
  }
}
