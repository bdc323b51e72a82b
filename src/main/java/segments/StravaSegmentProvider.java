/*
 * Implements segment syncing for Strava. After checking authorisation, network access and the
 * athlete's account level, it pages through the athlete's starred segments and stores ride
 * segments, with their live-segment files, in the local database. It then calls deleteSegmentDaos
 * with the instant the sync began. Failing the authorisation or account checks wipes all local
 * Strava segment data. A timestamp in shared preferences decides whether live-segment files are
 * force-refetched: a refetch is forced when that time is absent, in the future or older than
 * twelve hours.
 */
package segments;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.json.FileUtils;
import app.http.NetworkUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.SharedPrefs;
import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;

import com.ralrevio.support.share.StravaAthlete;
import com.ralrevio.support.share.StravaClient;
import com.ralrevio.support.share.StravaLiveSegmentFile;
import com.ralrevio.support.share.StravaSegment;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StravaSegmentProvider implements SegmentSupport {
	
	@NonNull
	private static final String TAG = "StdSegmentProviderStrava";
	
	@NonNull
	private static final String RIDE_TYPE = "Ride";
	
	@NonNull
	private final Context context;
	
	@NonNull
	private final StravaClient stravaClient;
	
	@NonNull
	private final SharedPrefs preferences;
	
	public StravaSegmentProvider(@NonNull Context context) {
		this.context = context;
		this.stravaClient = new StravaClient(context);
		this.preferences = createPreferences(context);
	}
	
	/**
	 * @return number of segments which were deleted
	 */
	private static int deleteSegmentDaos(@Nullable TimeInstant timestamp) {
		StdDatabase db = StdDatabaseManager.getDatabase();
		
		// A null timestamp is passed by deleteAllLocal and sync's unauthorised path. A non-null
		// one is passed by sync as the sync start time after a successful fetch.
		List<StdSegmentDao> segmentDaos = StdSegmentDao.findSyncedSince(db, SegmentProviderType.STRAVA, timestamp);
		
		Log2.info(TAG, "deleteStdSegmentDaos deleting", segmentDaos.size());
		
		for (StdSegmentDao segmentDao : segmentDaos) {
			Log2.info(TAG, "deleteStdSegmentDaos deleting", segmentDao);
			
			// Each DAO's live-segment file is removed before the row itself, and a failure of
			// either is only logged.
			String id = segmentDao.getSegmentId().getId();
			boolean deleted = StravaLiveSegmentFile.deleteFile(id);
			Log2.infoOrError(TAG, deleted, "deleteStdSegmentDaos StravaStream.deleteStdSegmentDaos", LogFormat.okOrFailed(deleted));
			
			boolean daoDeleted = db.delete2(segmentDao);
			Log2.infoOrError(TAG, daoDeleted, "deleteStdSegmentDaos dao", LogFormat.okOrFailed(daoDeleted));
		}
		
		// The count is of DAOs found, not of deletions that succeeded.
		return segmentDaos.size();
	}
	
	@WorkerThread
	private boolean fetchAllSegmentData(boolean forceFetchLiveSegments) {
		ThreadChecker.assertNotOnMainThread();
		
		StdDatabase db  = StdDatabaseManager.getDatabase();
		
		// Pages start at 1 and hold up to 10 segments, and a page shorter than 10 ends paging.
		// With 23 starred segments this requests pages 1, 2 and 3 (10, 10 and 3). With exactly 10,
		// a second request is needed before a short page appears.
		final int PER_PAGE = 10;
		boolean moreToFetch = true;
		int currentPage = 1;
		int downloadCount = 0;
		
		while (moreToFetch) {
			Log2.verbose(TAG, "fetchAllSegmentData fetch starred segments...");
			List<StravaSegment> segments = stravaClient.fetchStarredSegments(currentPage, PER_PAGE);
			
			if (null == segments) {
				Log2.error(TAG, "fetchAllSegmentData fetch starred segments FAILED");
				// A failed page aborts the whole fetch with false, but segments committed from
				// earlier pages stay in the database.
				return false;
			}
			
			Log2.verbose(TAG, "fetchAllSegmentData fetch starred segments OK", segments.size());
			
			int segmentCount = segments.size();
			
			if (segmentCount < PER_PAGE) {
				Log2.info(TAG, "fetchAllSegmentData", segmentCount, "segments, last");
				moreToFetch = false;
			} else {
				Log2.info(TAG, "fetchAllSegmentData", segmentCount, "segments, more");
				currentPage++;
			}
			
			for (int i = 0; i < segmentCount; i++) {
				StravaSegment segment = segments.get(i);
				
				Log2.info(TAG, "fetchAllSegmentData processing segment", i, segment);
				
				String activityType = segment.getActivityType();
				
				// Only segments whose activity type is Ride, ignoring case, are stored. Other
				// types, hazardous segments and segments whose live file cannot be loaded are
				// logged and skipped without failing the sync.
				if (activityType != null &&	activityType.equalsIgnoreCase(RIDE_TYPE)) {
					String	 segmentId = segment.getSegmentId();
					
					Boolean hazardous = segment.getHazardous();
					if (hazardous != null && hazardous) {
						Log2.warn(TAG, "fetchAllSegmentData hazardous", segment);
					} else {
						StravaLiveSegmentFile stravaLiveSegment = StravaLiveSegmentFile.loadOrFetch(context, segmentId, forceFetchLiveSegments);
						
						if (stravaLiveSegment == null) {
							Log2.warn(TAG, "fetchAllSegmentData fetch StravaLiveSegment failed", segment);
						} else {
							Log2.verbose(TAG, "fetchAllSegmentData fetch KOM effort success");
							stravaLiveSegment.scanEfforts();
							
							SegmentId segmentProviderId = segment.getProviderId();
							// An existing DAO for this id is reused and repopulated, otherwise a
							// new one is created; either way, commit writes it.
							StdSegmentDao dao = StdSegmentDao.findBySegmentId(db, segmentProviderId);
							
							if (dao == null) {
								Log2.verbose(TAG, "fetchAllSegmentData StdSegmentDao not found, creating");
								dao = new StdSegmentDao(segmentProviderId);
							} else {
								Log2.verbose(TAG, "fetchAllSegmentData StdSegmentDao exists");
							}
							
							dao.populateFrom(segment, stravaLiveSegment);
							dao.commit(db);
							
							downloadCount++;
						}
					}
				} else {
					Log2.warn(TAG, "fetchAllSegmentData invalid type", activityType, segment);
				}
			}
		}
		
		Log2.info(TAG, "fetchAllSegmentData download count", downloadCount);
		
		return true;
	}
	
	/**
	 * Clearing the key makes the next sync read -1 and force a refetch. This uses the same
	 * preference store as instances, named by TAG.
	 */
	public static void forceFetchLiveSegmentsOnNextSync(@NonNull Context context) {
		Log2.verbose(TAG, "forceFetchLiveSegmentsOnNextSync");
		SharedPrefs preferences = createPreferences(context);
		preferences.remove2(LAST_FORCE_FETCH_KEY);
	}

	@NonNull
	private static final String LAST_FORCE_FETCH_KEY = "lastForceFetchSyncTimeMs";
	
	@NonNull
	private static SharedPrefs createPreferences(@NonNull Context context) {
		return new SharedPrefs(context, TAG);
	}
	
	// SegmentSupport
	
	@Override
	public @NonNull	SegmentProviderType getProviderType() {
		return SegmentProviderType.STRAVA;
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public boolean isAvailable() {
		// Authorisation is checked first. Then the locally stored athlete must exist and be
		// premium or summit.
		if (!isAuthorized()) {
			return false;
		}
		
		StravaAthlete athlete = StravaAthlete.fetchLocal(context);
		return athlete != null && (athlete.isPremium(false) || athlete.isSummit(false));
	}
	
	@Override
	public boolean isAuthorized() {
		return stravaClient.isAuthorized();
	}
	
	@Override
	public @WorkerThread int deleteAllLocal(@NonNull Context c) {
		ThreadChecker.assertNotOnMainThread();
		Log2.info(TAG, "deleteAllLocal");
		
		// First, delete segment file directory
		File segmentDirectory = StravaLiveSegmentFile.getSegmentsDirectory();
		// A null directory skips file deletion, but the DAOs are still deleted by passing null to
		// deleteSegmentDaos.
		if (segmentDirectory != null) {
			Log2.info(TAG, "deleteAllLocal deleting", segmentDirectory);
			Log2.info(TAG, "deleteAllLocal", FileUtils.deleteFolder(segmentDirectory), "segments deleted");
		}
		
		Log2.info(TAG, "deleteAllLocal deleting daos");
		return deleteSegmentDaos(null);
	}
	
	@Override
	public @WorkerThread boolean sync(@NonNull Context c) {
		ThreadChecker.assertNotOnMainThread();
		
		// Captured before any DAO is written in this run, and passed to deleteSegmentDaos after a
		// successful fetch. startMs only feeds the duration log.
		TimeInstant startTimeTs = TimeInstant.now();
		long startMs = TimePeriod.upTimeMs();
		
		Log2.info(TAG, "sync");
		
		if (!isAuthorized()) {
			Log2.error(TAG, "sync not authenticated");
			deleteAllLocal(c);
			return false;
		}
		
		// Being offline returns false without touching local data. The authorisation and
		// availability failures, by contrast, call deleteAllLocal.
		if (!NetworkUtils.isOnline(context)) {
			Log2.error(TAG, "sync no network");
			return false;
		}
		
        Log2.info(TAG, "sync StravaAthlete.fetchSync...");
        // The fetched athlete is only logged; isAvailable below reads the athlete through
        // StravaAthlete.fetchLocal instead.
        StravaAthlete stravaAthlete = StravaAthlete.fetch(context, 0L);
        boolean stravaAthleteFetched = stravaAthlete != null;
        Log2.verboseOrError(TAG, stravaAthleteFetched, "sync StravaAthlete.fetchSync", LogFormat.okOrFailed(stravaAthleteFetched));
        
        if (!isAvailable()) {
        	Log2.error(TAG, "sync not allowed", stravaAthlete);
        	deleteAllLocal(c);
        	return false;
        }
		
		long nowMs = TimeInstant.currentMillis();
		
		boolean forceFetchLiveSegments;
		
		long lastForceFetchLiveSegmentsTimeMs = preferences.getLong(LAST_FORCE_FETCH_KEY, -1);
		
		// A missing timestamp (-1) forces a refetch, as does one in the future or more than 12
		// hours old. For example, a forced fetch 13 hours ago gives 46,800,000 ms, above the
		// 43,200,000 ms limit, so it forces; 3 hours ago does not.
		if (lastForceFetchLiveSegmentsTimeMs < 0) {
			Log2.verbose(TAG, "sync no lastForceFetchLiveSegmentsTimeMs");
			forceFetchLiveSegments = true;
		} else {
			long msSinceLastForceFetchLiveSegments = nowMs - lastForceFetchLiveSegmentsTimeMs;
			Log2.verbose(TAG, "sync msSinceLastForceFetchLiveSegments=" + msSinceLastForceFetchLiveSegments);
			if (msSinceLastForceFetchLiveSegments < 0 || msSinceLastForceFetchLiveSegments > TimeUnit.HOURS.toMillis(12)) {
				forceFetchLiveSegments = true;
			} else  {
				forceFetchLiveSegments = false;
			}
		}

		Log2.info(TAG, "sync fetchAllSegmentData forceFetchLiveSegments=" + forceFetchLiveSegments, "...");
		boolean success = fetchAllSegmentData(forceFetchLiveSegments);
		Log2.verboseOrError(TAG, success, "sync fetchAllSegmentData", LogFormat.okOrFailed(success));

		// The force-fetch time is recorded only when a forced fetch succeeded, so a failed forced
		// fetch is forced again on the next sync.
		if (success && forceFetchLiveSegments) {
			preferences.putLong2(LAST_FORCE_FETCH_KEY, nowMs);
		}
		
		if (!success) {
			return false;
		}
		
		// Runs only after a successful fetch, and its returned count is not used.
		deleteSegmentDaos(startTimeTs);
		
		Log2.info(TAG, "sync took", TimePeriod.msSince(startMs), "ms");
		
		return true;
	}
	
	@Override
	@NonNull
	public String toString() {
		return TAG + " []";
	}
}
