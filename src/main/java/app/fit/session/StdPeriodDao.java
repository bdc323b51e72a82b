/*
 * Persists workout, session and lap summaries as rows of one ORMLite table; the period type code
 * tells them apart, and app token, workout num, session index and lap index key them. Static
 * factories build new periods. Static query methods run synchronously on a worker thread, and
 * observe methods deliver results through StdDatabaseManager callbacks; both combine the shared
 * QueryFilter constants. Summary numbers live in a serialized map keyed by data type and average
 * type codes, while start time and summary cloud id have their own columns. commit saves a row,
 * refreshes the lazily loaded static workout counters and broadcasts intents that ChangeReceiver
 * subclasses react to.
 */
package app.fit.session;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.log.Log2;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.util.TimedAsyncTask;
import app.util2.TypeConverter;
import broadcast.BroadcastSender;
import app.cloud.CloudId;
import app.cloud.CloudSummary;
import app.config2.BaseEntity;
import app.config2.StdDatabase;
import app.config2.StdDatabase.QueryFilter;
import app.config2.StdDatabase.SaveResult;
import app.config2.StdDatabase.SortDefn;
import app.config2.StdDatabaseManager;
import app.config2.StdDeviceIdManager;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrevio.crux.data_types.CruxAutoLapCfg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.StdManager;
import com.ralrevio.support.share.ShareSite;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Database persisted std period (workout, session or lap).
 */
@DatabaseTable(tableName = "StdPeriodDao")
public class StdPeriodDao extends BaseEntity implements StdPeriod, DataResults.StdValueFactory {

    @NonNull
    private static final String TAG = "StdPeriodDao";

    private static final String sessionIndexColumn = "sessionIndex";
    private static final String workoutIdColumn = "workoutId";
    private static final String periodTypeCodeColumn = "periodTypeCode";
    private static final String deletedColumn = "deleted";
    /**
     * The column called deviceId stores the appToken field, so every filter by app token is built
     * on this name.
     */
    private static final String deviceIdColumn = "deviceId";
    private static final String lapIndexColumn = "lapIndex";
    private static final String startTimeMsColumn = "startTimeMs";
    private static final String lastUpdateTimeMsColumn = "lastUpdateTimeMs";
    private static final String userCloudIdColumn = "userCloudId";
    private static final String participantDbIdColumn = "participantDbId";
    private static final String summaryCloudIdColumn = "summaryCloudId";
    private static final String elemntHasSummaryColumn = "elemntHasSummaryCloudId";

    /**
     * Deleted state is an int column: markDeleted writes 1 and undelete writes 0. isDeleted treats
     * any value above 0 as deleted, but these two filters match only the exact values 0 and 1.
     */
    @NonNull
    private static final QueryFilter notDeletedFilter = new QueryFilter(deletedColumn, 0);

    @NonNull
    private static final QueryFilter deletedFilter = new QueryFilter(deletedColumn, 1);

    /**
     * Sessions and laps share this table and the same app token and workout num columns, so
     * workout-level queries must add this filter or they would also return session and lap rows.
     */
    @NonNull
    private static final QueryFilter workoutFilter = new QueryFilter(periodTypeCodeColumn, CruxPeriodType.WORKOUT.getCode());

    @NonNull
    private static final QueryFilter sessionFilter = new QueryFilter(periodTypeCodeColumn, CruxPeriodType.SESSION.getCode());

    @NonNull
    private static final QueryFilter lapFilter = new QueryFilter(periodTypeCodeColumn, CruxPeriodType.LAP.getCode());

    /**
     * Matches rows whose participantDbId is still 0, the value a period keeps until
     * setParticipantDbId or copyFromCloud assigns a participant.
     */
    @NonNull
    private static final QueryFilter participantFilter = new QueryFilter(participantDbIdColumn, 0);

    /**
     * Next workout num to hand out. -1 means it has not yet been loaded from the database, which
     * initNextWorkoutNum checks before querying. Each of the three counters also serves as its own
     * lock object.
     */
    @NonNull
    private static final AtomicInteger nextWorkoutNum = new AtomicInteger(-1);

    /**
     * Workout num of the last non-deleted workout of this device, ordered by row id: 0 when there
     * is none, -1 until loaded.
     */
    @NonNull
    private static final AtomicInteger lastNonDeletedWorkoutNum = new AtomicInteger(-1);

    /**
     * Count of non-deleted workouts of this device: -1 until initWorkoutCount loads it, and
     * reloaded by commit whenever a new workout row is saved.
     */
    @NonNull
    private static final AtomicLong workoutCount = new AtomicLong(-1);

    //*********************************************************************************************
    // DATABASE TIMESTAMPS
    //*********************************************************************************************

    @DatabaseField(columnName = startTimeMsColumn)
    protected long startTimeMs;

    /**
     * commit sets this on every save, either to the caller's time or to the current wall clock
     * time. queryUserWorkoutsUpdatedSince compares against it.
     */
    @DatabaseField(columnName = lastUpdateTimeMsColumn)
    protected long lastUpdateTimeMs;

    //*********************************************************************************************
    // DATABASE KEYS
    //*********************************************************************************************

    @DatabaseField(columnName = deviceIdColumn)
    @Nullable
    protected String appToken;

    /**
     * Holds the workout num taken from WorkoutId, not a row id. Together with appToken it
     * identifies the workout and all of its session and lap rows.
     */
    @DatabaseField(columnName = workoutIdColumn)
    protected int workoutId;

    /**
     * CruxPeriodType code. getPeriodType falls back to WORKOUT when the code is not recognised,
     * and that choice also decides which broadcast commit sends.
     */
    @DatabaseField(columnName = periodTypeCodeColumn)
    protected int periodTypeCode;

    /**
     * 0-based lap index. The factories store -1 here for workout and session rows.
     */
    @DatabaseField(columnName = lapIndexColumn)
    protected int lapIndex;

    /**
     * 0-based session index. createWorkout stores -1 here for workout rows.
     */
    @DatabaseField(columnName = sessionIndexColumn)
    protected int sessionIndex;

    @DatabaseField(columnName = "intervalIndex")
    protected int intervalIndex;

    //*********************************************************************************************
    // STDVALUES
    //*********************************************************************************************

    @DatabaseField(columnName = "values", dataType = DataType.SERIALIZABLE)
    @NonNull
    protected HashMap<String, Double> values = new HashMap<>();

    //*********************************************************************************************
    // CUSTOM KEY VALUES
    //*********************************************************************************************

    @DatabaseField(columnName = "custom", dataType = DataType.SERIALIZABLE)
    @NonNull
    protected HashMap<String, String> customValues = new HashMap<>();

    //*********************************************************************************************
    // CLOUD USER
    //*********************************************************************************************

    @DatabaseField(columnName = userCloudIdColumn)
    protected int userCloudId;

    //*********************************************************************************************
    // CLOUD
    //*********************************************************************************************

    @DatabaseField(columnName = summaryCloudIdColumn)
    protected int summaryCloudId;

    /**
     * 0 for a live row and 1 after markDeleted. copyFromCloud also sets it from the cloud
     * summary's deleted state.
     */
    @DatabaseField(columnName = deletedColumn)
    protected int deletedFlag;

    /**
     * observeWorkoutsWithoutSummary lists synced workouts while this flag is still false.
     * setElemntHasSummary changes it only in memory until the next commit.
     */
    @DatabaseField(columnName = elemntHasSummaryColumn)
    protected boolean elemntHasSummaryCloudId;

    /**
     * 0 means no participant, and participantFilter relies on that.
     */
    @DatabaseField(columnName = participantDbIdColumn)
    protected int participantDbId;

    /**
     * Not a database field. periodKey fills it on first use so that log tags are not rebuilt on
     * every call.
     */
    private String cachedKey;

    //*********************************************************************************************
    // CREATION
    //*********************************************************************************************

    /**
     * Create an empty DAO (to be filled by {@link #copyFromPeriod(StdPeriod)})
     */
    public StdPeriodDao() {
        // DO NOTHING - public no-arg constructor required by ormlite
    }

    /**
     * Create a new workout period.
     */
    @NonNull
    @SuppressWarnings("unused")
    public static StdPeriodDao createWorkout(@Nullable CloudId userCloudId,
                                             @NonNull String appToken,
                                             int workoutId,
                                             long startTimeMs) {

        // An empty token only produces an assertion report; the workout is still created with it.
        if (appToken.isEmpty())
            Log2.reportAssertion("appToken cannot be empty");

        // Session and lap index -1 mark the row as workout level.
        StdPeriodDao workout = new StdPeriodDao(CruxPeriodType.WORKOUT, appToken, workoutId, startTimeMs, -1, -1);

        Log2.info(TAG, "createWorkout", userCloudId, workout);

        // Without a user cloud id the column stays 0. userFilter uses the same value for a null
        // user, and observeUnassignedWorkouts lists rows with it.
        if (userCloudId != null)
            workout.setUserCloudId(userCloudId.getServerId());

        return workout;
    }

