/*
 * Manages one StdDatabase as a process-wide singleton and runs its queries as tasks on the
 * StdManager background queue. Each query method first hands its raw result to a callback's onLoad
 * inside the task, then hands it to onResult from onPostExecute. While started, the manager also
 * keeps a broadcast receiver attached that clears or recreates tables, edits or orphans workouts,
 * seeds random POIs and routes, and exports rows to CSV files. The instance comes from init, or
 * lazily from StdApp in getInstance; shutdown closes the database and drops the instance.
 */
package app.config2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.cloud.CloudParticipantDao;
import app.cloud.CloudPoi;
import app.cloud.CloudWorkoutDao;
import app.cloud.RouteDao;
import app.config2.StdDatabase.QueryFilter;
import app.config2.StdDatabase.SortDefn;
import app.fit.session.DataTypeAvgPair;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.json.FileUtils;
import app.log.CsvWriter;
import app.log.Log2;
import app.receiver.SimpleReceiver;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;
import segments.StdSegmentDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Every query method reads the same db field, and the receiver's maintenance actions go to the
 * same database.
 */
public class StdDatabaseManager extends StdManager {

    // fields
    @NonNull
    private static final String TAG = "StdDatabaseManager";

    /**
     * Set by init or lazily by getInstance, and cleared by shutdown after its database is closed;
     * all three methods synchronize on the class.
     */
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static StdDatabaseManager instance;

    /**
     * Given at construction; every query method and receiver action uses it, and shutdown closes
     * it.
     */
    @NonNull
    private final StdDatabase db;

    /**
     * Attached in onStart3 and detached in onStop, so these actions run only while the manager is
     * started. onIntentReceived only sees an action that configureFilter registers.
     */
    @NonNull
    private final SimpleReceiver receiver = new SimpleReceiver() {

        // Each action string is this prefix plus a suffix, so an intent must carry the full
        // prefixed name to match the filter.
        static final String PREFIX = "com.ralrevio.support.database.StdDatabaseManager.";

        // Takes the target table from the tableName extra; only two names are accepted.
        static final String CLEAR_TABLE = PREFIX + "CLEAR_TABLE";

        // These two actions mark every workout deleted or restore every workout.
        static final String WO_DELETE_ALL = PREFIX + "WO_DELETE_ALL";
        static final String WO_UNDELETE_ALL = PREFIX + "WO_UNDELETE_ALL";

        // The export actions write CSV files, and the create actions insert a record at a random
        // position around a fixed point.
        static final String WO_EXPORT = PREFIX + "WO_EXPORT";
        static final String POI_CREATE_BNE = PREFIX + "POI_CREATE_BNE";
        static final String POI_EDIT_NAME = PREFIX + "POI_EDIT_NAME";
        static final String POI_EXPORT = PREFIX + "POI_EXPORT";

        static final String ROUTE_CREATE_BNE = PREFIX + "ROUTE_CREATE_BNE";
        static final String ROUTE_EXPORT = PREFIX + "ROUTE_EXPORT";

        // ORPHAN_WORKOUTS cuts the cloud links of every workout, and WO_SET_CDT_VALUE writes one
        // value into one period.
        static final String ORPHAN_WORKOUTS = PREFIX + "ORPHAN_WORKOUTS";
        static final String WO_SET_CDT_VALUE = PREFIX + "WO_SET_CDT_VALUE";

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            // All eleven constants are registered. An action constant left out here would never
            // reach onIntentReceived.
            intentFilter.addAction(CLEAR_TABLE);
            intentFilter.addAction(ORPHAN_WORKOUTS);
            intentFilter.addAction(POI_CREATE_BNE);
            intentFilter.addAction(POI_EDIT_NAME);
            intentFilter.addAction(POI_EXPORT);
            intentFilter.addAction(ROUTE_CREATE_BNE);
            intentFilter.addAction(ROUTE_EXPORT);
            intentFilter.addAction(WO_DELETE_ALL);
            intentFilter.addAction(WO_EXPORT);
            intentFilter.addAction(WO_SET_CDT_VALUE);
            intentFilter.addAction(WO_UNDELETE_ALL);
        }

