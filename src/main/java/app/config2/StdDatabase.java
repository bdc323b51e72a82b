/*
 * Adds generic query, count and save helpers for `BaseEntity` tables on top of an ORMLite SQLite
 * helper. Each public method first checks the static access switch and returns an empty list,
 * null, 0, false or FAILED when access is off. `SQLException`s are caught, passed to
 * `trackSqlException`, and turned into the same empty results. Query methods build a
 * `QueryBuilder` from an optional `SortDefn` and `QueryFilter` varargs, which `applyFilters` joins
 * with AND. A per-class row-count cache is filled lazily by `getCount` and adjusted by
 * `createOrUpdate2`, `delete2`, `clearTable` and `recreateTable`, always while holding its lock.
 * Subclasses supply the entity classes and log tag, and the protected upgrade helpers add columns
 * to `StdPeriodDao`.
 */
package app.config2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.cloud.CloudParticipantDao;
import app.cloud.CloudWorkoutDao;
import app.env.ThreadChecker;
import app.fit.session.StdPeriodDao;
import app.log.Log2;
import app.units.TimePeriod;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstracts some of the configuration of an object database using ORMLite
 */
public abstract class StdDatabase extends OrmLiteSqliteOpenHelper {

    @NonNull
    private static final String TAG = "StdDatabase";

    /**
     * Flag for temporarily limiting expensive logging.
     */
    private static boolean s_enableLogging = true;

    /**
     * This flag is static, so it governs every subclass instance at once. When it is false, every
     * query, modify, create and upgrade method here returns at once without touching SQLite.
     */
    private static boolean s_enableDatabaseAccess = true;

    /**
     * Optimization.
     */
    @NonNull
    private final ClassCounts m_counts = new ClassCounts();

    /**
     * Kept so that subclasses and callers can reach the context the helper was opened with,
     * through `getContext`.
     */
    @NonNull
    private final Context m_context;

    public StdDatabase(@NonNull Context context, @NonNull String databaseName, @Nullable SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        m_context = context;
    }

    public static void setDatabaseAccessEnabled(boolean enableDatabaseAccess) {
        Log2.info(TAG, "enableDatabaseAccess", enableDatabaseAccess);
        s_enableDatabaseAccess = enableDatabaseAccess;
    }

    public static void setLoggingEnabled(boolean enableLogging) {
        Log2.info(TAG, "enableLogging", enableLogging);
        s_enableLogging = enableLogging;
    }

    @WorkerThread
    private <T extends BaseEntity> void incrementCount(@NonNull Class<? extends BaseEntity> entityClass) {
        synchronized (m_counts) {
            Integer count = m_counts.counts.get(entityClass);
            if (count == null) {
                // Wasn't looking after a sync with the DB
                m_counts.counts.put(entityClass, count(entityClass));
            } else {
                m_counts.counts.put(entityClass, count + 1);
            }
        }
    }

    /**
     * Null entries are skipped, and they do not use up the `first` slot, so `and()` only ever sits
     * between two real clauses. For example, (a, null, b) becomes "a AND b". Every non-null filter
     * adds exactly one comparison of `column` against `value`.
     */
    private static <T extends BaseEntity> void applyFilters(@NonNull Where<T, Integer> where, @NonNull QueryFilter... filters) throws SQLException {
        boolean first = true;
        for (QueryFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            // ORMLite's `Where` needs an explicit `and()` between successive clauses. Leaving it
            // out would leave unjoined conditions in the statement.
            if (!first) {
                where.and();
            }
            first = false;
            switch (filter.operator) {
                case ge:
                    where.ge(filter.column, filter.value);
                    break;
                case gt:
                    where.gt(filter.column, filter.value);
                    break;
                case like:
                    where.like(filter.column, filter.value);
                    break;
                case le:
                    where.le(filter.column, filter.value);
                    break;
                case eq:
                    where.eq(filter.column, filter.value);
                    break;
            }
        }
    }