    /**
     * Create a new workout period for the given {@link WorkoutId}.
     */
    @NonNull
    public static StdPeriodDao createWorkout(@Nullable CloudId userCloudId,
                                             @NonNull WorkoutId workoutId,
                                             long startTimeMs) {
        return createWorkout(userCloudId, workoutId.getAppToken(), workoutId.getWorkoutNum(), startTimeMs);
    }

    /**
     * Private constructor.
     */
    private StdPeriodDao(@NonNull CruxPeriodType periodType,
                         @NonNull String appToken,
                         int workoutId,
                         long startTimeMs,
                         int sessionIndex,
                         int lapIndex) {

        // Only the keys and start time are set here. The values, custom values, cloud ids,
        // participant and deleted flag keep their field defaults until set or copied.
        this.periodTypeCode = periodType.getCode();
        this.appToken = appToken;
        this.workoutId = workoutId;
        this.startTimeMs = startTimeMs;
        this.sessionIndex = sessionIndex;
        this.lapIndex = lapIndex;
    }

    /**
     * Create a new session period.
     */
    @NonNull
    public static StdPeriodDao createSession(@NonNull WorkoutId workoutId,
                                             long startTimeMs,
                                             int sessionIndex) {

        // Lap index -1 marks this as a session-level row.
        StdPeriodDao sessionDao = new StdPeriodDao(CruxPeriodType.SESSION,
                workoutId.getAppToken(),
                workoutId.getWorkoutNum(),
                startTimeMs, sessionIndex, -1);

        Log2.info(TAG, "createSession", sessionDao);

        return sessionDao;
    }

    /**
     * Create a new lap period.
     */
    @NonNull
    public static StdPeriodDao createLap(@NonNull WorkoutId workoutId,
                                         long startTimeMs,
                                         int sessionIndex,
                                         int lapIndex) {

        // Both indices are kept, so a lap row can be traced to its session as well as its workout.
        StdPeriodDao lapDao = new StdPeriodDao(CruxPeriodType.LAP,
                workoutId.getAppToken(),
                workoutId.getWorkoutNum(),
                startTimeMs, sessionIndex, lapIndex);

        Log2.info(TAG, "createLap", lapDao);

        return lapDao;
    }

    //*********************************************************************************************
    // QUERY WORKOUT
    //*********************************************************************************************

    /**
     * Query a specific workout (by {@link WorkoutId}).
     * @return null if no such workout exists
     */
    @WorkerThread
    public static @Nullable
    StdPeriodDao queryWorkoutOf(@NonNull WorkoutId workoutId) {
        return queryWorkout(workoutId.getAppToken(), workoutId.getWorkoutNum());
    }

    /**
     * Query a specific workout (by app token and workout num).
     * @return first workout matching the id, or null.
     */
    @WorkerThread
    public static @Nullable
    StdPeriodDao queryWorkout(@NonNull String appToken, int workoutId) {
        ThreadChecker.warnIfOnMainThread(TAG, "queryWorkout");

        // Deleted workouts are not excluded, so a deleted workout with this id is still found.
        // commitPeriods depends on that to update the row instead of inserting a second one.
        return StdDatabaseManager.getDatabase().queryForFirst(StdPeriodDao.class, null, workoutFilter,
                new QueryFilter(deviceIdColumn, appToken),
                new QueryFilter(workoutIdColumn, workoutId));
    }

    /**
     * Query the workouts of a user started between the given times, ordered by start time.
     */
    @WorkerThread
    public static @NonNull
    List<StdPeriodDao> queryWorkoutsBetween(@Nullable CloudId userCloudId, long startTimeMs, long endTimeMs, boolean includeDeleted) {
        ThreadChecker.warnIfOnMainThread(TAG, "queryWorkoutsBetween");

        // Both bounds apply to startTimeMs, and results sort ascending by it. A null user matches
        // only workouts with userCloudId 0. When includeDeleted is true, null takes the place of
        // notDeletedFilter, so the deleted condition is dropped.
        return StdDatabaseManager.getDatabase().queryBetween(StdPeriodDao.class, new SortDefn(startTimeMsColumn, true),
                startTimeMsColumn, startTimeMs, endTimeMs, workoutFilter, userFilter(userCloudId),
                includeDeleted ? null : notDeletedFilter);
    }

    /**
     * Observe all non-deleted workouts with a workout num >= 0, ordered by most recent start time first.
     */
    @AnyThread @SuppressWarnings("unused")
    public static void observeWorkouts(@NonNull final ItemCallback listener) {
        // Results arrive through listener instead of a return value. The workoutId >= 0 filter
        // leaves out rows whose workout num is negative.
        StdDatabaseManager.getInstance().queryList(StdPeriodDao.class, TAG,
                listener, new SortDefn(startTimeMsColumn, false), workoutFilter, notDeletedFilter,
                new QueryFilter(workoutIdColumn, 0, QueryFilter.FilterOperator.ge));
    }

    /**
     * Observe all workouts between given start times, optionally including deleted ones.
     */
    @AnyThread
    public static void observeWorkoutsBetween(long startTimeMs,
                                              long endTimeMs,
                                              boolean includeDeleted,
                                              @NonNull final ItemCallback listener) {

        // Unlike observeUserWorkouts there is no user filter here and no negative-num exclusion,
        // and the sort is ascending by start time.
        StdDatabaseManager.getInstance().queryBetween(StdPeriodDao.class, TAG, listener,
                new SortDefn(startTimeMsColumn, true), startTimeMsColumn, startTimeMs, endTimeMs,
                workoutFilter, includeDeleted ? null : notDeletedFilter);
    }

    /**
     * Observe all non-deleted workouts of a user with a workout num >= 0.
     *
     * Ordered by start time, most recent first.
     */
    @AnyThread
    public static void observeUserWorkouts(@Nullable CloudId userCloudId, @NonNull final ItemCallback listener) {
        // userFilter turns a null user into 0, so passing null observes the workouts not assigned
        // to any user.
        StdDatabaseManager.getInstance().queryList(StdPeriodDao.class, TAG, listener, new SortDefn(startTimeMsColumn, false),
                workoutFilter,
                notDeletedFilter,
                userFilter(userCloudId),
                new QueryFilter(workoutIdColumn, 0, QueryFilter.FilterOperator.ge));
    }

    /**
     * Query historic workouts for a user with no associated participant.
     */
    @WorkerThread
    @NonNull
    public static List<StdPeriodDao> queryWorkoutsNoParticipant(@NonNull CloudId userCloudId,
                                                                boolean includeDeleted) {
        ThreadChecker.warnIfOnMainThread(TAG, "queryWorkoutsNoParticipants");

        // Only rows whose participantDbId is still 0 are returned.
        return StdDatabaseManager.getDatabase().query(StdPeriodDao.class, null, workoutFilter,
                userFilter(userCloudId),
                participantFilter,
                includeDeleted ? null : notDeletedFilter);
    }

    /**
     * Observe workouts of a device that have a summary cloud id which the ELEMNT does not have yet.
     */
    @AnyThread
    @SuppressWarnings("unused")
    public static void observeWorkoutsWithoutSummary(@NonNull String appToken, @NonNull final ItemCallback listener) {
        // A summaryCloudId of at least 1 selects workouts already synced; 0 means unsynced. The
        // flag filter keeps those whose elemntHasSummaryCloudId is still false. Deleted workouts
        // are not filtered out.
        StdDatabaseManager.getInstance().queryList(StdPeriodDao.class, TAG, listener, new SortDefn(startTimeMsColumn, false),
                workoutFilter,
                new QueryFilter(deviceIdColumn, appToken),
                new QueryFilter(summaryCloudIdColumn, 1, QueryFilter.FilterOperator.ge),
                new QueryFilter(elemntHasSummaryColumn, false));
    }


    /**
     * Observe the last workout (by id) for a given app token (deviceid).
     */
    @AnyThread @SuppressWarnings("unused")
    public static void observeWorkoutsByDevice(@NonNull String appToken,
                                               boolean includeDeleted,
                                               @NonNull final PeriodCallback listener) {

        // Sorting by row id ascending and taking the last row gives the most recently inserted
        // workout, not the one with the latest start time.
        StdDatabaseManager.getInstance().queryForLast(StdPeriodDao.class, TAG, listener, new SortDefn("id", true),
                workoutFilter,
                new QueryFilter(deviceIdColumn, appToken),
                includeDeleted ? null : notDeletedFilter);
    }

    /**
     * Query the workout num of the last workout (by id).
     */
    @WorkerThread
    public static @Nullable
    Integer queryLastWorkoutNum(@NonNull String appToken,
                                boolean includeDeleted) {
        ThreadChecker.warnIfOnMainThread(TAG, "queryLastWorkoutNum");

        // Uses the same row id ordering. initNextWorkoutNum passes includeDeleted true, so the
        // number of a deleted workout is still counted as used.
        StdPeriodDao lastWorkout = StdDatabaseManager.getDatabase().queryForLast(StdPeriodDao.class, new SortDefn("id", true),
                workoutFilter,
                new QueryFilter(deviceIdColumn, appToken),
                includeDeleted ? null : notDeletedFilter);

        // Null when the device has no matching workout. The counter initialisers map that case to
        // 1 or 0.
        if (lastWorkout != null)
            return lastWorkout.getWorkoutId().getWorkoutNum();
        else
            return null;
    }

