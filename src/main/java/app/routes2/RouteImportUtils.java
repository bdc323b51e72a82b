/*
 * Imports routes and stores them. One path encodes given route points and course points into a
 * timestamped temporary FIT file and imports it. The other loads a workout from a FIT file, names
 * it, exports it as GPX to the route file path of a derived id, and imports that with a remote
 * save. Both end in importInternalRouteFile, which derives a route id from the file, builds the
 * route, optionally saves it remotely and then saves it locally, returning null on any failure.
 * The Async variants run the sync work on a TimedAsyncTask and hand the result to an
 * ImportCallback.
 */
package app.routes2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.config2.FileManager;
import app.env.ThreadChecker;
import app.export.ExporterFit;
import app.export.ExporterGpx;
import app.fit.session.FitFile;
import app.fit.session.WorkoutFit;
import app.json.FileUtils;
import app.log.Log2;
import app.route.io.RouteFactory;
import app.route.sync.CoursePoint;
import app.route.sync.ParseRoute;
import app.route.sync.RouteImpl;
import app.route.sync.StdRouteBuilder;
import app.units.TimeInstant;
import app.util.TimedAsyncTask;
import app.util2.ListWrapper;

import com.ralrevio.crux.route.CruxRouteId;

import java.io.File;
import java.util.List;

public class RouteImportUtils {

    @NonNull
    private static final String TAG = "StdRouteImportUtils";

    /**
     * Called once per async import with the stored route, or with null when any step failed.
     */
    public interface ImportCallback {
        void onImported(@Nullable RouteImpl route);
    }

    //----------------------------------------------------------------------------------------------
    // TMP Route
    //----------------------------------------------------------------------------------------------

    public static void createImportTmpRouteAsync(@NonNull final Context context,
                                                 final double distanceM,
                                                 @NonNull final ListWrapper<RoutePoint> points,
                                                 @NonNull final List<CoursePoint> steps,
                                                 @NonNull final String name,
                                                 @NonNull final ImportCallback callback) {
        // The callback gets the result on completion, whether it is a route or null.
        new TimedAsyncTask<Void, Void, RouteImpl>(TAG, "createImportTmpRouteAsync") {
            @Override
            protected RouteImpl onBackground(@NonNull Void[] voids) {
                return RouteImportUtils.createImportTmpRouteSync(context, distanceM, points, steps, name);
            }

            @Override
            protected void onComplete(@Nullable RouteImpl route, boolean isCancelled) {
                callback.onImported(route);
            }
        }.start();
    }

    @WorkerThread
    @Nullable
    public static RouteImpl createImportTmpRouteSync(@NonNull Context context,
                                                     double distanceM,
                                                     @NonNull ListWrapper<RoutePoint> points,
                                                     @NonNull List<CoursePoint> steps,
                                                     @NonNull String name) {
        // Encoding, file access and import all block, so this must not run on the main thread.
        ThreadChecker.assertNotOnMainThread();

        // The timestamp has one-second resolution, so calls within the same second reuse one path,
        // which is deleted before encoding.
        String tmpFileName = TimeInstant.now().format2("yyyyMMdd.HHmmss") + ".tmp.fit";
        File tmpFile = FileManager.getInstance().getRouteFileForId(new CruxRouteId(10, tmpFileName));
        if (tmpFile == null) {
            Log2.error(TAG, "createImportTmpRouteSync FS error");
            return null;
        }

        FileUtils.deleteFile(tmpFile);
        Log2.verbose(TAG, "createImportTmpRouteSync encoding FIT route", tmpFile);
        if (!ExporterFit.exportRouteSync(name, distanceM, points, steps, tmpFile)) {
            Log2.error(TAG, "createImportTmpRouteSync encode FAILED", tmpFile);
            return null;
        }

        Log2.verbose(TAG, "createImportTmpRouteSync importing FIT route", tmpFile);
        // The temporary route is imported with saveRemote false, so it is stored locally only.
        RouteImpl route = importInternalRouteFile(context, tmpFile, RouteFileType.FIT, false);
        if (route == null) {
            Log2.error(TAG, "createImportTmpRouteSync importInternalRouteFile FAILED", tmpFile);
            return null;
        }

        return route;
    }

    //----------------------------------------------------------------------------------------------
    // Internal Route File
    //----------------------------------------------------------------------------------------------

