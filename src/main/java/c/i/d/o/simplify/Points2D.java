/*
 * Indexed access to planar coordinates, read point by point by PlanarSimplifier.
 */
package c.i.d.o.simplify;

public interface Points2D extends PointSet {
  
  public double xAt(int i);

  public double yAt(int i);

}
