package app.export;

import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.export.Exporter.ExportListener;
import app.fit.session.DataSnapshot;
import app.fit.session.StdFitBuilder;
import app.fit.session.StdFitUtils;
import app.fit.session.StdPeriod;
import app.fit.session.Workout;
import app.fit.session.WorkoutId;
import app.log.Log2;
import app.routes2.RoutePoint;
import app.route.sync.CoursePoint;
import app.route.sync.CoursePoint.CoursePointType;
import app.route.sync.RouteImpl;
import app.units.GeoLocation;
import app.util.TimedAsyncTask;
import app.util2.ListWrapper;
import app.util2.MathUtils;

import app.device.f8;
import app.device.g1;
import app.device.i1;
import app.device.j1;
import app.device.k3;
import app.device.m1;
import app.device.m3;
import app.device.p3;
import app.device.w4;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Writes workouts and routes as FIT files, through StdFitBuilder or the k3 encoder.
 */
public class ExporterFit {

    @NonNull
    private final static String TAG = "ExporterFit";

    /**
     * Turn types with no matching icon, such as depart, arrive, roundabouts and way points, fall
     * back to GENERIC.
     */
    @NonNull
    private static i1 toCourseIcon(@NonNull CoursePointType coursePointType) {
        switch (coursePointType) {
            case OTHER:
                return i1.GENERIC;
            case CONTINUE:
                return i1.STRAIGHT;
            case SLIGHT_RIGHT:
                return i1.SLIGHT_RIGHT;
            case RIGHT:
                return i1.RIGHT;
            case SHARP_RIGHT:
                return i1.SHARP_RIGHT;
            case U_TURN:
                return i1.U_TURN;
            case SLIGHT_LEFT:
                return i1.SLIGHT_LEFT;
            case LEFT:
                return i1.LEFT;
            case SHARP_LEFT:
                return i1.SHARP_LEFT;
            case DEPART:
                return i1.GENERIC;
            case ARRIVE:
                return i1.GENERIC;
            case ROUNDABOUT:
                return i1.GENERIC;
            case WAY_POINT:
                return i1.GENERIC;
            case WARNING:
                return i1.DANGER;
            case SUMMIT:
                return i1.SUMMIT;
            case VALLY:
                return i1.VALLEY;
            case WATER:
                return i1.WATER;
            case FOOD:
                return i1.FOOD;
            case FIRST_AID:
                return i1.FIRST_AID;
            case CLIMB_4TH_CAT:
                return i1.FOURTH_CATEGORY;
            case CLIMB_3RD_CAT:
                return i1.THIRD_CATEGORY;
            case CLIMB_2ND_CAT:
                return i1.SECOND_CATEGORY;
            case CLIMB_1ST_CAT:
                return i1.FIRST_CATEGORY;
            case CLIMB_HORS_CAT:
                return i1.HORS_CATEGORY;
            case SPINT:
                return i1.SPRINT;
            case ROUNDABOUT_RIGHT:
                return i1.GENERIC;
            case ROUNDABOUT_LEFT:
                return i1.GENERIC;
        }
        // Reached only by a constant with no case above, and keeps the mapping total.
        return i1.GENERIC;
    }

