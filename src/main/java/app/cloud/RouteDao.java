/*
 * Maps cloud routes onto ORMLite rows identified by provider type and provider id, which are also
 * joined into a route token. The static queries either block the calling worker thread or run
 * through StdDatabaseManager and report to a callback. Instances convert to and from CruxRoute,
 * and copyFrom takes fields from a CloudRoute received from the network. After each commit the
 * row's local id is broadcast so that RouteReceiver subclasses can react.
 */
package app.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.env.ThreadChecker;
import app.log.Log2;
import app.units.TimeInstant;
import broadcast.BroadcastSender;
import app.config2.FileManager;
import app.config2.StdDatabaseManager;
import app.config2.StdDatabase.QueryFilter;
import app.config2.StdDatabase.SortDefn;

import com.j256.ormlite.table.DatabaseTable;
import com.ralrevio.crux.route.CruxRoute;
import com.ralrevio.crux.route.CruxRouteId;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Database object storing cloud routes.<br>
 * <br>
 * Has a {@link RouteReceiver} to be notified when the database is updated.
 */
@DatabaseTable(tableName = RouteDao.TABLE_NAME)
public class RouteDao extends CloudObject {

    /**
     * ORMLite builds loaded rows through this no-argument constructor, so those rows get their
     * field values only from the database columns.
     */
    public RouteDao() {
    }

    // *************************************************************************
    // * Static
    // *************************************************************************
    @NonNull
    static final String TABLE_NAME = "CloudRouteDao";
    /**
     * These names must match the columnName values on providerType and providerId below for the
     * filters to find rows.
     */
    public static final String PROVIDER_TYPE_FIELD = "providerType";
    public static final String PROVIDER_ID_FIELD = "providerId";

    public static final double MAX_VALUE = Double.MAX_VALUE;

    /**
     * Column name of the deleted flag, matching the annotation on the deleted field.
     */
    @NonNull
    protected static final String IS_DELETED_FIELD = "isDeleted"; // non zero if deleted

    private static final String ROUTE_TOKEN_FIELD = "routeToken";

    /**
     * Matches rows whose provider type is 10; shared by the pending-upload and updated-route
     * queries.
     */
    @NonNull
    private static final QueryFilter providerTypeFilter = new QueryFilter(PROVIDER_TYPE_FIELD, 10);
    /**
     * Matches rows with isDeleted 0, so requestRoutes uses it to hide deleted routes.
     */
    private static final QueryFilter deletedFilter = new QueryFilter(IS_DELETED_FIELD, 0);

    @com.j256.ormlite.field.DatabaseField(columnName = "name")
    protected String routeName;

    @com.j256.ormlite.field.DatabaseField(columnName = "workoutType")
    protected int workoutType;

    /**
     * Stored as 0 or 1; setStarred writes only these two values.
     */
    @com.j256.ormlite.field.DatabaseField(columnName = "isStarred")
    protected int starred; // 1 if starred else 0

    @com.j256.ormlite.field.DatabaseField(columnName = "distanceM")
    protected double distanceM;

    @com.j256.ormlite.field.DatabaseField(columnName = "ascentM")
    protected double ascentM;

    @com.j256.ormlite.field.DatabaseField(columnName = "startLatDeg")
    protected double startLatDeg;

    @com.j256.ormlite.field.DatabaseField(columnName = "startLonDeg")
    protected double startLonDeg;

    @com.j256.ormlite.field.DatabaseField(columnName = "providerUpdateTimeMs")
    protected long providerUpdateTimeMs;

    @com.j256.ormlite.field.DatabaseField(columnName = "polyline")
    protected String polyline;

    @com.j256.ormlite.field.DatabaseField(columnName = "hasElevations")
    protected int hasElevations;

    /**
     * Stored as 0 or 1 by setDeleted; isDeleted treats any non-zero value as deleted.
     */
    @com.j256.ormlite.field.DatabaseField(columnName = "isDeleted")
    protected int deleted;

    /**
     * Persisted as one serialized column; new objects start with an empty map rather than null.
     */
    @com.j256.ormlite.field.DatabaseField(columnName = "custom", dataType = com.j256.ormlite.field.DataType.SERIALIZABLE)
    @NonNull
    protected HashMap<String, String> customFields = new HashMap<String, String>();

    @com.j256.ormlite.field.DatabaseField(columnName = "providerType")
    protected int providerType;

    @com.j256.ormlite.field.DatabaseField(columnName = "providerId")
    protected String providerId;

