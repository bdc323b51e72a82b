/*
 * Holds reference efforts per SegmentTarget as point lists and predicts how the current effort
 * compares with them. recordTypePoint and recordTypeElapsed fill the point at an index with meters
 * or seconds, relative to the value at index 0, and create the target's tracker on first use.
 * scaleDistances stretches each list so its last point matches a given distance. estimateEndTimeMs
 * interpolates the reference time at the current distance for PR, KOM and LAST, writes each
 * difference from active time into the caller's map and returns one end estimate. With a
 * FileManager flag set, estimates and scaled lists go to CSV files.
 */
package segments;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.FileManager;
import app.log.CsvWriter;
import app.log.Log2;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.util2.SafeList;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Contains segment effort data used to predict remaining time. 
 * 
 */
public class SegmentProgressTracker {
	
	@NonNull private static final String TAG = "StdSegmentProgressTracker";

	/**
	 * One tracker per target, created only by recordTypePoint or recordTypeElapsed; recordPoint
	 * and estimateEndTimeMs skip targets without one.
	 */
	@NonNull private final Map<SegmentTarget, TypeTracker> trackers = new EnumMap<>(SegmentTarget.class);
	@NonNull private final PrefixLogger logger;
	@NonNull private final String segmentId;
	/**
	 * Null when the flag is off or the file could not be created; every use checks for null.
	 */
	@Nullable private final CsvWriter csvLogger;
	
	public SegmentProgressTracker(@NonNull String segmentId) {
		this.segmentId = segmentId;
		this.logger = new PrefixLogger(TAG + "-" + segmentId);
		
		if (isCsvLoggingEnabled()) { 
			this.csvLogger = createCsvLogger(segmentId + ".LIVE", true);
		} else { 
			this.csvLogger = null;
		}
	}
	