    /**
     * Runs exportSync on a TimedAsyncTask. Progress is republished, so the listener is called from
     * the task's progress callback rather than from the worker.
     */
    public static void exportAsync(@NonNull final Workout workout,
                                   @NonNull final File file,
                                   @Nullable final ExportListener listener) {
        new TimedAsyncTask<Void, Integer, Void>(TAG, "exportAsync") {

            @Nullable
            @Override
            protected Void onBackground(@NonNull Void[] params) {
                ExporterFit.exportSync(workout, file, new ExportListener() {
                    @Override
                    public void onProgress(int progressPercent, int samplesProcessed, int totalSamples) {
                        publishProgress(progressPercent, samplesProcessed, totalSamples);
                    }

                    // Left empty because completion is reported once, from the task's onComplete
                    // below.
                    @Override
                    public void onComplete() {
                    }

                });
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (listener != null) {
                    // The indexes follow the argument order given to publishProgress: percent,
                    // samples processed, total.
                    listener.onProgress(values[0], values[1], values[2]);
                }
            }

            @Override
            protected void onComplete(@Nullable Void result, boolean timedOut) {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        }.start();
    }

    @WorkerThread
    public static boolean exportRoute(@NonNull final RouteImpl routeImpl, @NonNull final File file) {

        String name = routeImpl.getName();
        ListWrapper<RoutePoint> crumbs = routeImpl.getCrumbs();
        // No course points are passed here, so none are written for a route.
        return exportRouteSync(name, routeImpl.getDistance().asDouble(), crumbs, null, file);
    }

    public static boolean exportRouteSync(@NonNull String name,
                                          @Nullable Double distanceOrNull,
                                          @NonNull ListWrapper<RoutePoint> crumbs,
                                          @Nullable List<CoursePoint> coursePoints,
                                          @NonNull final File file)  {

        // Checked before the encoder is created, so nothing is opened for an empty route.
        if (crumbs.isEmpty()) {
            Log2.error(TAG, "exportRouteSync no crumbs");
            return false;
        }

        k3 encoder = null;
        try {
            // encoder1 is final for use in the body. encoder stays visible to the finally block,
            // so the encoder is closed on every exit.
            final k3 encoder1 = encoder = new k3(file, p3.a_2.V2_0);

            // Messages go out in this order: file id, g1 with the route name, lap, one record per
            // crumb, then course points.
            m3 fileIdMesg = new m3();
            fileIdMesg.k2(32);
            fileIdMesg.m2(0);
            fileIdMesg.o2(0L);
            fileIdMesg.p2(new m1(new Date()));
            encoder1.e(fileIdMesg);

            g1 fresh = new g1();
            fresh.f2(name);
            fresh.e2(0L);
            fresh.g2(f8.CYCLING);
            encoder1.e(fresh);

            int size = crumbs.size();
            RoutePoint firstRoutePoint = crumbs.getAt(0);
            RoutePoint lastRoutePoint = crumbs.getAt(size - 1);

            // The finally block still closes the encoder, so the file keeps the messages already
            // written.
            if (firstRoutePoint == null || lastRoutePoint == null) {
                return false;
            }

            // The lap spans the first crumb to the last. Its timestamp is the export time, not a
            // route time.
            w4 lapMesg = new w4();
            lapMesg.a(new m1(new Date()));
            lapMesg.c5(StdFitUtils.roundCoordinate(firstRoutePoint.getLatitude()));
            lapMesg.d5(StdFitUtils.roundCoordinate(firstRoutePoint.getLongitude()));
            lapMesg.C4(StdFitUtils.roundCoordinate(lastRoutePoint.getLatitude()));
            lapMesg.D4(StdFitUtils.roundCoordinate(lastRoutePoint.getLongitude()));

            // Total distance is set only when the caller supplies it.
            if (distanceOrNull != null) {
                lapMesg.x(distanceOrNull.floatValue());
            }

            encoder1.e(lapMesg);

            // Running distance, summed between neighbouring crumbs. Hops of 120 m and 130 m give
            // 0, 120 and 250 at the three points.
            double totalDistance = 0;
            GeoLocation lastLocation = null;
            for (int i = 0; i < size; i++) {
                RoutePoint routePoint = crumbs.getAt(i);
                GeoLocation location = routePoint.getLocation();

                if (lastLocation != null) {
                    totalDistance += location.distanceTo(lastLocation);
                }

                // A point whose fallback altitude reads 0, or that has none, is given the running
                // distance as its fallback altitude before it is encoded.
                if (routePoint.getFallbackAltitudeOr(0) == 0.0) {
                    routePoint.setFallbackAltitude(totalDistance);
                }

                encoder1.e(StdFitUtils.encodeLocationRecord(0L, routePoint));
                lastLocation = location;
            }

            if (coursePoints != null && !coursePoints.isEmpty()) {
                // Course point distance restarts at 0 and is measured straight between consecutive
                // course points, not along the crumbs. Points 500 m and then 300 m apart get 0,
                // 500 and 800.
                totalDistance = 0;
                lastLocation = null;
                for (CoursePoint coursePoint : coursePoints) {
                    GeoLocation location = coursePoint.getLocation();

                    if (lastLocation != null) {
                        totalDistance += location.distanceTo(lastLocation);
                    }

                    j1 coursePointMesg= new j1();
                    coursePointMesg.a(new m1(0L));
                    coursePointMesg.i2(StdFitUtils.roundCoordinate(location.getLatitude()));
                    coursePointMesg.j2(StdFitUtils.roundCoordinate(location.getLongitude()));
                    coursePointMesg.e2((float) totalDistance);
                    coursePointMesg.k2(toCourseIcon(coursePoint.getType()));
                    String instructionText = coursePoint.getInstructionText();

                    // The instruction field is omitted when a course point has no text.
                    if (instructionText != null) {
                        coursePointMesg.h2(instructionText);
                    }

                    encoder1.e(coursePointMesg);
                    lastLocation = location;
                }
            }
        } catch (Exception ex) {
            // Any exception while writing makes the result false. The encoder is still closed in
            // finally.
            Log2.error(TAG, "exportRouteSync Exception", ex);
            ex.printStackTrace();
            return false;
        } finally {
            if (encoder != null) {
                encoder.c();
            }
        }
        return true;
    }

    /**
     * Replays the workout's samples into a FIT file. Always returns true.
     */
    @WorkerThread
    public static boolean exportSync(@NonNull Workout workout,
                                     @NonNull File file,
                                     @Nullable final Exporter.ExportListener listener)
    {
        final StdPeriod workoutSegment = workout.getWorkoutSegment();

        // Floor times to whole seconds
        final long startTimeMs = MathUtils.floorToMultipleLong(workoutSegment.getStartTimeMs(), DateUtils.SECOND_IN_MILLIS);
        // Start and duration are floored separately. A start of 10,500 ms and a duration of 3,700
        // ms give a start of 10,000 and an end of 13,000, not 14,000.
        final long endTimeMs   = startTimeMs + MathUtils.floorToMultipleLong(workoutSegment.getDurationMs(), DateUtils.SECOND_IN_MILLIS);

        final WorkoutId workoutId = workoutSegment.getWorkoutId();
        final String appToken = workoutId.getAppToken();
        final int workoutNum = workoutId.getWorkoutNum();
        final int cruxWorkoutType = workoutSegment.getWorkoutType();
        final String workoutName = workout.getName();

        StdPeriod lastLap = workout.getLapPeriod(workout.getLapCount() - 1);

        StdPeriod lastSession = workout.getSessionPeriod(workout.getDuration() - 1);

        Log2.verbose(TAG, "exportSync startTimeMs", startTimeMs);
        Log2.verbose(TAG, "exportSync endTimeMs", endTimeMs);
        Log2.verbose(TAG, "exportSync appToken", appToken);
        Log2.verbose(TAG, "exportSync workoutNum", workoutNum);
        Log2.verbose(TAG, "exportSync cruxWorkoutType", cruxWorkoutType);
        Log2.verbose(TAG, "exportSync workoutName", workoutName);

        final StdFitBuilder fitBuilder = new StdFitBuilder();
        fitBuilder.open2(file);
        fitBuilder.startWorkout(startTimeMs, appToken, workoutNum, cruxWorkoutType, workoutName);

        final int total = workout.getSessionCount();

        workout.hasSport(new DataSnapshot.Matcher2() {
            int          lastPercent = 0;
            // Starts as running, so the first inactive sample emits a pause and a leading active
            // sample emits nothing.
            boolean      running     = true;
            int          sports      = 0;

            @Override
            public boolean matches(int samples, @NonNull DataSnapshot sample) {
                if (listener != null) {
                    // Computed in double so samples * 100 cannot overflow int; 150 of 600 gives
                    // 25. The listener hears only changes, so there is at most one call per
                    // percent.
                    int percent = (int) (samples * 100.0 / total);
                    if (lastPercent != percent) {
                        lastPercent = percent;
                        listener.onProgress(percent, samples, total);
                    }
                }

                boolean activeNow = sample.isActive();
                long timeMs = MathUtils.floorToMultipleLong(sample.getTimeMs(), DateUtils.SECOND_IN_MILLIS);

                // RUNNING => PAUSED
                if (running && !activeNow) {
                    Log2.verbose(TAG, "exportSync onStdSample pause", timeMs);
                    fitBuilder.pauseWorkout(timeMs, true);
                    running = false;
                }

                // PAUSED => STARTED
                if (!running && activeNow) {
                    Log2.verbose(TAG, "exportSync onStdSample resume", timeMs);
                    fitBuilder.resumeWorkout(timeMs, true);
                    running = true;
                }

                int lap = sample.getLapNum();

                // Emits one lap per lap number skipped, so a jump from lap 0 to lap 2 closes two
                // laps at the same timestamp.
                while (lap > sports) {
                    Log2.verbose(TAG, "exportSync onStdSample lap", sports, timeMs);
                    StdPeriod lapPeriod = workout.getSessionPeriod(sports++);
                    fitBuilder.newLap(timeMs, lapPeriod);
                }

                fitBuilder.addSample(sample);
                // Each sample is flushed as soon as it is added.
                fitBuilder.flushLatest();

                return true;
            }
        });

        // Both end arguments use the floored end time computed above.
        fitBuilder.stopWorkout(endTimeMs, endTimeMs, workoutSegment, lastLap, lastSession);
        fitBuilder.close(null);

        Log2.verbose(TAG, "exportSync done");
        return true;
    }

}
