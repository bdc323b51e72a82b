/*
 * A function of x, implemented here as linear, sine and triangle shapes.
 */
package app.mocklocation.curve;

public interface Curve {
    double valueAt(double x);
}
