/*
 * Builds a route from the GPS track in a recorded FIT file on a worker thread. generateRoute
 * parses the whole file and keeps a RoutePoint for each record sample that has latitude, longitude
 * and elevation. It feeds those points to a StdRouteBuilder under the caller's name, then
 * optionally reverses the route and adds turn-by-turn data. It returns code 5 when no point was
 * kept, code 2 when building or reversing fails, and code 0 with the route otherwise.
 */
package app.routes2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.crux.fit.CruxFitParser;
import com.ralrevio.crux.fit.ICruxFitRecordMesg;
import com.ralrevio.crux.route.CruxRouteType;
import com.ralrevio.crux.track.CruxDataType;

import java.util.ArrayList;
import java.util.List;

import app.fit.session.FitFile;
import app.fit.session.SampleGen;
import app.fit.session.StdFitUtils;
import app.log.Log2;
import app.env.ThreadChecker;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;
import app.units.GeoLocation;
import app.units.TimePeriod;

/**
 * Generates a route from the GPS positions recorded in a FIT file.
 */
public abstract class GenerateRouteFromFitTask extends BaseRouteTask {

    @NonNull private static final String TAG = "StdRouteTask_GenerateRouteFromFit";

    @NonNull private final FitFile fitFile;
    @NonNull private final String name;
    /**
     * Route mode handed to the builder. CruxRouteType.toString renders it for the log.
     */
    private final int routeType;
    private final boolean reverse;
    @Nullable private final TurnByTurnGenerator turnByTurn;

    protected GenerateRouteFromFitTask(@NonNull String tag,
                                       @NonNull FitFile fitFile,
                                       @NonNull String name,
                                       int routeType,
                                       boolean reverse,
                                       @Nullable TurnByTurnGenerator turnByTurn) {
        super(tag, TAG);
        this.routeType = routeType;
        this.fitFile = fitFile;
        this.reverse = reverse;
        this.name = name;
        this.turnByTurn = turnByTurn;
    }

    @NonNull @WorkerThread
    private static RouteTaskResult generateRoute(@NonNull FitFile fitFile,
                                                 @NonNull String name,
                                                 int routeType,
                                                 boolean reverse,
                                                 @Nullable TurnByTurnGenerator turnByTurn) {
        final long startMS = TimePeriod.upTimeMs();

        Log2.v(TAG, "generateRouteFromFit", fitFile, name, CruxRouteType.toString(routeType), "reverse=" + reverse);

        // Parsing a whole file is slow, so a call on the main thread is refused before any work
        // starts.
        ThreadChecker.assertNotOnMainThread();

        final List<RoutePoint> crumbs = new ArrayList<>();

        // The anonymous parser appends to crumbs from onRecordMesg while parseSync runs, so the
        // list is complete once parseSync returns.
        CruxFitParser parser = new CruxFitParser(fitFile.getFile().getPath()) {
            @Override protected void onRecordMesg(@NonNull ICruxFitRecordMesg mesg) {
                SampleGen map = StdFitUtils.createRecordSample(mesg, 0, -1, -1, true);

                Double lat = map.getValue(CruxDataType.LAT_GPS);
                Double lng = map.getValue(CruxDataType.LON_GPS);
                Double alt = map.getValue(CruxDataType.ELEVATION);

                // A record missing any of the three values is dropped. A file recorded without
                // elevation therefore yields no crumbs and code 5.
                if (lat != null && lng != null && alt != null) {
                    RoutePoint crumb = new RoutePoint(lat, lng, alt);
                    crumbs.add(crumb);
                }
            }
        };
        parser.parseSync();

        if (crumbs.isEmpty()) {
            Log2.e(TAG, "generateRouteFromFit no crumbs");
            return new RouteTaskResult(5, null);
        }

        Log2.v(TAG, "generateRouteFromFit", crumbs.size(), "crumbs");

        // The start location comes from the first recorded point, before any reversal.
        GeoLocation startLoc = crumbs.get(0).getLocation();
        // The workout number, as text, serves as the route's original id.
        String originalId = String.valueOf(fitFile.getWorkoutNum());

        StdRouteBuilder builder = new StdRouteBuilder(10, name, originalId, RouteFileType.NO_FILE);
        builder.setMode(routeType);
        builder.setStartLocation(startLoc);
        builder.setCrumbs(crumbs, true);

        RouteImpl route = builder.build();
        if (route == null) {
            Log2.e(TAG, "generateRouteFromFit build FAILED");
            return new RouteTaskResult(2, null);
        }

        if (reverse) {
            Log2.v(TAG, "generateRouteFromFit reversing...");
            route = RouteReverser.reverseRoute(route);
            if (route == null) {
                Log2.e(TAG, "generateRouteFromFit reverseRoute FAILED");
                return new RouteTaskResult(2, null);
            }
        }

        // A failed turn-by-turn pass keeps the plain route instead of failing the task.
        if (turnByTurn != null) {
            Log2.v(TAG, "generateRouteFromFit generating turn-by-turn...");
            RouteImpl routeTurnByTurn = turnByTurn.applyTurnByTurn(route);
            if (routeTurnByTurn != null) {
                Log2.v(TAG, "generateRouteFromFit checkGenerateRouteWithTurnByTurn OK");
                route = routeTurnByTurn;
            } else {
                Log2.w(TAG, "generateRouteFromFit checkGenerateRouteWithTurnByTurn FAILED");
            }
        }

        Log2.v(TAG, "generateRouteFromFit took", TimePeriod.msSince(startMS), "ms");

        return new RouteTaskResult(0, route);
    }

    /**
     * The params are unused; the constructor fields carry all inputs.
     */
    @Nullable @Override protected RouteTaskResult onBackground(@NonNull Void[] params) {
        return generateRoute(fitFile, name, routeType, reverse, turnByTurn);
    }

}