    /**
     * Concatenation of providerType and providerId
     */
    @com.j256.ormlite.field.DatabaseField(columnName = "routeToken")
    protected String routeToken;

    /**
     * Typed callback that receives the lists produced by the async queries below.
     */
    public static class RouteCallback extends StdDatabaseManager.ListCallback<RouteDao> {
    };

    /**
     * Find a RouteDao with the corresponding route id.
     * 
     */
    @WorkerThread
    @Nullable
    public static RouteDao queryByRouteId(@NonNull CruxRouteId routeId) {
        ThreadChecker.assertNotOnMainThread();
        QueryFilter providerTypeQuery = new QueryFilter(PROVIDER_TYPE_FIELD, routeId.getCruxRouteProviderType());
        QueryFilter providerIdQuery = new QueryFilter(PROVIDER_ID_FIELD, routeId.getProviderId());
        // Both filters must match; if more than one row has the same provider type and id, the
        // first one found is returned.
        return StdDatabaseManager.getDatabase().queryForFirst(RouteDao.class, null, providerTypeQuery, providerIdQuery);
    }

    /**
     * Get a list of RouteDaos updated since last sync.
     * 
     */
    @WorkerThread
    public static List<RouteDao> queryByUser(long lastSyncMs) {
        // Filters only on update time after lastSyncMs; no user filter is applied, so every row
        // updated after that time is returned.
        ThreadChecker.assertNotOnMainThread();
        QueryFilter updateFilter = CloudObject.forUpdatedAfter(lastSyncMs);
        return StdDatabaseManager.getDatabase().query(RouteDao.class, null, updateFilter);
    }

    /**
     * Async counterpart of queryByUser with the same filter; results arrive through the callback.
     */
    public static void requestByUser(long lastSyncMs, @NonNull RouteCallback callback) {
        QueryFilter updateFilter = CloudObject.forUpdatedAfter(lastSyncMs);
        StdDatabaseManager.getInstance().queryList(RouteDao.class, TABLE_NAME, callback, null, updateFilter);
    }

    /**
     * Get all the routeDaos in the database
     */
    public static void requestRoutes(boolean showDeleted, @NonNull RouteCallback callback) {
        // With showDeleted true no filter is passed and every row is listed; otherwise only rows
        // with isDeleted 0 are listed. Either way the rows are sorted on updateTimeMs.
        final QueryFilter filter = showDeleted ? null : deletedFilter;
        final SortDefn sort = new SortDefn("updateTimeMs", false);
        StdDatabaseManager.getInstance().queryList(RouteDao.class, TABLE_NAME, callback, sort, filter);
    }

    /**
     * Find a RouteDao with the corresponding cloudRouteId
     * 
     */
    @WorkerThread
    @Nullable
    public static RouteDao queryByCloudId(int cloudRouteId) {
        ThreadChecker.assertNotOnMainThread();
        // Non-positive ids return null without querying.
        if (cloudRouteId <= 0) {
            Log2.error(TABLE_NAME, "queryCloudId invalid routeCloudId", cloudRouteId);
            return null;
        }
        QueryFilter cloudRouteIdFilter = CloudObject.forObjectCloudId(cloudRouteId);
        return StdDatabaseManager.getDatabase().queryForFirst(RouteDao.class, null, cloudRouteIdFilter);
    }

    public static class RouteListCallback extends StdDatabaseManager.SingleCallback<RouteDao> {
    };

    /**
     * Hands cloudRouteId to queryById and delivers the single row found through the callback; no
     * delete is issued in this method.
     */
    public static void deleteByCloudId(int cloudRouteId, @NonNull RouteListCallback callback) {
        StdDatabaseManager.getInstance().queryById(RouteDao.class, TABLE_NAME, cloudRouteId, callback);
    }

    /**
     * Find a RouteDao with the corresponding routeToken.
     * 
     */
    @WorkerThread
    @Nullable
    public static RouteDao queryByToken(@NonNull String routeToken) {
        ThreadChecker.assertNotOnMainThread();
        QueryFilter routeTokenFilter = new QueryFilter(ROUTE_TOKEN_FIELD, routeToken);
        return StdDatabaseManager.getDatabase().queryForFirst(RouteDao.class, null, routeTokenFilter);
    }

    /**
     * Get a list of pending cloud routes to be uploaded to the cloud
     */
    public static void requestPendingUpload(@NonNull RouteCallback callback) {
        // Selects rows whose userCloudId is still 0 and whose provider type is 10; both filters
        // must match.
        QueryFilter sentToCloudFilter = new QueryFilter("userCloudId", 0);
        StdDatabaseManager.getInstance().queryList(RouteDao.class, TABLE_NAME, callback, null, sentToCloudFilter, providerTypeFilter);
    }

