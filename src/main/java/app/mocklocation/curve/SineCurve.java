/*
 * Sine wave centred between minValue and maxValue with the given period, starting at the midpoint
 * and rising at x = 0.
 */
package app.mocklocation.curve;

public class SineCurve implements Curve {
    private final double minValue;
    private final double range;
    private final double period;

    public SineCurve(double minValue, double maxValue, double period) {
        this.minValue = minValue;
        this.range = maxValue - minValue;
        this.period = period;
    }

    @Override
    public double valueAt(double x) {
        double startAngle = (x / period) * 2 * Math.PI;
        // For (0, 10, 4), x = 1 is a quarter period, so sin is 1 and the result is 5 + 5 = 10.
        return minValue + range / 2 + Math.sin(startAngle) * (range / 2);
    }
}