	private static @Nullable CsvWriter createCsvLogger(@NonNull String logId, boolean includeKomFields) {
		File tmpDir = FileManager.getInstance().getTempSubDirectory(TAG);
		// Returns null when there is no temp directory or building the writer throws IOException,
		// so callers must check.
		if (tmpDir == null) {
			Log2.error(TAG, "createCsvLogger FS error");
			return null;
		}

		String timestamp = TimeInstant.now().format2("yyyyMMdd.HHmmss");
		String filename = timestamp + "." + logId + ".csv";

		// Column names declared here are the keys later passed to setValue; the extra comparison
		// columns are only added for the live log.
		CsvWriter.Builder csvBuilder = new CsvWriter.Builder(new File(tmpDir, filename), false);
		csvBuilder.addValue("relTimeSec"); 
		csvBuilder.addValue("relDistanceM"); 

		if (includeKomFields) {
			csvBuilder.addValue("aheadBehindTimeSec-KOM");
			csvBuilder.addValue("aheadBehindTimeSec-PR");
			csvBuilder.addValue("aheadBehindTimeSec-LAST");
			csvBuilder.addValue("compareFactor-KOM");
			csvBuilder.addValue("compareFactor-PR");
			csvBuilder.addValue("compareFactor-LAST");
			csvBuilder.addValue("estEndTimesSec");
		}
		
		CsvWriter csvWriter = null;
		try {
			csvWriter = csvBuilder.build();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return csvWriter;
	}

	private @NonNull TypeTracker getOrCreateTracker(@NonNull SegmentTarget type) {
		TypeTracker tracker = trackers.get(type);
		if (tracker == null) { 
			tracker = new TypeTracker(type);
			trackers.put(type, tracker);
		}
		return tracker;
	}

	private @Nullable TypeTracker getTracker(@NonNull SegmentTarget type) {
		return trackers.get(type);
	}

	private static boolean isCsvLoggingEnabled() {
		return FileManager.isFlagEnabled("cfg_StdSegmentProgressTracker_LogToCsv");
	}

	/**
	 * Records the point on every existing tracker.
	 *
	 * @param time seconds, zero based, relative to the start of the effort
	 * @param distance meters, zero based, relative to the start of the effort
	 */
	public synchronized void recordPoint(int time, double distance) {
		// Only targets that already have a tracker receive the point; none are created here.
		for(SegmentTarget type : SegmentTarget.VALUES) {
			TypeTracker typeTracker = getTracker(type);
			if (typeTracker != null) { 
				typeTracker.recordPoint(time, distance);
			}
		}
	}

	/**
	 * @param time seconds, zero based, relative to the start of the effort
	 * @param distance meters, zero based, relative to the start of the effort
	 */
	public synchronized void recordTypePoint(@NonNull SegmentTarget type, int time, double distance) {
		TypeTracker typeTracker = getOrCreateTracker(type);
		typeTracker.recordPoint(time, distance);
	}
	
	/**
	 * @param distance zero based point index
	 * @param time stored relative to the time recorded at index zero
	 */
	public synchronized void recordTypeElapsed(@NonNull SegmentTarget type, int distance, int time) {
		// The first argument selects the point index and the second is stored, relative to the
		// value at index 0, as that point's seconds.
		TypeTracker typeTracker = getOrCreateTracker(type);
		typeTracker.recordTime(distance, time);
	}
	
	/**
	 * Only closes the CSV writer; recorded points stay usable.
	 */
	public void close() {
		logger.info("close");
		if (csvLogger != null) { 
			csvLogger.close();
		}
	}

	public long estimateEndTimeMs(long activeTimeMs, double distanceM, @NonNull Map<SegmentTarget, Long> timeByTypeMs) {
		TypeTracker prTracker = getTracker(SegmentTarget.PR);
		Long prTimeMs = null;
		double prTimeCompareFactor = 0;
		long prEndTimeEstimateMs = 0;
		if (prTracker != null) { 
			// Reference time at this distance minus active time goes into the caller's map. E.g.
			// 60 000 ms predicted at 50 000 ms active stores 10 000 and gives factor 1.2; a 300 s
			// last point then gives an end estimate of 300 000 / 1.2 = 250 000 ms.
			long predictedTimeMs = prTracker.estimateTimeMs(distanceM);
			if (predictedTimeMs > 0) { 
				prTimeMs = predictedTimeMs - activeTimeMs;
				// With activeTimeMs 0 the factor is infinite and the end estimate becomes 0, so
				// this target is not chosen below.
				prTimeCompareFactor = 1.0 * predictedTimeMs / activeTimeMs;
				prEndTimeEstimateMs = (long) (prTracker.getLastTimeMs() / prTimeCompareFactor); 
				timeByTypeMs.put(SegmentTarget.PR, prTimeMs);
			}
		}

		TypeTracker komTracker = getTracker(SegmentTarget.KOM);
		Long komTimeMs = null;
		double komTimeCompareFactor = 0;
		long komEndTimeEstimateMs = 0;
		if (komTracker != null) { 
			long predictedTimeMs = komTracker.estimateTimeMs(distanceM);
			if (predictedTimeMs > 0) { 
				komTimeMs = predictedTimeMs - activeTimeMs;
				komTimeCompareFactor = 1.0 * predictedTimeMs / activeTimeMs;
				komEndTimeEstimateMs = (long) (komTracker.getLastTimeMs() / komTimeCompareFactor); 
				timeByTypeMs.put(SegmentTarget.KOM, komTimeMs);
			}
		}

		TypeTracker lastTracker = getTracker(SegmentTarget.LAST);
		Long lastTimeMs = null;
		double lastTimeCompareFactor = 0;
		long lastEndTimeEstimateMs = 0;
		if (lastTracker != null) { 
			long predictedTimeMs = lastTracker.estimateTimeMs(distanceM);
			if (predictedTimeMs > 0) { 
				lastTimeMs = predictedTimeMs - activeTimeMs;
				lastTimeCompareFactor = 1.0 * predictedTimeMs / activeTimeMs;
				lastEndTimeEstimateMs = (long) (lastTracker.getLastTimeMs() / lastTimeCompareFactor); 
				timeByTypeMs.put(SegmentTarget.LAST, lastTimeMs);
			}
		}
		
		long endTimeEstimateMs = 0;
		
		// Preference is LAST, then PR, then KOM; 0 if none produced a positive estimate.
		if (lastEndTimeEstimateMs > 0) { 
			endTimeEstimateMs = lastEndTimeEstimateMs;
		}
		else if (prEndTimeEstimateMs > 0) { 
			endTimeEstimateMs = prEndTimeEstimateMs;
		}
		else if (komEndTimeEstimateMs > 0) { 
			endTimeEstimateMs = komEndTimeEstimateMs;
		}
		
		// Writes this call's values and flushes.
		if (csvLogger != null) {
			csvLogger.setValue("relTimeSec", 1.0 * activeTimeMs / 1000);
			csvLogger.setValue("relDistanceM", distanceM);
			csvLogger.setValue("aheadBehindTimeSec-KOM", komTimeMs != null ? 1.0 * komTimeMs / 1000 : "na");
			csvLogger.setValue("aheadBehindTimeSec-PR", prTimeMs != null ? 1.0 * prTimeMs / 1000 : "");
			csvLogger.setValue("aheadBehindTimeSec-LAST", lastTimeMs != null ? 1.0 * lastTimeMs / 1000 : "");
			csvLogger.setValue("compareFactor-KOM", komTimeCompareFactor);
			csvLogger.setValue("compareFactor-PR", prTimeCompareFactor);
			csvLogger.setValue("compareFactor-LAST", lastTimeCompareFactor);
			csvLogger.setValue("estEndTimesSec", endTimeEstimateMs / 1000.0);
			csvLogger.flush();
		}

		return endTimeEstimateMs;
	}

	/**
	 * Scales the points of every tracker to the given distance and, if enabled, logs them to CSV.
	 * 
	 * @param actualDistance the distance in meters for the final point
	 */
	public void scaleDistances(double actualDistance) {
		logger.info("scaleDistances", actualDistance);
		boolean enableLogCsv = isCsvLoggingEnabled();
		// Each tracker is rescaled before it is logged, so the CSV shows the scaled distances.
		for (TypeTracker trac : trackers.values()) {
			trac.scaleDistances(actualDistance);
			if (enableLogCsv) { 
				trac.logToCsv();
			}
		}
	}

	//-------------------------------------------------------------------------------------------------
	// PRIVATE 
	//-------------------------------------------------------------------------------------------------

	private class TypeTracker {
		
		private final @NonNull PrefixLogger logger;
		
		private final @NonNull SegmentTarget effortType;
		private final @NonNull SafeList<EffortPoint> points = new SafeList<>();
		
		/**
		 * Values captured at index 0 and subtracted from later points so both series start at
		 * zero.
		 */
		double referenceDistance;
		int referenceTime;
		/**
		 * Returned by interpolateTimeMs only when the list is empty; stays 0 until an in-range
		 * interpolation sets it.
		 */
		double lastEstimate;
		
		TypeTracker(@NonNull SegmentTarget effortType) { 
			this.logger = new PrefixLogger(TAG + "-" + segmentId + "-" + effortType);
			this.effortType = effortType;
		}
		
		void recordPoint(int time, double distance) {
			// Points recorded before index 0 are stored against a reference of 0.
			if (time == 0) {
				referenceDistance = distance;
			}
			
			EffortPoint point = getOrCreatePoint(time);
			point.meters = distance - referenceDistance; 
		}
		
		void recordTime(int time, int distanceM) {
			if (time == 0) {
				referenceTime = distanceM;
			}
			
			EffortPoint point = getOrCreatePoint(time);
			point.seconds = distanceM - referenceTime;
		}
		
		long estimateTimeMs(double distance) {
			double elapsedTimeSec =  interpolateTimeMs(distance);
			// Non-positive interpolated seconds, including an empty list with no prior estimate,
			// map to 0, which estimateEndTimeMs treats as no prediction.
			if (elapsedTimeSec <= 0) { 
				return 0;
			}
			
			return (long) (elapsedTimeSec * 1000);
		}

		long getLastTimeMs() {
			EffortPoint lastPoint = points.getLast();
			if (lastPoint == null) { 
				return 0;
			}
			// Seconds of the final point converted to ms; 0 with no points.
			return lastPoint.seconds * 1000;
		}

		double interpolateTimeMs(double distance) {

			// Consumes the list: leading points whose following point lies below the distance are
			// removed, so distances must not decrease between calls. E.g. points (0 s, 0 m), (10
			// s, 50 m), (20 s, 120 m) and distance 85 drop the first point, then give 10 + 10 × 35
			// / 70 = 15 seconds.
			while(true) {
				EffortPoint pointA = points.get(0);
				if (pointA == null) { 
					return lastEstimate;
				}
				
				EffortPoint pointB = points.get(1);
				if (pointB == null) { 
					// Once only one point remains it is returned for every further distance.
					return pointA.seconds;
				}
				
				logger.debug("interpolateRelTimeSec PointA: ", pointA.seconds, pointA.meters, " PointB: ", pointB.seconds, pointB.meters);
				
				if (distance < pointA.meters) { 
					// Before the first point, its time is used rather than extrapolating.
					return pointA.seconds;
				}
				
				if ((distance >= pointA.meters) && (distance <= pointB.meters)) { 
					// distance is in range
					double pctDistance = (distance - pointA.meters) / (pointB.meters - pointA.meters);
					double seconds = pointA.seconds + ((pointB.seconds - pointA.seconds) * pctDistance);
					lastEstimate = seconds;
					return lastEstimate;
				}
				
				// remove point A
				points.remove(0);
			}
		}

		/**
		 * Writes the points to a CSV file in the temp directory. 
		 * 
		 * CSV-format
		 * relTimeSec, relDistanceM <value1>, ...
		 */
		void logToCsv() {
			logger.info("logToCsv");
			CsvWriter csvLogger = createCsvLogger(segmentId + "." + effortType, false);
			if (csvLogger != null) { 
				for(EffortPoint p : points) {
					csvLogger.setValue("relTimeSec", p.seconds);
					csvLogger.setValue("relDistanceM", p.meters);
					csvLogger.flush();
				}
				csvLogger.close();
			}
		}
		
		//----------------------------------------------------------------------
		// PRIVATE
		//----------------------------------------------------------------------

		@NonNull EffortPoint getOrCreatePoint(int index) {
			EffortPoint point = points.get(index);
			// Appends copies of the last point, or a zero point when the list is empty, until the
			// index exists, so skipped indexes repeat the previous values; e.g. size 2 and index 4
			// appends three copies.
			while (point == null) {
				points.add(new EffortPoint(points.getLast()));
				point = points.get(index);
			}
			return point;
		}
		
		/**
		 * @param distance The ZERO-BASED distance for the final point. Scales all other points 
		 * to align with the single value. 
		 */
		void scaleDistances(double distance) {
			EffortPoint last = points.getLast();
			if (last == null) { 
				logger.error("scaleDistances no points");
			}
			else { 
				double compareDistance = 1.0 * distance;
				// E.g. a last point at 980 m scaled to 1000 m gives a factor of about 1.0204,
				// applied to every point.
				double distanceCompareFactor = compareDistance / last.meters;
				logger.info("scaleDistances", distance, "requires factor", distanceCompareFactor);
				for(EffortPoint point : points) {
					point.meters *= distanceCompareFactor;
				}
				logger.verbose("scaleDistances last", points.getLast());
			}
		}
	}
	
	private static class EffortPoint { 
		int seconds;
		double meters;
		
		/**
		 * Null gives a zero point, used for the first entry of a list.
		 */
		EffortPoint(@Nullable EffortPoint ep) {
			if (ep == null) { 
				return;
			}
			this.seconds = ep.seconds;
			this.meters = ep.meters;
		}

		@Override
		public @NonNull String toString() {
			return "EffortPoint [" + seconds + "s " + meters + "m" + "]";
		}
	}
}