    /**
     * Get a list of cloud provider routes updated after the given time
     */
    @WorkerThread
    public static List<RouteDao> queryUserRoutesNotDeleted(long lastRequestMs) {
        // Combines the update-time filter with the provider type 10 filter; the deleted flag is
        // not part of this query.
        ThreadChecker.assertNotOnMainThread();
        QueryFilter updateFilter = CloudObject.forUpdatedAfter(lastRequestMs);
        return StdDatabaseManager.getDatabase().query(RouteDao.class, null, updateFilter, providerTypeFilter);
    }

    // *************************************************************************
    // * Accessors
    // *************************************************************************

    private void setDeleted(boolean isDeleted) {
        // Private, so the deleted flag changes only through fromCruxRoute and copyFrom.
        this.deleted = (isDeleted) ? 1 : 0;
    }

    @NonNull
    public CruxRoute toCruxRoute() {
        // The new route takes its identity from this row's provider type and id; the remaining
        // fields are copied one by one below.
        final CruxRoute route = new CruxRoute(getProviderType(), getProviderId());
        TimeInstant.currentMillis();

        route.setAscentM(getAscentM());
        route.setDistanceM(getDistanceM());
        route.setName(getName());
        route.setPolyline(getPolyline());
        route.setStartLocation(getStartLatDeg(), getStartLonDeg());
        route.setWorkoutType(getWorkoutType());
        route.setHasElevations(hasElevations());
        route.setDeleted(isDeleted());
        route.setStarred(isStarred());
        route.setProviderUpdateTimeMs(getProviderUpdateTimeMs());
        route.setUpdateTimeMs(getUpdateTimeMs());

        return route;
    }

    public double getAscentM() {
        return ascentM;
    }

    @NonNull
    public CruxRouteId getRouteId() {
        return new CruxRouteId(getProviderType(), getProviderId());
    }

    public double getDistanceM() {
        return distanceM;
    }

    @NonNull
    public File routeFileIn(@NonNull File routesDir) {
        // Delegates to FileManager using this row's route id, so two rows with the same provider
        // type and id resolve to the same file.
        return FileManager.getRouteFile(routesDir, getRouteId(), true);
    }

    @NonNull
    public String getPolyline() {
        // These getters turn a null column into an empty string so callers never see null.
        String s = polyline;
        return s == null ? "" : s;
    }

    @NonNull
    public String getProviderId() {
        String s = providerId;
        return s == null ? "" : s;
    }

    public int getProviderType() {
        return providerType;
    }

    public long getProviderUpdateTimeMs() {
        return providerUpdateTimeMs;
    }

    @NonNull
    public String getRouteToken() {
        String s = routeToken;
        return s == null ? "" : s;
    }

    public double getStartLatDeg() {
        return startLatDeg;
    }

    public double getStartLonDeg() {
        return startLonDeg;
    }

    public int getWorkoutType() {
        return workoutType;
    }

    public boolean hasElevations() {
        // Any positive stored value counts as having elevations.
        return hasElevations > 0;
    }

    public boolean isDeleted() {
        return deleted != 0;
    }

    public int isStarred() {
        return starred;
    }

    public void setAscentM(double ascentM) {
        this.ascentM = ascentM;
    }

    public void setDistanceM(double distanceM) {
        this.distanceM = distanceM;
    }

    public void setHasElevations(int hasElevations) {
        this.hasElevations = hasElevations;
    }

    public void setName(@NonNull String name) {
        this.routeName = name;
    }

    @NonNull
    public String getName() {
        String s = routeName;
        return s == null ? "" : s;
    }

    public void setPolyline(@NonNull String polyline) {
        this.polyline = polyline;
    }

    public void setProviderUpdateTimeMs(long providerUpdateTimeMs) {
        this.providerUpdateTimeMs = providerUpdateTimeMs;
    }

    public void setRouteToken(@NonNull String routeToken) {
        this.routeToken = routeToken;
    }

    public void setStarred(boolean starred) {
        this.starred = (starred) ? 1 : 0;
    }

    public void setStartLocation(double startLatDeg, double startLonDeg) {
        this.startLatDeg = startLatDeg;
        this.startLonDeg = startLonDeg;
    }

    public void setWorkoutType(int workoutType) {
        this.workoutType = workoutType;
    }

    // *************************************************************************
    // * Other
    // *************************************************************************

