/*
 * An ORMLite row describing one workout. It is either built locally from a StdPeriodDao before
 * being committed, or filled from a CloudWorkout fetched from the cloud. Static finders query
 * StdDatabase on a worker thread, and the copy methods overwrite the stored fields from either
 * source. CloudWorkout.commitWorkout reads the getters to build its request body.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;
import app.env.ThreadChecker;
import app.fit.session.StdPeriodDao;
import app.log.Log2;

/**
 * Can be a record of a locally created workout which has been committed to the cloud OR
 * a record of a remote workout fetched from the cloud as part of a sync
 */
@DatabaseTable(tableName = "CloudWorkoutDao")
public class CloudWorkoutDao extends CloudObject {
    @NonNull private static final String TAG = "CloudWorkoutDao";
    /**
     * Shared by the column annotation and findByWorkoutToken, so the query matches the stored
     * column name.
     */
    @NonNull private static final String WORKOUT_TOKEN_COLUMN = "workoutToken";

    @DatabaseField(columnName = "startTimeMs") protected long startTimeMs;
    @DatabaseField(columnName = "name") @Nullable private String name;
    @DatabaseField(columnName = WORKOUT_TOKEN_COLUMN) private String workoutToken;
    @DatabaseField(columnName = "totalDurationMs") private long totalDurationMs;
    @DatabaseField(columnName = "cruxWorkoutType") private int workoutType;

    /**
     * required by ORMLite
     */
    CloudWorkoutDao() {
    }

    @NonNull
    public static CloudWorkoutDao newForUser(@NonNull CloudId cloudId) {
        // Sets only the owning user's server id; the other fields keep Java defaults until a copy
        // method fills them.
        CloudWorkoutDao cloudWorkoutDao = new CloudWorkoutDao();
        cloudWorkoutDao.userCloudId = cloudId.getServerId();
        return cloudWorkoutDao;
    }

    @Nullable
    @WorkerThread
    public static CloudWorkoutDao findById(int localDaoId) {
        ThreadChecker.assertNotOnMainThread();
        return StdDatabaseManager.getDatabase().queryById(CloudWorkoutDao.class, localDaoId);
    }

    @NonNull
    @WorkerThread
    public static List<CloudWorkoutDao> findByUserAndStartTime(@NonNull CloudId cloudId, long startTimeMs) {
        ThreadChecker.assertNotOnMainThread();

        StdDatabase.QueryFilter userFilter = CloudObject.forUser(cloudId);
        // Both filters are passed together, so a row must belong to the user and pass the
        // forUpdatedAfter check built from the given time.
        StdDatabase.QueryFilter updatedAfterFilter = CloudObject.forUpdatedAfter(startTimeMs);

        return StdDatabaseManager.getDatabase().query(CloudWorkoutDao.class, null, userFilter, updatedAfterFilter);
    }

    @Nullable
    @WorkerThread
    public static CloudWorkoutDao findByCloudId(int workoutCloudId) {
        ThreadChecker.assertNotOnMainThread();

        // Ids of zero or below are rejected without a query, matching commitWorkout's rule that
        // only positive ids are cloud ids.
        if (workoutCloudId <= 0) {
            Log2.error(TAG, "queryCloudId invalid workoutCloudId", workoutCloudId);
            return null;
        }

        StdDatabase.QueryFilter queryFilter = CloudObject.forObjectCloudId(workoutCloudId);
        return StdDatabaseManager.getDatabase().queryForFirst(CloudWorkoutDao.class, null, queryFilter);

    }

    @Nullable
    @WorkerThread
    public static CloudWorkoutDao findByWorkoutToken(@NonNull String workoutToken) {
        ThreadChecker.assertNotOnMainThread();
        StdDatabase.QueryFilter queryFilter = new StdDatabase.QueryFilter(WORKOUT_TOKEN_COLUMN, workoutToken);
        // Only the first matching row is returned; any further rows with the same token are
        // ignored.
        return StdDatabaseManager.getDatabase().queryForFirst(CloudWorkoutDao.class, null, queryFilter);
    }

    /**
     * A null token or name reads as an empty string.
     */
    @NonNull
    public String getWorkoutToken() {
        return (workoutToken == null ? "" : workoutToken);
    }

    public long getTotalDurationMs() {
        return totalDurationMs;
    }

    /**
     * Copy fields from cloud representation
     */
    public void copyFromCloudWorkout(@NonNull CloudWorkout cloudWorkout) {
        // The object cloud id is copied too, which ties this row to the cloud record. The duration
        // comes back in whole minutes, so 150,000 ms committed earlier returns as 120,000 ms.
        setObjectCloudId(cloudWorkout.getId());
        startTimeMs = cloudWorkout.getStartTimeMs();

        name = cloudWorkout.getName();

        totalDurationMs = cloudWorkout.getDurationMs();

        workoutType = cloudWorkout.getWorkoutTypeId();

        workoutToken = cloudWorkout.getWorkoutToken();
    }

    /**
     * Copy fields from a workout period
     */
    public void copyFromWorkout(@NonNull StdPeriodDao period) {
        // The object cloud id is left unchanged, so a new row still creates a workout on commit
        // while an existing one updates. A null period name is stored as an empty string. The
        // token is the period's workout id as a summary key.
        startTimeMs = period.getStartTimeMs();

        name = period.getName();
        if (name == null)  name = "";

        totalDurationMs = period.getDurationTotalMs();
        workoutType = period.getCruxWorkoutType();
        workoutToken = period.getWorkoutId().toSummaryKey();
    }

    public int getWorkoutType() {
        return workoutType;
    }

    @NonNull
    public String getName() {
        return (name == null ? "" : name);
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudWorkoutDao[id=" + id + ":" + objectCloudId + " userClId=" + userCloudId + "]";
    }

    // Overriding Super methods

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected void afterCommit(@Nullable String cloudHttpRspStr) {
    }

}
