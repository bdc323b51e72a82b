/*
 * Tracks live progress along one Segment. The constructor keeps, in SegmentTarget.VALUES order,
 * each target with a positive route target time and selects the first of them. Each
 * setNavigatorStatus call stores the snapshot in the shared State. When the snapshot is on the
 * crumb, the call either starts a background load of a SegmentProgressTracker from the route or
 * asks the loaded tracker for an end estimate, which also fills per-target ahead/behind times.
 * Getters and getDataValue derive distances, times and durations from that state, and mutable
 * state is only read or written under the State monitor.
 */
package segments;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.DataResults;
import app.log.PrefixLogger;
import app.routes2.NavigatorSnapshot;
import app.units.Distance;
import app.units.Speed;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.TimedAsyncTask;
import app.util2.ListWrapper;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * LIVE - segment progress info
 *
 */
public class SegmentLiveInfo {
	
	@NonNull private static final String TAG = "StdSegmentLiveInfo";
	@NonNull private static final PrefixLogger LOG = new PrefixLogger(TAG);
	
	/**
	 * Shared by every instance. When true, isNearFinish also requires the ahead/behind time to be
	 * within two seconds; when false, remaining distance alone decides.
	 */
	private static boolean useTargetTime = true;
	
	public static void setUseTargetTimeForFinalPush(boolean useTargetTime) { 
		LOG.info("setUseTargetTimeForFinalPush", useTargetTime);
		SegmentLiveInfo.useTargetTime = useTargetTime; 
	}
	
	@NonNull private final Context context;
	/**
	 * Start reference for this effort: elapsed time is always the difference from this instant to
	 * the snapshot time.
	 */
	@NonNull private final TimeInstant units;
	@NonNull private final Segment route;
	
	@NonNull private final ListWrapper<SegmentTarget> supportedTypes;
	/**
	 * Both lock and holder: all mutable fields live here so one monitor guards them, including
	 * across the asynchronous tracker load.
	 */
	@NonNull private final State state = new State();
	
	public SegmentLiveInfo(@NonNull Context context, @NonNull TimeInstant units, @NonNull Segment route) {
		this.context = context;
		this.units = units;
		this.route = route;
		
		List<SegmentTarget> list = new ArrayList<>();
		for(SegmentTarget type : SegmentTarget.VALUES) {
			int time = route.getTargetTime(type);
			// Only targets with a positive time are offered; if none qualify, selectedType stays
			// null and getAheadBehindTimeMs and getTargetDistanceM return 0.
			if (time > 0) {
				list.add(type);
			}
		}
		this.supportedTypes = new ListWrapper<>(list);
				
		if (supportedTypes.size() > 0) {
			state.selectedType = supportedTypes.getAt(0);
		}
	}
	
	@SuppressLint("StaticFieldLeak") 
	private void updateAheadBehindTimeMs() {
		synchronized (state) {
			if (state.navigatorStatus == null) {
				LOG.error("calcAheadBehindTimeMs no crumbNavigatorStatus");
				return;
			}
			
			if (!state.navigatorStatus.getProximity().isOnCrumb()) {
				LOG.error("calcAheadBehindTimeMs not on crumb");
				return;
			}
			
			// Three cases: a load in flight leaves cachedTimeMs unchanged, a loaded tracker
			// refreshes it, and no tracker yet starts the load.
			if (state.loadingProgress) { 
				LOG.warn("calcAheadBehindTimeMs progressTrackerLoading");
			}
			else if (state.progressTracker != null) {
				double segmentDistance = state.navigatorStatus.getLocation().getValue();
				long elapsedTimeMs = getElapsedTime().getMillisValue();
				// Besides returning the end estimate, estimateEndTimeMs puts each target's
				// ahead/behind value into timeByType, which getAheadBehindTimeMs reads first.
				state.cachedTimeMs = state.progressTracker.estimateEndTimeMs(elapsedTimeMs, segmentDistance, state.timeByType);
			}
			else { 
				// Set before starting so snapshots that arrive while the load runs fall into the
				// first branch and never start a second task.
				state.loadingProgress = true;
				
				new TimedAsyncTask<Void, Void, SegmentProgressTracker>(TAG, "calcAheadBehindTimeMs") {

					@Override
					protected @NonNull SegmentProgressTracker onBackground(@NonNull Void[] voids) {
						return route.getDataSource(context);
					}

					@Override
					protected void onComplete(@Nullable SegmentProgressTracker progressTracker, boolean ok) {
						synchronized (state) {
							state.loadingProgress = false;
							// closeProgressTracker was called mid-load, so the new tracker is
							// closed and dropped; progressTracker stays null and a later on-crumb
							// snapshot would load again.
							if (state.closeRequested) {
								state.closeRequested = false;
								if (progressTracker != null) {
									progressTracker.close();
								}
								return;
							}
							state.progressTracker = progressTracker;
						}
					}
					
				}.start();
			}
		}
	}
	
