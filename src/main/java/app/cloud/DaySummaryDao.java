/*
 * Stores one row per day code for a user, holding the day's summary as an encoded byte blob in
 * rawData. Reads decode that blob lazily into a cached Crux247DaySummary. updateFrom changes only
 * the cached summary, and commit encodes the cache back into rawData just before the row is saved.
 * After each commit a broadcast carrying the day code lets DaySummaryReceiver subclasses react
 * through onChanged. The static queries either block (worker thread only) or run through
 * StdDatabaseManager and report to a DaySummaryCallback.
 */
package app.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.log.Log2;
import broadcast.BroadcastSender;
import app.config2.StdDatabaseManager;
import app.config2.StdDatabase.QueryFilter;
import app.config2.StdDatabase.SortDefn;

import com.j256.ormlite.table.DatabaseTable;
import com.ralrevio.crux._247.Crux247ActivityType;
import com.ralrevio.crux._247.Crux247DataType;
import com.ralrevio.crux._247.Crux247DaySummary;
import com.ralrevio.crux._247.I247DaySummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Database object storing a 24/7 day summary (daily aggregates).<br>
 * <br>
 * Has a {@link DaySummaryReceiver} to be notified when the database is updated.
 */
@DatabaseTable(tableName = DaySummaryDao.TABLE_NAME)
public class DaySummaryDao extends CloudObject implements I247DaySummary {
    
    /**
     * Typed callback that receives the list of rows from queryDayCodeRangeAsync.
     */
    public static class DaySummaryCallback extends StdDatabaseManager.ListCallback<DaySummaryDao> {
    };
    
    @NonNull static final String TABLE_NAME = "Cloud" + "247DaySummaryDao";
    
    /**
     * Used both as the column name in queries and as the intent extra key for the day code in
     * change broadcasts.
     */
    @NonNull public static final String DAY_CODE_FIELD = "dayCode";
    @NonNull public static final String RAW_DATA_FIELD = "rawData";
    
    @Override
    @NonNull protected String getLogTag() {
        return TABLE_NAME;
    }

    // *************************************************************************
    // * Static
    // *************************************************************************

    public static class DaySummaryReceiver extends BroadcastSender {

