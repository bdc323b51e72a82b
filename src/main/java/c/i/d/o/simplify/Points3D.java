/*
 * Adds a z coordinate so SpatialSimplifier can measure distances in 3D.
 */
package c.i.d.o.simplify;

public interface Points3D extends Points2D {

  public double zAt(int i);
}