    // QUERY HELPERS
    //
    /////////////////////////////////////////////////////////////////////
    @NonNull
    @WorkerThread
    public <T extends BaseEntity> List<T> query(@NonNull Class<T> entityClass, @Nullable SortDefn defn, @NonNull QueryFilter... filters) {
        if (!s_enableDatabaseAccess) {
            return new ArrayList<>();
        }
        try {
            Dao<T, Integer> dao = getDao(entityClass);
            QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
            if (defn != null) {
                queryBuilder.orderBy(defn.column, defn.ascending);
            }
            // Without filters, no WHERE clause is built and every row of the table is returned,
            // sorted if `defn` is given.
            if (filters.length > 0) {
                Where<T, Integer> where = queryBuilder.where();
                applyFilters(where, filters);
            }
            List<T> results = queryBuilder.query();
            if (s_enableLogging) {
                Log2.verbose(getLogTag(), "query", entityClass.getSimpleName(), QueryFilter.joinFilters(filters), "returned " + results.size() + " results");
            }
            return results;
        } catch (SQLException e) {
            trackSqlException("query", e);
        }
        // Reached only after an `SQLException`, so the caller cannot tell a failure from an empty
        // table.
        return new ArrayList<>();
    }

    /**
     * @return all the records from a table
     */
    @NonNull
    public <T extends BaseEntity> List<T> queryAll(Class<T> entityClass) {
        if (!s_enableDatabaseAccess) {
            return new ArrayList<>();
        }
        try {
            Dao<T, Integer> dao = getDao(entityClass);
            return dao.queryForAll();
        } catch (SQLException e) {
            trackSqlException("queryAll", e);
            return new ArrayList<>();
        }
    }

    @NonNull
    public <T extends BaseEntity> List<T> queryAllSorted(@NonNull Class<T> entityClass, @NonNull SortDefn defn) {
        if (!s_enableDatabaseAccess) {
            return new ArrayList<>();
        }
        try {
            Dao<T, Integer> dao = getDao(entityClass);
            QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.orderBy(defn.column, defn.ascending);
            return queryBuilder.query();
        } catch (SQLException e) {
            trackSqlException("queryAll", e);
            return new ArrayList<>();
        }
    }

    @NonNull
    @WorkerThread
    public <T extends BaseEntity> List<T> queryBetween(@NonNull Class<T> entityClass, @Nullable SortDefn defn,
                                                       @NonNull String column, @NonNull Object low, @NonNull Object high, @NonNull QueryFilter... filters) {
        if (!s_enableDatabaseAccess) {
            return new ArrayList<>();
        }
        try {
            Dao<T, Integer> dao = getDao(entityClass);
            QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
            if (defn != null) {
                queryBuilder.orderBy(defn.column, defn.ascending);
            }
            // The range test always comes first. Extra filters are appended after one `and()`,
            // because `applyFilters` adds no leading `and()` of its own. For example,
            // between(time, 100, 200) plus eq(user, 5) gives "time BETWEEN 100 AND 200 AND user =
            // 5". SQL BETWEEN includes both bounds.
            Where<T, Integer> where = queryBuilder.where();
            where.between(column, low, high);
            if (filters.length > 0) {
                where.and();
                applyFilters(where, filters);
            }

            List<T> results = queryBuilder.query();
            if (s_enableLogging) {
                Log2.verbose(getLogTag(), "queryBetween", entityClass.getSimpleName(), column, "returned " + results.size() + " results");
            }
            return results;
        } catch (SQLException e) {
            trackSqlException("queryBetween", e);
        }
        return new ArrayList<>();
    }

    /**
     * @return the number of matching records
     */
    @WorkerThread
    public <T extends BaseEntity> int count(@NonNull Class<T> entityClass, @NonNull QueryFilter... filters) {
        if (!s_enableDatabaseAccess) {
            return 0;
        }
        int total;
        try {
            Dao<T, Integer> dao = getDao(entityClass);
            // Filtered counts go through a `QueryBuilder` COUNT. An unfiltered count asks the DAO
            // for the whole table. Both return long and are narrowed to int.
            if (filters.length > 0) {
                QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
                Where<T, Integer> where = queryBuilder.where();
                applyFilters(where, filters);
                total = (int) queryBuilder.countOf();
            } else {
                total = (int) dao.countOf();
            }
            if (s_enableLogging) {
                Log2.verbose(getLogTag(), "queryCount", entityClass.getSimpleName(), QueryFilter.joinFilters(filters), "returned", total);
            }
        } catch (SQLException e) {
            trackSqlException("queryCount", e);
            total = 0;
        }
        return total;
    }