        /**
         * Scopes the broadcast action to this table's name, so change events for other tables
         * carry different actions.
         */
        private static final String PACKAGE_PREFIX = "com.ralrevio.support.cloud." + TABLE_NAME + ".";
        
        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_CHANGED);
        }
        
        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // The action is matched against ACTION_CHANGED, which is a compile-time constant
            // (built only from string literals and constants) and can therefore serve as a case
            // label.
            switch (action) {
            case ACTION_CHANGED:
                int dayCode = intent.getIntExtra(DAY_CODE_FIELD, -1);
                String intentTag = intent.getStringExtra("intentTag");
                // -1 is the default returned when the extra is absent, so a broadcast without a
                // day code falls through to the error log instead of reaching onChanged.
                if (dayCode != -1) {
                    onChanged(dayCode, intentTag);
                    return;
                }
                break;
            }
            // Reached for any other action and for a changed broadcast that has no day code.
            Log2.errorValues(TABLE_NAME, "onReceive", action, "FAILED");
        }
        
        /**
         * Does nothing by default; subclasses override it to learn which day changed, along with
         * the tag that was passed to commit.
         */
        protected void onChanged(int dayCode, @Nullable String intentTag) {
        }
        
        /**
         * Private, so only afterCommit in this class sends the change broadcast.
         */
        private static void broadcastChanged(@NonNull Context context, int dayCode, @Nullable String tag) {
            Intent intent = new Intent(ACTION_CHANGED);
            intent.putExtra(DAY_CODE_FIELD, dayCode);
            intent.putExtra("intentTag", tag);
            BroadcastSender.sendIntent(context, intent);
        }
        
        private static final String ACTION_CHANGED = PACKAGE_PREFIX + "CHANGED"; 
    }    

    /**
     * Find a DaySummaryDao with the corresponding cloud id
     */
    @WorkerThread
    @Nullable public static DaySummaryDao queryByCloudId(int _247DaySummaryCloudId) {
        ThreadChecker.assertNotOnMainThread();
        // Non-positive ids are rejected without touching the database and return null, the same as
        // a lookup that finds nothing.
        if (_247DaySummaryCloudId <= 0) {
            Log2.error(TABLE_NAME, "queryCloudId invalid _247DaySummaryCloudId", _247DaySummaryCloudId);
            return null;
        }
        QueryFilter objectFilter = CloudObject.forObjectCloudId(_247DaySummaryCloudId);
        return StdDatabaseManager.getDatabase().queryForFirst(DaySummaryDao.class, null, objectFilter);
    }

    /**
     * Find a DaySummaryDao with the corresponding day code for the given user
     */
    @WorkerThread
    @Nullable public static DaySummaryDao queryByDayCode(int dayCode, @Nullable CloudId cloudId) {
        ThreadChecker.assertNotOnMainThread();
        // Day code 0 is accepted; only negative codes are rejected.
        if (dayCode < 0) {
            Log2.error(TABLE_NAME, "queryDayCode invalid dayCode", dayCode);
            return null;
        }
        QueryFilter dayCodeFilter = new QueryFilter(DAY_CODE_FIELD, dayCode);
        QueryFilter userFilter = CloudObject.forUser(cloudId);
        // The day code and user filters are passed together, so a row must match both; if several
        // rows match, the first one found is returned.
        return StdDatabaseManager.getDatabase().queryForFirst(DaySummaryDao.class, null, dayCodeFilter, userFilter);
    }
    
    /**
     * Find DaySummarysDao with dayCodes >= startDayCode and <= endDayCode
     */
    @WorkerThread
    @Nullable public static List<DaySummaryDao> queryDayCodeRange(@Nullable CloudId cloudId, int startDay, int endDay) {
        ThreadChecker.assertNotOnMainThread();
        // A negative bound returns null here, while the async version reports an empty list, so
        // callers of this method must handle null as well as an empty result.
        if (startDay < 0 || endDay < 0) {
            Log2.errorValues(TABLE_NAME, "queryDayCodeRange invalid start or end day codes", startDay, endDay);
            return null;
        }
        SortDefn sort = new SortDefn(DAY_CODE_FIELD, true);
        QueryFilter userFilter = CloudObject.forUser(cloudId);
        // Results are sorted on the day code column and limited to the user's rows whose day code
        // lies within startDay and endDay.
        return StdDatabaseManager.getDatabase().queryBetween(DaySummaryDao.class, sort, DAY_CODE_FIELD, startDay, endDay, userFilter);
    }
    
    /**
     * Non blocking method to find DaySummaryDaos with dayCodes >= startDayCode and <= endDayCode
     */
    @AnyThread
    public static void queryDayCodeRangeAsync(@Nullable CloudId cloudId, int startDay, int endDay, @NonNull DaySummaryCallback callback) {
        if (startDay < 0 || endDay < 0) {
            Log2.errorValues(TABLE_NAME, "queryDayCodeRange invalid start or end day codes", startDay, endDay);
            // On bad input the callback runs at once on the caller's thread, not through the
            // database manager.
            callback.onResult(new ArrayList<DaySummaryDao>());
            return;
        }
        SortDefn sort = new SortDefn(DAY_CODE_FIELD, true);
        QueryFilter userFilter = CloudObject.forUser(cloudId);
        StdDatabaseManager.getInstance().queryBetween(DaySummaryDao.class, TABLE_NAME, callback, sort, DAY_CODE_FIELD, startDay, endDay, userFilter); 
    }

    // *************************************************************************
    // * Fields
    // *************************************************************************

    @com.j256.ormlite.field.DatabaseField(columnName = DAY_CODE_FIELD)
    private int dayCode;
    
    /**
     * Holds the encoded summary; it is rewritten only in commit, so it can lag behind changes made
     * through updateFrom until the next commit.
     */
    @com.j256.ormlite.field.DatabaseField(columnName = RAW_DATA_FIELD, dataType = com.j256.ormlite.field.DataType.BYTE_ARRAY)
    private byte[] rawData;
    
    /**
     * Has no DatabaseField annotation, so ORMLite does not persist it; it is rebuilt from rawData
     * on first use.
     */
    @Nullable private Crux247DaySummary cachedSummary;
    
    // *************************************************************************
    // * Constructors
    // *************************************************************************
    
    public DaySummaryDao() {
        super();
        cachedSummary = null;
    }
    
    /**
     * Used for a day with no stored row yet; with rawData null, the first read yields an empty
     * summary for this day code.
     */
    public DaySummaryDao(int dayCode) {
        super();
        this.dayCode = dayCode;
        cachedSummary = null;
    }

    // *************************************************************************
    // * Accessors
    // *************************************************************************

    @Nullable public byte[] getRawData() {
        return rawData;
    }
    

    /** 
     * Update this DaySummaryDao to match the given day summary
     */
    public void updateFrom(@NonNull I247DaySummary daySummary, int _247DaySummaryCloudId, int userCloudId) {
        // A mismatched day code is only reported; the copy still goes ahead and the row keeps its
        // own dayCode.
        if (dayCode != daySummary.getDayCode()) {
            Log2.reportAssertion("Unexpected day code");
        }
        
        // Ids of 0 or below leave the current cloud ids unchanged, so callers can pass 0 to update
        // values only.
        if (_247DaySummaryCloudId > 0) {
            setObjectCloudId(_247DaySummaryCloudId);
        }

        if (userCloudId > 0) {
            setUserCloudId(userCloudId);
        }
        
        // Changes go into the cached summary only; they reach the database once commit encodes
        // them.
        Crux247DaySummary lDaySummary = loadSummary();
        lDaySummary.setDaySeconds(daySummary.getDaySeconds());
        
        // Copies every activity type and data type pair, so values in the cache that are absent
        // from the source are overwritten by whatever the source returns for them.
        for (int activityType : Crux247ActivityType.VALUES) {
            for (int dataType : Crux247DataType.VALUES) {
                lDaySummary.setValue(activityType, dataType,  daySummary.getValue(activityType, dataType));
            }
        }
    }
    
    // *************************************************************************
    // * I247DaySummary
    // *************************************************************************

    @Override
    public int getDayCode() {
        return dayCode;
    }

    @Override
    public int getDaySeconds() {
        // The first call to this or either value getter decodes rawData; later calls reuse the
        // cached summary.
        return loadSummary().getDaySeconds();
    }

    @Override
    public float getTotalValue(int activityType) {
        return loadSummary().getTotalValue(activityType);
    }

    @Override
    public float getValue(int activityType, int dataType) {
        return loadSummary().getValue(activityType, dataType);
    }

    // *************************************************************************
    // * CloudObject
    // *************************************************************************
    
    @Override
    public boolean commit(long localId, @Nullable String intentTag) {
        // Encoding must happen before super.commit so the saved row contains the latest values;
        // without this, edits made by updateFrom would be dropped.
        rawData = loadSummary().encode();
        return super.commit(localId, intentTag);
    }
    
    // *************************************************************************
    // * Internal CloudObject
    // *************************************************************************

    @Override
    @NonNull public String toString() {
        return "Cloud" + "247DaySummaryDao [dayCode=" + getDayCode() + " daySec=" + getDaySeconds() + "]";
    }

    // *************************************************************************
    // * Internal
    // *************************************************************************

    @Override
    protected void afterCommit(@Nullable String intentTag) {
        // Sends the day code rather than the row id, so receivers identify the changed day
        // directly.
        DaySummaryReceiver.broadcastChanged(StdDatabaseManager.getDatabase().getContext(), dayCode, intentTag);
    }
    
    /** 
     * Lazily decodes the summary from the raw data, falling back to an empty summary for this day
     */
    private @NonNull Crux247DaySummary loadSummary() {
        // The cache is built once; as rawData only ever comes from this cache in commit, the two
        // stay consistent after the first load.
        if (cachedSummary == null) {
            cachedSummary = new Crux247DaySummary(dayCode);
            if (rawData != null) {
                // If rawData is present but decode returns null, the empty summary made above is
                // kept, so reads give default values instead of failing.
                Crux247DaySummary decoded = Crux247DaySummary.decode(rawData);
                if (decoded != null) {
                    cachedSummary = decoded;
                }
            }
        }
        return cachedSummary;
    }
}
