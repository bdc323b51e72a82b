package app.ant.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// keeps up to capacity samples and computes averages and medians over them
public class RollingAverage {
	private final List<Double> samples = new ArrayList<>();
	private final int capacity;

	public RollingAverage() {
		// default constructor is unlimited size
		this.capacity = Integer.MAX_VALUE;
	}

	public RollingAverage(int capacity) {
		this.capacity = capacity;
	}

	public void add(double v) {
		// Drops the oldest samples until there is room for one more. Capacity must be at least 1:
		// with 0 the loop removes from an empty list and throws.
		while (samples.size() + 1 > capacity) {
			samples.remove(0);
		}
		samples.add(v);
	}

	public void clear() {
		samples.clear();
	}

	/**
	 * Returns null when there are no samples.
	 */
	public Double average() {
		int size = samples.size();
		if (size > 0) {
			double total = 0;
			for (double val : samples) {
				total += val;
			}
			return total / size;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when there are fewer than minSize samples. It throws when the trims reach
	 * minSize.
	 */
	public Double trimmedAverage(int minSize, int trimLowest, int trimLargest) {
		List<Double> trimmedSortedSamples = trimmedSortedSamples(minSize, trimLowest, trimLargest);
		if (trimmedSortedSamples != null) {
			double total = 0;
			for (double val : trimmedSortedSamples) {
				total += val;
			}
			return total / trimmedSortedSamples.size();
		} else {
			return null;
		}
	}

	// calculate trimmed average over the most recent minSize samples
	public Double recentTrimmedAverage(int minSize, int trimLowest, int trimLargest) {
		// For example, with 10 samples and minSize 5, the window is indices 5 to 9.
		if (minSize > samples.size()) {
			return null;
		} else {
			int rightEdge = samples.size();
			int leftEdge = rightEdge - minSize;
			RollingAverage subAverager = subAverager(leftEdge, rightEdge);
			if (subAverager != null) {
				return subAverager.trimmedAverage(minSize, trimLowest, trimLargest);
			} else {
				return null;
			}
		}
	}

	public Double median() {
		// Returns null when there are no samples.
		return trimmedMedian(1, 0, 0);
	}

	public Double trimmedMedian(int minSize, int trimLowest, int trimLargest) {
		List<Double> trimmedSortedSamples = trimmedSortedSamples(minSize, trimLowest, trimLargest);
		if (trimmedSortedSamples != null) {
			// For an even count this takes the upper middle value without averaging. For example,
			// with size 4 it returns index 2, the third smallest.
			return trimmedSortedSamples.get((int) Math.floor(trimmedSortedSamples.size() / 2.0D));
		} else {
			return null;
		}

	}

	public RollingAverage subAverager(int leftEdge, int rightEdge) {
		// copy of the samples from leftEdge (inclusive) to rightEdge (exclusive)
		if (rightEdge > samples.size()) {
			return null;
		}
		RollingAverage subAverager = new RollingAverage(rightEdge - leftEdge);
		for (int i = leftEdge; i < rightEdge; i++) {
			subAverager.add(samples.get(i));
		}
		return subAverager;
	}

	public int size() {
		return samples.size();
	}

	// return sorted copy of all samples smallest to largest
	public List<Double> sortedCopy() {
		List<Double> samplesCopy = new ArrayList<>(samples);
		Collections.sort(samplesCopy);
		return samplesCopy;
	}

	// return a sorted copy with the smallest trimLowest and largest trimLargest samples removed
	// returns null if the current collection has fewer than minSize elements
	public List<Double> trimmedSortedSamples(int minSize, int trimLowest, int trimLargest) {
		// This rule leaves at least one sample after trimming, so trimmedAverage never divides by
		// zero. For example, minSize 5 with trims 1 and 1 keeps at least 3 samples.
		if (trimLowest + trimLargest >= minSize) {
			throw new IllegalArgumentException("sortSmallestToLargest nonsense arguments (trimLowest + trimLargest) is bigger than minSize");
		}
		if (samples.size() >= minSize) {
			List<Double> samplesCopy = sortedCopy();
			for (int i = 0; i < trimLowest; i++) {
				samplesCopy.remove(0);
			}
			for (int i = 0; i < trimLargest; i++) {
				samplesCopy.remove(samplesCopy.size() - 1);
			}
			return samplesCopy;
		} else {
			return null;
		}
	}


}