    /**
     * @return the matching record
     */
    @Nullable
    public <T extends BaseEntity> T queryById(Class<T> entityClass, int dbId) {
        if (!s_enableDatabaseAccess) {
            return null;
        }
        try {
            Dao<T, Integer> dao = getDao(entityClass);
            return dao.queryForId(dbId);
        } catch (SQLException e) {
            trackSqlException("queryDbId", e);
        }
        return null;
    }

    @Nullable
    @WorkerThread
    public <T extends BaseEntity> T queryForFirst(@NonNull Class<T> entityClass, @Nullable SortDefn defn, @NonNull QueryFilter... filters) {
        if (!s_enableDatabaseAccess) {
            return null;
        }
        // Only logs a warning when called on the main thread. The query still runs.
        ThreadChecker.warnIfOnMainThread(getLogTag(), "queryForFirst");
        try {
            Dao<T, Integer> dao = getDao(entityClass);
            QueryBuilder<T, Integer> queryBuilder = dao.queryBuilder();
            if (defn != null) {
                queryBuilder.orderBy(defn.column, defn.ascending);
            }
            if (filters.length > 0) {
                Where<T, Integer> where = queryBuilder.where();
                applyFilters(where, filters);
            }
            // Returns null when no row matches.
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            trackSqlException("queryForFirst", e);
        }
        return null;
    }

    @Nullable
    @WorkerThread
    public <T extends BaseEntity> T queryForLast(@NonNull Class<T> entityClass, @NonNull SortDefn defn, @NonNull QueryFilter... filters) {
        if (!s_enableDatabaseAccess) {
            return null;
        }
        ThreadChecker.warnIfOnMainThread(getLogTag(), "queryForLast");
        // Flipping the sort direction makes the first row of the reversed order the last row of
        // the requested one. For example, `SortDefn("time", true)` becomes descending, so the row
        // with the largest time is returned.
        return queryForFirst(entityClass, new SortDefn(defn.column, !defn.ascending), filters);
    }

    @Nullable
    public <T extends BaseEntity> T queryUnique(@NonNull Class<T> entityClass, @Nullable SortDefn defn, @NonNull QueryFilter... filters) {
        if (!s_enableDatabaseAccess) {
            return null;
        }
        // Loads every match, then keeps the first in `defn` order. Duplicates are logged as an
        // error rather than rejected.
        List<T> results = query(entityClass, defn, filters);
        if (results.isEmpty()) {
            return null;
        }
        if (results.size() > 1) {
            Log2.error(getLogTag(), "queryUnique multiple found", entityClass.getSimpleName(), "using first");
        }
        return results.get(0);
    }

    /**
     * Same as {@link #query}.
     */
    @Deprecated
    public <T extends BaseEntity> List<T> queryList(@NonNull Class<T> entityClass, SortDefn defn, @NonNull QueryFilter... filters) {
        if (!s_enableDatabaseAccess) {
            return new ArrayList<>();
        }
        return query(entityClass, defn, filters);
    }

    // MODIFY CLASSES
    //
    /////////////////////////////////////////////////////////////////////
    public void recreateTable(@NonNull Class<?> entityClass) {
        if (!s_enableDatabaseAccess) {
            return;
        }
        Log2.info(getLogTag(), "recreateTable", entityClass.getSimpleName());
        try {
            // The drop ignores errors, so a missing table is fine, and the create follows. The
            // cached count is dropped afterwards, even if either step failed, so the next
            // `getCount` counts again.
            TableUtils.dropTable(connectionSource, entityClass, true);
            TableUtils.createTable(connectionSource, entityClass);
        } catch (SQLException e) {
            trackSqlException("recreateTable", e);
        }
        synchronized (m_counts) {
            m_counts.counts.remove(entityClass);
        }
    }

    public void clearTable(@NonNull Class<?> entityClass) {
        if (!s_enableDatabaseAccess) {
            return;
        }
        Log2.info(getLogTag(), "clearTable", entityClass.getSimpleName());
        try {
            // Deletes every row but keeps the table. Clearing the cached count forces a recount on
            // the next `getCount` instead of reporting stale numbers.
            TableUtils.clearTable(connectionSource, entityClass);
        } catch (SQLException e) {
            trackSqlException("clearTable", e);
        }
        synchronized (m_counts) {
            m_counts.counts.remove(entityClass);
        }
    }

