/*
 * ORMLite-mapped record of one segment: its metadata, start and end coordinates, a geohash of the
 * start point, PR and leader times, and the last sync time. Static finders query StdDatabase by
 * provider and uid, by geohash prefix or by sync time, or load all rows. populateFrom fills a
 * record from a StravaSegment and its leader's live segment file, and createSegment wraps the
 * record in a Segment for use. commit broadcasts the record's SegmentId so that registered
 * CommitReceiver subclasses get onCommit. Lookups by id depend on the provider column holding
 * SegmentProviderType.getName() and uid holding the provider's id, the way the SegmentId
 * constructor writes them.
 */
package segments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.util.TimedAsyncTask;
import app.log.Log2;
import app.env.ThreadChecker;
import app.units.TimeInstant;
import broadcast.BroadcastSender;
import app.config2.BaseEntity;
import app.config2.StdDatabase;
import app.config2.StdDatabase.QueryFilter;
import app.config2.StdDatabaseManager;
import app.geo.GeoHashHelper;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrevio.support.share.StravaLiveSegmentFile;
import com.ralrevio.support.share.StravaSegment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Database record of a segment, keyed by provider and the provider's segment id.
 */
@DatabaseTable(tableName = "Segment")
public class StdSegmentDao extends BaseEntity {
    
    /**
     * Gets the rows read by loadAllAsync, delivered from the task's completion step.
     */
    public static interface LoadCallback {
        void onLoaded(@NonNull List<StdSegmentDao> list);
    }
    
    /**
     * Broadcast side of commit. sendCommit packs a SegmentId into an Intent with the commit
     * action, and subclasses registered through BroadcastSender override onCommit to react.
     */
    public static class CommitReceiver extends BroadcastSender {
        private static final String ACTION_PREFIX = "com.ralrevio.support.segments.StdSegmentDao.";
        private static final String ACTION_COMMIT = ACTION_PREFIX + "COMMIT";
        
        private static void sendCommit(final @NonNull Context ctx, final @NonNull SegmentId segmentId) {
            final Intent intent = new Intent(ACTION_COMMIT);
            segmentId.putInto(intent);
            BroadcastSender.sendIntent(ctx, intent);
        }
        
        @Override
        protected void onIntentReceived(final @NonNull String action, final @NonNull Intent intent) {
            // Ignores other actions and any Intent that lacks either SegmentId extra.
            if (action.equals(ACTION_COMMIT)) {
                final SegmentId id = SegmentId.fromIntent(intent);
                if (id != null) {
                    onCommit(id);
                }
            }
        }
        
        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(ACTION_COMMIT);
        }
        
