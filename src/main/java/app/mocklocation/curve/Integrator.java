package app.mocklocation.curve;

import app.units.Rate;

/**
 * Integrate a curve from time t for n seconds
 *
 * Call update regularly and the total will accumulate even if the rate varies on any curve
 *
 *          xxx
 *        xx   xx
 * xxxxxxxxxx x   x    xx
 * t        t+n
 */
public class Integrator {
    private final Curve curve;
    private double rate = 0;
    private double total = 0;
    /**
     * Sentinel meaning "no sample yet".
     */
    private static final double NO_VALUE = -Float.MAX_VALUE;
    private double previousValue = NO_VALUE;
    private double lastInput;

    public Integrator(Curve curve) {
        this.curve = curve;
    }

    public double getRate() {
        return rate;
    }

    public double getPreviousValue() {
        // Returns 0 before the first update.
        return previousValue != NO_VALUE ? previousValue : 0;
    }

    public double getTotal() {
        return total;
    }

    /**
     * The first call only records a sample and adds the current rate, which is 0. Later calls add
     * one trapezoid result per call.
     */
    public void update(double input) {
        double newValue = curve.valueAt(input);
        if (previousValue != NO_VALUE) {
            double value = newValue;
            rate = Rate.trapezoid(value, previousValue, input - lastInput);
        }
        total += rate;
        previousValue = newValue;
        lastInput = input;
    }
}