    @WorkerThread
    @Nullable
    public static RouteImpl importInternalRouteFile(@NonNull Context context, @NonNull File tmpFile, @NonNull RouteFileType fileType, boolean saveRemote) {
        Log2.info(TAG, "importInternalRouteFile", tmpFile, fileType);

        // The route id comes from the file itself rather than from the caller, and a file it can't
        // be derived from is rejected before parsing.
        CruxRouteId id = CruxRouteId.fromFile(tmpFile);
        if (id == null) {
            Log2.warn(TAG, "importInternalRouteFile CruxRouteId.fromFile FAILED", tmpFile);
            return null;
        }

        // The parser is chosen from the id's provider type together with the caller's file type; a
        // null builder and a null build result both end the import.
        StdRouteBuilder builder = RouteFactory.fromFile(tmpFile, id.getCruxRouteProviderType(), fileType);
        if (builder == null) {
            Log2.error(TAG, "importInternalRouteFile RouteFactory.fromFile FAILED", tmpFile);
            return null;

        } else {
            RouteImpl route = builder.build();
            if (route == null) {
                Log2.error(TAG, "importInternalRouteFile builder.build FAILED", tmpFile);
                return null;

            }

            // After a successful remote save, the returned uuid is set on the route before the
            // local save below, so that save sees it; a failed remote save leaves the uuid
            // untouched.
            if (saveRemote) {
                Log2.info(TAG, "importInternalRouteFile saving to cloud", route);
                ParseRoute parseRoute = ParseRoute.saveRemote(route, tmpFile);
                if (parseRoute != null) {
                    route.setUuid(parseRoute.getUuid());
                    Log2.info(TAG, "importInternalRouteFile save to cloud OK", route, tmpFile);
                } else {
                    Log2.error(TAG, "importInternalRouteFile saveRouteToRemoteSync FAILED", tmpFile);
                    // Import the file locally though
                }
            }

            Log2.info(TAG, "importInternalRouteFile pinning", route);
            // The result depends on the local save alone: a route saved remotely but not locally
            // still returns null.
            boolean sync = ParseRoute.saveLocal(context, route, tmpFile);
            if (sync) {
                Log2.info(TAG, "importInternalRouteFile saveRouteToLocalSync OK", route);
                return route;
            } else {
                Log2.error(TAG, "importInternalRouteFile saveRouteToLocalSync FAILED", tmpFile);
                return null;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // FIT Route
    //----------------------------------------------------------------------------------------------

    @WorkerThread
    @Nullable
    private static RouteImpl importRouteFromFit(@NonNull Context context, @NonNull FitFile fitFile, @NonNull String name) {
        Log2.verbose(TAG, "importRouteFromFit decode", fitFile);
        WorkoutFit workout = WorkoutFit.loadWorkout(fitFile);
        if (workout == null) {
            Log2.error(TAG, "importRouteFromFit StdWorkoutFit.decodeSync() FAILED", fitFile);
            return null;
        }

        // Regex replacement anchored at the end and case-sensitive: "ride.fit" becomes "ride.gpx",
        // but "RIDE.FIT" is left unchanged.
        String routeFileName = fitFile.getFileName().replaceAll("fit$", "gpx");

        // The name is set before the GPX export below reads the workout.
        workout.setName(name);

        CruxRouteId cruxId = new CruxRouteId(10, routeFileName);
        File tmpFile = FileManager.getInstance().getRouteFileForId(cruxId);
        if (tmpFile == null) {
            Log2.error(TAG, "importRouteFromFit FS error");
            return null;
        }
        // Export GPX
        if (tmpFile.isFile() && !tmpFile.delete()) {
            Log2.warn(TAG, "importRouteFromFit delete FAILED", tmpFile);
        }
        Log2.verbose(TAG, "importRouteFromFit export GPX", workout);
        // A zero-length file counts as failure even when the export reports success.
        if (!ExporterGpx.exportSync(workout, tmpFile, 2, 5, null) || (tmpFile.length() == 0)) {
            Log2.error(TAG, "importRouteFromFit ExporterGpx.exportSync FAILED");
            return null;
        }

        Log2.verbose(TAG, "importRouteFromFit importing route", tmpFile);
        // Unlike the temporary route, this import also saves the route remotely.
        RouteImpl route = importInternalRouteFile(context, tmpFile, RouteFileType.GPX, true);
        if (route == null) {
            Log2.error(TAG, "importRouteFromFit importInternalRouteFile FAILED");
            return null;
        } else {
            Log2.info(TAG, "importRouteFromFit success", route);
            return route;
        }
    }

    /**
     * Runs importRouteFromFit on a background task; the callback receives null for any failure.
     */
    public static void importRouteFromFitAsync(@NonNull final Context context, @NonNull final FitFile fitFile, @NonNull final String name, @NonNull final ImportCallback callback) {
        new TimedAsyncTask<Void, Void, RouteImpl>(TAG, "importRouteFromFit") {
            @Override
            protected RouteImpl onBackground(@NonNull Void[] voids) {
                return RouteImportUtils.importRouteFromFit(context, fitFile, name);
            }

            @Override
            protected void onComplete(@Nullable RouteImpl route, boolean isCancelled) {
                callback.onImported(route);
            }
        }.start();
    }

}
