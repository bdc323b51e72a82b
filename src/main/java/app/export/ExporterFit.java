/*
 * Writes FIT files in two ways. exportRouteSync builds a course file directly with FileEncoder: a
 * file id, course and lap message, then one record for each route crumb, then any course points.
 * exportRoute feeds a RouteImpl into it. exportSync replays a workout's samples through
 * StdFitBuilder. It turns changes between active and inactive samples into pause and resume
 * events, and turns rising lap numbers into new laps, between startWorkout and stopWorkout.
 * exportAsync runs exportSync on a TimedAsyncTask and relays its progress and completion to the
 * caller's listener.
 */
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

import app.device.CourseIcon;
import app.device.CourseMesg;
import app.device.CoursePointMesg;
import app.device.FitDateTime;
import app.device.FileEncoder;
import app.device.FileIdMesg;
import app.device.Fit;
import app.device.LapMesg;
import app.device.Sport;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Writes workouts and routes as FIT files, through StdFitBuilder or the FileEncoder.
 */
public class ExporterFit {

    @NonNull
    private final static String TAG = "ExporterFit";

    /**
     * Turn types that have a matching FIT icon keep it; DEPART, ARRIVE, WAY_POINT, OTHER and both
     * roundabout turns all become GENERIC, and WARNING becomes DANGER.
     */
    @NonNull
    private static CourseIcon toCourseIcon(@NonNull CoursePointType coursePointType) {
        switch (coursePointType) {
            case OTHER:
                return CourseIcon.GENERIC;
            case CONTINUE:
                return CourseIcon.STRAIGHT;
            case SLIGHT_RIGHT:
                return CourseIcon.SLIGHT_RIGHT;
            case RIGHT:
                return CourseIcon.RIGHT;
            case SHARP_RIGHT:
                return CourseIcon.SHARP_RIGHT;
            case U_TURN:
                return CourseIcon.U_TURN;
            case SLIGHT_LEFT:
                return CourseIcon.SLIGHT_LEFT;
            case LEFT:
                return CourseIcon.LEFT;
            case SHARP_LEFT:
                return CourseIcon.SHARP_LEFT;
            case DEPART:
                return CourseIcon.GENERIC;
            case ARRIVE:
                return CourseIcon.GENERIC;
            case ROUNDABOUT:
                return CourseIcon.GENERIC;
            case WAY_POINT:
                return CourseIcon.GENERIC;
            case WARNING:
                return CourseIcon.DANGER;
            case SUMMIT:
                return CourseIcon.SUMMIT;
            case VALLY:
                return CourseIcon.VALLEY;
            case WATER:
                return CourseIcon.WATER;
            case FOOD:
                return CourseIcon.FOOD;
            case FIRST_AID:
                return CourseIcon.FIRST_AID;
            case CLIMB_4TH_CAT:
                return CourseIcon.FOURTH_CATEGORY;
            case CLIMB_3RD_CAT:
                return CourseIcon.THIRD_CATEGORY;
            case CLIMB_2ND_CAT:
                return CourseIcon.SECOND_CATEGORY;
            case CLIMB_1ST_CAT:
                return CourseIcon.FIRST_CATEGORY;
            case CLIMB_HORS_CAT:
                return CourseIcon.HORS_CATEGORY;
            case SPINT:
                return CourseIcon.SPRINT;
            case ROUNDABOUT_RIGHT:
                return CourseIcon.GENERIC;
            case ROUNDABOUT_LEFT:
                return CourseIcon.GENERIC;
        }
        // Any type the switch does not list falls back to GENERIC.
        return CourseIcon.GENERIC;
    }

