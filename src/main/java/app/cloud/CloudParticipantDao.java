/*
 * ORMLite entity for a locally stored participant. It links to a local workout row through
 * workoutDbId and to the cloud through the id fields inherited from CloudObject. fromWorkout
 * creates the record and updateCloudId stores the id the server returns. The static queries look
 * records up by row id, cloud id, user, update time or workout, and each one asserts that it runs
 * off the main thread.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;
import app.env.ThreadChecker;
import app.log.Log2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * Record in the local database.
 */
@DatabaseTable(tableName = "CloudParticipantDao")
public class CloudParticipantDao extends CloudObject {

    /**
     * Serves as the log tag and the prefix of error messages, and equals the tableName given in
     * the annotation.
     */
    @NonNull
    private static final String TABLE_NAME = "CloudParticipantDao";

    @NonNull
    private static final String WORKOUT_DB_ID_COLUMN = "workoutDbId";

    /**
     * Shared filter on the workoutDbId column with the value 0, used only by listByUser.
     */
    @NonNull
    private static StdDatabase.QueryFilter workoutDbIdQuery = new StdDatabase.QueryFilter(WORKOUT_DB_ID_COLUMN, 0);

    /**
     * Row id of the owning CloudWorkoutDao as given by workout.getId(); sendParticipant finds the
     * workout through it.
     */
    @DatabaseField(columnName = WORKOUT_DB_ID_COLUMN)
    private int workoutDbId;

    //*****************************************************************************************************************

    CloudParticipantDao() {
    }

    @NonNull
    public static CloudParticipantDao fromWorkout(@NonNull CloudWorkoutDao workout) {
        // Copies the user cloud id and the workout row id; the participant's own cloud id is left
        // for updateCloudId to set after the server answers.
        CloudParticipantDao dao = new CloudParticipantDao();
        dao.userCloudId = workout.getUserCloudId();
        dao.workoutDbId = workout.getId();
        return dao;
    }

    public int getWorkoutDbId() {
        return workoutDbId;
    }

    //*****************************************************************************************************************

    public void updateCloudId(@NonNull CloudParticipant rspParticipant) {
        // Once the server's id is stored, a positive value makes sendParticipant update this
        // participant instead of creating another.
        setObjectCloudId(rspParticipant.getId());
    }

    //*****************************************************************************************************************
    // Queries

    public static @Nullable @WorkerThread CloudParticipantDao findByDbId(int dbId) {
        ThreadChecker.assertNotOnMainThread();
        return StdDatabaseManager.getDatabase().queryById(CloudParticipantDao.class, dbId);
    }

    /**
     * Combines the user filter with an updated-after filter for the given time in milliseconds.
     */
    public static @NonNull @WorkerThread List<CloudParticipantDao> listByUserAndTime(@NonNull CloudId cloudId, long updateTimeAfterMs) {
        ThreadChecker.assertNotOnMainThread();
        StdDatabase.QueryFilter user = CloudObject.forUser(cloudId);
        StdDatabase.QueryFilter time = CloudObject.forUpdatedAfter(updateTimeAfterMs);
        return StdDatabaseManager.getDatabase().query(CloudParticipantDao.class, null, user, time);
    }

    public static @Nullable @WorkerThread CloudParticipantDao findByParticipantId(int participantCloudId) {
        ThreadChecker.assertNotOnMainThread();
        // An id of zero or below is rejected with an error log and null, without any database
        // query; otherwise only the first matching row is returned.
        if (participantCloudId <= 0) {
            Log2.error(TABLE_NAME, "queryCloudId invalid participantCloudId", participantCloudId);
            return null;
        }
        StdDatabase.QueryFilter filter = CloudObject.forObjectCloudId(participantCloudId);
        return StdDatabaseManager.getDatabase().queryForFirst(CloudParticipantDao.class, null, filter);
    }

    public static @NonNull @WorkerThread List<CloudParticipantDao> listByUser(@NonNull CloudId cloudId) {
        ThreadChecker.assertNotOnMainThread();
        StdDatabase.QueryFilter user = CloudObject.forUser(cloudId);
        StdDatabase.QueryFilter hasId = workoutDbIdQuery;
        return StdDatabaseManager.getDatabase().query(CloudParticipantDao.class, null, user, hasId);
    }

    public static @Nullable @WorkerThread CloudParticipantDao findByWorkoutDbId(int localWorkoutDbId) {
        ThreadChecker.assertNotOnMainThread();
        // Same guard as findByParticipantId: a non-positive id returns null, and if several rows
        // share the workout only the first is returned.
        if (localWorkoutDbId <= 0) {
            Log2.error(TABLE_NAME, "queryWorkoutId invalid localWorkoutDbId", localWorkoutDbId);
            return null;
        }
        StdDatabase.QueryFilter filter = new StdDatabase.QueryFilter(WORKOUT_DB_ID_COLUMN, localWorkoutDbId);
        return StdDatabaseManager.getDatabase().queryForFirst(CloudParticipantDao.class, null, filter);
    }

    @NonNull
    @Override
    public String toString() {
        return "CloudParticipantDao[id=" + id + ":" + objectCloudId + " woDbId=" + workoutDbId + "]";
    }

    //*****************************************************************************************************************

    @NonNull
    @Override
    protected String getLogTag() {
        return TABLE_NAME;
    }

    @Override
    protected void afterCommit(@Nullable String info) {

    }
}