    @AnyThread @SuppressWarnings("unused")
    public static long workoutCount() {
        // Holds the counter's lock so a concurrent reload cannot interleave. The first call runs a
        // count query on the calling thread.
        synchronized (workoutCount) {
            initWorkoutCount(false);
            return workoutCount.get();
        }
    }

    /**
     * Observe the most recent workout, optionally including deleted ones.
     */
    @AnyThread
    public static void observeMostRecentWorkout(@NonNull String appToken,
                                                boolean includeDeleted,
                                                @NonNull final PeriodCallback listener) {
        ThreadChecker.warnIfOnMainThread(TAG, "queryMostRecentWorkout");

        // Ordered by start time instead of row id, unlike observeWorkoutsByDevice, so a workout
        // inserted later but started earlier is not reported as most recent.
        StdDatabaseManager.getInstance().queryForLast(StdPeriodDao.class, TAG, listener, new SortDefn(startTimeMsColumn, true),
                workoutFilter,
                new QueryFilter(deviceIdColumn, appToken),
                includeDeleted ? null : notDeletedFilter);
    }

    /**
     * Query the {@link StdPeriodDao} for an outdoor workout launched today by the provided appToken
     * @return the most recent workout or null.
     */
    @WorkerThread
    public static @Nullable StdPeriodDao queryLatestOutdoorWorkout(@NonNull String appToken) {
        ThreadChecker.warnIfOnMainThread(TAG, "queryBackToStartWorkout");

        // Only workouts starting at or after the start of today, as given by TimeInstant, and up
        // to Long.MAX_VALUE are considered. Deleted workouts and other users' workouts are not
        // filtered out here.
        long startOfDay = TimeInstant.startOfToday().getEpochMillis();

        List<StdPeriodDao> workoutsToday = StdDatabaseManager.getDatabase().queryBetween(StdPeriodDao.class,
                new SortDefn(startTimeMsColumn, false), startTimeMsColumn, startOfDay, Long.MAX_VALUE, workoutFilter,
                new QueryFilter(deviceIdColumn, appToken));

        // The list is sorted newest start first, so the first outdoor match is the latest one.
        // Indoor workouts are skipped, and null is returned when none from today is outdoor.
        for (StdPeriodDao stdPeriodDao : workoutsToday) {
            // getCruxWorkoutType returns 0 when the type value is absent, and isOutdoor then
            // decides on that 0.
            int wtCode = stdPeriodDao.getCruxWorkoutType();
            if (CruxWorkoutType.isOutdoor(wtCode))
                return stdPeriodDao;
        }

        return null;
    }

    /**
     * Observe all workouts that have no user cloud id.
     */
    @AnyThread @SuppressWarnings("unused")
    public static void observeUnassignedWorkouts(@NonNull final ItemCallback listener) {
        // userCloudId 0 is the unassigned marker. No sort is applied, and deleted rows are
        // included.
        StdDatabaseManager.getInstance().queryList(StdPeriodDao.class, TAG, listener, null,
                workoutFilter,
                new QueryFilter(userCloudIdColumn, 0));
    }

    @WorkerThread
    public static @NonNull
    List<StdPeriodDao> queryDeletedWorkouts(@NonNull final String appToken) {
        ThreadChecker.warnIfOnMainThread(TAG, "queryDeletedWorkouts");

        // Only rows whose deleted column is exactly 1 are returned.
        return StdDatabaseManager.getDatabase().query(StdPeriodDao.class, null,
                workoutFilter,
                new QueryFilter(deviceIdColumn, appToken),
                deletedFilter);
    }

    @AnyThread
    @NonNull
    public static WorkoutTransferStateManager.UiSummaryState getWorkoutTransferInfo(@NonNull WorkoutId workoutId) {
        // Transfer state is not stored in this table. It is kept in WorkoutTransferStateManager,
        // keyed by WorkoutId.
        return WorkoutTransferStateManager.getInstance().getTransferSummary(workoutId);
    }

    //*********************************************************************************************
    // QUERY SESSION
    //*********************************************************************************************

    /**
     * Query all session {@link StdPeriodDao}s for the given workout.
     * @return empty if no sessions exist.
     */
    @WorkerThread
    public static @NonNull
    List<StdPeriodDao> querySessionsFor(@NonNull WorkoutId workoutId) {
        return querySessionsByWorkout(workoutId.getAppToken(), workoutId.getWorkoutNum());
    }

    /**
     * Query a specific session (by {@link WorkoutId} and session index)
     */
    @WorkerThread
    public static @Nullable
    StdPeriodDao querySession(@NonNull String appToken, int workoutId, int sessionIndex) {
        ThreadChecker.warnIfOnMainThread(TAG, "querySession");

        // Deleted sessions match too. commitPeriods uses this lookup to update an existing session
        // row instead of inserting a duplicate.
        return StdDatabaseManager.getDatabase().queryForFirst(StdPeriodDao.class, null,
                sessionFilter,
                new QueryFilter(deviceIdColumn, appToken),
                new QueryFilter(workoutIdColumn, workoutId),
                new QueryFilter(sessionIndexColumn, sessionIndex));
    }

    /**
     * Query all session {@link StdPeriodDao}s.
     * @return empty if no sessions exist.
     */
    @WorkerThread
    public static @NonNull List<StdPeriodDao> querySessions() {
        ThreadChecker.warnIfOnMainThread(TAG, "querySessions");

        // Returns the sessions of every device and workout, with no ordering given.
        return StdDatabaseManager.getDatabase().query(StdPeriodDao.class, null,
                sessionFilter);
    }

    /**
     * Observe all sessions
     */
    @AnyThread
    public static void observeSessions(@NonNull final StdDatabaseManager.ListCallback<StdPeriodDao> listCallback) {
        StdDatabaseManager.getInstance().queryList(StdPeriodDao.class, TAG,
                listCallback, null, sessionFilter);
    }

    /**
     * Query all session {@link StdPeriodDao}s for the given workout.
     *
     * @return empty if no sessions exist.
     */
    @WorkerThread
    public static @NonNull List<StdPeriodDao> querySessionsByWorkout(@NonNull String appToken, int workoutId) {
        ThreadChecker.warnIfOnMainThread(TAG, "querySessions");

        return StdDatabaseManager.getDatabase().query(StdPeriodDao.class, null,
                sessionFilter,
                new QueryFilter(deviceIdColumn, appToken),
                new QueryFilter(workoutIdColumn, workoutId));
    }

    /**
     * Save workout and all its sessions and laps.
     */
    @WorkerThread
    public static void commitPeriods(@NonNull Workout workout, long timeMs, @Nullable String intentTag) {

        // Upserts the workout row first, then each session, then each lap. Each is looked up by
        // its own keys, so an existing row is reused and keeps its row id. Stored periods that no
        // longer exist in the workout are left in the database.
        WorkoutId workoutId = workout.getStdWorkoutId();

        Log2.info(TAG, "commitStdPeriodDaos", workoutId);

        String appToken = workoutId.getAppToken();
        int activityId = workoutId.getWorkoutNum();

        StdPeriod stdWorkoutPeriod = workout.getWorkoutSegment();

        // Commit workout period
        StdPeriodDao stdWorkoutPeriodDao = queryWorkout(appToken, activityId);
        // copyFromPeriod overwrites the keys and replaces the values map. It keeps the stored
        // participant and user ids, the deleted flag and custom entries other than the workout's
        // name and ftp.
        if (stdWorkoutPeriodDao != null) {
            Log2.info(TAG, "commitStdPeriodDaos workout found", stdWorkoutPeriodDao);
            stdWorkoutPeriodDao.copyFromPeriod(stdWorkoutPeriod);
        } else {
            stdWorkoutPeriodDao = new StdPeriodDao();
            stdWorkoutPeriodDao.copyFromPeriod(stdWorkoutPeriod);
            Log2.info(TAG, "commitStdPeriodDaos creating new workout", stdWorkoutPeriodDao);
        }
        // Every row in this call is committed with the same timeMs, so they share one
        // lastUpdateTimeMs. The workout and each session commit send their own change broadcasts.
        stdWorkoutPeriodDao.commit(timeMs, intentTag);

        // Commit session periods
        int sessionCount = workout.getSessionCount();
        for (int sessionIndex = 0; sessionIndex < sessionCount; sessionIndex++) {
            StdPeriod stdSessionPeriod = workout.getSessionPeriod(sessionIndex);
            // Looks up the row by the period's own session index, not by the loop counter, so gaps
            // in numbering still map to the right row.
            StdPeriodDao stdSessionPeriodDao = querySession(appToken, activityId, stdSessionPeriod.getSessionIndex());
            if (stdSessionPeriodDao != null) {
                Log2.info(TAG, "commitStdPeriodDaos session found", stdSessionPeriodDao);
                stdSessionPeriodDao.copyFromPeriod(stdSessionPeriod);
            } else {
                stdSessionPeriodDao = new StdPeriodDao();
                stdSessionPeriodDao.copyFromPeriod(stdSessionPeriod);
                Log2.info(TAG, "commitStdPeriodDaos creating new session", stdSessionPeriodDao);
            }
            stdSessionPeriodDao.commit(timeMs, intentTag);
        }

        // Commit lap periods
        int lapCount = workout.getLapCount();
        for (int lapIndex = 0; lapIndex < lapCount; lapIndex++) {
            StdPeriod stdLapPeriod = workout.getLapPeriod(lapIndex);
            // Looks up the row by the period's own lap index, not by the loop position.
            StdPeriodDao stdLapPeriodDao = queryLap(appToken, activityId, stdLapPeriod.getLapIndex());
            if (stdLapPeriodDao != null) {
                Log2.info(TAG, "commitStdPeriodDaos lap found",stdLapPeriodDao);
                stdLapPeriodDao.copyFromPeriod(stdLapPeriod);
            } else  {
                stdLapPeriodDao = new StdPeriodDao();
                stdLapPeriodDao.copyFromPeriod(stdLapPeriod);
                Log2.info(TAG, "commitStdPeriodDaos creating new lap", stdLapPeriodDao);
            }
            stdLapPeriodDao.commit(timeMs, intentTag);
        }
    }

