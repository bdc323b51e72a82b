/*
 * Builds a RouteImpl from a stored route record on a worker thread. It locates the route file by
 * the record's id, parses it into a builder and applies the record's metadata, then optionally
 * reverses the route and optionally adds turn-by-turn instructions. The static buildRoute does all
 * the work and returns a coded RouteTaskResult. The abstract task only calls it from onBackground
 * with the values captured at construction, and forwards cancellation to the turn-by-turn
 * generator.
 */
package app.routes2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.config2.FileManager;
import app.env.ThreadChecker;
import app.log.Log2;
import app.route.io.RouteFactory;
import app.route.sync.ParseRoute;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;
import app.units.TimePeriod;

import com.ralrevio.crux.route.CruxRouteId;

import java.io.File;

public abstract class BuildRouteTask extends BaseRouteTask {

    @NonNull
    private static final String TAG = "StdRouteTask_BuildRouteFromCloudRouteDao";

    @NonNull
    private final ParseRoute routeDao;

    /**
     * Static, so it can be called directly from any non-main thread. Each failure returns a result
     * with a null route instead of throwing: code 3 when no route file path is available, code 2
     * when parsing, building or reversing fails, and code 0 on success.
     */
    @WorkerThread
    @NonNull
    public static RouteTaskResult buildRoute(@NonNull ParseRoute routeDao, boolean reverse, @Nullable TurnByTurnGenerator turnByTurnGenerator) {
        ThreadChecker.assertNotOnMainThread();
        long t0 = TimePeriod.upTimeMs();
        Log2.detail(TAG, "buildRouteFromCloudRouteDao", routeDao, "reverse=" + reverse);

        CruxRouteId cruxRouteId = routeDao.getCruxRouteId();
        File routeFile = FileManager.getInstance().getRouteFileForId(cruxRouteId);

        if (routeFile == null) {
            Log2.error(TAG, "buildRouteFromCloudRouteDao FS error");
            return new RouteTaskResult(3, null);
        }
        StdRouteBuilder builder = RouteFactory.fromFile(routeFile, routeDao.getRouteId(), routeDao.getSport());

        if (builder == null) {
            Log2.error(TAG, "buildRouteFromCloudRouteDao RouteFactory.fromFile() FAILED");
            return new RouteTaskResult(2, null);

        } else {

            builder.setRouteId(routeDao.getName());
            builder.setCreatedDate(routeDao.getCreatedAt());
            builder.setHasElevation(routeDao.isLoop());
            // Mode is 2 for a reversed build and 1 otherwise.
            builder.setMode(reverse ? 2 : 1);

            RouteImpl route = builder.build();

            if (route == null) {
                Log2.error(TAG, "buildRouteFromCloudRouteDao build FAILED");
                return new RouteTaskResult(2, null);
            }

            // Reversal works on the fully built route and yields a new route, which replaces the
            // one held here.
            if (reverse) {
                Log2.verbose(TAG, "buildRouteFromCloudRouteDao reversing route....");
                route = RouteReverser.reverseRoute(route);

                if (route == null) {
                    Log2.error(TAG, "buildRouteFromCloudRouteDao reverseRoute FAILED");
                    return new RouteTaskResult(2, null);
                }
            }
            if (turnByTurnGenerator != null) {
                Log2.verbose(TAG, "buildRouteFromCloudRouteDao generating turn-by-turn...");
                // A failed turn-by-turn pass is not fatal; the route without it is still returned
                // with code 0.
                RouteImpl tbtRoute = turnByTurnGenerator.applyTurnByTurn(route);

                if (tbtRoute != null) {
                    Log2.verbose(TAG, "buildRouteFromCloudRouteDao checkGenerateRouteWithTurnByTurn OK");
                    route = tbtRoute;

                } else {
                    Log2.warn(TAG, "buildRouteFromCloudRouteDao checkGenerateRouteWithTurnByTurn FAILED");
                }
            }
            Log2.trace(TAG, "buildRouteFromCloudRouteDao took", TimePeriod.msSince(t0));
            return new RouteTaskResult(0, route);
        }
    }

    @Nullable
    private final TurnByTurnGenerator turnByTurnGenerator;

    private final boolean reverse;

    public BuildRouteTask(@NonNull String taskName, @NonNull ParseRoute routeDao, boolean reverse, @Nullable TurnByTurnGenerator turnByTurnGenerator) {
        super(taskName, TAG);
        this.routeDao = routeDao;
        this.reverse = reverse;
        this.turnByTurnGenerator = turnByTurnGenerator;
    }

    @Nullable
    @Override
    protected RouteTaskResult onBackground(@NonNull Void[] params) {
        return buildRoute(routeDao, reverse, turnByTurnGenerator);
    }

    /**
     * Forwards cancellation to the turn-by-turn generator when one was supplied; the file and
     * build steps are not interrupted here.
     */
    @Override
    protected void onCancelled() {
        Log2.verbose(TAG, "onCancelled");

        if (turnByTurnGenerator != null) {
            turnByTurnGenerator.cancel();
        }
    }
}
