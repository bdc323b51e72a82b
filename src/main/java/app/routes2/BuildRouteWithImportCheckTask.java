/*
 * Background route task that prefers a locally stored ParseRoute. Only when none exists does it
 * import the route file that FileManager holds for the id. A stored route that is new enough goes
 * to BuildRouteTask.buildRoute, while an imported one is checked for age here, then optionally
 * reversed and given turn-by-turn data. Failures return RouteTaskResult.DEFAULT_RESULT, except a
 * failed reversal, which returns code 2 with no route; success returns code 0 with the route.
 * Cancelling forwards to the turn-by-turn generator.
 */
package app.routes2;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.crux.route.CruxRouteId;

import java.io.File;

import app.config2.FileManager;
import app.env.ThreadChecker;
import app.log.Log2;
import app.route.sync.ParseRoute;
import app.route.sync.RouteImpl;
import app.units.TimePeriod;

/**
 * Reads the stored route, or imports a snuck-in route file when no stored route exists.
 */
public abstract class BuildRouteWithImportCheckTask extends BaseRouteTask {

    @NonNull private static final String TAG = "StdRouteTask_BuildRouteWithImportCheck";

    /**
     * Suppresses the Android lint warning about keeping a Context in a task field. The context is
     * used only for the import.
     */
    @SuppressLint("StaticFieldLeak")
    @NonNull private final Context context;
    @NonNull private final CruxRouteId routeId;
    /**
     * Oldest acceptable creation time in ms. Zero or less turns the age check off.
     */
    private final long minUpdateTimeMs;
    private final boolean reverse;
    @Nullable private final TurnByTurnGenerator turnByTurn;

    public BuildRouteWithImportCheckTask(@NonNull String tag,
                                      @NonNull Context context,
                                      @NonNull CruxRouteId routeId,
                                      long minUpdateTimeMs,
                                      boolean reverse,
                                      @Nullable TurnByTurnGenerator turnByTurn) {
        super(tag, TAG);
        this.context = context;
        this.routeId = routeId;
        this.minUpdateTimeMs = minUpdateTimeMs;
        this.turnByTurn = turnByTurn;
        this.reverse = reverse;
    }

    @NonNull @WorkerThread
    private static RouteTaskResult buildRoute(@NonNull Context context,
                                              @NonNull CruxRouteId routeId,
                                              boolean reverse,
                                              long minUpdateTimeMs,
                                              @Nullable TurnByTurnGenerator turnByTurn) {
        // Loading and importing run as blocking work, so a call on the main thread fails at once.
        ThreadChecker.assertNotOnMainThread();

        final long startMS = TimePeriod.upTimeMs();

        Log2.v(TAG, "buildRouteWithImportCheck", routeId, "reverse=" + reverse, "minUpdateTimeMs=" + minUpdateTimeMs);

        ParseRoute parseRoute = ParseRoute.findLocal(routeId);
        if (parseRoute != null) {
            Log2.v(TAG, "buildRouteWithImportCheck parseRoute found", parseRoute);
            if (isUpToDate(parseRoute.getCreatedAt().getTime(), minUpdateTimeMs)) {
                Log2.v(TAG, "buildRouteWithImportCheck parseRoute up-to-date");
                return BuildRouteTask.buildRoute(parseRoute, reverse, turnByTurn);

            } else {
                // An outdated stored route does not fall back to the file. The task ends with the
                // default result.
                Log2.v(TAG, "buildRouteWithImportCheck parseRoute out-of-date");
                return RouteTaskResult.DEFAULT_RESULT;
            }
        }

        Log2.v(TAG, "buildRouteWithImportCheck parseRoute not found, looking for snuck-in route");
        File file = FileManager.getInstance().getRouteFileForId(routeId);
        // A null path, or one that is not a regular file such as a directory, leaves nothing to
        // import.
        if (file == null || !file.isFile()) {
            Log2.e(TAG, "buildRouteWithImportCheck no snuck-in route file");
            return RouteTaskResult.DEFAULT_RESULT;

        } else {
            Log2.v(TAG, "buildRouteWithImportCheck snuck-in route found");

            RouteImpl route = RouteImportUtils.importInternalRouteFile(context, file, RouteFileType.UNKNOWN, false);
            if (route == null) {
                Log2.e(TAG, "buildRouteWithImportCheck snuck-in route import FAILED", routeId, file);
                return RouteTaskResult.DEFAULT_RESULT;
            }

            Log2.v(TAG, "buildRouteWithImportCheck snuck-in route imported OK");

            // Age is checked only after the import, from the imported route's own creation time.
            if (!isUpToDate(route.getCreatedAt().getTime(), minUpdateTimeMs)) {
                Log2.w(TAG, "buildRouteWithImportCheck snuck-in route out-of-date");
                return RouteTaskResult.DEFAULT_RESULT;

            } else {
                Log2.v(TAG, "buildRouteWithImportCheck snuck-in route up-to-date");

                if (reverse) {
                    Log2.v(TAG, "buildRouteWithImportCheck reversing snuck-in route...");
                    route = RouteReverser.reverseRoute(route);
                    if (route == null) {
                        Log2.e(TAG, "buildRouteWithImportCheck reverseRoute FAILED");
                        return new RouteTaskResult(2, null);
                    }
                }

                // A failed turn-by-turn pass keeps the route without that data instead of failing
                // the task.
                if (turnByTurn != null) {
                    Log2.v(TAG, "buildRouteWithImportCheck generating turn-by-turn...");
                    RouteImpl routeTurnByTurn = turnByTurn.applyTurnByTurn(route);
                    if (routeTurnByTurn != null) {
                        Log2.v(TAG, "buildRouteWithImportCheck checkGenerateRouteWithTurnByTurn OK");
                        route = routeTurnByTurn;
                    } else {
                        Log2.w(TAG, "buildRouteWithImportCheck checkGenerateRouteWithTurnByTurn FAILED");
                    }
                }

                Log2.v(TAG, "buildRouteWithImportCheck took", TimePeriod.msSince(startMS), "ms");
                return new RouteTaskResult(0, route);
            }
        }
    }

    /**
     * Example: a route created at 1000 with a minimum of 2000 is out of date. Equal times pass,
     * and a minimum of 0 accepts any route.
     */
    private static boolean isUpToDate(long actualMs, long expectedMinMs) {
        if (expectedMinMs <= 0) {
            return true;
        } else {
            return actualMs >= expectedMinMs;
        }
    }

    @Nullable @Override
    protected RouteTaskResult onBackground(@NonNull Void[] ignored) {
        return buildRoute(context, routeId, reverse, minUpdateTimeMs, turnByTurn);
    }

    @Override
    protected void onCancelled() {
        Log2.v(TAG, "onCancelled");
        // cancel may be called from any thread, so the generator working inside onBackground can
        // be asked to stop.
        if (turnByTurn != null) {
            turnByTurn.cancel();
        }
    }

}
