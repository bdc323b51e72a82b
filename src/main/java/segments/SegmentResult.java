/*
 * Holds one completed segment effort (segment id, name, start and end instants) and derives the
 * effort time once in the constructor. fromIntent and writeToIntent use the same extra keys, so a
 * result written into an Intent can be rebuilt from it.
 */
package segments;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;
import app.units.TimePeriod;

/**
 * The result of a completed Segment.
 */
public class SegmentResult {
	
	@NonNull
	private final SegmentId segmentId;
	
	@NonNull
	private final String name;
	
	@NonNull
	private final TimeInstant startTime;
	
	@NonNull
	private final TimeInstant endTime;
	
	@NonNull
	private final TimePeriod effortTime;
	
	public SegmentResult(@NonNull	SegmentId segmentId, @NonNull	String name, @NonNull TimeInstant startTime, @NonNull	TimeInstant endTime) {
		this.segmentId = segmentId;
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
		// Computed once from the two instants. It is never written to an Intent; fromIntent gets
		// it again by passing the times back through this constructor.
		this.effortTime = TimePeriod.differenceOf(startTime, endTime);
	}
	
	@Nullable
	public static SegmentResult fromIntent(@NonNull Intent intent) {
		SegmentId segmentId = SegmentId.fromIntent(intent);
		String name = intent.getStringExtra("StdSegmentResult.name");
		// A missing time extra defaults to 0, the epoch instant, so only a missing id or name
		// makes fromIntent return null.
		long startMs = intent.getLongExtra("StdSegmentResult.startTime", 0);
		long endMs = intent.getLongExtra("StdSegmentResult.endTime", 0);
		
		if (null == segmentId || null == name) {
			return null;
		}
		
		return new SegmentResult(segmentId, name, TimeInstant.ofEpochMillis(startMs), TimeInstant.ofEpochMillis(endMs));
	}
	
	public @NonNull	TimePeriod getEffortTime() {
		return effortTime;
	}

	public @NonNull	TimeInstant getEndTime() {
		return endTime;
	}

	public @NonNull	SegmentId getSegmentId() {
		return segmentId;
	}
	
	public @NonNull	String getName() {
		return name;
	}

	public @NonNull	TimeInstant getStartTime() {
		return startTime;
	}
	
	public void writeToIntent(@NonNull Intent intent) {
		segmentId.putInto(intent);
		intent.putExtra("StdSegmentResult.startTime", startTime.getEpochMillis());
		intent.putExtra("StdSegmentResult.endTime", endTime.getEpochMillis());
		intent.putExtra("StdSegmentResult.name", name);
	}
	
	@Override
	public @NonNull	String toString() {
		return "StdSegmentResult [id=" + segmentId + " " + name + " startTime=" + startTime + " endTime=" + endTime + " effortTime=" + effortTime + "]";
	}
}