	/**
	 * Average speed so far: distance reached divided by elapsed time, or ZERO when elapsed time is
	 * not positive, which getEstimatedDurationMs treats as no estimate.
	 */
	private @NonNull Speed getSegmentState() { 
		synchronized (state) { 
			if (state.navigatorStatus == null) { 
				return Speed.ZERO;
			}
			
			TimePeriod elapsedTime = TimePeriod.differenceOf(units, state.navigatorStatus.getTime());
			if (!elapsedTime.isPositive()) { 
				return Speed.ZERO;
			}
			
			return Speed.fromDistance(state.navigatorStatus.getLocation(), elapsedTime);
		}
	}
	
	/**
	 * @return Progress tracker estimated time or 0
	 */
	private long getEstimatedDurationMs() { 
		synchronized (state) { 
			// Without a tracker value, extrapolates at constant speed: 600 m left at 5 m/s with 60
			// 000 ms elapsed gives 600 / 5 × 1000 + 60 000 = 180 000 ms.
			if (state.cachedTimeMs > 0) { 
				return state.cachedTimeMs;
			}
			
			double speedMpS = getSegmentState().getValue();
			if (speedMpS <= 0) {
				return 0;
			}
			
			double remainingMeters = getRemainingDistance().getValue();
			double remainingSec = remainingMeters / speedMpS;
			long elapsedTime = getElapsedTime().getMillisValue();
			long totalTime = (long) (remainingSec * 1000.0 + elapsedTime);

			return totalTime;
		}
	}
	
	private double getRatioForType(@NonNull SegmentTarget type) { 
		double totalDistanceM = route.getDistance();
		double effortDistanceM = getDistanceForType(type);
		if (effortDistanceM == 0) {
			return 0;
		} else {
			return totalDistanceM / effortDistanceM;
		}
	}

	public void closeProgressTracker() {
		synchronized (state) {
			if (state.progressTracker != null) { 
				state.progressTracker.close();
			}
			// The tracker cannot be closed before it exists, so the flag hands that job to
			// onComplete.
			if (state.loadingProgress) {
				state.closeRequested = true;
			}
		}
	}
	
	public @NonNull Distance getCurrentSegment() {
		synchronized (state) {
			return state.navigatorStatus != null ? state.navigatorStatus.getLocation() : Distance.ZERO;
		}
	}
	
	public @NonNull Distance getRemainingDistance() {
		return Distance.fromMeters(route.getDistance() - getCurrentSegment().getValue());
	}
	
	public @NonNull TimePeriod getElapsedTime() {
		synchronized (state) {
			return state.navigatorStatus != null ? TimePeriod.differenceOf(units, state.navigatorStatus.getTime()) : TimePeriod.ZERO;
		}
	}
	
	public long getAheadBehindTimeMs() {
		synchronized (state) {
			if (state.selectedType == null) {
				return 0;
			}
			
			// A tracker-derived value for the selected target takes priority over the linear
			// estimate below.
			Long mapTimeMs = state.timeByType.get(state.selectedType);
			if (mapTimeMs != null) {
				return mapTimeMs;
			}
			
			if (state.navigatorStatus == null) {
				LOG.error("getAheadBehindTimeMs no crumbNavigatorStatus");
				return 0;
			}
			
			double seconds = state.navigatorStatus.getLocation().getValue();
			
			double ratio = this.getRatioForType(state.selectedType);
			
			// Linear fallback: location 500, route distance 1000 and target value 200 give ratio
			// 5, so 500 / 5 × 1000 = 100 000; minus 90 000 ms elapsed gives 10 000.
			long totalTimeMs = (long) (seconds / ratio * 1000.0);
			long elapsedTimeMs = TimePeriod.differenceOf(units, state.navigatorStatus.getTime()).getMillisValue();
			
			return totalTimeMs - elapsedTimeMs;
		}
	}
	
	public @NonNull ListWrapper<SegmentTarget> getSupportedTypes() {
		return supportedTypes;
	}
	
	public int getSegmentIndex() {
		synchronized (state) {
			// -1 until the first snapshot arrives.
			return state.navigatorStatus != null ? state.navigatorStatus.getIndex() : -1;
		}
	}
	
	public @NonNull Segment getRoute() {
		return route;
	}
	
	public @NonNull SegmentId getSegmentId() {
		return route.getSegmentId();
	}
	
	public @Nullable SegmentTarget getSelectedType() {
		synchronized (state) {
			return state.selectedType;
		}
	}
	
	public @NonNull TimeInstant getUnits() {
		return units;
	}
	