    public static void exportAsync(@NonNull final Workout workout,
                                   @NonNull final File file,
                                   @Nullable final ExportListener listener) {
        new TimedAsyncTask<Void, Integer, Void>(TAG, "exportAsync") {

            @Nullable
            @Override
            protected Void onBackground(@NonNull Void[] params) {
                // The inner listener's onComplete is empty because completion is reported by the
                // task's own onComplete once onBackground returns.
                ExporterFit.exportSync(workout, file, new ExportListener() {
                    @Override
                    public void onProgress(int progressPercent, int samplesProcessed, int totalSamples) {
                        // publishProgress packs the three ints into a varargs array, which
                        // onProgressUpdate reads back in the same order.
                        publishProgress(progressPercent, samplesProcessed, totalSamples);
                    }

                    @Override
                    public void onComplete() {
                    }

                });
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (listener != null) {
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
        // The route's distance in meters becomes the lap total, and no course points are written.
        return exportRouteSync(name, routeImpl.getDistance().meters(), crumbs, null, file);
    }

    /**
     * Returns false for empty crumbs, a null first or last crumb, or any exception, and true only
     * after every message has been written.
     */
    public static boolean exportRouteSync(@NonNull String name,
                                          @Nullable Double distanceOrNull,
                                          @NonNull ListWrapper<RoutePoint> crumbs,
                                          @Nullable List<CoursePoint> coursePoints,
                                          @NonNull final File file)  {

        if (crumbs.isEmpty()) {
            Log2.error(TAG, "exportRouteSync no crumbs");
            return false;
        }

        // The encoder is declared outside the try so the finally block can close it on every path
        // after creation, including the early return for null endpoints.
        FileEncoder encoder = null;
        try {
            final FileEncoder encoder1 = encoder = new FileEncoder(file, Fit.ProtocolVersion.V2_0);

            // Messages go out in this order: file id, course with the route name, lap, one record per
            // crumb, then course points.
            FileIdMesg fileIdMesg = new FileIdMesg();
            fileIdMesg.setManufacturer(32);
            fileIdMesg.setProduct(0L);
            fileIdMesg.setSerialNumber(0L);
            // The creation time is the wall clock at export, not a time taken from the route.
            fileIdMesg.setTimeCreated(new FitDateTime(new Date()));
            encoder1.write(fileIdMesg);

            CourseMesg fresh = new CourseMesg();
            fresh.setName(name);
            fresh.setCapabilities(0L);
            fresh.setSport(Sport.CYCLING);
            encoder1.write(fresh);

            // The empty check above guarantees size is at least 1; with a single crumb the first
            // and last points are the same one.
            int size = crumbs.size();
            RoutePoint firstRoutePoint = crumbs.getAt(0);
            RoutePoint lastRoutePoint = crumbs.getAt(size - 1);

            if (firstRoutePoint == null || lastRoutePoint == null) {
                return false;
            }

            // The lap's start and end positions come from the first and last crumbs, rounded by
            // StdFitUtils.roundCoordinate like every other position in the file.
            LapMesg lapMesg = new LapMesg();
            lapMesg.setTimestamp(new FitDateTime(new Date()));
            lapMesg.setStartPositionLat(StdFitUtils.roundCoordinate(firstRoutePoint.getLatitude()));
            lapMesg.setStartPositionLong(StdFitUtils.roundCoordinate(firstRoutePoint.getLongitude()));
            lapMesg.setEndPositionLat(StdFitUtils.roundCoordinate(lastRoutePoint.getLatitude()));
            lapMesg.setEndPositionLong(StdFitUtils.roundCoordinate(lastRoutePoint.getLongitude()));

            if (distanceOrNull != null) {
                lapMesg.setTotalDistance(distanceOrNull.floatValue());
            }

            encoder1.write(lapMesg);

            // totalDistance sums the straight-line gaps between consecutive crumbs, so it is the
            // distance covered up to each crumb.
            double totalDistance = 0;
            GeoLocation lastLocation = null;
            for (int i = 0; i < size; i++) {
                RoutePoint routePoint = crumbs.getAt(i);
                GeoLocation location = routePoint.getLocation();

                if (lastLocation != null) {
                    totalDistance += location.distanceTo(lastLocation);
                }

                // A crumb whose fallback altitude reads as 0, which is also the default passed in,
                // gets the running distance instead; crumbs A, B and C spaced 100 m apart become
                // 0, 100 and 200. The change stays on the caller's RoutePoint objects.
                if (routePoint.getFallbackAltitudeOr(0) == 0.0) {
                    routePoint.setFallbackAltitude(totalDistance);
                }

                // Every record carries timestamp 0, so a route record holds position data only,
                // not times.
                encoder1.write(StdFitUtils.encodeLocationRecord(0L, routePoint));
                lastLocation = location;
            }

            // The distance restarts at zero and is summed between course points only, not along
            // the crumbs; three points 50 m apart get distances 0, 50 and 100.
            if (coursePoints != null && !coursePoints.isEmpty()) {
                totalDistance = 0;
                lastLocation = null;
                for (CoursePoint coursePoint : coursePoints) {
                    GeoLocation location = coursePoint.getLocation();

                    if (lastLocation != null) {
                        totalDistance += location.distanceTo(lastLocation);
                    }

                    CoursePointMesg coursePointMesg= new CoursePointMesg();
                    coursePointMesg.setTimestamp(new FitDateTime(0L));
                    coursePointMesg.setPositionLat(StdFitUtils.roundCoordinate(location.getLatitude()));
                    coursePointMesg.setPositionLong(StdFitUtils.roundCoordinate(location.getLongitude()));
                    coursePointMesg.setDistance((float) totalDistance);
                    coursePointMesg.setType(toCourseIcon(coursePoint.getType()));
                    String instructionText = coursePoint.getInstructionText();

                    // A course point without instruction text is written with no name.
                    if (instructionText != null) {
                        coursePointMesg.setName(instructionText);
                    }

                    encoder1.write(coursePointMesg);
                    lastLocation = location;
                }
            }
        } catch (Exception ex) {
            Log2.error(TAG, "exportRouteSync Exception", ex);
            ex.printStackTrace();
            return false;
        } finally {
            if (encoder != null) {
                encoder.close();
            }
        }
        return true;
    }

    /**
     * The builder calls must run in this order: open, startWorkout, one addSample per sample with
     * laps and pauses in between, stopWorkout, close. The method returns true on every path, so
     * the result says nothing about whether the write succeeded.
     */
    @WorkerThread
    public static boolean exportSync(@NonNull Workout workout,
                                     @NonNull File file,
                                     @Nullable final Exporter.ExportListener listener)
    {
        final StdPeriod workoutSegment = workout.getWorkoutSegment();

        // Floor times to whole seconds
        final long startTimeMs = MathUtils.floorToMultipleLong(workoutSegment.getStartTimeMs(), DateUtils.SECOND_IN_MILLIS);
        // The end is the floored start plus the floored duration, not a raw end time; start
        // 12,345,678 ms and duration 3,599,999 ms give 12,345,000 and 15,944,000.
        final long endTimeMs   = startTimeMs + MathUtils.floorToMultipleLong(workoutSegment.getDurationTotalMs(), DateUtils.SECOND_IN_MILLIS);

        final WorkoutId workoutId = workoutSegment.getWorkoutId();
        final String appToken = workoutId.getAppToken();
        final int workoutNum = workoutId.getWorkoutNum();
        final int cruxWorkoutType = workoutSegment.getCruxWorkoutType();
        final String workoutName = workout.getName();

        // The index is count minus one, so at least one lap and one session are expected; with a
        // count of zero the index is -1, and what happens then depends on Workout.
        StdPeriod lastLap = workout.getLapPeriod(workout.getLapCount() - 1);

        StdPeriod lastSession = workout.getSessionPeriod(workout.getSessionCount() - 1);

        Log2.verbose(TAG, "exportSync startTimeMs", startTimeMs);
        Log2.verbose(TAG, "exportSync endTimeMs", endTimeMs);
        Log2.verbose(TAG, "exportSync appToken", appToken);
        Log2.verbose(TAG, "exportSync workoutNum", workoutNum);
        Log2.verbose(TAG, "exportSync cruxWorkoutType", cruxWorkoutType);
        Log2.verbose(TAG, "exportSync workoutName", workoutName);

        final StdFitBuilder fitBuilder = new StdFitBuilder();
        fitBuilder.open(file);
        fitBuilder.startWorkout(startTimeMs, appToken, workoutNum, cruxWorkoutType, workoutName);

        final int total = workout.getSampleCount();

        // The matcher keeps state across calls: lastPercent for progress, running for pause
        // detection, and sports as the number of laps already opened. It returns true for every
        // sample.
        workout.hasSport(new DataSnapshot.Matcher2() {
            int          lastPercent = 0;
            // running starts as true because startWorkout has just begun the workout in an active
            // state.
            boolean      running     = true;
            int          sports      = 0;

            @Override
            public boolean matches(int samples, @NonNull DataSnapshot sample) {
                if (listener != null) {
                    // Samples 37 out of 200 give 3700 / 200 = 18.5, which truncates to 18; the
                    // listener hears only when that whole number changes.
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

                // A lap number that jumps ahead is caught up one lap at a time; going from 0 to 2
                // opens laps for periods 0 and 1 at the same floored time, which leaves sports at
                // 2.
                while (lap > sports) {
                    Log2.verbose(TAG, "exportSync onStdSample lap", sports, timeMs);
                    StdPeriod lapPeriod = workout.getLapPeriod(sports++);
                    fitBuilder.newLap(timeMs, lapPeriod);
                }

                fitBuilder.addSample(sample);
                // Each sample is flushed right after it is added, so output is written as the
                // replay runs rather than at the end.
                fitBuilder.flushLatest();

                return true;
            }
        });

        // endTimeMs is passed for both time arguments, together with the lap and session periods
        // read before the replay.
        fitBuilder.stopWorkout(endTimeMs, endTimeMs, workoutSegment, lastLap, lastSession);
        fitBuilder.close(null);

        Log2.verbose(TAG, "exportSync done");
        return true;
    }

}
