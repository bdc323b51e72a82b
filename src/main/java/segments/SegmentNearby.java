/*
 * Pairs a fixed Segment with a mutable distance in meters; distance reads, writes and toString
 * synchronize on the instance, so updates from another thread are seen.
 */
package segments;

import androidx.annotation.NonNull;

public class SegmentNearby {
	
	private final @NonNull Segment segment;
	private double distanceM;
	
	public SegmentNearby(@NonNull Segment segment, double distanceM) {
		this.segment = segment;
		this.distanceM = distanceM;
	}

	public synchronized double getDistanceM() {
		return distanceM;
	}

	public @NonNull Segment getSegment() {
		return segment;
	}
	
	public synchronized void setDistanceM(double distanceM) {
		this.distanceM = distanceM;
	}
	
	@Override 
	public synchronized String toString() {
		return "StdSegmentNearby [segment=" + segment + " distanceM=" + distanceM + "]";
	}
}