	/**
	 * Zero when no target is selected, which getDataValue reports as not sourced.
	 */
	public long getTargetDurationMs() {
		return (long) (getTargetDistanceM() * 1000.0);
	}
	
	public int getTargetDistanceM() {
		SegmentTarget type = getSelectedType();
		if (type != null) {
			return getDistanceForType(type);
		} else {
			return 0;
		}
	}
	
	public int getDistanceForType(@NonNull SegmentTarget type) {
		return route.getTargetTime(type);
	}
	
	public @NonNull DataResults getDataValue(@NonNull CruxDefn defn) {
		CruxDataType cruxDataType = defn.getCruxDataType();
		// Sourced values are stamped with the current time; non-positive estimated or target
		// durations, and any other data type, are not sourced.
		switch (cruxDataType) {
		case SEGMENT_DISTANCE_REMAINING:
			Distance remainingDistance = getRemainingDistance();
			return DataResults.createFresh(defn, TimeInstant.currentMillis(), remainingDistance.meters());
		
		case SEGMENT_AHEAD_BEHIND_TIME:
			double aheadBehindTimeMs = getAheadBehindTimeMs();
			return DataResults.createFresh(defn, TimeInstant.currentMillis(), aheadBehindTimeMs);
			
		case SEGMENT_DURATION_ACTIVE:
			long elapsedTimeMs = getElapsedTime().getMillisValue();
			return DataResults.createFresh(defn, TimeInstant.currentMillis(), elapsedTimeMs);
	
		case SEGMENT_DURATION_ESTIMATED:
			long estimatedTimeMs = getEstimatedDurationMs();
			if (estimatedTimeMs > 0) {
				return DataResults.createFresh(defn, TimeInstant.currentMillis(), estimatedTimeMs);
			} else { 
				return DataResults.createNotSourced(defn);
			}
			
		case SEGMENT_DURATION_TARGET:
			long targetTimeMs = getTargetDurationMs();
			if (targetTimeMs > 0) {
				return DataResults.createFresh(defn, TimeInstant.currentMillis(), targetTimeMs);
			} else { 
				return DataResults.createNotSourced(defn);
			}

		default:
			return DataResults.createNotSourced(defn);
		}
	}
	
	public boolean hasAheadBehindTime() {
		// getAheadBehindTimeMs also returns 0 with no selection or no snapshot, so those cases
		// count as having a time.
		return getAheadBehindTimeMs() >= 0;
	}
	
	public boolean isNearFinish() {
		final double segmentDistanceM = route.getDistance(); 
		
		// Segments shorter than 800 m never report being near the finish.
		if (segmentDistanceM < 800) {
			return false;
		}
		
		final boolean useTargetTime = SegmentLiveInfo.useTargetTime;
		
		synchronized (state) {
			final double remainingDistanceM = getRemainingDistance().getValue();
			
			if (useTargetTime) {
				double aheadBehindTimeMs = getAheadBehindTimeMs();
				// E.g. 150 m left and -1500 ms gives true; 150 m left and 3000 ms gives false.
				return ((remainingDistanceM <= 200) && (Math.abs(aheadBehindTimeMs) <= 2000));
			} else { 
				return remainingDistanceM <= 200;
			}
		}
	}

	public void selectNextEffortType() {
		if (supportedTypes.isEmpty()) {
			LOG.error("selectNextEffortType no goal types supported");
		}
		else { 
			synchronized (state) {
				int index = supportedTypes.indexOf(state.selectedType);
				// Wraps around: with three types, index 2 becomes (2 + 1) % 3 = 0.
				int newIndex = (index + 1) % supportedTypes.size();
				
				state.selectedType = supportedTypes.getAt(newIndex);
			}
		}
	}
	
	public void setNavigatorStatus(@NonNull NavigatorSnapshot navigatorStatus) {
		synchronized (state) {
			state.navigatorStatus = navigatorStatus;
			updateAheadBehindTimeMs();
		}
	}
	
	//-------------------------------------------------------------------------------------------------
	// PRIVATE
	//-------------------------------------------------------------------------------------------------
	
	private static class State {
		/**
		 * Only ever added to, by estimateEndTimeMs for targets with a positive prediction; a value
		 * stays until that target is predicted again.
		 */
		@NonNull final Map<SegmentTarget, Long> timeByType = new EnumMap<>(SegmentTarget.class);
		
		@Nullable NavigatorSnapshot navigatorStatus;
		@Nullable SegmentTarget selectedType = null;
		
		@Nullable SegmentProgressTracker progressTracker;
		
		boolean loadingProgress;
		boolean closeRequested;
		/**
		 * Last tracker end estimate in ms; 0 means none yet, which makes getEstimatedDurationMs
		 * use the speed fallback.
		 */
		long cachedTimeMs; 
	}
}
