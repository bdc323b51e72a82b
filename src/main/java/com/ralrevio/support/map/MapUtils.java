package com.ralrevio.support.map;

import android.annotation.SuppressLint;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.RunningStats;
import app.fit.session.WorkoutId;
import app.routes2.CrumbTrail;
import app.routes2.RoutePoint;
import app.util.TimedAsyncTask;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

/**
 * Helpers for map paths and the images rendered from them.
 */
public final class MapUtils {

    private static final String TAG = "MapUtils";

    /**
     * Marks the image name of one session of a workout.
     */
    private static final String SESSION_PART = "_s";

    private MapUtils() {
    }

    public interface PathCallback {
        @MainThread
        void onPathReady(@Nullable MapPath mapPath);
    }

    /**
     * The name of the map image of a workout; a session index of -1 names the whole workout, any
     * other the session with that index.
     */
    @NonNull
    public static String buildSessionImageName(@NonNull WorkoutId workoutId, int sessionIndex) {
        String name = "map_" + workoutId;
        if (sessionIndex != -1) {
            name += SESSION_PART + sessionIndex;
        }
        return name;
    }

    /**
     * True when the name, from buildSessionImageName, is that of one session.
     */
    public static boolean isSessionImage(@NonNull String imageName) {
        return imageName.matches(".*" + SESSION_PART + "\\d+$");
    }

    /**
     * The bounds of points added as add2(longitude, latitude); null with no points.
     */
    @Nullable
    public static LatLngBounds computeBounds(@NonNull RunningStats lonLatStats) {
        if (!lonLatStats.hasSamples()) {
            return null;
        }
        return LatLngBounds.from(lonLatStats.getMax(), lonLatStats.getEndTime(),
                lonLatStats.getMin(), lonLatStats.getStartTime());
    }

    /**
     * Builds the path of the trail's points off the main thread and hands it to the callback on
     * the main thread (null with fewer than two points).
     */
    @SuppressLint("StaticFieldLeak")
    public static void convertStdCrumbDefnAsync(@NonNull final CrumbTrail crumbTrail, @NonNull final PathCallback callback) {
        new TimedAsyncTask<Void, Void, MapPath>(TAG, "convertStdCrumbDefn") {
            @Override
            @Nullable
            protected MapPath onBackground(@NonNull Void[] params) {
                MapPath.PathBuilder builder = new MapPath.PathBuilder();
                int size = crumbTrail.size();
                for (int i = 0; i < size; i++) {
                    RoutePoint point = crumbTrail.getCrumb(i);
                    builder.addPoint(point.getLatitude(), point.getLongitude());
                }
                return builder.build();
            }

            @Override
            protected void onComplete(@Nullable MapPath mapPath, boolean isCancelled) {
                callback.onPathReady(isCancelled ? null : mapPath);
            }
        }.start();
    }
}
