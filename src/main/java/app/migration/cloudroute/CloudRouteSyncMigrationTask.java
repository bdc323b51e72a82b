/*
 * Copies each locally stored ParseRoute into a RouteDao record, skipping routes that already have
 * a record for the same route id. The local query answers through a callback: a null list fails
 * the migration, and any other list is copied on a TimedAsyncTask background thread. The migration
 * callback is told of success when that task completes. Because existing records are found by
 * route id, running the task again leaves migrated routes untouched.
 */
package app.migration.cloudroute;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cloud.RouteDao;
import app.log.Log2;
import app.migration.MigrationManager;
import app.migration.MigrationTask;
import app.route.sync.ParseRoute;
import app.units.GeoLocation;
import app.util.TimedAsyncTask;

import com.ralrevio.crux.route.CruxRouteId;

import java.util.List;

public class CloudRouteSyncMigrationTask extends MigrationTask {

    @NonNull
    private final static String TASK_NAME = "StdMigrationTask_CloudRouteSync";

    @SuppressLint("StaticFieldLeak")
    @Override
    public void run(@NonNull final Context context, @NonNull final MigrationManager.MigrationCallback callback) {

        Log2.verbose(TASK_NAME, ">> ParseRoute queryAllAsync in migrate");

        // queryAllLocal reports through onRoutesLoaded. An empty list is not a failure: it still
        // reaches the background task and succeeds with nothing written.
        ParseRoute.queryAllLocal(new ParseRoute.RoutesCallback() {
            @Override
            public void onRoutesLoaded(@Nullable final List<ParseRoute> routes) {
                if (routes == null) {
                    Log2.error(TASK_NAME, "<< ParseRoute onComplete in migrate FAILED");
                    fail(callback);
                } else {
                    Log2.verbose(TASK_NAME, "<< ParseRoute onComplete in migrate", routes.size(), "routes");

                    // The per-route lookups and commits all run in onBackground, and onComplete
                    // only reports to the migration callback.
                    new TimedAsyncTask<Void, Void, Void>(TASK_NAME, "migrate") {

                        @Nullable
                        @Override
                        protected Void onBackground(@NonNull Void[] beans) {
                            for (ParseRoute parseRoute : routes) {
                                CruxRouteId routeId = parseRoute.getCruxRouteId();
                                // A non-null lookup means an earlier run already wrote this route,
                                // so it is skipped instead of being written twice.
                                if (RouteDao.queryByRouteId(routeId) != null) {
                                    Log2.verbose(TASK_NAME, "migrate already migrated", routeId);
                                } else {
                                    Log2.verbose(TASK_NAME, "migrate", parseRoute);
                                    // Fields are copied one by one. Climb and total distance are
                                    // stored in meters, and hasClimbs becomes the integer 1 or 0.
                                    RouteDao routeDao = new RouteDao(routeId);
                                    routeDao.setAscentM(parseRoute.getClimbDistance().meters());
                                    routeDao.setDistanceM(parseRoute.getDistance().meters());
                                    routeDao.setHasElevations(parseRoute.hasClimbs() ? 1 : 0);
                                    routeDao.setStarred(parseRoute.isLoop());
                                    routeDao.setName(parseRoute.getName());
                                    // Polyline and start location are set only when the route has
                                    // them, so a missing value leaves the new record's default.
                                    String sourceName = parseRoute.getSourceName();
                                    if (sourceName != null) {
                                        routeDao.setPolyline(sourceName);
                                    }
                                    GeoLocation startLocation = parseRoute.getStartLocation();
                                    if (startLocation != null) {
                                        routeDao.setStartLocation(startLocation.getLatitude(), startLocation.getLongitude());
                                    }
                                    routeDao.setWorkoutType(parseRoute.getAscent());
                                    // Each new record is committed on its own inside the loop, so
                                    // routes written before a later route throws stay written.
                                    routeDao.commit(-1L, TASK_NAME);
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onComplete(@Nullable Void aVoid, boolean success) {
                            // The success flag is not consulted here, and finishing the task is
                            // what reports the migration as done.
                            succeed(callback);
                        }
                    }.start();
                }
            }
        });
    }

    @NonNull
    @Override
    protected String getKey() {
        // The key is the same constant used as the log tag.
        return TASK_NAME;
    }

    @Override
    public int getPriority() {
        return 5;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

}