        /**
         * Empty hook: the base receiver takes no action on commits.
         */
        protected void onCommit(@NonNull SegmentId id) {
            // Derived class
        }
    }
    
    private final static @NonNull String TAG_NAME = "StdSegmentDao";
    
    private final static @NonNull String COLUMN_UID = "uid";
    
    private final static @NonNull String COLUMN_PROVIDER = "provider";
    
    private final static @NonNull String COLUMN_GEO_HASH = "geoHash";
    
    private final static @NonNull String COLUMN_SYNC_TIME_MS = "syncTimeMs";
    
    /**
     * One static SimpleDateFormat shared by every record. getStarredDate synchronizes on it
     * because SimpleDateFormat keeps mutable state while parsing. The pattern letter Z expects a
     * numeric offset such as +0000, and Locale.US keeps parsing the same on every device locale.
     */
    private final static @NonNull DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    
    /**
     * Filters on the provider name and uid columns together, and returns null when no row matches.
     */
    public static @Nullable StdSegmentDao findBySegmentId(@NonNull StdDatabase db, @NonNull SegmentId segmentId) {
        return db.queryUnique(StdSegmentDao.class, null, new StdDatabase.QueryFilter(COLUMN_PROVIDER, segmentId.getProvider().getName()),
                new StdDatabase.QueryFilter(COLUMN_UID, segmentId.getId()));
    }
    
    /**
     * Should NOT be called on the main thread!
     */
    @WorkerThread
    public static @NonNull List<StdSegmentDao> findNearby(@NonNull StdDatabase db, double lat, double lng, double radiusMetres) {
        // Each prefix from hashesToCoverCircle runs its own LIKE query, and the results are
        // appended in prefix order. Matching uses the geohash of each segment's start point, which
        // populateFrom sets.
        ThreadChecker.assertNotOnMainThread();
        final List<StdSegmentDao> rVal = new ArrayList<StdSegmentDao>();

        for (String prefix : GeoHashHelper.hashesToCoverCircle(lat, lng, radiusMetres)) {
            rVal.addAll(findByGeoHashPrefix(db, prefix));
        }
        return rVal;
    }
    
    public static @NonNull List<StdSegmentDao> findSyncedSince(final @NonNull StdDatabase db, final @Nullable SegmentProviderType providerType,
            final @Nullable TimeInstant lastSyncTime) {
        // A null providerType or lastSyncTime passes a null filter in place of that condition.
        QueryFilter providerFilter = providerType != null ? new QueryFilter(COLUMN_PROVIDER, providerType.getName()) : null;
        // Using le with epoch millis minus one selects rows synced strictly before lastSyncTime.
        // For 1000 ms the condition is syncTimeMs <= 999.
        QueryFilter syncFilter = lastSyncTime != null ? new QueryFilter(COLUMN_SYNC_TIME_MS, lastSyncTime.getEpochMillis() - 1, QueryFilter.FilterOperator.le)
                : null;
        return db.query(StdSegmentDao.class, null, providerFilter, syncFilter);
    }
    
    public static @NonNull List<StdSegmentDao> findByGeoHashPrefix(@NonNull StdDatabase db, @NonNull String geoHashPrefix) {
        // Appends the SQL LIKE wildcard so that any geohash starting with the prefix matches.
        return db.query(StdSegmentDao.class, null,
                new QueryFilter(COLUMN_GEO_HASH, geoHashPrefix + "%", QueryFilter.FilterOperator.like));
    }
    
    public static @NonNull List<StdSegmentDao> findAll() {
        return StdDatabaseManager.getDatabase().queryAll(StdSegmentDao.class);
    }
    
    /**
     * findAll runs in onBackground, and onComplete hands its result to the callback whatever the
     * success flag is.
     */
    public static void loadAllAsync(final @NonNull LoadCallback callback) {
        new TimedAsyncTask<Void, Void, List<StdSegmentDao>>(TAG_NAME, "queryAll") {
            @Override
            protected @NonNull List<StdSegmentDao> onBackground(@NonNull Void... params) {
                return findAll();
            }
            
            @Override
            protected void onComplete(@Nullable List<StdSegmentDao> result, boolean success) {
                callback.onLoaded(result);
            }
        }.start();
    }
    
    /**
     * Null when no row matches or when createSegment rejects the row's provider.
     */
    public static @Nullable Segment findSegment(@NonNull StdDatabase db, @NonNull SegmentId segmentId) {
        final StdSegmentDao dao = StdSegmentDao.findBySegmentId(db, segmentId);
        if (dao != null) {
            return dao.createSegment();
        }
        return null;
    }
    
    @androidx.annotation.AnyThread
    public static int count() {
        return StdDatabaseManager.getInstance().countRecords(StdSegmentDao.class);
    }
    
    /**
     * The provider's own segment id. Together with provider it forms the key that findBySegmentId
     * looks up.
     */
    @DatabaseField(columnName = COLUMN_UID)
    protected @Nullable String uid;
    
    @DatabaseField(columnName = COLUMN_PROVIDER)
    protected @Nullable String provider;
    
    /**
     * Geohash of the start point, written in populateFrom and prefix-matched by
     * findByGeoHashPrefix.
     */
    @DatabaseField(columnName = COLUMN_GEO_HASH)
    protected @Nullable String geoHash;
    
    @DatabaseField(columnName = "name")
    protected @Nullable String name;
    
    @DatabaseField(columnName = "polyLine")
    protected @Nullable String polyLine;
    
    @DatabaseField(columnName = "leaderName")
    protected @Nullable String leaderName;
    
    @DatabaseField(columnName = "distance")
    protected double distance;
    
    @DatabaseField(columnName = "averageGrade")
    protected double averageGrade;
    
    @DatabaseField(columnName = "maximumGrade")
    protected double maximumGrade;
    
    @DatabaseField(columnName = "elevationHigh")
    protected double elevationHigh;
    
    @DatabaseField(columnName = "elevationLow")
    protected double elevationLow;
    
    @DatabaseField(columnName = "startLat")
    protected double startLat;
    
    @DatabaseField(columnName = "startLng")
    protected double startLng;
    
    @DatabaseField(columnName = "endLat")
    protected double endLat;
    
    @DatabaseField(columnName = "endLng")
    protected double endLng;
    
    @DatabaseField(columnName = "climbCat")
    protected int climbCat;
    
    @DatabaseField(columnName = "city")
    protected @Nullable String city;
    
    @DatabaseField(columnName = "state")
    private @Nullable String state;
    
    @DatabaseField(columnName = "country")
    private @Nullable String country;
    
    /**
     * getTargetTime reads this as the PR target time.
     */
    @DatabaseField(columnName = "prTime")
    protected int prTime;
    
    @DatabaseField(columnName = "prEffortIdStr")
    protected @Nullable String prEffortIdStr;
    
    @DatabaseField(columnName = "komEffortIdStr")
    protected @Nullable String komEffortIdStr;
    
    @DatabaseField(columnName = "prEffortelapsedTime")
    protected int prEffortElapsedTime;
    
    @DatabaseField(columnName = "prEffortDistance")
    protected double prEffortDistance;
    
    @DatabaseField(columnName = "prEffortStartDate")
    protected @Nullable String prEffortStartDate;
    
    @DatabaseField(columnName = "prEffortStartDateLocal")
    protected @Nullable String prEffortStartDateLocal;
    
    @DatabaseField(columnName = "isKOM")
    protected boolean isKom;
    
    /**
     * The date and time at which this segment was starred, in ISO 8601 format.
     */
    @DatabaseField(columnName = "starredDate")
    protected @Nullable String starredDate;
    
    @DatabaseField(columnName = "leaderId")
    protected int leaderId;
    
    @DatabaseField(columnName = "goal")
    protected int goal;
    
    /**
     * getTargetTime reads this as the KOM target time. populateFrom takes it from the leader's
     * effort value.
     */
    @DatabaseField(columnName = "leaderTime")
    protected int leaderTime;
    
    /**
     * Epoch millis of the last populateFrom call, compared by findSyncedSince.
     */
    @DatabaseField(columnName = "syncTimeMs")
    protected long syncTimeMs;
    
    public StdSegmentDao() {
        // Used internally by OrmLite.
    }
    
    /**
     * Stores the same provider name and id strings that findBySegmentId filters on, so a stored
     * record built here can be found again by its SegmentId.
     */
    public StdSegmentDao(@NonNull SegmentId segmentId) {
        provider = segmentId.getProvider().getName();
        uid = segmentId.getId();
    }
    
    /**
     * Returns the uid used to reference the segment on the provider system.
     */
    public @NonNull String getProviderSegmentId() {
        // A null uid is reported and replaced by an empty string, so getSegmentId can still build
        // an id.
        if (uid != null) {
            return uid;
        } else {
            Log2.reportAssertion("providerSegmentId null segmentId");
            return "";
        }
    }
    
    /**
     * The date and time at which this segment was starred, parsed from ISO 8601 format.
     */
    public @NonNull Date getStarredDate() {
        if (starredDate != null) {
            try {
                // Replaces the literal UTC designator Z with +0000 so that the pattern's Z letter
                // can parse it.
                final String d2 = starredDate.replace("Z", "+0000");
                synchronized (dateFormat) {
                    return dateFormat.parse(d2);
                }
            } catch (ParseException e) {
                // Both an unparsable date and a null one fall back to the current time rather than
                // null.
                Log2.reportAssertion("Invalid starredDate ", starredDate, e);
                return new Date();
            }
        } else {
            Log2.reportAssertion("starredDate null");
            return new Date();
        }
    }
    
    public @NonNull String getGeoHash() {
        if (geoHash != null) {
            return geoHash;
        } else {
            Log2.reportAssertion("geoHash null");
            return "";
        }
    }
    
    public double getStartLat() {
        return startLat;
    }
    
    public double getStartLng() {
        return startLng;
    }
    
    public @NonNull String getState() {
        return state == null ? "" : state;
    }
    
    public @NonNull SegmentProviderType getProvider() {
        if (provider != null) {
            // A null or unknown provider name is reported and falls back to STRAVA, so
            // createSegment still returns a segment for that row.
            SegmentProviderType type = SegmentProviderType.fromName(provider);
            if (type != null) {
                return type;
            } else {
                Log2.reportAssertion("getProvider bad provider " + provider);
                return SegmentProviderType.STRAVA;
            }
        } else {
            Log2.reportAssertion("getProvider null provider");
            return SegmentProviderType.STRAVA;
        }
    }
    
    public @NonNull SegmentId getSegmentId() {
        return new SegmentId(getProvider(), getProviderSegmentId());
    }
    
    public void populateFrom(@NonNull StravaSegment segment, @NonNull StravaLiveSegmentFile leader) {
        name = segment.getNameOrDefault("Strava Segment");
        distance = segment.getDistanceOrDefault(0.0);
        averageGrade = segment.getAverageGradeOrDefault(0.0);
        maximumGrade = segment.getMaximumGradeOrDefault(0.0);
        elevationHigh = segment.getElevationHighOrDefault(0.0);
        elevationLow = segment.getElevationLowOrDefault(0.0);
        startLat = segment.getStartLatitudeOrDefault(0.0);
        startLng = segment.getStartLongitudeOrDefault(0.0);
        // Must come after startLat and startLng are set. Nearby search matches segments only by
        // this hash of the start point.
        geoHash = GeoHashHelper.encodeHash(startLat, startLng);
        
        endLat = segment.getEndLatitudeOrDefault(0.0);
        endLng = segment.getEndLongitudeOrDefault(0.0);
        // A missing climb category becomes -1.
        climbCat = segment.getClimbCategoryOrDefault(-1);
        city = segment.getCity();
        state = segment.getState();
        country = segment.getCountry();
        prTime = segment.getPrElapsedTimeOrDefault(0);
        prEffortIdStr = segment.getAthletePrId();
        prEffortElapsedTime = segment.getAthletePrElapsedTimeOrDefault(0);
        prEffortDistance = segment.getAthletePrDistanceOrDefault(0.0);
        prEffortStartDate = segment.getAthletePrStartDateOrDefault("");
        prEffortStartDateLocal = segment.getAthletePrStartDateLocalOrDefault("");
        isKom = segment.isAthletePrKom();
        // goal is always reset to 0 on each populate.
        goal = 0;
        starredDate = segment.getStarredDateOrDefault("");
        polyLine = segment.getMapPolylineOrDefault("");
        leaderName = leader.getEffortName();
        leaderTime = leader.getEffortValue();
        // Stamps the sync time that findSyncedSince compares.
        syncTimeMs = TimeInstant.currentMillis();
    }
    
    /**
     * Broadcasts the SegmentId to CommitReceiver listeners only when db.isSaved returns true for
     * this record.
     */
    public void commit(@NonNull StdDatabase db) {
        Log2.info(TAG_NAME, "commit");
        if (db.isSaved(this)) {
            CommitReceiver.sendCommit(db.getContext(), getSegmentId());
        }
    }
    
    @NonNull
    public String getName() {
        return name == null ? "" : name;
    }
    
    /**
     * Creates the segment instance for this record's provider.
     * 
     * @return - null if unknown provider for persisted segment.
     */
    public @Nullable Segment createSegment() {
        // getProvider falls back to STRAVA, so the default branch is reached only by other
        // provider constants.
        final SegmentProviderType providerType = getProvider();
        switch (providerType) {
            case STRAVA:
                return new StdSegmentStrava(this);
            default:
                Log2.reportAssertion("Invalid provider " + providerType);
                return null;
        }
    }
    
    public void delete(@NonNull StdDatabase db) {
        Log2.info(TAG_NAME, "delete");
        db.delete2(this);
    }
    
    public @NonNull String getCountry() {
        return country == null ? "" : country;
    }
    
    public double getDistance() {
        return distance;
    }
    
    /**
     * Maps PR to prTime, KOM to leaderTime and LAST to 0, then clamps negatives to 0 so that 0
     * always means no target. A stored leaderTime of -5 gives 0, which drops KOM from
     * getRankedTargets and getBestTarget.
     */
    public int getTargetTime(@NonNull SegmentTarget target) {
        int rVal;
        switch (target) {
            case PR:
                rVal = prTime;
                break;
            case KOM:
                rVal = leaderTime;
                break;
            default:
                rVal = 0;
                break;
        }
        return rVal > 0 ? rVal : 0;// don't support -ve times.
    }
    
    public double getEndLat() {
        return endLat;
    }
    
    public double getEndLng() {
        return endLng;
    }
    
    public @Nullable String getKomEffortId() {
        return komEffortIdStr;
    }
    
    @Override
    public String toString() {
        return "StdSegmentDao [" + name + " " + uid + "]";
    }
    
    /**
     * Returns def only when no polyline is stored.
     */
    public @NonNull String getPolyLineOrDefault(@NonNull String def) {
        return (polyLine != null) ? polyLine : def;
    }
    
    public @Nullable String getPrEffortId() {
        return prEffortIdStr;
    }
}
