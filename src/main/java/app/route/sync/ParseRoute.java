/*
 * Wraps a Parse object of the RoutesV3 class as a Route and moves route records between the Parse
 * local datastore, the Parse server and the route files that FileManager places on disk. Static
 * methods build queries through createLocalQuery or createRemoteQuery and wrap each result in a
 * ParseRoute. createLocalQuery reads the local datastore limited to the LOCAL pin.
 * createRemoteQuery reads server rows filtered by the current CloudId's server id. Saves pass
 * through applyRoute, which copies a RouteImpl's fields into the object and primes the cached
 * distance, elevation and start location, before pinLocal or a server save; the Route getters read
 * the same object back with fallbacks for missing columns, and RouteReceiver broadcasts local
 * saves and sync-time changes to listeners.
 */
package app.route.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.cloud.CloudId;
import app.config2.FileManager;
import app.json.FileUtils;
import app.http.HostResolver;
import app.log.Log2;
import app.log.LogFormat;
import app.cloud.ParseUtils;
import app.routes2.RouteFileType;
import app.units.Distance;
import app.units.GeoLocation;
import app.units.TimeInstant;
import app.util.TimedAsyncTask;
import broadcast.BroadcastSender;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.crux.route.CruxRouteProviderType;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Abstracts access to the RoutesV3 parse table.
 */
public class ParseRoute implements Route {

    /**
     * Pin name that local saves use and that every local query filters on with fromPin; objects
     * pinned only under the default pin are not found by these queries.
     */
    public static final String   LOCAL_PIN = "LOCAL";

    /**
     * Column for the provider's id of the route; getUuid prefers it over objectId, and values
     * containing .tmp. mark temporary routes.
     */
    public static final String   PROVIDER_ID = "provider_id";          // String

    public static final String   SYNC_DATE = "sync_date";              // date  // Used in deleteAllLocal excludeNewerThanMs

    /**
     * Column holding the CruxRouteProviderType key string; getRouteId maps it back to an int and
     * falls back to 10 when it is absent or unknown.
     */
    public static final String   PROVIDER = "provider";                // String

    /**
     * Column that applyRoute fills from RouteImpl.getCreatedAt, that getCreatedAt reads back and
     * that queryAllRemote sorts on, newest first.
     */
    public static final String   PROVIDER_UPDATED_AT = "provider_updated_at";   // date

    @NonNull
    private static final String  LOG_TAG = "ParseRoute";

    /**
     * Parse class name used both for new objects and for every query built in this class.
     */
    private static final String  ROUTES_CLASS = "RoutesV3";

    // Fields
    private static final String  TYPE = "type";
    private static final String  NAME = "name";                          // string
    /**
     * Holds the value of RouteImpl.isLoop, written by applyRoute and returned by isLoop.
     */
    private static final String  STARRED = "starred";                    // Boolean
    private static final String  DESCRIPTION = "description";            // string
    private static final String  START_LOCATION = "start_location";      // geopoint
    private static final String  DISTANCE = "distance";                  // number Total distance in meters
    private static final String  ELEVATION_GAIN = "elevation_gain";      // number Total elevation gain in meters
    private static final String  HAS_ELEVATIONS = "has_elevations";      // Boolean
    /**
     * Holds the RouteImpl source name written by applyRoute and returned by getSourceName.
     */
    private static final String  SUMMARY_POLYLINE = "summary_polyline";  // string
    /**
     * Extension string of the route file, mapped back to a RouteFileType by getSport.
     */
    private static final String  FILE_TYPE = "file_type"; // string
    /**
     * Parse file holding the uploaded route file bytes, set by saveRemote and read by
     * downloadRemoteFile.
     */
    private static final String  FILE_DATA = "file_data"; // file

    //--------------------------------------------------------------------------------------------
    // RoutesCallback
    //--------------------------------------------------------------------------------------------

    public interface RoutesCallback {

        /**
         * Invoked when {@link ParseRoute#queryAllLocal(RoutesCallback)} has some LOCAL routes.
         */
        void onRoutesLoaded(@Nullable List<ParseRoute> routes);

    }

    //--------------------------------------------------------------------------------------------
    // RouteCallback
    //--------------------------------------------------------------------------------------------

    public interface RouteCallback {

        /**
         * Invoked when {@link ParseRoute#queryLocalAsync(CruxRouteId, RouteCallback)} has a LOCAL route or not.
         *
         * @param routeOrNull non-null if route was found.
         */
        void onRouteLoaded(@Nullable ParseRoute routeOrNull);

    }

    //--------------------------------------------------------------------------------------------
    // RouteReceiver
    //--------------------------------------------------------------------------------------------

    public static class RouteReceiver extends BroadcastSender {

        /**
         * Both action names share this prefix, and configureFilter registers each of them.
         */
        private static final String ACTION_PREFIX                 = "ParseRoute.";
        private static final String ACTION_ROUTE_SAVED            = ACTION_PREFIX + "LOCAL_ROUTE_SAVED";
        private static final String ACTION_SYNC_TIME_CHANGED      = ACTION_PREFIX + "LOCAL_ROUTE_SYNC_TIME_CHANGED";

        /**
         * Hooks for subclasses; both do nothing by default, so a subclass overrides only the
         * events it needs.
         */
        protected void onRouteSaved(@NonNull CruxRouteId cruxRouteId) { }
        protected void onSyncTimeChanged(@NonNull CruxRouteId cruxRouteId) { }

        /**
         * Packs the route id into the intent under the cruxRouteId key, the same key
         * onIntentReceived reads back with CruxRouteId.fromIntent.
         */
        private static void broadcastRouteSaved(@NonNull Context context, @NonNull CruxRouteId cruxRouteId) {
            Intent intent = new Intent(ACTION_ROUTE_SAVED);
            cruxRouteId.populateIntent(intent, "cruxRouteId");
            sendIntent(context, intent);
        }

