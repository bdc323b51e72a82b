/*
 * Keeps the local session in step with a connected fitness machine. START, PAUSE and STOP commands
 * from the machine become start, resume, pause and stop calls on StdSessionManager. Only the
 * workout recorded in joinedWorkout is changed. On every time tick, if no session workout exists,
 * it looks for a workout already running on the machine and starts a local one backdated by the
 * machine's elapsed time. A session STOP from any source clears joinedWorkout, and both listeners
 * are attached in onStart3 and detached in onStop.
 */
package app.fit.session;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.units.TimePeriod;
import app.device.machine.MetricsControl;
import app.device.machine.WorkoutControl;
import app.sensor.processor.StdFEMeasurementProcessor;
import app.sensor.processor.StdFEStateProcessor;
import app.sensor.std.StdSensorManager;
import com.ralrevio.support.managers.StdManager;

/**
 * Follows the workout state of connected fitness equipment and joins its workout.
 */
public class FEStateManager extends StdManager {

    @NonNull private static final String TAG = "StdFEStateManager";
    @NonNull private static final PrefixLogger LOG = new PrefixLogger(TAG);

    public FEStateManager(@NonNull Context context) {
        super(context);
    }

    /**
     * Id of the session workout this manager started or joined, or null. Commands from the machine
     * change a session workout only when its id equals this value.
     */
    @Nullable private WorkoutId joinedWorkout;

    @NonNull
    private final StdFEStateProcessor.StdFEStateReceiver feStateListener = new StdFEStateProcessor.StdFEStateReceiver() {
        @Override
        protected void onSessionEvent(int source, long timestamp, @NonNull WorkoutControl.WorkoutCommand command) {
            LOG.i("<< FE onFEStateEvent", source, timestamp, command);

            // The current workout is read fresh on each event, so the decisions below reflect the
            // session state at the moment the command arrives.
            StdSessionManager sessionMgr = StdSessionManager.getInstance();
            StdSessionWorkout sessionWorkout = sessionMgr.getWorkout();

            switch (command) {
                case START:
                    // If a workout already exists, START is taken as a resume, but only for the
                    // workout this manager joined. If no workout exists, START begins a new one
                    // and records its id.
                    if (sessionWorkout != null) {
                        WorkoutId workoutId = sessionWorkout.getStdWorkoutId();
                        // When joinedWorkout is null, this comparison fails and a workout started
                        // elsewhere is left alone.
                        if (workoutId.equals(joinedWorkout)) {
                            LOG.i("onFEStateEvent", command, "resuming workout");
                            sessionMgr.resumeWorkout();
                        } else {
                            LOG.e("onFEStateEvent", command, "unexpected workout", workoutId, joinedWorkout);
                        }
                    } else {
                        LOG.i("onFEStateEvent", command, "starting workout");
                        joinedWorkout = sessionMgr.startWorkout();
                    }
                    break;
                case PAUSE:
                    if (sessionWorkout != null) {
                        WorkoutId workoutId = sessionWorkout.getStdWorkoutId();
                        if (workoutId.equals(joinedWorkout)) {
                            LOG.i("onFEStateEvent", command, "pausing workout");
                            sessionMgr.pauseWorkout();
                        } else {
                            LOG.e("onFEStateEvent", command, "unexpected workout", workoutId, joinedWorkout);
                        }
                    } else {
                        LOG.e("onFEStateEvent", command, "no workout");
                    }
                    break;
                case STOP:
                    if (sessionWorkout != null) {
                        WorkoutId workoutId = sessionWorkout.getStdWorkoutId();
                        if (workoutId.equals(joinedWorkout)) {
                            LOG.i("onFEStateEvent", command, "stopping workout");
                            sessionMgr.stopWorkoutFull();
                            // The id is cleared after a stop so a later START begins a new workout
                            // and does not try to resume this one.
                            joinedWorkout = null;
                        } else {
                            LOG.e("onFEStateEvent", command, "unexpected workout", workoutId, joinedWorkout);
                        }
                    } else {
                        LOG.e("onFEStateEvent", command, "no workout");
                    }
                    break;
            }
        }
    };

    @NonNull
    private final StdSessionManager.SessionNotifier sessionListener = new StdSessionManager.SessionNotifier() {
        @Override
        protected void onSessionEvent(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent event, @Nullable String details) {
            LOG.i("<< StdSessionManager onSessionEvent", workoutId, event);
            switch (event) {
                case STOP:
                    // A stop from any source, including the UI, ends the link to the machine's
                    // workout. Without this, joinedWorkout would keep naming a finished workout.
                    joinedWorkout = null;
                    break;
            }
        }
    };

    @Override
    public void onTimeTick(long timeMs) {
        super.onTimeTick(timeMs);

        // The join check runs on every tick, so a machine workout already in progress is picked up
        // once both sensor features become available.
        checkJoinWorkout();
    }

    private void checkJoinWorkout() {
        StdSessionManager sessionMgr = StdSessionManager.getInstance();
        // Nothing happens while any session workout exists. This keeps the check from joining
        // twice or replacing a workout started by the user.
        if (sessionMgr.hasWorkout()) {
            return;
        }

        StdFEMeasurementProcessor meas = findDataManager();
        StdFEStateProcessor state = findWorkoutManager();

        if (meas == null || state == null) {
            return;
        }

        WorkoutControl.WorkoutInfo workoutInfo = state.getLastState();
        if (workoutInfo == null) {
            return;
        }

        WorkoutControl.WorkoutActivity activity = workoutInfo.getRunState().getActivity();
        // The machine must report a workout in progress, and a paused workout counts only if
        // isInProgress is true for it. A zero or missing elapsed time also stops the join.
        if (! activity.isInProgress()) {
            return;
        }

        TimePeriod elapsed = (TimePeriod) meas.getMeasurementValue(MetricsControl.MetricType.ELAPSED_WORKOUT_TIME);
        if (elapsed == null || elapsed.isZero()) {
            return;
        }

        LOG.i("checkJoinWorkout remote workout detected elapsed", elapsed, "joining workout");

        // The local start is backdated by the machine's elapsed time. For example, with an elapsed
        // time of 90000 ms and a current time of 1000000 ms, the workout starts at 910000.
        long startTimeMs = TimeInstant.currentMillis() - elapsed.getMillisValue();
        joinedWorkout = sessionMgr.startWorkoutAt(startTimeMs);

        // A machine workout that is paused is joined first and then paused at once, so the local
        // state matches the machine.
        if (activity == WorkoutControl.WorkoutActivity.PAUSED) {
            LOG.i("checkJoinWorkout remote workout paused, pausing workout");
            sessionMgr.pauseWorkout();
        }
    }

    @Nullable
    private StdFEMeasurementProcessor findDataManager() {
        return StdSensorManager.getInstance().getFeature(StdFEMeasurementProcessor.class);
    }

    @Nullable
    private StdFEStateProcessor findWorkoutManager() {
        return StdSensorManager.getInstance().getFeature(StdFEStateProcessor.class);
    }

    @NonNull @Override
    protected String getLogTag() {
        return TAG;
    }

    @androidx.annotation.CallSuper @Override
    protected void onStart3() {
        LOG.i("onStart");

        Context context = getAppContext();
        // The listeners use the application context. They must be detached in onStop to match this
        // attach.
        feStateListener.attach(context);
        sessionListener.attach(context);
    }

    @androidx.annotation.CallSuper @Override
    protected void onStop() {
        LOG.i("onStop");

        feStateListener.detach();
        sessionListener.detach();
    }

}