        // Several branches call database methods such as clearTable, recreateTable and
        // queryAllWorkouts directly in this handler rather than through enqueueTask, and the
        // WrongThread suppression allows that.
        @SuppressLint("WrongThread")
        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent i) {
            Log2.w(TAG, "onReceive", action);

            // The filter only admits the listed actions, so every admitted action matches a case.
            switch (action) {
                case CLEAR_TABLE: {
                    String tableName = i.getStringExtra("tableName");
                    // A missing tableName logs an error and leaves every table untouched.
                    if (tableName == null) {
                        Log2.e(TAG, "onReceive no args");
                        return;
                    }
                    // The match is exact, so "CloudRouteDao" clears the RouteDao table, while
                    // "RouteDao" falls to the default branch and is only logged.
                    switch (tableName) {
                        case "CloudRouteDao":
                            db.clearTable(RouteDao.class);
                            break;
                        case "StdPeriodDao":
                            db.clearTable(StdPeriodDao.class);
                            break;
                        default:
                            Log2.eArg(TAG, "onReceive invalid tableName", tableName);
                            break;
                    }

                    break;
                }
                case WO_EXPORT: {
                    // The extra defaults to false, so only workout-level rows are exported unless
                    // the sender passes true.
                    boolean includeSessions = i.getBooleanExtra("includeSessions", false);

                    dumpStdPeriodDaos(includeSessions);

                    break;
                }
                case POI_CREATE_BNE: {
                    String name = i.getStringExtra("name");
                    if (name == null) {
                        Log2.e(TAG, "onReceive bad args");
                        return;
                    }

                    // A fresh Random is used on each call, so repeated creates land at different
                    // positions.
                    Random r = new Random();

                    double latDeg = -27.4698;
                    double lonDeg = 153.0251;

                    // nextDouble returns a value in [0, 1), so each coordinate moves by an offset
                    // in [-0.5, 0.5) degrees. For example, a draw of 0.8 adds 0.3 to the latitude.
                    latDeg += (r.nextDouble() * 1.0) - 0.5;
                    lonDeg += (r.nextDouble() * 1.0) - 0.5;

                    // The POI is built with id 0 and a null address and then passed to
                    // commitAsync.
                    CloudPoi cloudPoi = new CloudPoi(0, name, null, latDeg, lonDeg);
                    cloudPoi.commitAsync(-1, "ADB");

                    break;
                }
                case POI_EDIT_NAME: {
                    // -1 marks a missing dbId extra, so a record whose id really is -1 cannot be
                    // renamed through this action.
                    final int dbId = i.getIntExtra("dbId", -1);
                    final String name = i.getStringExtra("name");

                    if ((dbId == -1) || (name == null)) {
                        Log2.e(TAG, "onReceive bad args");
                        return;
                    }

                    // The lookup result arrives in a callback. The rename and commit happen there,
                    // after this case has already left the switch.
                    CloudPoi.queryById(dbId, new CloudPoi.PoiUpdateCallback() {
                        @Override
                        public void onLoad(@Nullable CloudPoi cloudPoiDao) {
                            // An unknown id logs an error with the id and writes nothing.
                            if (cloudPoiDao == null) {
                                Log2.eArg(TAG, "onReceive no cloudPoiDao", dbId);
                                return;
                            }

                            cloudPoiDao.setName(name);
                            cloudPoiDao.commit(-1, "ADB");
                        }
                    });

                    break;
                }
                // The export runs through dumpCloudPoiDaos, which writes its file only once its
                // query delivers.
                case POI_EXPORT: {
                    dumpCloudPoiDaos();
                    break;
                }
                case ROUTE_CREATE_BNE: {
                    String name = i.getStringExtra("name");
                    if (name == null) {
                        Log2.e(TAG, "onReceive bad args");
                        return;
                    }

                    Random r = new Random();

                    double latDeg = -27.4698;
                    double lonDeg = 153.0251;

                    latDeg += (r.nextDouble() * 1.0) - 0.5;
                    lonDeg += (r.nextDouble() * 1.0) - 0.5;

                    // The token is the decimal text of Math.abs of a random int. For example, a
                    // draw of -42 gives "42".
                    String routeToken = "" + Math.abs(r.nextInt());

                    // The same id object names both the new database row and the file looked up
                    // below.
                    CruxRouteId id = new CruxRouteId(10, routeToken);
                    RouteDao dao = new RouteDao(id);
                    dao.setName(name);
                    dao.setStartLocation(latDeg, lonDeg);
                    dao.commitAsync(-1, "ADB");

                    File file = FileManager.getInstance().getTimestampedRouteFile(id);
                    // The placeholder text is written only when a path comes back and no file
                    // exists there yet, so an existing route file is never overwritten.
                    if ((file != null) && !file.isFile()) {
                        FileUtils.writeStringAsync(file, "This is a test file", null);
                    }

                    break;
                }
                case ROUTE_EXPORT: {
                    dumpCloudRouteDaos();
                    break;
                }
                case WO_DELETE_ALL: {
                    // The loop runs inside the handler, and each workout is marked with the
                    // manager tag followed by "-ADB-TEST".
                    for (StdPeriodDao workout : StdPeriodDao.queryAllWorkouts()) {
                        workout.markDeleted(true, StdDatabaseManager.this.getLogTag() + "-ADB-TEST");
                    }
                    break;
                }
                case WO_UNDELETE_ALL: {
                    for (StdPeriodDao workout : StdPeriodDao.queryAllWorkouts()) {
                        workout.undelete(true, StdDatabaseManager.this.getLogTag() + "-ADB-TEST");
                    }
                    break;
                }
                case ORPHAN_WORKOUTS: {
                    List<StdPeriodDao> workouts = StdPeriodDao.queryAllWorkouts();

                    // Zeroing the user cloud id, the participant id and the summary cloud id
                    // detaches each workout from its cloud records. The two cloud tables are then
                    // recreated.
                    for (StdPeriodDao workout : workouts) {
                        workout.setUserCloudId(0);
                        workout.setParticipantDbId(0);
                        workout.setSummaryCloudId(0);
                        workout.commitAsync(0, "ADB-TEST");
                    }

                    // The count logged here is the number of workouts that had a commit queued,
                    // not a confirmed write count.
                    Log2.d(TAG, "onReceive", workouts.size(), "StdPeriodDao workouts orphaned");

                    db.recreateTable(CloudWorkoutDao.class);
                    db.recreateTable(CloudParticipantDao.class);

                    break;
                }
                case WO_SET_CDT_VALUE: {
                    String workoutId = i.getStringExtra("workoutId");
                    // Missing extras fall back to defaults: periodTypeCode 7, value 0 and 0 for
                    // the other codes. The fromCode methods map the codes to enum values.
                    CruxPeriodType periodType = CruxPeriodType.fromCode(i.getIntExtra("periodTypeCode", 7));
                    int periodIndex = i.getIntExtra("periodIndexCode", 0);
                    CruxDataType dataType = CruxDataType.fromCode(i.getIntExtra("cruxDataType", 0));
                    CruxAvgType avgType = CruxAvgType.fromCode(i.getIntExtra("avgTypeCode", 0));
                    int value = i.getIntExtra("value", 0);

                    // The other extras are decoded first, but the handler stops here if workoutId
                    // is missing.
                    if (workoutId == null) {
                        Log2.e(TAG, "onReceive no workoutId");
                        return;
                    }

                    // The token must parse into a WorkoutId; otherwise the handler logs the token
                    // and stops.
                    final WorkoutId wid = WorkoutId.fromCloudSummaryToken(workoutId);
                    if (wid == null) {
                        Log2.eArg(TAG, "onReceive invalid workoutId", workoutId);
                        return;
                    }

                    // Every query branch uses these three filters: period type, the app token as
                    // deviceId, and the workout number.
                    QueryFilter periodFilter = new QueryFilter("periodTypeCode", periodType.getCode());
                    QueryFilter deviceId = new QueryFilter("deviceId", wid.getAppToken());
                    QueryFilter workoutId2 = new QueryFilter("workoutId", wid.getWorkoutNum());

                    // The value is written and committed with commitNow inside onLoad, which
                    // SingleCallback marks as worker-thread. A period that is not found only logs
                    // its identifying arguments.
                    final StdPeriodDao.PeriodCallback callback = new StdPeriodDao.PeriodCallback() {
                        @Override
                        public void onLoad(@Nullable StdPeriodDao stdPeriodDao) {
                            if (stdPeriodDao == null) {
                                Log2.eArgs(TAG, ">> StdPeriodDao onPreComplete no stdPeriodDao" + wid + periodType, periodIndex, dataType, avgType);
                                return;
                            }

                            stdPeriodDao.putValue(dataType, avgType, value);
                            stdPeriodDao.commitNow(StdDatabaseManager.this.getLogTag() + "-ADB-TEST");
                        }
                    };

                    // WORKOUT, TOTAL, LENGTH and DAY query with the three base filters only.
                    // SESSION adds sessionIndex and LAP adds lapIndex, both taken from
                    // periodIndexCode; for example, SESSION with code 2 matches sessionIndex = 2.
                    // Any other type issues no query, so nothing is written.
                    switch (periodType) {
                        default:
                            break;
                        case WORKOUT:
                        case TOTAL:
                        case LENGTH:
                        case DAY:
                            StdDatabaseManager.getInstance().queryForFirst(StdPeriodDao.class, TAG, callback, null, periodFilter, deviceId, workoutId2);
                            break;
                        case SESSION:
                            QueryFilter sessionIndex = new QueryFilter("sessionIndex", periodIndex);
                            StdDatabaseManager.getInstance().queryForFirst(StdPeriodDao.class, TAG, callback, null, periodFilter, deviceId, workoutId2, sessionIndex);
                            break;
                        case LAP:
                            QueryFilter lapIndex = new QueryFilter("lapIndex", periodIndex);
                            StdDatabaseManager.getInstance().queryForFirst(StdPeriodDao.class, TAG, callback, null, periodFilter, deviceId, workoutId2, lapIndex);
                            break;
                    }

                    break;
                }
            }
        }

        // Writes every workout to a fixed path, each followed directly by its sessions when
        // includeSessions is true. The builder must declare the header names before build, because
        // writePeriodToCsv fills cells by those names.
        void dumpStdPeriodDaos(boolean includeSessions) {
            Log2.v(TAG, "dumpStdPeriodDaosToCsv includeSessions=" + includeSessions);
            List<StdPeriodDao> workouts = StdPeriodDao.queryAllWorkouts();

            File file = new File("/sdcard/StdPeriodDaoDump.csv");
            CsvWriter.Builder builder = new CsvWriter.Builder(file, false);
            builder.addValue("type");
            builder.addValue("dbId");
            builder.addValue("sessionIndex");
            builder.addValue("appToken");
            builder.addValue("workoutNum");
            builder.addValue("workoutName");
            builder.addValue("startTimeMs");
            builder.addValue("startTime");
            builder.addValue("activeDurationMs");
            builder.addValue("pausedDurationMs");
            builder.addValue("totalDurationMs");
            builder.addValue("deleted");
            builder.addValue("userCloudId");
            builder.addValue("summaryCloudId");
            builder.addValue("elemntHasSummaryCloudId");
            builder.addValue("TransferState.LOCAL");
            builder.addValue("TransferState.ELEMNT");
            builder.addValue("TransferState.TICKRX");
            builder.addValue("TransferState.CLOUD");
            // Each DataTypeAvgPair gets one column named by pairKey, and writePeriodToCsv uses the
            // same key to fill it.
            for (DataTypeAvgPair pair : DataTypeAvgPair.ALL_PAIRS) {
                builder.addValue(pairKey(pair));
            }

            // csv stays null until build succeeds, so finally only closes a writer that exists. An
            // IOException stops the export and is logged, and rows already flushed stay in the
            // file.
            CsvWriter csv = null;
            try {
                csv = builder.build();
                Log2.iArgs(TAG, "dumpStdPeriodDaosToCsv", workouts.size(), "workouts");
                for (StdPeriodDao workout : workouts) {
                    writePeriodToCsv(csv, workout);
                    if (includeSessions) {
                        // Sessions are looked up by the workout's WorkoutId, so each session row
                        // follows its parent workout row.
                        List<StdPeriodDao> sessions = StdPeriodDao.querySessionsFor(workout.getWorkoutId());
                        for (StdPeriodDao session : sessions) {
                            writePeriodToCsv(csv, session);
                        }
                    }
                }
            } catch (IOException e) {
                Log2.eArg(TAG, "dumpStdPeriodDaosToCsv IOException", e);
                e.printStackTrace();
            } finally {
                if (csv != null) {
                    csv.close();
                }
            }
        }

        @NonNull
        String pairKey(@NonNull DataTypeAvgPair pair) {
            // The column name is dataType and avgType joined by a colon; for example, parts
            // printing as "A" and "B" give "A:B".
            return ("" + pair.dataType) + ':' + pair.avgType;
        }

        // Fills one row by column name and flushes it. The type comes from getPeriodTypeOrWorkout.
        private void writePeriodToCsv(@NonNull CsvWriter csv, @NonNull StdPeriodDao period) {
            Log2.iArg(TAG, "writePeriodToCsv", period);

            final WorkoutId workoutId = period.getWorkoutId();
            CruxPeriodType type = period.getPeriodTypeOrWorkout();

            csv.setValue("type", type);
            csv.setValue("dbId", period.getId());
            // Only SESSION rows set sessionIndex, so other rows leave that cell as the writer's
            // unset value.
            if (type == CruxPeriodType.SESSION) {
                csv.setValue("sessionIndex", period.getSessionIndex());
            }
            csv.setValue("appToken", workoutId.getAppToken());
            csv.setValue("workoutNum", workoutId.getWorkoutNum());
            csv.setValue("workoutName", period.getName());
            csv.setValue("startTimeMs", period.getStartTimeMs());
            csv.setValue("startTime", period.getStartTime());
            csv.setValue("activeDurationMs", period.getDurationActive());
            csv.setValue("pausedDurationMs", period.getDurationPaused());
            csv.setValue("totalDurationMs", period.getDurationTotalMs());
            csv.setValue("deleted", period.isDeleted());
            csv.setValue("userCloudId", period.getUserCloudId());
            csv.setValue("summaryCloudId", period.getSummaryCloudId());
            csv.setValue("elemntHasSummaryCloudId", period.isElemntHasSummary());
            // transfer states are looked up by transfer method code
            csv.setValue("TransferState.LOCAL", period.getTransferState(3));
            csv.setValue("TransferState.ELEMNT", period.getTransferState(0));
            csv.setValue("TransferState.TICKRX", period.getTransferState(1));
            csv.setValue("TransferState.CLOUD", period.getTransferState(2));
            for (DataTypeAvgPair pair : DataTypeAvgPair.ALL_PAIRS) {
                Object value = period.getValue(pair.dataType, pair.avgType);
                // A missing value is written as an empty string rather than null.
                csv.setValue(pairKey(pair), (value == null) ? "" : value);
            }
            // Flushing after each row emits it before the next period is read.
            csv.flush();
        }

        void dumpCloudPoiDaos() {
            // The query with 0 supplies the list, and the whole CSV is built inside its callback.
            // The file is therefore written when the results arrive, not when this method returns.
            CloudPoi.queryUpdatedAfter(0, new CloudPoi.PoiQuery() {
                @Override
                public void onLoad(@NonNull List<CloudPoi> daos) {
                    File file = new File("/sdcard/CloudPoiDao.csv");
                    CsvWriter.Builder builder = new CsvWriter.Builder(file, false);
                    builder.addValue("dbId");
                    builder.addValue("name");
                    builder.addValue("address");
                    builder.addValue("latDeg");
                    builder.addValue("lonDeg");
                    builder.addValue("geoHash");
                    builder.addValue("updateTimeMs");
                    builder.addValue("token");

                    CsvWriter csv = null;
                    try {
                        csv = builder.build();
                        Log2.iArgs(TAG, "dumpCloudPoiDaosToCsv", daos.size(), "daos");
                        for (CloudPoi d : daos) {
                            Log2.iArg(TAG, "dumpCloudPoiDaosToCsv", d);
                            csv.setValue("dbId", d.getId());
                            csv.setValue("name", d.getName());
                            csv.setValue("address", d.getAddress());
                            csv.setValue("latDeg", d.getLatDeg());
                            csv.setValue("lonDeg", d.getLonDeg());
                            csv.setValue("geoHash", d.getGeoHash());
                            csv.setValue("updateTimeMs", d.getUpdateTimeMs());
                            csv.setValue("token", d.getToken());
                            // Each POI row is flushed on its own, in the same way as
                            // writePeriodToCsv.
                            csv.flush();
                        }
                    } catch (IOException e) {
                        Log2.eArg(TAG, "dumpCloudPoiDaosToCsv IOException", e);
                        e.printStackTrace();
                    } finally {
                        if (csv != null) {
                            csv.close();
                        }
                    }
                }
            });
        }

        void dumpCloudRouteDaos() {
            // Routes come from requestByUser with 0, and the file is again written inside the
            // callback.
            RouteDao.requestByUser(0, new RouteDao.RouteCallback() {
                @Override
                public void onLoad(@NonNull List<RouteDao> daos) {
                    File file = new File("/sdcard/CloudRouteDao.csv");
                    CsvWriter.Builder builder = new CsvWriter.Builder(file, false);
                    builder.addValue("dbId");
                    builder.addValue("userCloudId");
                    builder.addValue("routeCloudId");
                    builder.addValue("routeToken");
                    builder.addValue("providerId");
                    builder.addValue("providerType");
                    builder.addValue("name");
                    builder.addValue("ascentM");
                    builder.addValue("distanceM");
                    builder.addValue("updateTimeMs");
                    builder.addValue("startLocation");
                    builder.addValue("workoutType");
                    builder.addValue("hasElevations");
                    builder.addValue("isDeleted");
                    builder.addValue("isStarred");
                    builder.addValue("polyline");

                    CsvWriter csv = null;
                    try {
                        csv = builder.build();
                        Log2.iArgs(TAG, "dumpCloudRouteDaosToCsv", daos.size(), "daos");
                        for (RouteDao d : daos) {
                            Log2.iArg(TAG, "dumpCloudRouteDaosToCsv", d);
                            // Cells are set by column name, so the order here can differ from the
                            // header order without moving data.
                            csv.setValue("dbId", d.getId());
                            csv.setValue("userCloudId", d.getUserCloudId());
                            csv.setValue("routeCloudId", d.getObjectCloudId());
                            csv.setValue("ascentM", d.getAscentM());
                            csv.setValue("distanceM", d.getDistanceM());
                            csv.setValue("name", d.getName());
                            csv.setValue("polyline", d.getPolyline());
                            csv.setValue("providerId", d.getProviderId());
                            csv.setValue("providerType", d.getProviderType());
                            csv.setValue("updateTimeMs", d.getProviderUpdateTimeMs());
                            csv.setValue("routeToken", d.getRouteToken());
                            // Latitude and longitude share one cell, separated by a space.
                            csv.setValue("startLocation", d.getStartLatDeg() + " " + d.getStartLonDeg());
                            csv.setValue("workoutType", d.getWorkoutType());
                            csv.setValue("hasElevations", d.hasElevations());
                            csv.setValue("isDeleted", d.isDeleted());
                            csv.setValue("isStarred", d.isStarred());
                            csv.flush();
                        }
                    } catch (IOException e) {
                        Log2.eArg(TAG, "dumpCloudRouteDaosToCsv IOException", e);
                        e.printStackTrace();
                    } finally {
                        if (csv != null) {
                            csv.close();
                        }
                    }
                }
            });
        }
    };

    /**
     * Only stores the database. init calls this when StdApp holds no manager.
     */
    public StdDatabaseManager(@NonNull Context context, @NonNull StdDatabase db) {
        super(context);
        this.db = db;
    }

    @NonNull
    public static StdDatabase getDatabase() {
        // Goes through getInstance, so this may trigger the lazy StdApp lookup.
        return getInstance().db;
    }

    public synchronized static void shutdown() {
        // Does nothing when no instance is set. Otherwise it closes the database before dropping
        // the reference.
        if (instance != null) {
            instance.db.close();
            instance = null;
        }
    }

    @NonNull
    public synchronized static StdDatabaseManager getInstance() {
        // The first call after init returns the stored instance. Without init, the manager is
        // fetched from StdApp.getManager and kept.
        if (instance == null) {
            instance = StdApp.getManager(StdDatabaseManager.class);
        }
        return instance;
    }

    @AnyThread
    private void initCounts() {
        // Counts RouteDao and StdSegmentDao rows on the queue and throws the results away;
        // onStart3 calls this on every start.
        enqueueTask(new BackgroundTask<Void>(TAG + "-initCounts") {
            @Nullable
            @Override
            protected Void doInBackground() {
                db.getCount(RouteDao.class);
                db.getCount(StdSegmentDao.class);
                return null;
            }
        });
    }

    public synchronized static void init(@NonNull Context context, @NonNull StdDatabase db) {
        // Once an instance is set, later calls are ignored, including one with a different
        // database. A manager StdApp already holds is reused before a new one is built.
        if (instance == null) {
            instance = StdApp.getManagerOrNull(StdDatabaseManager.class);
            if (instance == null) {
                instance = new StdDatabaseManager(context, db);
            }
        }
    }

    // StdManager

    @Override
    public void onStartup() {
        // The three StdPeriodDao initialisers run in this order within one queued task.
        enqueueTask(new BackgroundTask<Void>(getLogTag() + "-onAllStarted") {
            @Nullable
            @Override
            protected Void doInBackground() {
                StdPeriodDao.initNextWorkoutNum(false);
                StdPeriodDao.initLastNonDeletedWorkoutNum(false);
                StdPeriodDao.initWorkoutCount(false);
                return null;
            }
        });
    }

    @CallSuper
    @Override
    protected void onStart3() {
        Log2.i(TAG, "onStart");

        // The receiver is attached to the application context returned by getAppContext.
        Context context = getAppContext();

        receiver.attach(context);

        initCounts();
    }

    @CallSuper
    @Override
    protected void onStop() {
        Log2.i(TAG, "onStop");

        // Detaching here stops the actions that onStart3 enabled.
        receiver.detach();
    }

    // API

    public static class ListCallback<T> {
        /**
         * Both hooks default to no-ops. The list methods call onLoad inside doInBackground and
         * onResult from onPostExecute, and onResult never receives null.
         */
        @WorkerThread
        public void onLoad(@NonNull List<T> list) {
        }

        @MainThread
        public void onResult(@NonNull List<T> list) {
        }
    }

    public static class SingleCallback<T> {
        /**
         * Both hooks may receive null when no row matches. queryForLast never calls onLoad.
         */
        @WorkerThread
        public void onLoad(@Nullable T baseEntity) {
        }

        @MainThread
        public void onResult(@Nullable T baseEntity) {
        }
    }

    @Override
    public void enqueueTask(@NonNull BackgroundTask<?> task) {
        // Only delegates to the StdManager queue, which the receiver, the startup work and every
        // query method schedule through.
        super.enqueueTask(task);
    }

    @Override
    public void enqueueTaskDelayed(@NonNull BackgroundTask<?> task, int delayMs) {
        super.enqueueTaskDelayed(task, delayMs);
    }

    @AnyThread
    public int countRecords(@NonNull Class<? extends BaseEntity> recordClz) {
        // Runs on the calling thread, not on the queue.
        return db.getCount(recordClz);
    }

    @AnyThread
    public <T extends BaseEntity> void queryList(@NonNull final Class<T> recordClz, @NonNull final String logTag, @NonNull final ListCallback<T> callback, @Nullable final SortDefn sortDefn, @NonNull final QueryFilter... qfs) {
        // The task name joins TAG, "-query-" and logTag; for example, logTag "Foo" gives
        // "StdDatabaseManager-query-Foo".
        enqueueTask(new BackgroundTask<List<T>>(TAG + "-query-" + logTag) {
            @Override
            protected List<T> doInBackground() {
                List<T> ret = db.query(recordClz, sortDefn, qfs);
                callback.onLoad(ret);
                return ret;
            }

            @Override
            protected void onPostExecute(@Nullable List<T> list) {
                // A null result is replaced by a new empty list, so onResult always gets a list,
                // while onLoad may have seen the raw null.
                if (list != null) {
                    callback.onResult(list);
                } else {
                    callback.onResult(new ArrayList<T>());
                }
            }
        });
    }

    @AnyThread
    public <T extends BaseEntity> void queryBetween(@NonNull final Class<T> recordClz, @NonNull final String logTag, @NonNull final ListCallback<T> callback, @Nullable final SortDefn sortDefn, @NonNull final String betweenColName, @NonNull final Object rangeStart, @NonNull final Object rangeEnd, @NonNull final QueryFilter... qfs) {
        // Same flow as queryList, with the db call also given a column name and a range; the
        // range's inclusivity is decided by db.queryBetween.
        enqueueTask(new BackgroundTask<List<T>>(TAG + "-queryBetween-" + logTag) {
            @Override
            protected List<T> doInBackground() {
                List<T> ret = db.queryBetween(recordClz, sortDefn, betweenColName, rangeStart, rangeEnd, qfs);
                callback.onLoad(ret);
                return ret;
            }

            @Override
            protected void onPostExecute(@Nullable List<T> list) {
                if (list != null) {
                    callback.onResult(list);
                } else {
                    callback.onResult(new ArrayList<T>());
                }
            }
        });
    }

    @AnyThread
    public <T extends BaseEntity> void queryById(@NonNull final Class<T> recordClz, @NonNull final String logTag, final int dbId, @NonNull final SingleCallback<T> callback) {
        // onLoad gets the row or null inside the task, and onResult then gets the same object.
        enqueueTask(new BackgroundTask<T>(TAG + "-queryDbId-" + logTag) {
            @Override
            protected T doInBackground() {
                T ret = db.queryById(recordClz, dbId);
                callback.onLoad(ret);
                return ret;
            }

            @Override
            protected void onPostExecute(@Nullable T obj) {
                callback.onResult(obj);
            }
        });
    }

    @AnyThread
    public <T extends BaseEntity> void queryForFirst(@NonNull final Class<T> recordClz, @NonNull final String logTag, @NonNull final SingleCallback<T> callback, @Nullable final SortDefn sortDefn, @NonNull final QueryFilter... qfs) {
        // The WO_SET_CDT_VALUE action calls this with a null sort and does its work in onLoad.
        enqueueTask(new BackgroundTask<T>(TAG + "-queryForFirst-" + logTag) {
            @Override
            protected T doInBackground() {
                T ret = db.queryForFirst(recordClz, sortDefn, qfs);
                callback.onLoad(ret);
                return ret;
            }

            @Override
            protected void onPostExecute(@Nullable T obj) {
                callback.onResult(obj);
            }
        });
    }

    @AnyThread
    public <T extends BaseEntity> void queryForLast(@NonNull final Class<T> recordClz, @NonNull final String logTag, @NonNull final SingleCallback<T> callback, @NonNull final SortDefn sortDefn, @NonNull final QueryFilter... qfs) {
        // sortDefn is required here. Only onResult is called, so work placed in onLoad never runs
        // for this query.
        enqueueTask(new BackgroundTask<T>(TAG + "-queryForLast-" + logTag) {
            @Override
            protected T doInBackground() {
                return db.queryForLast(recordClz, sortDefn, qfs);
            }

            @Override
            protected void onPostExecute(@Nullable T obj) {
                callback.onResult(obj);
            }
        });
    }

    // STD MANAGER

    @Override
    @NonNull
    protected String getLogTag() {
        // onStartup and the receiver's log tags use this tag.
        return TAG;
    }

}