        private static void broadcastSyncTimeChanged(@NonNull Context context, @NonNull CruxRouteId cruxRouteId) {
            Intent intent = new Intent(ACTION_SYNC_TIME_CHANGED);
            cruxRouteId.populateIntent(intent, "cruxRouteId");
            sendIntent(context, intent);
        }

        /**
         * Final so subclasses react only through the two hooks; an intent whose route id cannot be
         * read, or any other action, breaks out of the switch and reaches the error log.
         */
        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case ACTION_SYNC_TIME_CHANGED: {
                    CruxRouteId cruxRouteId = CruxRouteId.fromIntent(intent, "cruxRouteId");
                    if (cruxRouteId != null) {
                        onSyncTimeChanged(cruxRouteId);
                        return;
                    }
                    break;
                }
                case ACTION_ROUTE_SAVED: {
                    CruxRouteId cruxRouteId = CruxRouteId.fromIntent(intent, "cruxRouteId");
                    if (cruxRouteId != null) {
                        onRouteSaved(cruxRouteId);
                        return;
                    }
                    break;
                }
            }

            Log2.error(LOG_TAG, "onReceive action FAILED", action);
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_ROUTE_SAVED);
            filter.addAction(ACTION_SYNC_TIME_CHANGED);
        }

    }

    /**
     * Maps a workout type to the label stored in the type column; getAscent reverses it, so a type
     * that is neither bike nor run comes back as OTHER.
     */
    @AnyThread
    @NonNull
    private static String workoutTypeName(int workoutType) {
        if (CruxWorkoutType.isBike(workoutType)) {
            return "Biking";
        } else if (CruxWorkoutType.isRun(workoutType)) {
            return "Running";
        } else {
            return "Other";
        }
    }

    /**
     * A route counts as temporary when its uuid, provider_id or else objectId, contains .tmp.;
     * createLocalQuery(true) filters on the same marker.
     */
    private boolean isTemp() {
        return getUuid().contains(".tmp.");
    }

    //--------------------------------------------------------------------------------------------
    // STATIC METHODS
    //--------------------------------------------------------------------------------------------

    private void putField(@NonNull String key, @Nullable Object value) {
        // Null values are skipped instead of stored, so an update leaves an existing column
        // unchanged when the RouteImpl has no value for it.
        if (value != null) {
            Log2.verbose(LOG_TAG, "put", key, value);
            parseObject.put(key, value);
        } else {
            Log2.verbose(LOG_TAG, "put", key, "null, ignoring");
        }
    }

    /**
     * Query the LOCAL datastore asynchronously for ALL routes.
     */
    public static void queryAllLocal(@NonNull final RoutesCallback routesCallback) {
        // Passing false adds no temp filter, so temporary routes come back from the query and are
        // dropped in the loop below.
        final ParseQuery<ParseObject> query = createLocalQuery(false);

        // When no query can be built the method returns without calling routesCallback at all.
        if (query == null) {
            Log2.error(LOG_TAG, "queryAllLocalRoutesAsync createLocalQuery FAILED");
            return;
        }

        Log2.verbose(LOG_TAG, ">> ParseQuery findInBackground in queryAllLocalRoutesAsync");

        // On success the callback gets a list that may be empty; on any error it gets null.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if ((parseObjects != null) && (e == null)) {
                    Log2.verbose(LOG_TAG, "<< ParseQuery done in queryAllLocalRoutesAsync OK", parseObjects.size(), "results");

                    List<ParseRoute> parseRoutes = new ArrayList<>();
                    for (ParseObject parseObject : parseObjects) {
                        ParseRoute parseRoute = new ParseRoute(parseObject);

                        // Routes skipped here are still included in the result count logged above.
                        if (! parseRoute.isTemp()) {
                            parseRoutes.add(parseRoute);
                        } else {
                            Log2.verbose(LOG_TAG, "queryAllLocalRoutesAsync ignoring temp route", parseRoute);
                            continue;
                        }
                    }

                    routesCallback.onRoutesLoaded(parseRoutes);
                } else {
                    Log2.verbose(LOG_TAG, "<< ParseQuery done in queryAllLocalRoutesAsync FAILED", e);
                    routesCallback.onRoutesLoaded(null);
                }
            }
        });
    }

    /**
     * Query the parse database synchronously for ALL routes.
     */
    @Nullable
    @WorkerThread
    public static List<Route> queryAllRemote() {
        // Remote rows are scoped to the signed-in user's server id, so without a current CloudId
        // there is nothing to query and null is returned.
        final CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.error(LOG_TAG, "queryAllRemoteRoutesSync no cloudId");
            return null;
        }

        ParseQuery<ParseObject> query = createRemoteQuery(cloudId);
        if (query == null) {
            Log2.error(LOG_TAG, "queryAllRemoteRoutesSync createRemoteQuery FAILED");
            return null;
        }
        // At most 200 rows come back, the most recently updated first; rows beyond that are not
        // fetched.
        query.orderByDescending(PROVIDER_UPDATED_AT);
        query.setLimit(200);

        List<ParseObject> parseObjects = null;

        try {
            // A ParseException is only logged; parseObjects then stays null and the check below
            // returns null.
            parseObjects = query.find();
        } catch (ParseException e) {
            ParseUtils.logParseExceptionGlobal(LOG_TAG, "queryAllRemoteRoutesSync", e);
        }

        if (parseObjects == null) {
            Log2.error(LOG_TAG, "queryAllRemoteRoutesSync no parseObjects");
            return null;
        }

        List<Route> out = new ArrayList<>();

        // Unlike queryAllLocal, temporary routes are not filtered out here.
        for (ParseObject parseObject : parseObjects) {
            out.add(new ParseRoute(parseObject));
        }

        Log2.verbose(LOG_TAG, "queryAllRemoteRoutesSync", out.size(), "routes");

        return out;
    }

    /**
     * Query the LOCAL datastore asynchronously for the ParseRoute with the specified cruxRouteId.
     */
    @AnyThread
    public static void queryLocalAsync(@NonNull final CruxRouteId cruxRouteId,
                                       @NonNull final RouteCallback routeCallback) {
        Log2.verbose(LOG_TAG, "queryLocalRouteAsync", cruxRouteId);

        // Runs findLocal inside a TimedAsyncTask and passes its result, null when not found, to
        // routeCallback in onComplete; the complete flag is not consulted.
        TimedAsyncTask<Void, Void, ParseRoute> task =
                new TimedAsyncTask<Void, Void, ParseRoute>(LOG_TAG, "queryLocalRouteAsync") {
                    @Nullable
                    @Override
                    protected ParseRoute onBackground(@NonNull Void[] params) {
                        return findLocal(cruxRouteId);
                    }

                    @Override
                    protected void onComplete(@Nullable ParseRoute parseRoute, boolean complete) {
                        routeCallback.onRouteLoaded(parseRoute);
                    }
                };

        task.start();
    }

    /**
     * Query the LOCAL datastore synchronously for a ParseRoute with the specified cruxRouteId.
     */
    @Nullable
    public static ParseRoute findLocal(@NonNull CruxRouteId cruxRouteId) {
        // The objectId fallback matches routes whose CruxRouteId was built from objectId because
        // provider_id was missing, as getUuid does; both lookups also require the provider column
        // to match.
        ParseRoute out = findLocalBy(cruxRouteId, PROVIDER_ID);
        if (out != null) return out;
        out = findLocalBy(cruxRouteId, "objectId");
        return out;
    }

    @WorkerThread
    public static int countLocal(int defaultRes) {
        // The query has no temp filter, so temporary routes are counted too; defaultRes is
        // returned when the query cannot be built or counting throws.
        ParseQuery<ParseObject> query = createLocalQuery(false);

        if (query == null) {
            Log2.error(LOG_TAG, "queryLocalRouteCount createParseQuery FAILED");
            return defaultRes;
        }

        try {
            return query.count();
        } catch (ParseException e) {
            ParseUtils.logParseExceptionGlobal(LOG_TAG, "queryLocalRouteCount", e);
            return defaultRes;
        }
    }

    /**
     * Query the LOCAL datastore synchronously for a ParseRoute with the specified cruxRouteId.
     */
    @Nullable
    @WorkerThread
    public static ParseRoute findLocalBy(@NonNull CruxRouteId cruxRouteId, @NonNull String which) {
        // which names the column compared with the provider id, provider_id or objectId as
        // findLocal uses it; the provider column must also equal the id's provider key.
        ParseQuery<ParseObject> query = createLocalQuery(false);

        if (query == null) {
            Log2.error(LOG_TAG, "queryLocalSync createParseQuery FAILED");
            return null;
        }

        query.whereEqualTo(PROVIDER, CruxRouteProviderType.getKey(cruxRouteId.getCruxRouteProviderType()));
        query.whereEqualTo(which, cruxRouteId.getProviderId());
        query.setLimit(1);

        ParseObject parseObject = null;

        try {
            // Any ParseException from getFirst is only logged and leaves parseObject null, so a
            // miss and a failure both give null.
            parseObject = query.getFirst();
        } catch (ParseException e) {
            ParseUtils.logParseExceptionGlobal(LOG_TAG, "queryLocalSync", e);
        }

        ParseRoute out = null;
        if (parseObject != null) {
            out = new ParseRoute(parseObject);
        }

        return out;
    }

    /**
     * Query the REMOTE datastore synchronously for the ParseRoute with the specified cruxRouteId.
     */
    @Nullable
    @WorkerThread
    public static ParseRoute findRemote(@NonNull CruxRouteId cruxRouteId) {
        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.error(LOG_TAG, "queryRemoteRouteSync no cloudId");
            return null;
        }

        // routeId here holds the provider type, which selects the provider key to match.
        int routeId = cruxRouteId.getCruxRouteProviderType();
        String uuid = cruxRouteId.getProviderId();

        ParseQuery<ParseObject> query = createRemoteQuery(cloudId);
        if (query == null) {
            Log2.error(LOG_TAG, "queryRemoteRouteSync createRemoteQuery FAILED");
            return null;
        }

        query.whereEqualTo(PROVIDER, CruxRouteProviderType.getKey(routeId));
        // Remote rows are matched on objectId, since saveRemote removes provider_id before saving.
        query.whereEqualTo("objectId", uuid);
        query.setLimit(1);

        ParseObject parseObject = null;

        try {
            parseObject = query.getFirst();
        } catch (ParseException e) {
            ParseUtils.logParseExceptionGlobal(LOG_TAG, "queryRemoteRouteSync", e);
        }

        if (parseObject == null) {
            Log2.warn(LOG_TAG, "queryRemoteRouteSync no parseObject found");
            return null;
        } else {
            return new ParseRoute(parseObject);
        }
    }

    /**
     * Stash the routeImpl and routeFile in the generated parseRoute.
     */
    @WorkerThread
    public static boolean saveLocal(@NonNull Context context, @NonNull RouteImpl routeImpl, @NonNull File routeFile) {
        Log2.info("saveRouteToLocalSync", routeImpl, routeFile);

        CruxRouteId cruxRouteId = routeImpl.getCruxRouteId();

        // Updating an existing local object keeps its objectId and pins; otherwise a fresh unsaved
        // object is filled.
        ParseRoute parseRoute = findLocal(cruxRouteId);
        if (parseRoute == null) {
            Log2.verbose(LOG_TAG, "saveRouteToLocalSync ParseRoute not found, create new from RouteImplem");
            parseRoute = new ParseRoute();
        } else {
            Log2.verbose(LOG_TAG, "saveRouteToLocalSync ParseRoute found, updating");
        }

        // Fields are applied to the object first, but nothing is pinned until the file copy below
        // succeeds.
        parseRoute.applyRoute(routeImpl);

        // Copy the route file over the expected generated file location
        File expectedRouteFile = FileManager.getInstance().getRouteFileForId(cruxRouteId);
        // FileManager decides where each route's file lives; a null location aborts the save
        // before anything is pinned.
        if (expectedRouteFile == null) {
            Log2.error(LOG_TAG, "saveRouteToLocalSync FS error");
            return false;
        }

        boolean copied;

        // When the caller already wrote to the expected path, copying onto itself is skipped and
        // counts as success.
        if (expectedRouteFile.equals(routeFile)) {
            Log2.verbose(LOG_TAG, "saveRouteToLocalSync src and dst files same, no need to copy", routeFile);
            copied = true;
        } else {
            // Delete any file already at the destination
            if (expectedRouteFile.exists()) {
                // A failed delete is only logged; the copy below then runs against the existing
                // file.
                boolean deleted = expectedRouteFile.delete();
                if (! deleted) {
                    Log2.warn(LOG_TAG, "saveRouteToLocalSync delete failed", expectedRouteFile);
                }
            }

            // Make sure the parent dir exists
            File dir = expectedRouteFile.getParentFile();
            // A failure to create the parent directory is only logged; the copy result below
            // decides whether the save continues.
            if (dir != null) {
                boolean exists = dir.exists();
                if (! exists & ! dir.mkdirs()) {
                    Log2.warn("saveRouteToLocalSync mkdirs failed", dir);
                }
            }

            // The copy result alone decides success; on failure the method returns false before
            // the sync date is set or anything is pinned.
            FileUtils.FileResult copyResponse = FileUtils.copyPath(routeFile, expectedRouteFile);
            copied = copyResponse.isSuccess();

            Log2.verboseOrError(LOG_TAG, copied,"saveRouteToLocalSync FileHelper.copy",
                    LogFormat.okOrFailed(copied), routeFile, expectedRouteFile);
        }

        if (! copied) {
            return false;
        }

        // Saving counts as a sync
        parseRoute.putField(SYNC_DATE, new Date(TimeInstant.currentMillis()));
        // Cloud route ids are removed on every local save, so getCloudRouteId reports -1 for both
        // keys until setCloudRouteId stores new ones.
        parseRoute.clearCloudIds();

        // pinLocal also validates the provider and ids; a rejected or failed pin makes the save
        // return false even though the file has already been copied.
        boolean isPinned = parseRoute.pinLocal();
        if (! isPinned) {
            Log2.error(LOG_TAG, "saveRouteToLocalSync pin FAILED", parseRoute);
            return false;
        }

        // Listeners hear of the save only after the file is in place and the object is pinned.
        RouteReceiver.broadcastRouteSaved(context, cruxRouteId);

        return true;
    }

    @Nullable
    @WorkerThread
    public static ParseRoute saveRemote(@NonNull RouteImpl routeImpl,
                                        @NonNull File fileToSave) {
        Log2.verbose(LOG_TAG, "saveRouteToRemoteSync", routeImpl, fileToSave);

        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.error(LOG_TAG, "saveRouteToRemoteSync no cloudId");
            return null;
        }

        // The server row is looked up by the route's CruxRouteId; a miss creates a new object,
        // which the save below inserts.
        ParseRoute parseRoute = findRemote(routeImpl.getCruxRouteId());
        if (parseRoute == null) {
            Log2.debug(LOG_TAG, "saveRouteToRemoteSync ParseRoute not found, creating");
            parseRoute = new ParseRoute();
        } else {
            Log2.debug(LOG_TAG, "saveRouteToRemoteSync ParseRoute found, updating", parseRoute);
        }

        parseRoute.applyRoute(routeImpl);

        // The whole file is read into memory because ParseFile is built from a byte array here.
        byte[] bytes = FileUtils.readBytes(fileToSave);
        if (bytes == null) {
            Log2.error(LOG_TAG, "saveRouteToRemoteSync readBytes FAILED", fileToSave);
            return null;
        }

        try {
            // The name comes from the route file type's extension, so an extension such as gpx
            // gives fileData.gpx.
            String fileName = "fileData." + routeImpl.getSport().getExtension();
            ParseFile parseFile = new ParseFile(fileName, bytes);

            Log2.verbose(LOG_TAG, "saveRouteToRemoteSync saving file");
            // The file is saved first so that the object saved below refers to an uploaded file.
            parseFile.save();

            ParseObject object = parseRoute.parseObject;
            // Ties the row to the current user, the same column createRemoteQuery filters on.
            object.put("user_id", cloudId.getServerId());
            // Every remote save is recorded as provider type 10 with provider_id removed, so the
            // row is then identified by its objectId, as findRemote expects.
            object.put(PROVIDER, CruxRouteProviderType.getKey(10));
            object.remove(PROVIDER_ID);
            object.put(FILE_DATA, parseFile);

            Log2.verbose(LOG_TAG, "saveRouteToRemoteSync saving object");
            HostResolver.resolve("cloud.route-server.example");
            // A ParseException from either save is caught below and yields null; on success the
            // same ParseRoute, now carrying a server objectId, is returned.
            object.save();

            Log2.info(LOG_TAG, "saveRouteToRemoteSync SUCCESS", parseRoute);

            return parseRoute;
        } catch (ParseException e) {
            ParseUtils.logParseExceptionGlobal(LOG_TAG, "saveRouteToRemoteSync", e);
            return null;
        }
    }

    @WorkerThread
    public static boolean setLocalRouteSyncTime(@NonNull Context context, @NonNull CruxRouteId cruxRouteId, long timeMs) {
        // Only an existing local route can get a sync time; it lands in the sync_date column that
        // deleteAllLocal compares against.
        ParseRoute parseRoute = findLocal(cruxRouteId);
        if (parseRoute == null) {
            Log2.error(LOG_TAG, "setLocalRouteSyncTimeMs route not found", cruxRouteId);
            return false;
        }

        parseRoute.putField(SYNC_DATE, new Date(timeMs));

        boolean isPinned = parseRoute.pinLocal();
        Log2.verboseOrError(LOG_TAG, isPinned, "setLocalRouteSyncTimeMs", cruxRouteId, timeMs, LogFormat.okOrFailed(isPinned));

        // The broadcast goes out even when the pin failed; the return value carries that result.
        RouteReceiver.broadcastSyncTimeChanged(context, cruxRouteId);

        return isPinned;
    }

    /**
     * Removes the object from the default pin and then the LOCAL pin; a ParseException at either
     * step yields false, and one from the first skips the second.
     */
    private boolean unpinLocal() {
        try {
            parseObject.unpin();
            parseObject.unpin(LOCAL_PIN);  // LOCAL name - for Local Datastore query
            return true;
        } catch (ParseException e) {
            ParseUtils.logParseExceptionGlobal(LOG_TAG, "unpin", e);
            return false;
        }
    }

    /**
     * Copies each RouteImpl field into the object through putField, so null values keep what was
     * stored; distance, elevation and start location are also cached in the fields their getters
     * read first, and the workout type and provider type are stored as label and key strings.
     */
    private void applyRoute(@NonNull RouteImpl routeImpl) {
        putField(NAME, routeImpl.getName());
        putField(DESCRIPTION, routeImpl.getDescription());
        putField(PROVIDER, CruxRouteProviderType.getKey(routeImpl.getRouteId()));
        putField(PROVIDER_ID, routeImpl.getUuid());
        putField(HAS_ELEVATIONS, routeImpl.hasClimbs());
        putField(PROVIDER_UPDATED_AT, routeImpl.getCreatedAt());
        putField(FILE_TYPE, routeImpl.getSport().getExtension());
        putField(TYPE, workoutTypeName(routeImpl.getAscent()));
        putField(SUMMARY_POLYLINE, routeImpl.getSourceName());
        putField(STARRED, routeImpl.isLoop());

        // Distance is always written and cached, while elevation and start location below are
        // written only when present.
        Distance distance = routeImpl.getDistance();
        putField(DISTANCE, distance.meters());
        this.distance = distance;

        Distance elevation = routeImpl.getClimbDistance();
        if (elevation != null) {
            putField(ELEVATION_GAIN, elevation.meters());
            this.elevation = elevation;
        }

        GeoLocation startLocation = routeImpl.getStartLocation();
        if (startLocation != null) {
            double startLat = startLocation.getLatitude();
            double startLon = startLocation.getLongitude();
            // The location is stored as a Parse geo point, rebuilt into a GeoLocation by
            // getStartLocation.
            putField(START_LOCATION, new ParseGeoPoint(startLat, startLon));
            this.startLocation = startLocation;
        }

        putField(PROVIDER_UPDATED_AT, routeImpl.getCreatedAt());
    }

    //--------------------------------------------------------------------------------------------
    // OTHER STATIC METHODS
    //--------------------------------------------------------------------------------------------

    private void clearCloudIds() {
        // Removes both the primary and the staging cloud route id, so neither survives a local
        // save.
        parseObject.remove(cloudRouteIdKey(true));
        parseObject.remove(cloudRouteIdKey(false));
    }

    @AnyThread
    @NonNull
    private static String cloudRouteIdKey(boolean isPrimary) {
        // Primary and staging ids live in separate columns, read by getCloudRouteId and written by
        // setCloudRouteId.
        return isPrimary ? "cloudRouteId" : "cloudRouteId-staging";
    }

    @Nullable
    private static ParseQuery<ParseObject> createLocalQuery(boolean isTemp) {
        // Any exception while building the query is logged and turned into null, which every
        // caller checks before use.
        try {
            ParseQuery<ParseObject> query = ParseUtils.getQuery(ROUTES_CLASS);
            query.fromLocalDatastore();   //  Required for Local Store Query
            // Restricts results to objects pinned under LOCAL by pinLocal.
            query.fromPin(LOCAL_PIN);
            if (isTemp) {
                // With isTemp true only rows whose provider_id contains .tmp. match; with false no
                // temp condition is added at all.
                query.whereContains(PROVIDER_ID, ".tmp.");
            }
            return query;
        } catch (Exception e) {
            Log2.error(LOG_TAG, "createParseQuery Exception", e);
            return null;
        }
    }

    @Nullable
    private static ParseQuery<ParseObject> createRemoteQuery(@NonNull CloudId cloudId) {
        try {
            ParseQuery<ParseObject> query = ParseUtils.getQuery(ROUTES_CLASS);
            // Only rows owned by the current user's server id are visible to remote lookups and
            // saves that find an existing row.
            query.whereEqualTo("user_id", cloudId.getServerId());
            return query;
        } catch (Exception e) {
            Log2.error(LOG_TAG, "createParseQuery Exception", e);
            return null;
        }
    }

    private void deleteEventually() {
        Log2.info(LOG_TAG, "delete");

        // The delete is queued and may run later; the callback logs completion whether or not e
        // holds an error.
        parseObject.deleteEventually(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                Log2.info(LOG_TAG, "delete complete");
            }
        });
    }

    /**
     * Delete all the LOCAL routes of the specified type
     *
     * @param cruxRouteProvider provider type, 65535 for all providers
     * @param excludeNewerThanMs only routes synced before this time are deleted, -1 for all
     * @return the number of routes deleted
     */
    @WorkerThread
    public static int deleteAllLocal(int cruxRouteProvider, long excludeNewerThanMs) {
        Log2.verbose(LOG_TAG, "deleteAllLocalRoutesSync",
                CruxRouteProviderType.toString(cruxRouteProvider),
                "olderThanMs=" + excludeNewerThanMs);

        ParseQuery<ParseObject> query = createLocalQuery(false);
        if (query == null) {
            Log2.error(LOG_TAG, "deleteAllLocalRoutesSync createLocalQuery FAILED");
            return 0;
        }

        List<ParseObject> parseObjects = null;   // Routes actually deleted

        // 65535 stands for all providers, so no provider condition is added; deleteAllLocal(65535,
        // -1) therefore unpins every local route, temporary ones included.
        if (cruxRouteProvider != 65535) {
            String providerStr = CruxRouteProviderType.getKey(cruxRouteProvider);
            query.whereEqualTo(PROVIDER, providerStr);
        }

        // -1 skips the date condition; otherwise only routes whose sync_date is earlier than the
        // given time are matched.
        if (excludeNewerThanMs != -1) {
            Date date = new Date(excludeNewerThanMs);
            query.whereLessThan(SYNC_DATE, date);
        }

        try {
            parseObjects = query.find();
            // Objects are unpinned from the LOCAL pin and then from the default pin; if unpinning
            // throws after find succeeded, parseObjects stays set, so files are still deleted and
            // counted.
            ParseObject.unpinAll(LOCAL_PIN, parseObjects);
            ParseObject.unpinAll(parseObjects);
        } catch (ParseException e) {
            ParseUtils.logParseExceptionGlobal(LOG_TAG, "deleteAllLocalRoutesSync", e);
        }

        if (parseObjects != null) {
            FileManager fileManager = FileManager.getInstance();

            // Files are deleted after unpinning, each located through the CruxRouteId read back
            // from the object.
            for (ParseObject parseObject : parseObjects) {
                CruxRouteId cruxRouteId = (new ParseRoute(parseObject)).getCruxRouteId();
                Log2.verbose(LOG_TAG, "deleteAllLocalRoutesSync deleting",  cruxRouteId);

                File file = fileManager.getRouteFileForId(cruxRouteId);
                FileUtils.deleteFile(file);
            }

            Log2.verbose(LOG_TAG, "deleteAllLocalRoutesSync", parseObjects.size(), "routes deleted");
        }

        // The count is the number of routes matched, or 0 when the query could not be built or
        // find failed.
        return (parseObjects != null) ? parseObjects.size() : 0;
    }

    /**
     * Call this method to delete a route from parse and device.
     * Only routes of provider type 10 and 12 (the app's own, 12 on the phone alone) are deleted.
     */
    public static void deleteLocalAndRemoteWahoo(@NonNull CruxRouteId id) {
        // Only provider types 10 and 12 are handled; any other id is logged and left untouched.
        if (id.getCruxRouteProviderType() != 10 && id.getCruxRouteProviderType() != 12) {
            Log2.warn(LOG_TAG, "deleteLocalAndRemoteWahooRouteSync not a WAHOO route, ignore", id);
            return;
        }

        Log2.verbose(LOG_TAG, "deleteLocalAndRemoteWahooRouteSync", id);
        // The remote delete is only queued by deleteEventually, while the local delete runs at
        // once; deleteRemote still starts with findRemote, a blocking server query.
        deleteRemote(id);
        deleteLocal(id);
    }

    @WorkerThread
    public static void deleteLocal(@NonNull CruxRouteId cruxRouteId) {
        // Looks up by provider_id then objectId; when nothing is found the method returns before
        // touching the route file.
        ParseRoute parseRoute = findLocal(cruxRouteId);
        if (parseRoute == null) {
            Log2.warn(LOG_TAG, "deleteLocalRouteSync queryLocalRouteSync FAILED", cruxRouteId);
            return;
        }

        Log2.verbose(LOG_TAG, "deleteLocalRouteSync", parseRoute);

        FileManager fileManager = FileManager.getInstance();
        File file = fileManager.getRouteFileForId(cruxRouteId);
        // The file is deleted before unpinning, and an unpin failure is only logged, so the object
        // can stay pinned without its file.
        FileUtils.deleteFile(file);

        if (! parseRoute.unpinLocal()) {
            Log2.error(LOG_TAG, "deleteLocalRouteSync unpin FAILED");
        }
    }

    @SuppressLint("StaticFieldLeak")
    public static void deleteTmpRoutesAsync() {
        // The query matches only temporary routes; each is then deleted through deleteLocal, which
        // looks it up again and removes both its file and its pins.
        TimedAsyncTask<Void, Void, Void> task = new TimedAsyncTask<Void, Void, Void>(LOG_TAG, "deleteLocalTmpRoutesAsync") {

            @Nullable
            @Override
            protected Void onBackground(@NonNull Void[] params) {
                ParseQuery<ParseObject> query = createLocalQuery(true);   // only temp routes
                if (query == null) {
                    Log2.error(LOG_TAG, "deleteLocalTmpRoutesAsync createLocalQuery FAILED");
                    return null;
                }

                List<ParseObject> parseObjects = null;

                try {
                    // A failed find is logged and ends the task with nothing deleted.
                    parseObjects = query.find();
                } catch (ParseException e) {
                    ParseUtils.logParseExceptionGlobal(LOG_TAG, "deleteLocalTmpRoutesAsync", e);
                }

                if (parseObjects == null) {
                    return null;
                }

                Log2.verbose(LOG_TAG, "deleteLocalTmpRoutesAsync deleting", parseObjects.size(), "old tmp routes");

                for (ParseObject parseObject : parseObjects) {
                    CruxRouteId  cruxRouteId = (new ParseRoute(parseObject)).getCruxRouteId();
                    Log2.verbose(LOG_TAG, "deleteLocalTmpRoutesAsync deleting", cruxRouteId);

                    deleteLocal(cruxRouteId);
                }

                return null;
            }

        };

        task.start();
    }

    @WorkerThread
    public static void deleteRemote(@NonNull CruxRouteId cruxRouteId) {
        // Nothing is deleted when the row is not on the server or no user is signed in, since
        // findRemote then returns null.
        ParseRoute parseRoute = findRemote(cruxRouteId);
        if (parseRoute == null) {
            Log2.warn(LOG_TAG, "deleteRemoteRouteSync route not found on parse", cruxRouteId);
            return;
        }

        Log2.verbose(LOG_TAG, "deleteRemoteRouteSync delete", cruxRouteId);
        parseRoute.deleteEventually();
    }

    public static boolean downloadRemoteFile(@NonNull CruxRouteId cruxRouteId, @NonNull File dstFile) {
        // Finds the server row, downloads its attached file into memory with getData and writes
        // the bytes to dstFile; any exception along the way returns false.
        ParseRoute parseRoute = findRemote(cruxRouteId);
        if (parseRoute == null) {
            Log2.error(LOG_TAG, "downloadRemoteRouteFileSync queryRemoteRouteSync FAILED");
            return false;
        }

        try {
            ParseFile parseFile = parseRoute.parseObject.getParseFile(FILE_DATA);
            if (parseFile == null) {
                Log2.error(LOG_TAG, "downloadRemoteRouteFileSync getParseFile FAILED");
                return false;
            }

            byte[] bytes = parseFile.getData();

            InputStream inputStream = new ByteArrayInputStream(bytes);
            return FileUtils.copyStream(inputStream, dstFile).isSuccess();
        } catch (Exception e) {
            Log2.error(LOG_TAG, "downloadRemoteRouteFileSync Exception", e);
            return false;
        }
    }

    //--------------------------------------------------------------------------------------------
    // INSTANCE FIELDS
    //--------------------------------------------------------------------------------------------

    @Nullable
    private GeoLocation  startLocation;

    /**
     * Cached values: applyRoute sets them from a RouteImpl, otherwise the getters fill them from
     * the object on first use; startLocation stays null while no start_location is stored.
     */
    @Nullable
    private Distance     distance;

    @Nullable
    private Distance     elevation;

    /**
     * Holder for a caller-supplied number, set and read only through setDoubleValue and
     * getDoubleValue; it is not written to the Parse object.
     */
    private Double doubleValue;

    /**
     * Backing Parse object fixed at construction; every column read and write in this class goes
     * through it.
     */
    @NonNull
    private final ParseObject parseObject;

    //--------------------------------------------------------------------------------------------
    // INSTANCE METHODS
    //--------------------------------------------------------------------------------------------

    @Nullable
    public Double getDoubleValue() {
        return doubleValue;
    }

    /**
     * Checks before pinning that the provider key maps to a known type, and that provider type 10
     * has an objectId or provider_id while any other type has provider_id; it then moves the
     * object from the default pin to the LOCAL pin, and any failure returns false.
     */
    @WorkerThread
    public boolean pinLocal() {
        String providerTypeKey = ParseUtils.getString(parseObject, PROVIDER);
        // A missing key becomes an empty string so fromKey is never handed null; a key that
        // fromKey reports as 65535 is rejected below.
        if (providerTypeKey == null) {
            providerTypeKey = "";
        }

        int providerType = CruxRouteProviderType.fromKey(providerTypeKey);
        if (providerType == 65535) {
            Log2.error(LOG_TAG, "saveRouteToLocalSync missing/invalid providerType", providerTypeKey);
            return false;
        }

        String providerId = ParseUtils.getString(parseObject, PROVIDER_ID);

        if (providerType == 10) {
            if ((parseObject.getObjectId() == null) && (providerId == null)) {
                Log2.error(LOG_TAG, "saveRouteToLocalSync WAHOO routes must have ObjectId or providerId");
                return false;
            }
        } else {
            if (providerId == null) {
                Log2.error(LOG_TAG, "saveRouteToLocalSync missing providerId", providerType, PROVIDER_ID);
                return false;
            }
        }

        try {
            // Unpinning the default pin first leaves the object only under LOCAL, which unpinLocal
            // and deleteAllLocal later clear.
            parseObject.unpin();
            parseObject.pin(LOCAL_PIN);  // LOCAL name - for Local Datastore query
            return true;
        } catch (Exception e) {
            Log2.error(LOG_TAG, "saveRouteToLocalSync Exception", e);
            e.printStackTrace();
            return false;
        }
    }

    public void setCloudRouteId(int cloudRouteId, boolean isPrimary) {
        // Stored as an int in the primary or staging column; a later saveLocal removes both
        // through clearCloudIds.
        parseObject.put(cloudRouteIdKey(isPrimary), cloudRouteId);
    }

    public void setDoubleValue(double doubleValue) {
        this.doubleValue = doubleValue;
    }

    //--------------------------------------------------------------------------------------------
    // Route Implementation
    //--------------------------------------------------------------------------------------------

    @Override
    public int getDescent() {
        // Returns 1 whatever is stored in the object.
        return 1;
    }

    @Override
    public int getAscent() {
        // TYPE holds the label that applyRoute writes; a missing one reads as BIKING.
        String type = ParseUtils.getString(parseObject, TYPE);
        return "Running".equals(type) ? CruxWorkoutType.RUNNING
                : "Other".equals(type) ? CruxWorkoutType.OTHER : CruxWorkoutType.BIKING;
    }

    @Override
    public boolean hasClimbs() {
        // A missing has_elevations column reads as false.
        Boolean hasElevations = ParseUtils.getBooleanOrDefault(parseObject, HAS_ELEVATIONS, false);
        return hasElevations;
    }

    @Override
    public String getSourceName() {
        return ParseUtils.getString(parseObject, SUMMARY_POLYLINE);
    }

    @Override
    @NonNull
    public String getDescription() {
        // A missing description becomes an empty string, so callers never receive null.
        String description = ParseUtils.getString(parseObject, DESCRIPTION);
        return description != null ? description : "";
    }

    @Override
    @NonNull
    public Distance getDistance() {
        // Falls back to the distance column, 0 meters when absent, and caches the result; a value
        // cached by applyRoute is returned as is.
        if (distance == null) {
            distance = Distance.ofMeters(ParseUtils.getDoubleOrDefault(parseObject, DISTANCE, 0.0));
        }
        return distance;
    }

    @Override
    @NonNull
    public String getName() {
        String name = ParseUtils.getString(parseObject, NAME);
        // Null, empty or whitespace-only names read as Untitled; a non-blank name is returned
        // untrimmed.
        if ((name != null) && !name.trim().isEmpty()) {
            return name;
        }
        else {
            return "Untitled";
        }
    }

    @Override
    public int getRouteId() {
        // A missing or unrecognised provider key is logged and read as provider type 10, so every
        // route reports some provider type.
        String providerTypeKey = ParseUtils.getString(parseObject, PROVIDER);
        if (providerTypeKey == null) {
            Log2.error(LOG_TAG, "getCruxRouteProviderType", PROVIDER, "not found, using WAHOO");
            return 10;
        }

        int providerType = CruxRouteProviderType.fromKey(providerTypeKey);
        if (providerType == 65535) {
            Log2.error(LOG_TAG, "getCruxRouteProviderType invalid providerTypeKey", providerTypeKey, "using WAHOO");
            return 10;
        }

        return providerType;
    }

    @Override
    @NonNull
    public Distance getClimbDistance() {
        // Same caching as getDistance, with 0 meters when elevation_gain is absent.
        if (elevation == null) {
            elevation = Distance.ofMeters(ParseUtils.getDoubleOrDefault(parseObject, ELEVATION_GAIN, 0.0));
        }
        return elevation;
    }

    @Override
    @NonNull
    public RouteFileType getSport() {
        String extension = ParseUtils.getString(parseObject, FILE_TYPE);
        // A missing file_type gives UNKNOWN; otherwise RouteFileType.fromName decides the type.
        return (extension != null) ? RouteFileType.fromName(extension) : RouteFileType.UNKNOWN;
    }

    @Override
    public GeoLocation getStartLocation() {
        // Caches only a found geo point, so while none is stored each call reads the object again
        // and returns null.
        if (startLocation == null) {
            ParseGeoPoint geoPoint = ParseUtils.getGeoPoint(parseObject, START_LOCATION);
            if (geoPoint != null) {
                startLocation = new GeoLocation(geoPoint.getLatitude(), geoPoint.getLongitude());
            }
        }
        return startLocation;
    }

    @Override
    public boolean isLoop() {
        Boolean isLoop = ParseUtils.getBooleanOrDefault(parseObject, STARRED, false);
        return isLoop;
    }

    @Override
    @NonNull
    public String getUuid() {
        // Preference is provider_id, then objectId; with neither, an assertion is reported and an
        // empty string is returned, which getCruxRouteId and isTemp then use.
        String providerId = ParseUtils.getString(parseObject, PROVIDER_ID);

        if (providerId != null) {
            return providerId;
        } else {
            String objectId = parseObject.getObjectId();
            if (objectId != null) {
                return objectId;
            } else {
                Log2.reportAssertion("No providerId no objectId");
                return "";
            }
        }
    }

    @Override
    @NonNull
    public String toString() {
        // Builds the CruxRouteId and name through the getters, so it can log the provider fallback
        // errors as a side effect.
        return "ParseRoute [" + getCruxRouteId() + " " + getName() + " " + parseObject.getObjectId() + "]";
    }

    @Override
    @NonNull
    public Double getClimbDistanceValue() {
        // Reads elevation_gain directly, 0.0 when absent, without filling the cache; once cached,
        // the Distance's own value is returned.
        if (elevation == null) {
            return ParseUtils.getDoubleOrDefault(parseObject, ELEVATION_GAIN, 0.0);
        } else {
            return elevation.getValue();
        }
    }

    @Override
    @NonNull
    public Date getCreatedAt() {
        // A missing provider_updated_at is logged and reported as the epoch start, time 0.
        Date date = ParseUtils.getDate(parseObject, PROVIDER_UPDATED_AT);
        if (date != null) {
            return date;
        } else {
            Log2.error(LOG_TAG, "getProviderUpdatedAt", PROVIDER_UPDATED_AT, "not found, using 1970");
            return TimeInstant.ofEpochMillis(0L).toDate();
        }
    }

    @Override
    @NonNull
    public CruxRouteId getCruxRouteId() {
        // Combines the provider type from getRouteId with getUuid; for a route saved by saveRemote
        // that gives type 10 and the objectId.
        return new CruxRouteId(getRouteId(), getUuid());
    }

    public int getCloudRouteId(boolean isPrimary) {
        // Returns -1 when the column for that environment is absent.
        return ParseUtils.getIntOrDefault(parseObject, cloudRouteIdKey(isPrimary), -1);
    }

    /**
     * Wraps an existing object from a query; the caches start empty and fill on first use.
     */
    public ParseRoute(@NonNull ParseObject parseObject) {
        this.parseObject = parseObject;
    }

    public ParseRoute() {
        // Creates a new, unsaved RoutesV3 object, used when no stored route matches.
        parseObject = ParseUtils.createObject(ROUTES_CLASS);
    }

}