    /**
     * Save workout and all its sessions and laps using the current time as update time.
     */
    @WorkerThread
    public static void commitPeriods(@NonNull Workout workout, @Nullable String intentTag) {
        // Passing 0 makes commit stamp each row with the current wall clock time.
        commitPeriods(workout, 0, intentTag);
    }

    @WorkerThread
    public static @NonNull List<StdPeriodDao> queryUserWorkoutsUpdatedSince(@NonNull CloudId userCloudId, long timeMs) {
        // The comparison is strictly greater than timeMs, so a row saved exactly at timeMs is not
        // returned again. Results are sorted newest start first, and deleted workouts are
        // included.
        ThreadChecker.warnIfOnMainThread(TAG, "queryUserWorkouts");

        return StdDatabaseManager.getDatabase().query(StdPeriodDao.class, new SortDefn(startTimeMsColumn, false),
                workoutFilter,
                userFilter(userCloudId),
                new QueryFilter(lastUpdateTimeMsColumn, timeMs, QueryFilter.FilterOperator.gt));
    }

    @NonNull
    private static QueryFilter userFilter(@Nullable CloudId userCloudId) {
        // A null user becomes server id 0, the same value stored for workouts never assigned to a
        // user.
        int serverId = 0;

        if (userCloudId != null)
            serverId = userCloudId.getServerId();

        return new QueryFilter(userCloudIdColumn, serverId);
    }

    //*********************************************************************************************
    // QUERY LAP
    //*********************************************************************************************

    /**
     * Query the workout lap indexed by workoutId and lapIndex.
     */
    @WorkerThread
    public static @Nullable
    StdPeriodDao queryLap(@NonNull String appToken, int workoutId, int lapIndex) {
        ThreadChecker.warnIfOnMainThread(TAG, "queryLap");

        return StdDatabaseManager.getDatabase().queryForFirst(StdPeriodDao.class, null,
                lapFilter,
                new QueryFilter(deviceIdColumn, appToken),
                new QueryFilter(workoutIdColumn, workoutId),
                new QueryFilter(lapIndexColumn, lapIndex));
    }

    /**
     * Query all laps for the given WorkoutId.
     *
     * @return empty if no laps exist.
     */
    @WorkerThread
    public static @NonNull
    List<StdPeriodDao> queryLaps(@NonNull String appToken, int workoutId) {

        ThreadChecker.warnIfOnMainThread(TAG, "queryLaps");

        return StdDatabaseManager.getDatabase().query(StdPeriodDao.class, null,
                lapFilter,
                new QueryFilter(deviceIdColumn, appToken),
                new QueryFilter(workoutIdColumn, workoutId));
    }

    /**
     * Observe the workouts with the given app token and workout num, including deleted ones.
     */
    @AnyThread
    public static void observeWorkoutsOf(@NonNull String appToken, int workoutId, @NonNull final ItemCallback listener) {
        // Can deliver several rows if the same device and num were stored more than once. They are
        // sorted newest start first, and deleted rows are included.
        StdDatabaseManager.getInstance().queryList(StdPeriodDao.class, TAG, listener, new SortDefn(startTimeMsColumn, false),
                workoutFilter,
                new QueryFilter(deviceIdColumn, appToken),
                new QueryFilter(workoutIdColumn, workoutId));
    }


    /**
     * Observe the workout with the given workoutId, including deleted ones.
     */
    @AnyThread
    public static void observeWorkout(@NonNull WorkoutId workoutId,
                                      @NonNull final PeriodCallback listener) {

        // There is no deleted filter, so a deleted workout is delivered as well.
        StdDatabaseManager.getInstance().queryForFirst(StdPeriodDao.class, TAG, listener, null,
                workoutFilter,
                new QueryFilter(deviceIdColumn, workoutId.getAppToken()),
                new QueryFilter(workoutIdColumn, workoutId.getWorkoutNum()));
    }

    /**
     * Observe the workout with the given workoutId, optionally including deleted ones too.
     */
    @AnyThread @SuppressWarnings("unused")
    public static void observeWorkoutWithDeleted(@NonNull WorkoutId workoutId,
                                                 boolean includeDeleted,
                                                 @NonNull final PeriodCallback listener) {

        StdDatabaseManager.getInstance().queryForFirst(StdPeriodDao.class, TAG, listener, null,
                workoutFilter,
                new QueryFilter(deviceIdColumn, workoutId.getAppToken()),
                new QueryFilter(workoutIdColumn, workoutId.getWorkoutNum()),
                includeDeleted ? null : notDeletedFilter);
    }

    //*********************************************************************************************
    // WORKOUT
    //*********************************************************************************************

    /**
     * Query all workouts, including deleted ones.
     *
     * @return empty if no workouts exist.
     */
    @WorkerThread
    public static @NonNull
    List<StdPeriodDao> queryAllWorkouts() {
        ThreadChecker.warnIfOnMainThread(TAG, "queryWorkouts");

        // No device filter is applied, so workouts of every app token are returned.
        return StdDatabaseManager.getDatabase().query(StdPeriodDao.class, null, workoutFilter);
    }

    /**
     * Query all workouts optionally including deleted ones.
     *
     * @return empty if no workouts exist.
     */
    @WorkerThread
    public static @NonNull
    List<StdPeriodDao> queryWorkouts(@NonNull String appToken, boolean includeDeleted) {
        ThreadChecker.warnIfOnMainThread(TAG, "queryWorkouts");

        return StdDatabaseManager.getDatabase().query(StdPeriodDao.class, null,
                workoutFilter,
                new QueryFilter(deviceIdColumn, appToken),
                includeDeleted ? null : notDeletedFilter);
    }

    /**
     * Query the number of workouts optionally including deleted ones.
     */
    @WorkerThread
    public static long countWorkouts(@NonNull String appToken, boolean includeDeleted) {
        ThreadChecker.warnIfOnMainThread(TAG, "queryWorkoutCount");

        // Counts matching rows without loading them. initWorkoutCount calls this with
        // includeDeleted false.
        return StdDatabaseManager.getDatabase().count(StdPeriodDao.class,
                workoutFilter,
                new QueryFilter(deviceIdColumn, appToken),
                includeDeleted ? null : notDeletedFilter);
    }

    /**
     * Query a workout indexed by summaryCloudId (0 = not synced).
     */
    @WorkerThread
    public static @Nullable
    StdPeriodDao queryWorkoutByCloudId(int summaryCloudId) {
        ThreadChecker.warnIfOnMainThread(TAG, "queryWorkoutCloudId");

        // A summaryCloudId of 0 means not synced and would match every unsynced workout.
        // Non-positive ids are therefore rejected with a logged error and null.
        if (summaryCloudId <= 0) {
            Log2.error(TAG, "queryWorkoutCloudId invalid summaryCloudId", summaryCloudId);
            return null;
        }

        return StdDatabaseManager.getDatabase().queryForFirst(StdPeriodDao.class, null,
                workoutFilter,
                new QueryFilter(summaryCloudIdColumn, summaryCloudId));
    }

    /**
     * Query the given workout.
     * @return first workout period to have the given participant id or null
     */
    @WorkerThread
    public static @Nullable
    StdPeriodDao queryWorkoutWithParticipant(int participantId) {
        ThreadChecker.warnIfOnMainThread(TAG, "queryWorkoutWithParticipant");

        // A participantId of 0 matches any workout without a participant, and deleted workouts are
        // included.
        return StdDatabaseManager.getDatabase().queryForFirst(StdPeriodDao.class, null,
                workoutFilter,
                new QueryFilter(participantDbIdColumn, participantId));
    }

    @NonNull
    private static String summaryKey(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType) {
        // Builds the key into the values map from both codes; for example data code 12 with avg
        // code 3 gives "12:3". Rows already stored use this format, so changing it would make
        // their values unreadable.
        return dataType.getCode() + ":" + avgType.getCode();
    }

    //*********************************************************************************************
    // PERIOD
    //*********************************************************************************************

    /**
     * Return true if delete flag set.
     *
     * Does not trigger a refresh from the database.
     */
    public boolean isDeleted() {
        // Any positive flag counts as deleted, although this class only ever writes 0 or 1.
        return this.deletedFlag > 0;
    }