    // MODIFY RECORDS
    //
    /////////////////////////////////////////////////////////////////////
    public <T extends BaseEntity> void create2(@NonNull T e) {
        if (!s_enableDatabaseAccess) {
            return;
        }
        try {
            // The DAO is looked up by the object's runtime class, hence the unchecked cast. "ok"
            // is logged only when exactly one row was inserted.
            Dao<T, Integer> dao = getDao((Class<T>) e.getClass());
            int rows = dao.create(e);
            if (s_enableLogging) {
                Log2.verbose(getLogTag(), "create", e.toString(), e, rows == 1 ? "ok" : "failed");
            }
        } catch (SQLException ex) {
            trackSqlException("createOrUpdate", ex);
        }
    }

    public <T extends BaseEntity> boolean delete2(@NonNull T e) {
        if (!s_enableDatabaseAccess) {
            return false;
        }
        try {
            Dao<T, Integer> dao = getDao((Class<T>) e.getClass());
            int rows = dao.delete(e);
            // Only a removal of exactly one row counts as a delete. The cached count is
            // decremented (for example from 5 to 4) only when one is cached, and an uncached class
            // is left for `getCount` to count later.
            boolean isDeleted = rows == 1;
            if (isDeleted) {
                synchronized (m_counts) {
                    Integer count = m_counts.counts.get(e.getClass());
                    if (count != null) {
                        m_counts.counts.put(e.getClass(), count - 1);
                    }
                }
            }
            if (s_enableLogging) {
                Log2.verbose(getLogTag(), "delete", e.toString(), e, isDeleted ? "ok" : "not found");
            }
            return isDeleted;
        } catch (SQLException ex) {
            trackSqlException("delete", ex);
        }
        return false;
    }

    /**
     * Refreshes an object. Returns boolean not int.
     */
    @WorkerThread
    public <T extends BaseEntity> boolean refresh2(@NonNull T e) {
        if (!s_enableDatabaseAccess) {
            return false;
        }
        try {
            Dao<T, Integer> dao = getDao((Class<T>) e.getClass());
            // Reloads the object's fields from the row with the same id, overwriting any unsaved
            // changes in memory.
            int rows = dao.refresh(e);
            boolean refreshed = rows == 1; // 1 if found and refreshed, 0 if not
            if (s_enableLogging) {
                Log2.verbose(getLogTag(), "refresh", e.toString(), e, refreshed ? "ok" : "not found");
            }
            return refreshed;
        } catch (SQLException ex) {
            trackSqlException("refresh", ex);
        }
        return false;
    }

    @WorkerThread
    public <T extends BaseEntity> int createOrUpdate2(@NonNull T e) {
        if (!s_enableDatabaseAccess) {
            return SaveResult.FAILED;
        }
        try {
            Class<? extends BaseEntity> entityClass = e.getClass();
            Dao<T, Integer> dao = getDao((Class<T>) entityClass);
            Dao.CreateOrUpdateStatus status = dao.createOrUpdate(e);
            if (s_enableLogging) {
                String msg = status.isCreated() ? "created" : (status.isUpdated() ? "updated" : "no change");
                Log2.verbose(getLogTag(), "createOrUpdate", e.toString(), e, msg);
            }
            // A creation updates the cached count and an update leaves it as is. A "no change"
            // status falls through to FAILED, so `isSaved` returns false in that case too.
            if (status.isCreated()) {
                incrementCount(entityClass);
                return SaveResult.CREATED;
            } else if (status.isUpdated()) {
                return SaveResult.UPDATED;
            }
            return SaveResult.FAILED;
        } catch (SQLException ex) {
            trackSqlException("createOrUpdate", ex);
        }
        return SaveResult.FAILED;
    }

    /**
     * @return true only if an entity was created or updated
     */
    @WorkerThread
    public <T extends BaseEntity> boolean isSaved(@NonNull T e) {
        // Also false when database access is disabled or an `SQLException` occurs, because
        // `createOrUpdate2` reports FAILED for both.
        return SaveResult.isSuccess(createOrUpdate2(e));
    }

    // SUBCLASS OVERRIDES
    //
    /////////////////////////////////////////////////////////////////////
    @NonNull
    protected abstract String getLogTag();

    /**
     * @return a list of classes to use with OrmLite
     */
    @NonNull
    protected abstract Collection<Class<?>> getEntityClasses();

