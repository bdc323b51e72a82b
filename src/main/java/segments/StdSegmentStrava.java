/*
 * Builds a Strava segment's point trail and progress tracker from a cached or fetched live-segment
 * file, and falls back to the stored polyline when no file loads. loadSegment produces the points
 * and writes each point's cumulative distance into its fallback-altitude field through
 * computeDistances. getDataSource reads those distances back, together with per-point effort times
 * from the same file, into a SegmentProgressTracker. Both loaders assert that they run off the
 * main thread.
 */
package segments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.util2.ListWrapper;
import app.util2.SafeList;
import app.env.ThreadChecker;
import app.log.Log2;
import app.units.GeoLocation;
import app.units.TimePeriod;
import app.routes2.CrumbTrail;
import app.routes2.CrumbTrailImpl;
import app.routes2.RoutePoint;
import app.route.io.StravaFactory;

import com.ralrevio.crux.share.CruxStravaLiveSegment;
import com.ralrevio.support.share.StravaLiveSegmentFile;

import java.util.List;

/**
 * A Strava segment.
 */
public class StdSegmentStrava extends StdSegmentBase {

	@NonNull
	private static final String TAG = "StdSegmentStrava";

	public StdSegmentStrava(@NonNull StdSegmentDao dao) {
		super(dao);
	}
	
	// Stores the cumulative distance along the trail on each crumb
	public static void computeDistances(@NonNull List<RoutePoint> crumbs) {
        // The distance goes in the fallback-altitude field: the first point gets 0 and each later
        // point the running sum of hop distances. For example, hops of 100 and 250 give 0, 100 and
        // 350. An empty list is left untouched.
        RoutePoint prevCrumb = null;
        
        double totalDistance = 0.0;
        
        for (RoutePoint crumb : crumbs) {
            if (prevCrumb == null) {
                crumb.setFallbackAltitude(0);
            } else {
                double d = GeoLocation.distanceBetween(prevCrumb.getLocation(), crumb.getLocation());
                totalDistance += d;
                crumb.setFallbackAltitude(totalDistance);
            }
            
            prevCrumb = crumb;
        }
	}
	
	@Override
	@NonNull
	protected String getTag() {
		return TAG;
	}
	
	@Override
    public @NonNull	@WorkerThread CrumbTrail loadSegment(@NonNull Context context) {
		ThreadChecker.assertNotOnMainThread();
		
		final SafeList<RoutePoint> crumbs = new SafeList<>();
		
		String segmentId = getSegmentId().getId();
        // The false argument sits where fetchAllSegmentData passes its force-refetch flag, so
        // loading here does not force a refetch.
        StravaLiveSegmentFile stravaLiveSegment = StravaLiveSegmentFile.loadOrFetch(context, segmentId, false);
        
        if (null != stravaLiveSegment) {
			stravaLiveSegment.loopPoints2(new CruxStravaLiveSegment.CruxStravaLiveSegmentLoopPointsCallback() {
				@Override
				public void onPoint(@NonNull Integer index, @NonNull Double latitude, @NonNull Double longitude, @Nullable Double fallbackAltitude) {
					crumbs.add(new RoutePoint(latitude, longitude));
					
					if (fallbackAltitude != null) {
						// The point is looked up again by the callback's index, which assumes
						// indices arrive as 0, 1, 2 in step with the list. A null lookup is logged
						// and that altitude is skipped.
						RoutePoint crumb = crumbs.get(index);
						if (crumb == null) {
							Log2.error(TAG, "onValue crumb count mismatch", index, crumbs.size());
						} else {
							crumb.withAltitude(fallbackAltitude);
						}
					}
				}
			});
			
        } else {
        	Log2.info(TAG, "buildStdCrumbDefn using locations from polyline");
        	StdSegmentDao dao = getDao();
        	String polyLine = dao.getPolyLineOrDefault("");
        	crumbs.addAll(StravaFactory.crumbsFromPolyline(polyLine));
        }
        
        // Distances are computed over whichever source filled the list, so both paths give the
        // same fallback-altitude layout.
        computeDistances(crumbs);
        
        return new CrumbTrailImpl(getId(), crumbs);
	}
	
	@Override
	public @NonNull	@WorkerThread SegmentProgressTracker getDataSource(@NonNull final Context context) {
		ThreadChecker.assertNotOnMainThread();
		
		long startMs = TimePeriod.upTimeMs();
		
		SegmentId providerId = getSegmentId();
		final SegmentProgressTracker tracker = new SegmentProgressTracker(providerId.getId());
		
		String segmentId = providerId.getId();
        StravaLiveSegmentFile stravaLiveSegment = StravaLiveSegmentFile.loadOrFetch(context, segmentId, false);
        
        if (null != stravaLiveSegment) {
			stravaLiveSegment.loopPointEfforts2(new CruxStravaLiveSegment.CruxStravaLiveSegmentLoopPointEffortsCallback() {
				@Override
				public void onPointEffort(@NonNull Integer pointIndex, int stravaEffortType, @NonNull Integer effortTimeS) {
					// Effort codes with no mapping in toEffortType are skipped, so they add
					// nothing to the tracker.
					SegmentTarget segmentTarget = toEffortType(stravaEffortType);
					if (segmentTarget == null) return;
					tracker.recordTypeElapsed(segmentTarget, pointIndex, effortTimeS);
				}
			});
			
        }
        
        ListWrapper<RoutePoint> crumbs = getCrumbs();
        // When getCrumbs is empty, the points come from loadSegment, which has already applied
        // computeDistances.
        if (crumbs.isEmpty()) {
        	Log2.debug(TAG, "loadStdSegmentProgressTracker crumbs is empty");
        	crumbs = loadSegment(context).getCrumbs();
        }
        
    	// The loop runs to size(), not to the list length. Positions where getAt yields null are
    	// simply not recorded.
    	int segmentCount = size();
        for (int i = 0; i < segmentCount; i++) {
        	RoutePoint crumb = crumbs.getAt(i);
        	if (crumb != null) {
        		// Reads back the cumulative distance that computeDistances stored; a point without
        		// one counts as 0.
        		double distanceM = crumb.getFallbackAltitudeOr(0);
				Log2.debug(TAG, "loadStdSegmentProgressTracker distanceM: ", distanceM);
        		tracker.recordPoint(i, distanceM);
        	}			
		}
        
        // Called once, after every point is recorded, with the segment's own distance.
        tracker.scaleDistances(getDistance());
        
		Log2.verbose(TAG, "loadStdSegmentProgressTracker took", TimePeriod.msSince(startMs), "ms", tracker);
        
        return tracker;
	}

	/**
	 * Codes 5 and 6 both map to KOM, and any code not listed returns null.
	 */
	public @Nullable SegmentTarget toEffortType(int stravaEffortType) {
		switch (stravaEffortType) {
		case 12:
			return SegmentTarget.LAST;
			
		case 5:
		case 6:
			return SegmentTarget.KOM;
			
		case 7:
			return SegmentTarget.PR;
			
		default:
			return null;
		}
	}
}