    /**
     * Mark this period as deleted.
     *
     * @param commit is the delete commited immediately
     */
    @WorkerThread
    public StdPeriodDao markDeleted(boolean commit, @Nullable String intentTag) {
        // A second delete only logs an error. The flag, the database and broadcasts are left
        // untouched.
        if (this.deletedFlag > 0) {
            Log2.error(periodKey(), "delete already deleted");
        } else {
            Log2.info(periodKey(), "delete", intentTag);

            this.deletedFlag = 1;

            // With commit false the change stays in memory until a later commit, but the
            // workout-deleted broadcast below is still sent.
            if (commit)
                commitNow(intentTag);

            // Only workout rows broadcast a delete; sessions and laps are marked without one.
            if (getPeriodType().isWorkout())
                ChangeReceiver.sendWorkoutDeleted(StdDatabaseManager.getDatabase().getContext(), getWorkoutId());
        }

        return this;
    }

    /**
     * Mark this period as not deleted.
     *
     * @param commit is the undelete commited immediately
     */
    @WorkerThread @SuppressWarnings("unused")
    public StdPeriodDao undelete(boolean commit, @Nullable String intentTag) {
        // Undelete sends no broadcast of its own. When the change is committed, commit sends the
        // usual changed broadcast for workout rows.
        if (this.deletedFlag == 0) {
            Log2.error(periodKey(), "undelete not deleted");
        } else {
            Log2.info(periodKey(), "undelete");

            this.deletedFlag = 0;

            if (commit) {
                Log2.info(periodKey(), "undelete commit");
                commitNow(intentTag);
            }
        }

        return this;
    }

    public long getLastUpdateTimeMs() {
        return lastUpdateTimeMs;
    }

    /**
     * Key used as log tag, built once from period type, workout num, session and lap index.
     */
    private @NonNull
    String periodKey() {
        // Built on first use and then cached, so later changes to type, workout num or indices,
        // for example through copyFromPeriod, do not appear in log tags. Workout 7, session 0 of a
        // session row gives the type text followed by ":7:0:-1".
        if (cachedKey == null)
            cachedKey = CruxPeriodType.toString(periodTypeCode) + ":" + workoutId + ":" + sessionIndex + ":" + lapIndex;

        return cachedKey;
    }

    /**
     * Update the Std values with the new values.
     */
    @NonNull @AnyThread
    public StdPeriodDao copyFromPeriod(@NonNull StdPeriod stdPeriod) {
        // Takes app token and workout num from the source's WorkoutId, so the row's keys always
        // follow the source period.
        WorkoutId workoutId = stdPeriod.getWorkoutId();
        CruxPeriodType periodType = stdPeriod.getPeriodType();

        // Update
        this.periodTypeCode = periodType.getCode();
        this.appToken = workoutId.getAppToken();
        this.workoutId = workoutId.getWorkoutNum();
        this.startTimeMs = stdPeriod.getStartTimeMs();
        this.sessionIndex = stdPeriod.getSessionIndex();
        this.lapIndex = stdPeriod.getLapIndex();

        // Update STD values
        values.clear();
        // The map is cleared first so that values missing from the source period do not survive.
        // Only pairs listed in DataTypeAvgPair.ALL_PAIRS with non-null values are copied, and
        // putValue sends the start time and summary cloud id pairs to their own fields.
        for (DataTypeAvgPair dataTypeAvgPair : DataTypeAvgPair.ALL_PAIRS) {
            Double val = stdPeriod.getValue(dataTypeAvgPair.dataType, dataTypeAvgPair.avgType);
            if (val != null)
                putValue(dataTypeAvgPair.dataType, dataTypeAvgPair.avgType, val);
        }

        // Workout type, ftp and name are copied only for workout periods. A null source name
        // removes the stored one through setCustom.
        if (periodType.isWorkout()) {
            setWorkoutType(stdPeriod.getCruxWorkoutType());
            setFtp(stdPeriod.getFtp());
            setName(stdPeriod.getName());
        }

        return this;
    }

    /**
     * Return a copy of this period, optionally with another period type, session index or workout num.
     */
    @NonNull
    public StdPeriodDao copy(@Nullable CruxPeriodType periodType,
                             @Nullable Integer sessionIndex,
                             @Nullable Integer workoutId) {
        // The values and custom maps are copied entry by entry into the new object's own maps, so
        // adding or removing keys on the copy leaves this object's maps unchanged.
        StdPeriodDao copy = new StdPeriodDao();
        copy.appToken = appToken;
        copy.customValues.putAll(customValues);
        copy.deletedFlag = deletedFlag;
        copy.lapIndex = lapIndex;
        copy.participantDbId = participantDbId;
        // Each nullable argument replaces its field only when non-null. For example, copy(SESSION,
        // 0, null) turns a workout into session 0 of the same workout num, keeping its values.
        copy.periodTypeCode = periodType != null ? periodType.getCode() : periodTypeCode;
        copy.sessionIndex = sessionIndex != null ? sessionIndex : this.sessionIndex;
        copy.startTimeMs = startTimeMs;
        copy.summaryCloudId = summaryCloudId;
        copy.lastUpdateTimeMs = lastUpdateTimeMs;
        copy.userCloudId = userCloudId;
        copy.values.putAll(values);
        copy.workoutId = workoutId != null ? workoutId : this.workoutId;
        copy.elemntHasSummaryCloudId = elemntHasSummaryCloudId;
        return copy;
    }

    //*********************************************************************************************
    // PERSIST
    //*********************************************************************************************


    @WorkerThread @NonNull
    public StdPeriodDao commitNow(@Nullable String intentTag) {
        // Passing 0 makes commit use the current wall clock time for lastUpdateTimeMs.
        return commit(0, intentTag);
    }

    @WorkerThread
    public void commitAsync() {
        StdDatabaseManager.getDatabase().refresh2(this);
    }

    @AnyThread
    public void commitAsync(final long msTime, @Nullable final String intentTag) {
        // Runs commit on the database manager's background queue, in a task named after periodKey.
        // The object itself is captured, so field changes made before the task runs are saved too.
        StdDatabaseManager.getInstance().enqueueTask(new StdManager.BackgroundTask<Void>(periodKey() + "-commitAsync") {
            @Override
            protected Void doInBackground() {
                commit(msTime, intentTag);
                return null;
            }
        });
    }

    @WorkerThread @NonNull
    public StdPeriodDao commit(long msTime, @Nullable String intentTag) {
        // Saving has to happen off the main thread, which this checks before any database work.
        ThreadChecker.assertNotOnMainThread();

        // The uptime stamp is used only for the duration log at the end.
        long timeMs = TimePeriod.upTimeMs();

        Log2.verbose(periodKey(), "commit", msTime, intentTag);

        StdDatabase stdDatabase = StdDatabaseManager.getDatabase();

        // A positive time from the caller wins; 0 or a negative value means the current wall clock
        // time.
        if (msTime > 0) {
            lastUpdateTimeMs = msTime;
        } else {
            lastUpdateTimeMs = TimeInstant.currentMillis();
        }

        // Inserts or updates the row. The int result drives the counter refresh and the broadcasts
        // below.
        int saveResult = stdDatabase.createOrUpdate2(this);

        // Broadcasts follow only a successful save, so listeners never hear of a change that did
        // not reach the database. Laps and other period types send nothing.
        if (SaveResult.isSuccess(saveResult)) {
            switch (getPeriodType()) {
                case WORKOUT:
                    // A result of 0 reloads both counters from the database: a new workout raises
                    // the count and becomes the last workout by row id.
                    if (saveResult == 0) {
                        // new row: the workout count changes too
                        initWorkoutCount(true);
                        initLastNonDeletedWorkoutNum(true);
                    } else if (saveResult == 1 && isDeleted()) {
                        // a deleted workout may change the last non-deleted workout num
                        initLastNonDeletedWorkoutNum(true);
                    }

                    // Sent after every successful workout save, new or updated. It carries the
                    // caller's intentTag so receivers can tell which caller caused the change.
                    ChangeReceiver.sendWorkoutChanged(stdDatabase.getContext(), getWorkoutId(), intentTag);
                    break;
                case SESSION:
                    ChangeReceiver.sendSessionChanged(stdDatabase.getContext(), getWorkoutId(), getSessionIndex());
                    break;
            }
        }

        timeMs = TimePeriod.msSince(timeMs);
        Log2.verbose(periodKey(), "commit took", timeMs, "ms");

        return this;
    }

    //*********************************************************************************************
    // GETTERS
    //*********************************************************************************************

    public boolean isElemntHasSummary() {
        return elemntHasSummaryCloudId;
    }

    /**
     * Setters like this change memory only; a commit is needed to store the value.
     */
    public void setElemntHasSummary(boolean elemntHasSummary) {
        this.elemntHasSummaryCloudId = elemntHasSummary;
    }

    public int getParticipantDbId() {
        return participantDbId;
    }

    public void setParticipantDbId(int participantDbId) {
        Log2.verbose(periodKey(), "setParticipantDbId", participantDbId);
        this.participantDbId = participantDbId;
    }

