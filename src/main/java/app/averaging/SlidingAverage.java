package app.averaging;

/**
 * An optimised way to create a sliding average of the {@link #size} recent values.<br>
 * <br>
 * Sum of all values of the most recent period.<br>
 */
public class SlidingAverage {

	private final int size;

    private int index = 0;

	private final double[] values;

	private double sum = 0;
	
	/**
	 * Slots start at 0 and count toward the average until size values have been added. With size
	 * 4, a single value of 8 averages 2.
	 */
	public SlidingAverage(int size) {
		this.size = size;
		values = new double[size];
		
		for (int i = 0; i < size; i++) {
			values[i] = 0;
		}
	}
	
	/**
	 * @param value  Replace the oldest value in the average with this
	 * @return this
	 */
	public SlidingAverage add(double value) {
		sum -= values[index];
		values[index] = value;
		sum += value;
		
		index++;
		
		// Wraps so the next add overwrites the oldest slot. A size of 0 fails on the first add.
		if (index == size) {
			index = 0;
		}
		
		return this;
	}

    /**
     * @return the average of recent samples
     */
    public double getAverage() {
		return sum / size;
	}
}
