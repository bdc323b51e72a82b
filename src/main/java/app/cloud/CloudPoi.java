/*
 * Maps one point-of-interest row for ORMLite and offers static lookups over that table. The
 * constructor or setLocation sets the coordinates and derives the geohash from them. toBoltPoi and
 * copyFrom convert to and from the CruxBoltPoi form, and markDeleted sets a flag instead of
 * removing the row. Blocking lookups assert they are off the main thread, while the callback-based
 * queries hand a PoiQuery or PoiUpdateCallback to StdDatabaseManager. afterCommit broadcasts the
 * row's database id, which PoiChangeReceiver subclasses receive through onPoiChanged.
 */
package app.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPoi;

import app.config2.StdDatabase;
import app.config2.StdDatabaseManager;
import app.env.ThreadChecker;
import app.geo.GeoHashHelper;
import app.log.Log2;
import broadcast.BroadcastSender;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * A point of interest (POI) stored in the local database.
 */
@DatabaseTable(tableName = CloudPoi.TABLE_NAME)
public class CloudPoi extends CloudObject {

    /**
     * Kept in one constant because both the token field's mapping and findByToken's filter must
     * name the same column.
     */
    private static final String TOKEN_COLUMN = "poiToken";

    /**
     * Shared by the column mapping and DELETED_FILTER, so the filter always targets the flag
     * column.
     */
    @NonNull protected static final String IS_DELETED_COLUMN = "isDeleted";

    @DatabaseField(columnName = "poiType")   protected int poiType;
    @DatabaseField(columnName = TOKEN_COLUMN)   protected String token;
    @DatabaseField(columnName = "name")      protected String name;
    @DatabaseField(columnName = "address")   protected @Nullable String address;
    @DatabaseField(columnName = "latDeg")    protected double latDeg;
    @DatabaseField(columnName = "lonDeg")    protected double lonDeg;
    @DatabaseField(columnName = "geoHash")   protected String geoHash;
    /**
     * Stored as an int flag: markDeleted writes 1, the constructor writes 0, and isDeleted treats
     * any nonzero value as deleted.
     */
    @DatabaseField(columnName = IS_DELETED_COLUMN) protected int deleted;
    /**
     * Persisted as one serialized value, so the declared type has to be a Serializable class such
     * as HashMap rather than the Map interface; objects built in code start with an empty map.
     */
    @DatabaseField(columnName = "custom", dataType = DataType.SERIALIZABLE) protected @NonNull HashMap<String, String> customFields = new HashMap<>();

    //----------------------------------------------------------------------------------------------------------------

    public CloudPoi(int poiType, @NonNull String name, @Nullable String address, double latDeg, double lonDeg) {
        // Each new POI gets a random UUID token, which findByToken later looks up; copyFrom may
        // replace it with the token of an incoming CruxBoltPoi.
        this.token = UUID.randomUUID().toString();
        this.poiType = poiType;
        this.name = name;
        this.address = address;
        // Goes through setLocation rather than assigning the fields, so the geohash is computed
        // from the same coordinates.
        setLocation(latDeg, lonDeg);
        this.deleted = 0;
    }

    // Must have no-arg constructor
    public CloudPoi() {}

    @Override
    @NonNull protected String getLogTag() {
        // The table name doubles as the log tag, so log lines and toString output share one
        // prefix.
        return TABLE_NAME;
    }

    @NonNull  protected final static String TABLE_NAME = "CloudPoiDao";

    //----------------------------------------------------------------------------------------------------------------

    public void markDeleted() {
        this.deleted = 1;
    }

    //----------------------------------------------------------------------------------------------------------------
    // Getters and Setters
    //----------------------------------------------------------------------------------------------------------------

    public @Nullable String getAddress() {
        return address;
    }

    public @NonNull String getGeoHash() {
        // A row read without a stored hash yields an empty string, not null.
        return (geoHash == null) ? "" : geoHash;
    }

    public boolean isDeleted() {
        return (deleted != 0);
    }

    public double getLatDeg() {
        return latDeg;
    }

    public double getLonDeg() {
        return lonDeg;
    }

    public @NonNull String getToken() {
        // A missing token reads as an empty string, which toBoltPoi then passes on.
        return (token == null) ? "" : token;
    }

    public int getPoiType() {
        return poiType;
    }

    public void setAddress(@NonNull String address) {
        this.address = address;
    }

