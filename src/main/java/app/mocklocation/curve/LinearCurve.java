/*
 * Clamped linear ramp: yMin at or below xMin, yMax at or above xMax, a straight line between.
 */
package app.mocklocation.curve;

public class LinearCurve implements Curve {
    private final double xMin;
    private final double yMin;
    private final double xMax;
    private final double yMax;
    private final double slope;

    public LinearCurve(double xMin, double yMin, double xMax, double yMax) {
        this.xMin = xMin;
        this.yMin = yMin;
        this.xMax = xMax;
        this.yMax = yMax;
        // If xMin equals xMax the slope is not finite, but every x then hits a clamp, so it is
        // never used.
        this.slope = (yMax - yMin) / (xMax - xMin);
    }

    @Override
    public double valueAt(double x) {
        if (x <= xMin) {
            return yMin;
        } else if (x >= xMax) {
            return yMax;
        } else {
            // For (0, 10, 20, 30), x = 5 gives 10 + 1 * 5 = 15.
            return yMin + slope * (x - xMin);
        }
    }
}
