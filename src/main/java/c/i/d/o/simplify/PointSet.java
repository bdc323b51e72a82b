/*
 * The minimal contract the simplifiers need: how many indexed points there are.
 */
package c.i.d.o.simplify;

interface PointSet {
  public int size();
}