    @Override
    @CallSuper
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        if (!s_enableDatabaseAccess) {
            return;
        }

        Log2.info(getLogTag(), "onCreate");
        // One table is made for each entity class. A failure on one table is logged inside
        // `createTable`, and the loop goes on with the rest.
        for (Class<?> entityClass : getEntityClasses()) {
            createTable(entityClass);
        }
    }

    /**
     * When you change the database scheme, you must increment the
     * database version.
     */
    @Override
    @CallSuper
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        if (!s_enableDatabaseAccess) {
            return;
        }
        // The base implementation only logs the version step. Overrides must call super
        // (`@CallSuper`) and apply their own schema changes, for example through the upgrade
        // helpers below.
        Log2.info(getLogTag(), "onUpgrade", oldVersion, "to", newVersion);
    }

    /**
     * A single column comparison used by the query helpers. The two-argument constructor defaults
     * the operator to equality.
     */
    public static class QueryFilter {

        public enum FilterOperator {
            ge,
            gt,
            le,
            eq,
            like
        }

        private final String column;

        private final Object value;

        @NonNull
        private final FilterOperator operator;

        public QueryFilter(String column, Object value) {
            this.column = column;
            this.value = value;
            this.operator = FilterOperator.eq;
        }

        /**
         * Used only for log text. Each filter's `toString` is joined with spaces and the trailing
         * space trimmed, for example "[time ge 100] [user eq 5]".
         */
        private static String joinFilters(@NonNull QueryFilter... filters) {
            StringBuilder sb = new StringBuilder();
            for (QueryFilter filter : filters) {
                sb.append(filter).append(" ");
            }
            return sb.toString().trim();
        }

        @NonNull
        @Override
        public String toString() {
            return "[" + column + " " + operator + " " + value + "]";
        }

        public QueryFilter(String column, Object value, @NonNull FilterOperator operator) {
            this.column = column;
            this.value = value;
            this.operator = operator;
        }
    }

    public static class SaveResult {

        @IntDef({CREATED, UPDATED, FAILED})
        @Retention(RetentionPolicy.SOURCE)
        public @interface SaveResultCode {
        }

        public static final int CREATED = 0;

        public static final int UPDATED = 1;

        public static final int FAILED = 2;

        public static boolean isSuccess(@SaveResultCode int code) {
            // Only CREATED and UPDATED count as success. Any code outside the three is reported as
            // an assertion and treated as a failure.
            switch (code) {
                case CREATED:
                case UPDATED:
                    return true;
                case FAILED:
                    return false;
                default:
                    Log2.reportAssertion(code);
                    return false;
            }
        }
    }

    /**
     * Column and direction to sort query results by.
     */
    public static class SortDefn {

        @NonNull
        private final String column;

        private final boolean ascending;

        public SortDefn(@NonNull String column, boolean ascending) {
            this.column = column;
            this.ascending = ascending;
        }

        @NonNull
        @Override
        public String toString() {
            return "SortDefn [column=" + column + " ascending=" + ascending + "]";
        }
    }

    /**
     * Errors, such as the table already existing, are logged and swallowed, so callers continue
     * with the next step.
     */
    protected void createTable(@NonNull Class<?> entityClass) {
        if (!s_enableDatabaseAccess) {
            return;
        }
        Log2.info(getLogTag(), "createTable", entityClass.getSimpleName());
        try {
            TableUtils.createTable(connectionSource, entityClass);
        } catch (SQLException e) {
            trackSqlException("createTable", e);
        }
    }

    protected void trackSqlException(@NonNull String method, @NonNull SQLException e) {
        // The central sink for caught `SQLException`s. The method label says which helper failed,
        // because the helpers themselves return empty results instead of rethrowing.
        Log2.error(getLogTag(), "trackSQLException", method, e);
        e.printStackTrace();
    }

    @NonNull
    public Context getContext() {
        return m_context;
    }

    @SuppressLint("WrongThread")
    @AnyThread
    <T extends BaseEntity> int getCount(@NonNull Class<? extends BaseEntity> entityClass) {
        // The first call per class runs a COUNT query while holding the cache lock, so concurrent
        // callers wait for it. Later calls are map lookups. If database access is off, `count()`
        // returns 0, and that 0 is cached.
        long startMs = TimePeriod.upTimeMs();

        synchronized (m_counts) {
            Integer count = m_counts.counts.get(entityClass);
            if (count == null) {
                // Wasn't looking after a sync with the DB
                count = count(entityClass);
                m_counts.counts.put(entityClass, count);
                Log2.verbose(TAG, "getCount init", entityClass, count, "took", TimePeriod.msSince(startMs) + "ms");
            }
            return count;
        }
    }

    public boolean isLoggingEnabled() {
        return s_enableLogging;
    }

    protected void execSqlSafely(@NonNull SQLiteDatabase db, @NonNull String sql) {
        if (!s_enableDatabaseAccess) {
            return;
        }
        try {
            // Any exception is caught and logged with the statement. A repeated "ADD COLUMN" for a
            // column that already exists therefore only logs an error, so these upgrade steps can
            // run more than once.
            db.execSQL(sql);
        } catch (Exception e) {
            Log2.error(getLogTag(), "execSqlSafe Exception", e, sql);
            e.printStackTrace();
        }
    }

    /**
     * Creates both cloud tables, then adds three integer columns. Because of DEFAULT 0, rows that
     * already exist read 0 in each new column.
     */
    protected void updateCloudSync(@NonNull SQLiteDatabase db) {
        Log2.info(getLogTag(), "updateCloudSync");

        createTable(CloudWorkoutDao.class);

        createTable(CloudParticipantDao.class);

        execSqlSafely(db, "ALTER TABLE StdPeriodDao ADD COLUMN `userCloudId` INTEGER DEFAULT 0;");

        execSqlSafely(db, "ALTER TABLE StdPeriodDao ADD COLUMN `summaryCloudId` INTEGER DEFAULT 0;");

        execSqlSafely(db, "ALTER TABLE StdPeriodDao ADD COLUMN `participantDbId` INTEGER DEFAULT 0;");
    }

    protected void upgradeSessionIndex(@NonNull SQLiteDatabase db) {
        Log2.verbose(getLogTag(), "updateStdPeriodSessionIndex");

        execSqlSafely(db, "ALTER TABLE StdPeriodDao ADD COLUMN `sessionIndex` INTEGER DEFAULT 0;");
    }

    protected void upgradeElemntHasSummaryCloudId(@NonNull SQLiteDatabase db) {
        Log2.verbose(getLogTag(), "updateStdPeriodElemntHasSummaryCloudId");

        execSqlSafely(db, "ALTER TABLE StdPeriodDao ADD COLUMN `elemntHasSummaryCloudId` INTEGER DEFAULT 0");
    }

    protected void updateDeletedFlag(@NonNull SQLiteDatabase db) {
        // Unlike `execSqlSafely`, this ALTER can throw, which stops the migration before any
        // record is touched. It runs before the query so the column exists before records are
        // loaded or marked.
        db.execSQL("ALTER TABLE StdPeriodDao ADD COLUMN `deleted` INTEGER DEFAULT 0;");

        List<StdPeriodDao> records = StdPeriodDao.querySessions();
        Log2.info(getLogTag(), "updateStdPeriodDaoDeleted", records.size(), "workouts found");

        int delete = 0;
        int unDelete = 0;
        // Each session with a "hidden" custom value is marked deleted, and all the others are
        // explicitly undeleted, so every record gets a definite value. The two totals are logged
        // afterwards.
        for (StdPeriodDao hideFlag : records) {
            if (hideFlag.getCustom("hidden") != null) {
                Log2.info(getLogTag(), "updateStdPeriodDaoDeleted delete", hideFlag);
                hideFlag.markDeleted(true, getLogTag());
                delete++;
            } else {
                Log2.info(getLogTag(), "updateStdPeriodDaoDeleted undelete", hideFlag);
                hideFlag.undelete(true, getLogTag());
                unDelete++;
            }
        }

        Log2.info(getLogTag(), "updateStdPeriodDaoDeleted deleted=" + delete, "undeleted=" + unDelete);
    }

    /**
     * Only incrementCount, getCount, delete2, clearTable and recreateTable write this map. Access
     * is guarded by synchronizing on this holder.
     */
    private static class ClassCounts {

        @NonNull
        final Map<Class<? extends BaseEntity>, Integer> counts = new HashMap<>();
    }
}
