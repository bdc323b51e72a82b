package app.device.machine;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.BaseDevice;

/**
 * Workout interface.
 */
public interface WorkoutControl extends BaseDevice {

    /**
     * Information about a workout.
     */
    interface WorkoutInfo extends Timestamped {

        /**
         * Get the activity of the current workout.
         *
         * @return Workout activity
         */
        @Nullable
        WorkoutCommand getCommand();

        /**
         * Get running state of the workout.
         *
         * @return Workout state
         */
        @NonNull
        WorkoutRunState getRunState();
    }

    /**
     * Listener for workout commands.
     */
    interface WorkoutListener {

        /**
         * Receive workout control set command from the device.
         *
         * @param command Command which was received
         */
        void onWorkoutInfoChanged(@NonNull WorkoutInfo command);
    }

    /**
     * Command that instruct workout session to start/pause/stop.
     */
    enum WorkoutCommand {

        START,

        PAUSE,

        STOP,
    }

    /**
     * Activity indicator of the workout.
     */
    enum WorkoutActivity {

        /**
         * UNKNOWN is what getActivity gives for WorkoutRunState.UNKNOWN, and fromCode returns that
         * for any unlisted code.
         */
        STOPPED,

        ACTIVE,

        PAUSED,

        UNKNOWN,

        ;

        /**
         * PAUSED counts as in progress; STOPPED and UNKNOWN do not.
         */
        public boolean isInProgress() {
            return this == ACTIVE || this == PAUSED;
        }
    }

    /**
     * Indicator of the workout running condition.
     */
    enum WorkoutRunState {

        /**
         * Entry type no specified.
         */
        UNKNOWN(0x00),

        /**
         * Workout idle.
         */
        IDLE(0x01),

        /**
         * Workout is in pause.
         */
        PAUSED(0x02),

        /**
         * Workout in progress.
         */
        INUSE(0x0A),

        /**
         * Workout entry has the warm up flag set.
         */
        INUSE_WARM_UP(0x0B),

        /**
         * Workout entry has the low intensity flag set.
         */
        INUSE_LOW_INTENSITY(0x0C),

        /**
         * Workout entry has the high intensity flag set.
         */
        INUSE_HIGH_INTENSITY(0x0D),

        /**
         * Workout entry has the recovery flag set.
         */
        INUSE_RECOVERY(0x0E),

        /**
         * Workout entry has the custom state flag set.
         */
        INUSE_CUSTOM_STATE(0x7F),

        /**
         * Workout is over.
         */
        FINISHED(0x80),
        ;

        /**
         * Codes are sparse (0x00 to 0x02, 0x0A to 0x0E, 0x7F and 0x80), so they are looked up by
         * key rather than by ordinal.
         */
        @NonNull private static SparseArray<WorkoutRunState> BY_CODE = new SparseArray<>();

        private final int code;

        static {
            // Nothing checks for uniqueness here, so a repeated code would silently map to the
            // later constant.
            for (WorkoutRunState state: values()) {
                BY_CODE.put(state.getCode(), state);
            }
        }

        WorkoutRunState(int code) {
            this.code = code;
        }

        /**
         * Never returns null. Any unlisted code, e.g. 0x03, falls back to UNKNOWN, so callers
         * cannot tell it apart from an explicit 0x00.
         */
        @NonNull
        public static WorkoutRunState fromCode(int code) {
            final WorkoutRunState result = BY_CODE.get(code);
            return (result != null) ? result : UNKNOWN;
        }

        public int getCode() {
            return code;
        }

        @NonNull
        public WorkoutActivity getActivity() {
            switch (this) {
                case INUSE:
                case INUSE_WARM_UP:
                case INUSE_LOW_INTENSITY:
                case INUSE_HIGH_INTENSITY:
                case INUSE_RECOVERY:
                case INUSE_CUSTOM_STATE:
                    return WorkoutActivity.ACTIVE;
                case UNKNOWN:
                    return WorkoutActivity.UNKNOWN;
                // IDLE and FINISHED both map to STOPPED, so the activity alone does not show
                // whether a workout has ended.
                case IDLE:
                case FINISHED:
                    return WorkoutActivity.STOPPED;
                case PAUSED:
                    return WorkoutActivity.PAUSED;
                // Reached only by a constant added without its own case; such a constant then
                // reads as UNKNOWN.
                default:
                    return WorkoutActivity.UNKNOWN;
            }
        }
    }

    /**
     * Get information about the current workout if running.
     * @return Current workout information
     */
    @Nullable WorkoutInfo getWorkoutInfo();

    /**
     * Check if any workout is currently running.
     * @return True if workout is running
     */
    boolean isStarted();

    /**
     * Adds a workout listener.
     * @param listener Listener object {@link WorkoutListener}
     */
    void addListener(@NonNull WorkoutListener listener);

    /**
     * Removes a previously registered workout listener.
     * @param listener Previously registered listener object {@link WorkoutListener}
     */
    void removeListener(@NonNull WorkoutListener listener);
}