    @NonNull @SuppressWarnings("unused")
    public StdPeriodDao setAppToken(@NonNull String appToken) {
        Log2.info(periodKey(), "setAppToken", appToken);

        this.appToken = appToken;
        return this;
    }

    //*********************************************************************************************
    // INDEXED GETTERS
    //*********************************************************************************************

    /**
     * Return the summary key of the workout id.
     */
    @NonNull
    public String getWorkoutKey() {
        return getWorkoutId().toSummaryKey();
    }

    /**
     * Return the workoutId. This might be different from the cloud workout id which is stored
     * seperately in the summaryCloudId.
     */
    @Override
    public @NonNull WorkoutId getWorkoutId() {
        // A null token becomes an empty string, so the returned WorkoutId is never built with
        // null.
        return new WorkoutId(appToken != null ? appToken : "", workoutId);
    }

    @NonNull
    public TimeInstant getStartTime() {
        return TimeInstant.ofEpochMillis(startTimeMs);
    }

    /**
     * Return the start time in ms.
     *
     * STD DATATYPE : CruxDataType.TIME @ avgType FIRST
     */
    @Override
    public long getStartTimeMs() {
        return startTimeMs;
    }

    @NonNull @SuppressWarnings("unused")
    public StdPeriodDao setFtp(int ftp) {
        // Stored as a decimal string under "#ftp" in customValues, so copyFromPeriod clearing the
        // values map does not erase it.
        setCustomInt("#ftp", ftp);
        return this;
    }

    @Override
    public int getFtp() {
        // -1 when no ftp was set or the stored text does not parse as an integer.
        return getCustomInt("#ftp", -1);
    }

    /**
     * Return the session index for this period (0-based).
     *
     * To get the 1-based session number, call {@link #getSessionIndex()} + 1
     */
    @Override
    public int getSessionIndex() {
        return sessionIndex;
    }

    /**
     * STD DATATYPE : CruxDataType.WORKOUT_TYPE @ avgType LAST
     */
    @Override
    public int getCruxWorkoutType() {
        // Stored in the values map as a double and truncated to int. The -1 default marks absence,
        // which is logged and reported as 0.
        int cruxWorkoutType = (int) getValue(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, -1);
        if (cruxWorkoutType == -1) {
            Log2.error(periodKey(), "getCruxWorkoutType WORKOUT_TYPE not found", cruxWorkoutType);
            cruxWorkoutType = 0;
        }
        return cruxWorkoutType;
    }

    public void setWorkoutType(int cruxWorkoutType) {
        Log2.verbose(periodKey(), "setCruxWorkoutType", CruxWorkoutType.toString(cruxWorkoutType));
        // The int code is widened to double for the values map; getCruxWorkoutType casts it back.
        putValue(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST, cruxWorkoutType);
    }

    @NonNull @Override
    public CruxPeriodType getPeriodType() {
        // Unknown codes log an error and are treated as WORKOUT. periodKey is only called on this
        // error path.
        CruxPeriodType result = CruxPeriodType.fromCode(periodTypeCode);
        if (result == null) {
            Log2.error(periodKey(), "getCruxPeriodType bad periodTypeCode", periodTypeCode);
            result = CruxPeriodType.WORKOUT;
        }
        return result;
    }

    /**
     * Like {@link #getPeriodType()}, but reports an assertion when the period type code
     * is not recognised.
     *
     * @return workout if the code is not recognised
     */
    @NonNull
    public CruxPeriodType getPeriodTypeOrWorkout() {

        CruxPeriodType ret = CruxPeriodType.fromCode(periodTypeCode);

        if (ret != null)
            return ret;

        // Unlike getPeriodType this reports an assertion instead of logging through periodKey.
        // toString relies on it.
        Log2.reportAssertion(periodTypeCode);
        return CruxPeriodType.WORKOUT;
    }

    @NonNull
    public StdPeriodDao setName(@Nullable String name) {
        // Stored in customValues under "name". A null name removes the entry through setCustom.
        return setCustom("name", name);
    }

    public @Nullable @Override String getName() {
        return getCustom("name");
    }

    public @Nullable
    String getShareSiteWorkoutId(@NonNull ShareSite site) {
        // The key embeds the site code; site code 3, for example, gives "#ShareSiteWorkoutId-3#".
        return getCustom("#ShareSiteWorkoutId-" + site.getCode() + "#");
    }

    public boolean isSharedTo(@NonNull ShareSite site) {
        // True only when the stored value parses as exactly 1.
        return getCustomBool("#ShareSiteUploaded-" + site.getCode() + "#", false);
    }

    public @Nullable
    String getCustom(@NonNull String key) {
        return customValues.get(key);
    }

    @NonNull @SuppressWarnings("UnusedReturnValue")
    public StdPeriodDao setCustom(@NonNull String key, @Nullable String custom) {
        if (custom != null)
            customValues.put(key, custom);
        else
            removeCustom(key);
        return this;
    }

    public void removeCustom(String key) {
        customValues.remove(key);
    }

    public boolean getCustomBool(@NonNull String key, boolean def) {
        // The default is turned into 1 or 0 before the lookup. Any stored integer other than 1
        // reads as false, and text that does not parse falls back to def. For example, a stored
        // "2" gives false, and a missing key with def true gives true.
        int val = getCustomInt(key, def ? 1 : 0);
        return val == 1;
    }

    public int getCustomInt(String key, int def) {
        String custom = customValues.get(key);
        if (custom != null) {
            try {
                // Integer.parseInt rejects surrounding spaces and decimals such as "2.5"; those
                // inputs log an error and return def.
                return Integer.parseInt(custom);
            } catch (NumberFormatException e) {
                Log2.error(periodKey(), "getCustomInt NumberFormatException", key, custom, e);
            }
        }
        return def;
    }

    public @NonNull
    StdPeriodDao setCustomInt(@NonNull String key, int val) {
        customValues.put(key, "" + val);
        return this;
    }

    /**
     * Auto lap config is not stored.
     */
    @Override
    public @Nullable
    CruxAutoLapCfg getAutoLapCfg() {
        return null;
    }

    public void setTrackCfgNum(int trackCfgTypeNum, float num) {
        // Written with Java's default float text, so 2.5f is stored as "2.5"; getTrackCfgNum
        // parses it back.
        setCustom("#TrackCfgTypeNum-" + trackCfgTypeNum, "" + num);
    }

    public @Nullable
    Float getTrackCfgNum(int trackCfgTypeNum) {
        String custom = getCustom("#TrackCfgTypeNum-" + trackCfgTypeNum);
        // Null when the key is absent; otherwise the result of TypeConverter.parseFloat on the
        // stored text.
        if (custom != null)
            return TypeConverter.parseFloat(custom);
        return null;
    }

    public void setSummaryCloudId(int summaryCloudId) {
        Log2.verbose(periodKey(), "setSummaryCloudId", summaryCloudId);
        this.summaryCloudId = summaryCloudId;
    }

    public int getSummaryCloudId() {
        return this.summaryCloudId;
    }

    public void setUserCloudId(int userCloudId) {
        Log2.verbose(periodKey(), "setUserCloudId", userCloudId);

        this.userCloudId = userCloudId;
    }

    public int getUserCloudId() {
        return this.userCloudId;
    }

    public @Nullable
    WorkoutTransferStateManager.TransferState getTransferState(int trackCfgTypeNum) {
        // Transfer state is not a column. It lives in WorkoutTransferStateManager per workout id
        // and track config type number.
        return WorkoutTransferStateManager.getInstance().getTransferState(getWorkoutId(), trackCfgTypeNum);
    }

    public void setTransferState(@NonNull WorkoutTransferStateManager.TransferState transferState, int trackCfgTypeNum) {
        WorkoutTransferStateManager.getInstance().setTransferState(getWorkoutId(), transferState, trackCfgTypeNum);
    }

    public void broadcastPartComplete(boolean enabled, @NonNull String appToken, int workoutId) {
        // The appToken and workoutId arguments are passed on separately from this period's own
        // WorkoutId.
        WorkoutTransferStateManager.getInstance().broadcastPartComplete(getWorkoutId(), enabled, appToken, workoutId);
    }

    //*********************************************************************************************
    // TIMES
    //*********************************************************************************************

    /**
     * STD DATATYPE : CruxDataType.DURATION_TOTAL @ avgType ACCUM
     */
    @Override
    public long getDurationTotalMs() {
        // The cast truncates the stored double, and the result is 0 when the value is absent.
        // copyFromCloud scales cloud durations by 1000 before storing them, matching this scale.
        return (long) getValue(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM, 0);
    }

    /**
     * STD DATATYPE : CruxDataType.DURATION_ACTIVE @ avgType ACCUM
     */
    @Override
    public long getDurationActive() {
        return (long) getValue(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, 0);
    }

    /**
     * STD DATATYPE : CruxDataType.DURATION_PAUSED @ avgType ACCUM
     */
    @Override
    public long getDurationPaused() {
        return (long) getValue(CruxDataType.DURATION_PAUSED, CruxAvgType.ACCUM, 0);
    }

    //*********************************************************************************************
    // LAPS
    //*********************************************************************************************