    /** Copy data from crux route */
    public void fromCruxRoute(@NonNull CruxRoute route) {
        // Provider type, provider id and route token are not copied, so the row keeps its identity
        // and only its content changes.
        setAscentM(route.getAscentM());
        setDistanceM(route.getDistanceM());
        // The booleans from CruxRoute are stored as 1 or 0 to match the int columns.
        setHasElevations(route.hasElevations() ? 1 : 0);
        setDeleted(route.isDeleted());
        setStarred(route.isStarred());
        setName(route.getName());
        setPolyline(route.getPolyline());
        setStartLocation(route.getStartLatDeg(), route.getStartLonDeg());
        setWorkoutType(route.getWorkoutType());
        setProviderUpdateTimeMs(route.getProviderUpdateTimeMs());
        setUpdateTimeMs(route.getUpdateTimeMs());
    }

    /** Copy all the fields from the netroute to this database route */
    public void copyFrom(@NonNull CloudRoute netRoute) {
        // Unlike fromCruxRoute, this also sets the cloud object id, but leaves starred,
        // hasElevations and providerUpdateTimeMs unchanged.
        setObjectCloudId(netRoute.getId());
        setAscentM(netRoute.getAscent());
        setDistanceM(netRoute.getDistance());
        setDeleted(netRoute.isDeleted());
        setName(netRoute.getName());
        final String netPolyline = netRoute.getStoredPolyline();
        // A null polyline from the network keeps the stored one, so a response without a polyline
        // does not clear it.
        if (netPolyline != null) {
            setPolyline(netPolyline);
        }
        setStartLocation(netRoute.getStartLat(), netRoute.getStartLng());
        setWorkoutType(netRoute.getTypeCode());
        // The network version number is stored as the update time, which the update-time filters
        // in the queries then compare against.
        setUpdateTimeMs(netRoute.getVersion());
    }

    // *************************************************************************
    // * Internal CloudObject
    // *************************************************************************

    @Override
    @NonNull
    public String toString() {
        // Uses the raw field, so a row without a token prints "token=null".
        return TABLE_NAME + " [token=" + routeToken + "]";
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TABLE_NAME;
    }

    // *************************************************************************
    // * Internal
    // *************************************************************************

    public static class RouteReceiver extends BroadcastSender {

        private static final String PACKAGE_PREFIX = "com.ralrevio.support.cloud." + TABLE_NAME + ".";

        private static final String ROUTE_CHANGED_ACTION = PACKAGE_PREFIX + "ROUTE_CHANGED";
        private static final String ROUTE_DB_ID_EXTRA = "routeDbId";

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ROUTE_CHANGED_ACTION);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
            case ROUTE_CHANGED_ACTION:
                // -1 is the default when the extra is missing; such a broadcast is logged and
                // dropped. Broadcasts with any other action are ignored without logging.
                int routeDbId = intent.getIntExtra(ROUTE_DB_ID_EXTRA, -1);
                String intentTag = intent.getStringExtra("intentTag");
                if (routeDbId == -1) {
                    Log2.errorMessage(TABLE_NAME, "onReceive no routeDbId");
                    return;
                }
                onChanged(routeDbId,  intentTag);
                break;
            }
        }

        /**
         * Does nothing by default; subclasses override it to react to a changed route given by its
         * local row id.
         */
        protected void onChanged(int routeDbId, @Nullable String intentTag) {
        }

        /**
         * Despite the parameter name, afterCommit passes the local row id, which receivers get as
         * routeDbId.
         */
        private static void broadcastChanged(@NonNull Context context, int routeId, @Nullable String intentTag) {
            Intent intent = new Intent(ROUTE_CHANGED_ACTION);
            intent.putExtra(ROUTE_DB_ID_EXTRA, routeId);
            intent.putExtra("intentTag", intentTag);
            BroadcastSender.sendIntent(context, intent);
        }
    }

    @Override
    protected void afterCommit(@Nullable String intentTag) {
        // Sends getId(), the local database id, and not the cloud route id.
        RouteReceiver.broadcastChanged(StdDatabaseManager.getDatabase().getContext(), getId(), intentTag);
    }

    public RouteDao(@NonNull CruxRouteId routeId) {
        super();
        providerType = routeId.getCruxRouteProviderType();
        providerId = routeId.getProviderId();
        // Joins the two identity parts with a colon, so provider type 10 with provider id "abc"
        // gives the token "10:abc", which queryByToken can later look up.
        routeToken = providerType + ":" + providerId;
    }

}