    public void setLocation(double latDeg, double lonDeg) {
        this.latDeg = latDeg;
        this.lonDeg = lonDeg;
        // Recomputed on every move so the stored hash matches latDeg and lonDeg; assigning those
        // fields directly would leave it stale.
        this.geoHash = GeoHashHelper.encodeHash(latDeg, lonDeg);
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    public void setPoiType(int poiType) {
        this.poiType = poiType;
    }

    //----------------------------------------------------------------------------------------------------------------

    @NonNull
    public CruxBoltPoi toBoltPoi() {
        // Built through the getters, so a null token or name becomes an empty string while a null
        // address stays null; the update time comes from the inherited getUpdateTimeMs.
        return new CruxBoltPoi(getPoiType(),
                               getUpdateTimeMs(),
                               getToken(),
                               getName(),
                               getAddress(),
                               getLatDeg(), getLonDeg(),
                               isDeleted());
    }

    /**
     * Overwrites the POI fields with the incoming values, the token included, but leaves the
     * database id, the update time and customFields as they were.
     */
    public void copyFrom(@NonNull CruxBoltPoi boltPoi) {
        this.poiType    = boltPoi.getPoiType();
        this.token      = boltPoi.getToken();
        this.name       = boltPoi.getName();
        this.address    = boltPoi.getAddress();
        this.latDeg     = boltPoi.getLatDeg();
        this.lonDeg     = boltPoi.getLonDeg();
        // The hash is rebuilt from the copied coordinates instead of being taken from the source
        // object.
        this.geoHash    = GeoHashHelper.encodeHash(latDeg, lonDeg);
        // Converts the boolean back to the int flag, e.g. true stores 1 and false stores 0.
        this.deleted    = boltPoi.isDeleted() ? 1 : 0;
    }

    public @NonNull String getName() {
        return (name == null) ? "" : name;
    }

    //----------------------------------------------------------------------------------------------------------------
    // Misc
    //----------------------------------------------------------------------------------------------------------------

    @Override
    public @NonNull String toString() {
        return TABLE_NAME
                +" [token=" + token
                +" name=" + name
                +" address=" + address
                +" lat=" + latDeg
                +" lon=" + lonDeg
                +" hash=" + geoHash
                +" del=" + deleted
                +"]";
    }

    //----------------------------------------------------------------------------------------------------------------

    @Override
    protected void afterCommit(@Nullable String intentTag) {
        // Only the database id and the caller's tag travel in the broadcast, so a receiver must
        // read the row again to see its contents.
        PoiChangeReceiver.broadcastPoiChanged(StdDatabaseManager.getDatabase().getContext(), getId(), intentTag);
    }

    //----------------------------------------------------------------------------------------------------------------

    private static final StdDatabase.QueryFilter DELETED_FILTER = new StdDatabase.QueryFilter(IS_DELETED_COLUMN, 0);

    @WorkerThread
    public static List<CloudPoi> listByUser(long updateTimeMs) {
        ThreadChecker.assertNotOnMainThread();

        StdDatabase.QueryFilter f1 = forUpdatedAfter(updateTimeMs);

        // Returns rows matching the inherited forUpdatedAfter filter, deleted ones included, since
        // DELETED_FILTER is not added here.
        return StdDatabaseManager.getDatabase().query(CloudPoi.class, null, f1);
    }

    @WorkerThread
    public static List<CloudPoi> listVisibleByUser(long updateTimeMs) {
        ThreadChecker.assertNotOnMainThread();

        StdDatabase.QueryFilter f1 = forUpdatedAfter(updateTimeMs);
        // Adds a second condition that keeps only rows whose poiType column equals 0.
        StdDatabase.QueryFilter f2 = new StdDatabase.QueryFilter("poiType", 0);

        return StdDatabaseManager.getDatabase().query(CloudPoi.class, null, f1, f2);
    }

    /**
     * Passes the callback to StdDatabaseManager instead of returning rows, so unlike listByUser it
     * carries no main-thread check.
     */
    public static void queryUpdatedAfter(long updateTimeMs, @NonNull PoiQuery query) {
        StdDatabase.QueryFilter f1 = forUpdatedAfter(updateTimeMs);

        StdDatabaseManager.getInstance().queryList(CloudPoi.class, TABLE_NAME, query, null, f1);
    }

    public static void queryUpdatedAfterSorted(long updateTimeMs, @NonNull PoiQuery query, boolean asc) {
        StdDatabase.QueryFilter f1 = forUpdatedAfter(updateTimeMs);
        StdDatabase.QueryFilter f2 = new StdDatabase.QueryFilter("poiType", 0);
        // A sort definition is passed only when asc is true; when asc is false, sort is null and
        // no sort definition is supplied.
        StdDatabase.SortDefn sort = asc ? new StdDatabase.SortDefn("updateTimeMs", false) : null;

        StdDatabaseManager.getInstance().queryList(CloudPoi.class, TABLE_NAME, query, sort, f1, f2);
    }

    public static void queryUpdated(boolean includeDeleted, @NonNull PoiQuery query) {
        // With includeDeleted false the shared DELETED_FILTER keeps only rows whose flag is 0;
        // with true no filter is passed.
        StdDatabase.QueryFilter f1 = !includeDeleted ? DELETED_FILTER : null;
        StdDatabase.SortDefn sort = new StdDatabase.SortDefn("updateTimeMs", false);

        StdDatabaseManager.getInstance().queryList(CloudPoi.class, TABLE_NAME, query, sort, f1);
    }

    public static void queryById(int dbId, @NonNull PoiUpdateCallback callback) {
        // The matching row is delivered to the callback rather than returned.
        StdDatabaseManager.getInstance().queryById(CloudPoi.class, TABLE_NAME, dbId, callback);
    }

    @Nullable
    @WorkerThread
    public static CloudPoi findByToken(@NonNull String token) {
        ThreadChecker.assertNotOnMainThread();
        StdDatabase.QueryFilter f1 = new StdDatabase.QueryFilter(TOKEN_COLUMN, token);
        // Tokens are random UUIDs, so one row is expected per token; the method returns null when
        // queryForFirst finds none.
        return StdDatabaseManager.getDatabase().queryForFirst(CloudPoi.class, null, f1);
    }

    public static void queryUnassigned(@NonNull PoiQuery query) {
        // Selects rows whose userCloudId column is 0.
        StdDatabase.QueryFilter f1 = new StdDatabase.QueryFilter("userCloudId", 0);
        StdDatabaseManager.getInstance().queryList(CloudPoi.class, TABLE_NAME, query, null, f1);
    }

    //----------------------------------------------------------------------------------------------------------------

    public static class PoiUpdateCallback extends StdDatabaseManager.SingleCallback<CloudPoi> { }
    /**
     * These empty subclasses fix the generic type to CloudPoi, so callers can pass a typed
     * callback to the query methods above.
     */
    public static class PoiQuery          extends StdDatabaseManager.ListCallback<CloudPoi> { }

    //----------------------------------------------------------------------------------------------------------------

    /**
     * Receives notifications of changes to CloudPoi objects.
     */
    public static class PoiChangeReceiver extends BroadcastSender {
        /**
         * The prefix plus the action name forms the action string that both the sender and the
         * filter use.
         */
        private final static String PACKAGE_PREFIX     = "com.ralrevio.support.cloud.CloudPoiDao.";
        private final static String POI_CHANGED_ACTION = PACKAGE_PREFIX + "POI_CHANGED";

        /**
         * Private, but reachable from CloudPoi.afterCommit because a nested class shares access
         * with its outer class; sendIntent comes from BroadcastSender.
         */
        private static void broadcastPoiChanged(@NonNull Context context, int poiDbId, @Nullable String intentTag) {
            Intent intent = new Intent(POI_CHANGED_ACTION);
            intent.putExtra("poiDbId", poiDbId);
            intent.putExtra("intentTag", intentTag);
            sendIntent(context, intent);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {

            // Actions other than the change action match no case and are ignored.
            switch (action) {
                case POI_CHANGED_ACTION:
                    // -1 is the fallback when the extra is missing and is treated as no id.
                    int poiDbId = intent.getIntExtra("poiDbId", -1);
                    String intentTag = intent.getStringExtra("intentTag");
                    if (poiDbId == -1) {
                        Log2.error(TABLE_NAME, "onReceive no poiDbId");
                    } else {
                        onPoiChanged(poiDbId, intentTag);
                    }
                    break;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter f) {
            // Registers only the change action, so it is the only action onIntentReceived is
            // given.
            f.addAction(POI_CHANGED_ACTION);
        }

        /**
         * Empty by default; subclasses override this hook, since onIntentReceived is final.
         */
        protected void onPoiChanged(int poiDbId, @Nullable String intentTag) {}
    }

}