    /**
     * Return the lap index for this period (0-based).
     *
     * To get the 1-based lap number, call {@link #getLapIndex()} + 1
     */
    @Override
    public int getLapIndex() {
        return lapIndex;
    }

    @Override
    public int getLengthIndex() {
        // Lengths are not stored, so this always returns 0 and logs an error.
        Log2.error(periodKey(), "getLengthIndex not supported");
        return 0;
    }

    //*********************************************************************************************
    // STDVALUES
    //*********************************************************************************************

    @Override
    public @Nullable
    Double getValue(@NonNull CruxDataType dataType) {
        // The single-argument form reads the LAST average.
        return getValue(dataType, CruxAvgType.LAST);
    }

    @Override
    public @Nullable
    Double getValue(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType) {
        // The start time is never stored in the values map; this pair reads the column instead.
        if (dataType == CruxDataType.TIME && avgType == CruxAvgType.FIRST) {
            // startTimeMs is promoted to a first time value
            return (double) startTimeMs;

        }

        // 0 means not synced and is reported as null, so an unsynced period looks as if it has no
        // cloud id value.
        if (dataType == CruxDataType.SUMMARY_CLOUD_ID && avgType == CruxAvgType.LAST) {
            // summaryCloudId is promoted to a last cloud id value
            return summaryCloudId == 0 ? null : (double) summaryCloudId;
        }

        String key = summaryKey(dataType, avgType);
        // Null when the key is absent.
        return values.get(key);
    }

    @Override
    public double getValue(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType, double defaultValue) {
        Double result = getValue(dataType, avgType);
        if (result != null)
            return result;
        else
            return defaultValue;
    }

    @Override
    public double getValue(@NonNull CruxDataType dataType, double defaultValue) {
        return getValue(dataType, CruxAvgType.LAST, defaultValue);
    }

    @NonNull
    public StdPeriodDao putValue(@NonNull CruxDataType dataType, @NonNull CruxAvgType avgType, double value) {
        // Handles the same two special pairs as getValue. Start time is truncated to long and
        // summary cloud id to int, so 1500.9 stored as TIME at FIRST becomes startTimeMs 1500.
        if (dataType == CruxDataType.TIME && avgType == CruxAvgType.FIRST) {
            // STD DATATYPE TIME @ FIRST go straight into startTimeMs
            startTimeMs = (long) value;

        } else if (dataType == CruxDataType.SUMMARY_CLOUD_ID && avgType == CruxAvgType.LAST) {
            // STD DATATYPE SUMMARY_CLOUD_ID @ LAST go straight into summaryCloudId
            summaryCloudId = (int) value;

        } else {
            String key = summaryKey(dataType, avgType);
            values.put(key, value);
        }
        
        return this;
    }

    //*********************************************************************************************
    // STDVALUFACTORY
    //*********************************************************************************************

    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        CruxDataType dataType = defn.getCruxDataType();
        CruxAvgType avgType = defn.getCruxAvgType();

        // Without an average type no key can be built, so the value is reported as not sourced.
        if (avgType == null) {
            Log2.error(periodKey(), "getValue required defn");
            return DataResults.createNotSourced(defn);
        }

        Double value = getValue(dataType, avgType);

        // Missing values, including a summary cloud id of 0, become not sourced instead of zero.
        if (value == null)
            return DataResults.createNotSourced(defn);

