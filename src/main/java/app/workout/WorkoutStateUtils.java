/*
 * Builds a workout status for the current workout and hands it, together with the object that
 * supplies its values, to a WorkoutStateListener. A live session workout is reported directly from
 * publishState. Otherwise the latest stored workout is looked up through a StdPeriodDao callback
 * and reported from there. Both paths clamp the workout number into the range 0 to 0xffff before
 * building the status.
 */
package app.workout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.transfer.BoltWorkoutControl;
import app.config2.StdDeviceIdManager;
import app.fit.session.StdPeriodDao;
import app.fit.session.StdSessionManager;
import app.fit.session.StdSessionWorkout;
import app.fit.session.DataResults;
import app.log.PrefixLogger;
import app.workout.status.BWorkoutStatusCodec;

/**
 * Common utility to get the current workout status.
 */
public class WorkoutStateUtils {

    @NonNull
    private static final PrefixLogger log = new PrefixLogger("BWorkoutStateUtils");

    public interface WorkoutStateListener {
        void onWorkoutStatus(@NonNull BoltWorkoutControl.WorkoutStatus workoutStatus, @Nullable DataResults.StdValueFactory workout);
    }

    /**
     * Reports the current workout to the listener. A live session workout supplies its own id,
     * state, session count and lap count. Otherwise the latest stored workout for this device's
     * app token is reported with state NONE.
     */
    public static void publishState(@NonNull WorkoutStateListener listener) {
        StdSessionWorkout workout = StdSessionManager.getInstance().getWorkout();

        if (workout != null) {
            int latestWorkoutId = workout.getWorkoutId().getWorkoutNum();
            // Any state not matched below leaves this null, and the null is passed on into the
            // status.
            BoltWorkoutControl.WorkoutState status = null;

            switch (workout.getState()) {
            case ACTIVE:
                status = BoltWorkoutControl.WorkoutState.ACTIVE;
                break;
            case PAUSED_USER:
                status = BoltWorkoutControl.WorkoutState.PAUSED_USER;
                break;
            case PAUSED_AUTO:
                status = BoltWorkoutControl.WorkoutState.PAUSED_AUTO;
                break;
            case COMPLETE:
                // A completed workout is reported with state NONE, the same state used when no
                // live workout exists.
                status = BoltWorkoutControl.WorkoutState.NONE;
                break;
            default:
                break;
            }

            int sessionCount = workout.getSessionCount();
            int lapCount = workout.getLapCount();

            // Keeps the number within 0 to 0xffff and logs with a stack trace when it is out of
            // range; for example, -3 becomes 0 and 70000 becomes 65535.
            if (latestWorkoutId < 0) {
                log.errorWithStackTrace("getBWorkoutStatus LIVE invalid latestWorkoutId", latestWorkoutId, "in", status);
                latestWorkoutId = 0;
            } else if (latestWorkoutId > 0xffff) {
                log.errorWithStackTrace("getBWorkoutStatus LIVE invalid latestWorkoutId", latestWorkoutId, "in", status);
                latestWorkoutId = 0xffff;
            }

            final BWorkoutStatusCodec.BWorkoutStatusImpl workoutStatus = new BWorkoutStatusCodec.BWorkoutStatusImpl(latestWorkoutId, status, sessionCount, lapCount);
            listener.onWorkoutStatus(workoutStatus, workout);
        } else {
            // On this path the listener is called only from onResult, with session and lap counts
            // left null.
            StdPeriodDao.observeWorkoutsByDevice(StdDeviceIdManager.getInstance().getAppToken(), true, new StdPeriodDao.PeriodCallback() {

                @Override
                public void onResult(@Nullable StdPeriodDao workout) {
                    // With no stored workout, the reported number stays 0 and the listener
                    // receives a null value source.
                    int latestWorkoutId = 0;

                    if (workout != null) {
                        latestWorkoutId = workout.getWorkoutId().getWorkoutNum();
                    }

                    // Applies the same 0 to 0xffff clamp as the live path, tagged HISTORICAL in
                    // the log.
                    if (latestWorkoutId < 0) {
                        log.errorWithStackTrace("getBWorkoutStatus HISTORICAL invalid latestWorkoutId", latestWorkoutId);
                        latestWorkoutId = 0;
                    } else if (latestWorkoutId > 0xffff) {
                        log.errorWithStackTrace("getBWorkoutStatus HISTORICAL invalid latestWorkoutId", latestWorkoutId);
                        latestWorkoutId = 0xffff;
                    }

                    final BWorkoutStatusCodec.BWorkoutStatusImpl workoutStatus = new BWorkoutStatusCodec.BWorkoutStatusImpl(latestWorkoutId, BoltWorkoutControl.WorkoutState.NONE, null, null);
                    listener.onWorkoutStatus(workoutStatus, workout);
                }
            });
        }
    }
}
