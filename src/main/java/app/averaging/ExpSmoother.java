/*
 * Smooths a stream exponentially: each update moves the stored value a fraction alpha toward the
 * sample and counts it.
 */
package app.averaging;

public class ExpSmoother {

	private static final double UNSET = Double.MAX_VALUE;
	
	private final double alpha;
	private double value = UNSET;
	private int count = 0;
	
	public ExpSmoother(double alpha) {
		this.alpha = alpha;
	}

	public double update(double update) {
		double cur = (value == UNSET) ? update : value;
		// With alpha 0.25, value 10 and update 14: 10 - 2.5 + 3.5 = 11; the first sample returns
		// itself.
		value = cur - cur * alpha + update * alpha;
		count++;
		return value;
	}
	
	public static ExpSmoother createDefault() {
		return new ExpSmoother(0.25);
	}
	
	public double getValue() {
		return value;
	}
	
	public int getCount() {
		return count;
	}
	
	public boolean hasSamples() {
		return count > 0;
	}

}
