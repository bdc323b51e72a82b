/*
 * Periodic triangle wave: moves linearly from startValue to endValue over the first half period,
 * then back over the second.
 */
package app.mocklocation.curve;

public class TriangleCurve implements Curve {
    private final double range;
    private final double period;
    private final double halfPeriod;
    private final double startValue;
    private final double endValue;

    public TriangleCurve(double startValue, double endValue, double period) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.range = endValue - startValue;
        this.period = period;
        this.halfPeriod = period / 2;
    }

    @Override
    public double valueAt(double x) {
        // Java's % on doubles keeps the sign of x, so negative x gives negative time and takes the
        // first branch.
        double time = x % period;
        double value;
        if (time <= halfPeriod) {
            // For (0, 10, 4), x = 1 gives 10 * (1 / 2) = 5 and x = 2 reaches the peak of 10.
            value = startValue + range * (time / halfPeriod);
        } else {
            // Continuing that example, x = 3 gives 10 - 10 * (1 / 2) = 5.
            value = endValue - range * ((time - halfPeriod) / halfPeriod);
        }
        return value;
    }
}