        // The freshness time is the current time, not lastUpdateTimeMs.
        return DataResults.createFresh(defn, TimeInstant.currentMillis(), value);
    }

    //*********************************************************************************************
    // STD CLOUD
    //*********************************************************************************************

    /**
     * Copy the workout summary values from a cloud summary.
     */
    public void copyFromCloud(@NonNull CloudSummary cloudSummary, int participantId) {
        // Ids, start time and deleted flag are overwritten unconditionally, and userCloudId comes
        // from getOwnerVersion. Nothing here is saved; the caller has to commit.
        summaryCloudId = cloudSummary.getId();
        userCloudId = cloudSummary.getOwnerVersion();
        participantDbId = participantId;

        startTimeMs = cloudSummary.getStartedAt();
        deletedFlag = cloudSummary.isDeleted() ? 1 : 0;

        // The name is set only when the summary has one, so an existing name survives a summary
        // without it.
        String jsonName = cloudSummary.optString("name");
        if (jsonName != null)
            setName(jsonName);

        // Values missing from the cloud summary are left unchanged
        Integer wtCode = cloudSummary.optInteger("workout_type_id");
        // Each metric is stored under the data and average type of its CruxDefn. A defn without an
        // average type drops the value silently.
        if (wtCode != null) {
            CruxDefn defn = CruxDefnType.WORKOUT_TYPE.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, wtCode);
        }

        Double ascentAccum = cloudSummary.optDouble("ascent_accum");
        if (ascentAccum != null) {
            CruxDefn defn = CruxDefnType.ASCENT.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, ascentAccum);
        }

        // The value is divided by 60 before storage, so a cadence_avg of 90 is stored as 1.5.
        Double jsonValue = cloudSummary.optDouble("cadence_avg");
        if (jsonValue != null) {
            CruxDefn defn = CruxDefnType.CADENCE_AVG.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, jsonValue / 60.0);
        }

        jsonValue = cloudSummary.optDouble("calories_accum");
        if (jsonValue != null) {
            CruxDefn defn = CruxDefnType.CALORIES.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, jsonValue);
        }

        jsonValue = cloudSummary.optDouble("distance_accum");
        if (jsonValue != null) {
            CruxDefn defn = CruxDefnType.DISTANCE.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, jsonValue);
        }

        // The value is multiplied by 1000, so 3600 becomes 3600000, the scale that
        // getDurationActive returns.
        jsonValue = cloudSummary.optDouble("duration_active_accum");
        if (jsonValue != null) {
            CruxDefn defn = CruxDefnType.DURATION_ACTIVE.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, jsonValue * 1000);
        }

        // Scaled by 1000 like the active duration, for getDurationPaused.
        jsonValue = cloudSummary.optDouble("duration_paused_accum");
        if (jsonValue != null) {
            CruxDefn defn = CruxDefnType.DURATION_PAUSED.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, jsonValue * 1000);
        }

        // Scaled by 1000 like the other durations; 7200 is stored as 7200000 for
        // getDurationTotalMs.
        jsonValue = cloudSummary.optDouble("duration_total_accum");
        if (jsonValue != null) {
            CruxDefn defn = CruxDefnType.DURATION_TOTAL.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, jsonValue * 1000);
        }

        // The value is divided by 60 like cadence, so 120 is stored as 2.0.
        jsonValue = cloudSummary.optDouble("heart_rate_avg");
        if (jsonValue != null) {
            CruxDefn defn = CruxDefnType.HEARTRATE_AVG.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, jsonValue / 60.0);
        }

        jsonValue = cloudSummary.optDouble("power_avg");
        if (jsonValue != null) {
            CruxDefn defn = CruxDefnType.POWER_AVG.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, jsonValue);
        }

        jsonValue = cloudSummary.optDouble("power_bike_np_last");
        if (jsonValue != null) {
            CruxDefn defn = CruxDefnType.POWER_BIKE_NP.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, jsonValue);
        }

        jsonValue = cloudSummary.optDouble("power_bike_tss_last");
        if (jsonValue != null) {
            CruxDefn defn = CruxDefnType.POWER_BIKE_TSS.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, jsonValue);
        }

        jsonValue = cloudSummary.optDouble("speed_avg");
        if (jsonValue != null) {
            CruxDefn defn = CruxDefnType.SPEED_AVG.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, jsonValue);
        }

        // work_accum is stored unchanged under the MECHANICAL_WORK_BIKE definition.
        jsonValue = cloudSummary.optDouble("work_accum");
        if (jsonValue != null) {
            CruxDefn defn = CruxDefnType.MECHANICAL_WORK_BIKE.getCruxDefn();
            CruxAvgType avgType = defn.getCruxAvgType();
            if (avgType != null)
                putValue(defn.getCruxDataType(), avgType, jsonValue);
        }
    }

    //*********************************************************************************************
    // TOSTRING
    //*********************************************************************************************

    @Override
    @NonNull
    public String toString() {
        // Uses getPeriodTypeOrWorkout, so an unknown code prints as a workout after an assertion
        // report.
        CruxPeriodType currentPeriodType = getPeriodTypeOrWorkout();
        switch (currentPeriodType) {
            case WORKOUT:
                return "StdPeriodDao WO [id=" + id + " " + appToken + ":" + workoutId + " summaryClId=" + summaryCloudId + " partDbId=" + participantDbId + " userClID=" + userCloudId + " " + startTimeMs + "]";
            case SESSION:
                return "StdPeriodDao SES [id=" + id + " " + appToken + ":" + workoutId + " ses=" + sessionIndex + "]";
            case LAP:
                return "StdPeriodDao LAP [id=" + id + " " + appToken + ":" + workoutId + " ses=" + sessionIndex + " lap=" + lapIndex + "]";
            // These period types are never created by this class; they report an assertion and
            // print a placeholder.
            case TOTAL:
            case LENGTH:
            case DAY:
                Log2.reportAssertion(currentPeriodType);
                return "StdPeriodDao UNEXPECTED []";
            default:
                Log2.reportAssertion(currentPeriodType);
                return "StdPeriodDao UNKNOWN []";
        }
    }

    /**
     * Sends and receives this class's change broadcasts. The private static senders put the
     * WorkoutId into each intent under one extra key, and subclasses override the on* hooks, which
     * do nothing by default.
     */
    public static class ChangeReceiver extends BroadcastSender {

        /**
         * All three actions share this prefix, and configureFilter registers every one of them.
         */
        private static final String ACTION_PREFIX = "StdPeriodDao.";
        private static final String ACTION_WORKOUT_CHANGED = ACTION_PREFIX + "WORKOUT_CHANGED";
        private static final String ACTION_SESSION_CHANGED = ACTION_PREFIX + "SESSION_CHANGED";
        private static final String ACTION_WORKOUT_DELETED = ACTION_PREFIX + "WORKOUT_DELETED";

        private static final String KEY_WORKOUT_ID = "stdWorkoutId";
        private static final String KEY_INTENT_TAG = "intentTag";
        private static final String KEY_SESSION_INDEX = "sessionIndex";

        /**
         * A null intentTag is still put as an extra and reaches onWorkoutChanged as null.
         */
        private static void sendWorkoutChanged(@NonNull Context context, @NonNull WorkoutId workoutId, @Nullable String intentTag) {
            Intent intent = new Intent(ACTION_WORKOUT_CHANGED);
            workoutId.putInIntent(intent, KEY_WORKOUT_ID);
            intent.putExtra(KEY_INTENT_TAG, intentTag);
            sendIntent(context, intent);
        }

        private static void sendSessionChanged(@NonNull Context context,
                                               @NonNull WorkoutId workoutId,
                                               int sessionIndex) {
            Intent intent = new Intent(ACTION_SESSION_CHANGED);
            workoutId.putInIntent(intent, KEY_WORKOUT_ID);
            intent.putExtra(KEY_SESSION_INDEX, sessionIndex);
            sendIntent(context, intent);
        }

        private static void sendWorkoutDeleted(@NonNull Context context, @NonNull WorkoutId workoutId) {
            Intent intent = new Intent(ACTION_WORKOUT_DELETED);
            workoutId.putInIntent(intent, KEY_WORKOUT_ID);
            sendIntent(context, intent);
        }

        /**
         * Subclasses override only the hooks they need; the dispatch in onIntentReceived is final.
         */
        @MainThread
        protected void onWorkoutChanged(@NonNull WorkoutId workoutId, @Nullable String intentTag) {
            // DO NOTHING
        }

        @MainThread
        protected void onSessionChanged(@NonNull WorkoutId workoutId, int sessionIndex) {
            // DO NOTHING
        }

        @MainThread
        protected void onWorkoutDeleted(@NonNull WorkoutId workoutId) {
            // DO NOTHING
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Intents without a readable WorkoutId are dropped with an error before any hook runs.
            WorkoutId stdWorkoutId = WorkoutId.fromIntent(intent, KEY_WORKOUT_ID);
            if (stdWorkoutId == null) {
                Log2.error(TAG, "onReceive invalid stdWorkoutId");
                return;
            }

            switch (action) {
                case ACTION_WORKOUT_CHANGED:
                    onWorkoutChanged(stdWorkoutId, intent.getStringExtra(KEY_INTENT_TAG));
                    break;
                case ACTION_SESSION_CHANGED:
                    // The hook receives -1 when the session index extra is missing.
                    onSessionChanged(stdWorkoutId, intent.getIntExtra(KEY_SESSION_INDEX, -1));
                    break;
                case ACTION_WORKOUT_DELETED:
                    onWorkoutDeleted(stdWorkoutId);
                    break;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_WORKOUT_CHANGED);
            filter.addAction(ACTION_SESSION_CHANGED);
            filter.addAction(ACTION_WORKOUT_DELETED);
        }
    }

    /**
     * Callback for async queries returning a list of periods.
     */
    public static class ItemCallback extends StdDatabaseManager.ListCallback<StdPeriodDao> {
    }

    /**
     * Callback for async queries returning a single period.
     */
    public static class PeriodCallback extends StdDatabaseManager.SingleCallback<StdPeriodDao> {
    }

    //*********************************************************************************************
    // UTILITY METHODS
    //*********************************************************************************************

    @AnyThread
    public static int nextWorkoutNum() {
        // Loads the counter if needed, then returns the current num and increments it, so each
        // call in this process hands out a new num. A last stored workout of 41 gives 42, then 43
        // on the next call.
        synchronized (nextWorkoutNum) {
            initNextWorkoutNum(false);
            return nextWorkoutNum.getAndIncrement();
        }
    }

    @AnyThread
    public static void initNextWorkoutNum(boolean force) {
        long timeMs = TimePeriod.upTimeMs();

        synchronized (nextWorkoutNum) {
            // force reloads even when a value is present; -1 means the counter was never loaded.
            if (force || nextWorkoutNum.get() == -1) {
                // The register and deregister calls bracket the query so its elapsed time is
                // recorded.
                TimedAsyncTask.registerTask("StdPeriodDao-checkInitLastWorkoutNum");

                // Deleted workouts are included, so a deleted workout's number is not handed out
                // again. Only the current device's token is queried.
                Integer lastWorkoutNum = queryLastWorkoutNum(StdDeviceIdManager.getInstance().getAppToken(), true);
                // A device with no workouts yet starts numbering at 1.
                if (lastWorkoutNum != null)
                    nextWorkoutNum.set(lastWorkoutNum + 1);
                else
                    nextWorkoutNum.set(1);

                timeMs = TimePeriod.msSince(timeMs);
                Log2.verbose(TAG, "checkInitNextWorkoutNum", nextWorkoutNum.get(), "took", timeMs, "ms");
                TimedAsyncTask.deregisterTaskWithElapsedTimes("StdPeriodDao-checkInitLastWorkoutNum", timeMs, timeMs);
            }
        }
    }

    @AnyThread
    public static void initLastNonDeletedWorkoutNum(boolean force) {
        long timeMs = TimePeriod.upTimeMs();

        synchronized (lastNonDeletedWorkoutNum) {
            if (force || lastNonDeletedWorkoutNum.get() == -1) {
                TimedAsyncTask.registerTask("StdPeriodDao-checkInitLastNonDeletedWorkoutNum");

                // Deleted workouts are excluded; 0 is stored when none remain.
                Integer ret = queryLastWorkoutNum(StdDeviceIdManager.getInstance().getAppToken(), false);
                if (ret != null) {
                    lastNonDeletedWorkoutNum.set(ret);
                } else {
                    lastNonDeletedWorkoutNum.set(0);
                }

                timeMs = TimePeriod.msSince(timeMs);
                Log2.verbose(TAG, "checkInitLastNonDeletedWorkoutNum", lastNonDeletedWorkoutNum.get(), "took", timeMs, "ms");
                TimedAsyncTask.deregisterTaskWithElapsedTimes("StdPeriodDao-checkInitLastNonDeletedWorkoutNum", timeMs, timeMs);
            }
        }
    }

    @AnyThread
    public static int lastNonDeletedWorkoutNum() {
        // initLastNonDeletedWorkoutNum takes the same lock again. Java monitors are reentrant, so
        // this does not block.
        synchronized (lastNonDeletedWorkoutNum) {
            initLastNonDeletedWorkoutNum(false);
            return lastNonDeletedWorkoutNum.get();
        }
    }


    @AnyThread
    public static void initWorkoutCount(boolean force) {
        long timeMs = TimePeriod.upTimeMs();

        synchronized (workoutCount) {
            if (force || workoutCount.get() == -1) {
                TimedAsyncTask.registerTask("StdPeriodDao-checkInitWorkoutCount");
                // Counts only the non-deleted workouts of the current device token.
                long ret = countWorkouts(StdDeviceIdManager.getInstance().getAppToken(), false);
                workoutCount.set(ret);

                timeMs = TimePeriod.msSince(timeMs);
                Log2.verbose(TAG, "checkInitWorkoutCount", workoutCount.get(), "took", timeMs, "ms");
                TimedAsyncTask.deregisterTaskWithElapsedTimes("StdPeriodDao-checkInitWorkoutCount", timeMs, timeMs);
            }
        }
    }

    /**
     * Return true if the workout's FIT file exists and its transfer is complete.
     */
    @AnyThread
    public static boolean hasStoredFiles(@NonNull File fitFileDir,
                                         @NonNull StdPeriodDao stdWorkoutPeriodDao) {

        boolean fitFileExists = false;

        // The file on disk must also exist as a regular file, so a record pointing at a missing
        // file counts as not stored.
        FitFile fitFile = FitFile.queryFirstFor(fitFileDir, stdWorkoutPeriodDao);
        if (fitFile != null) {
            // Flag fit file as existing if the actual file exists.
            fitFileExists = fitFile.getFile().isFile();
        }

        // Both conditions are needed: a complete transfer without a file, or a file whose transfer
        // is incomplete, returns false.
        boolean isComplete = WorkoutTransferStateManager.getInstance().isTransferComplete(stdWorkoutPeriodDao.getWorkoutId());
        return fitFileExists && isComplete;
    }
}
