package app.bolt.transfer;

import android.util.SparseArray;

import androidx.annotation.IntDef;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.device.api.BaseDevice;

import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutData;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutDataReq;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

/**
 * A device that is capable of (remotely) executing a workout and returning data/feedback related to the workout execution.
 */
public interface BoltWorkoutControl extends BaseDevice {

    class CommandStatus {

        /**
         * Command succeeded.
         */
        public static final int SUCCESS = 0;

        /**
         * Platform does not support this command.
         */
        public static final int NOT_SUPPORTED = 1;

        /**
         * Unknown command sent to the platform.
         */
        public static final int UNKNOWN = 2;

        /**
         * Command failed to execute on the platform.
         */
        public static final int FAILED = 3;

        /**
         * SOURCE retention means only lint checks this, and the annotation is gone at runtime, so
         * describe must still cope with any int.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {SUCCESS, NOT_SUPPORTED, UNKNOWN, FAILED})
        public @interface CommandStatusDef {}

        @NonNull
        public static String describe(@CommandStatusDef int val) {
            switch (val) {
                case SUCCESS:
                    return "SUCCESS";
                case NOT_SUPPORTED:
                    return "NOT_SUPPORTED";
                case UNKNOWN:
                    return "UNKNOWN";
                case FAILED:
                    return "FAILED";
                default:
                    // An unlisted value is reported, not thrown. For example, describe(7) returns
                    // "UNKNOWN_7".
                    Log2.reportAssertion(val);
                    return "UNKNOWN_"+val;
            }
        }
    }

    /**
     * Event codes run from 0 to 5. Unlike CommandStatus.describe, describe here reports unknown
     * values after the switch rather than in a default branch.
     */
    class WorkoutEvent {

        public static final int START = 0;      // workout has been started
        public static final int STOP = 1;       // workout has been stopped
        public static final int PAUSE = 2;      // workout has been paused
        public static final int RESUME = 3;     // workout has been resumed
        public static final int LAP = 4;        // workout lap
        public static final int TRANSITION = 5; // workout transition

        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {START, STOP, PAUSE, RESUME, LAP, TRANSITION})
        public @interface WorkoutEventDef {}

        @NonNull
        public static String describe(@WorkoutEventDef int val) {
            switch (val) {
                case START:
                    return "START";
                case STOP:
                    return "STOP";
                case PAUSE:
                    return "PAUSE";
                case RESUME:
                    return "RESUME";
                case LAP:
                    return "LAP";
                case TRANSITION:
                    return "TRANSITION";
            }
            // This is reached only when no case returned. For example, describe(6) reports 6 and
            // returns "UNKNOWN_6".
            Log2.reportAssertion(val);
            return "UNKNOWN_"+val;
        }
    }

    /**
     * Data types that a Bolt can bring to bear.
     * Codes and indexes must be unique, otherwise class initialization fails.
     */
    enum BoltDataType {
        /**
         * Each constant carries two separate keys, a code and an index. Most use the same number
         * for both, but POWER_BIKE, the ROUTE_ entries, ACTIVE, BATTERY_LOCAL,
         * POWER_BIKE_LR_BALANCE and the hemoglobin entries differ. So fromCode(2) is null while
         * fromIndex(2) is POWER_BIKE, and fromCode(66) is POWER_BIKE.
         */
        CADENCE(43, 43),
        DISTANCE(36, 36),
        ELEVATION(37, 37),
        GPS_HEADING(47, 47),
        GPS_LAT(13, 13),
        GPS_LON(14, 14),
        GRADE(38, 38),
        HEART_BEATS(16 ,16),
        HEARTRATE(17, 17),
        INTERVAL_INDEX(49, 49),
        LAP_INDEX(30, 30),
        POWER_BIKE(66, 2),
        SPEED(39, 39),
        TEMPERATURE(27, 27),

        ROUTE_HEADING(175, 95),
        ROUTE_LAT(176, 92),
        ROUTE_LON(177, 93),
        WORK(67, 67),
        ACTIVE(0, 28),
        BATTERY_LOCAL(1, 48),
        POWER_BIKE_LR_BALANCE(100, 75),

        HEMOGLOBIN_CONCENTRATION(101, 105),
        SATURATED_HEMOGLOBIN(102, 106),

        ;

        @NonNull public static final BoltDataType[] ALL = values();

        /**
         * These maps are read by the static block below, so they must stay declared above it. Enum
         * static fields are initialised in textual order, after the constants.
         */
        @NonNull private static SparseArray<BoltDataType> BY_INDEX = new SparseArray<>();
        @NonNull private static SparseArray<BoltDataType> BY_CODE = new SparseArray<>();

        private final int code; // Responder code in Cal raw data record
        private final int index; // DataTypeDefinition from raw data

        static {
            // The maps are filled here rather than in the constructor because an enum constructor
            // may not use the enum's own static fields. Those fields are not yet initialised while
            // the constants are being built.
            for (BoltDataType x : ALL) {
                // A duplicate throws during class initialisation, so the first use of BoltDataType
                // fails. Adding a constant that reuses a code or index breaks the whole enum, not
                // just that entry.
                if (BY_CODE.indexOfKey(x.code) >= 0) throw new AssertionError("Non unique code "+x.code);
                else BY_CODE.put(x.code, x);
            }
            // Codes and indexes are checked in separate maps, so one constant may use the same
            // number for both, as CADENCE does with 43.
            for (BoltDataType x : ALL) {
                if (BY_INDEX.indexOfKey(x.index) >= 0) throw new AssertionError("Non unique code "+x.index);
                else BY_INDEX.put(x.index, x);
            }
        }

        BoltDataType(int code, int index) {
            this.code = code;
            this.index = index;
        }

        /**
         * Returns null for a code with no constant. The same applies to fromIndex.
         */
        @Nullable
        public static BoltDataType fromCode(int code) {
            return BY_CODE.get(code);
        }

        @Nullable
        public static BoltDataType fromIndex(int index) {
            return BY_INDEX.get(index);
        }

        public int getCode() {
            return this.code;
        }

        public int getIndex() {
            return this.index;
        }
    }

    /**
     * The possible states when an app sends a start, stop, pause, resume command to the Workout Service.
     */
    enum WorkoutResult {

        /**
         * Command succeeded.
         */
        SUCCESS,

        /**
         * Command failed.
         */
        FAIL, ;

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    /**
     * The possible states of a Workout.
     */
    enum WorkoutState {
        /**
         * The codes currently equal the ordinals, but fromCode matches by code, so keep them
         * explicit when reordering.
         */
        NONE(0),
        ACTIVE(1),
        PAUSED_USER(2),
        PAUSED_AUTO(3);

        @NonNull public static final WorkoutState[] ALL = values();


        private final int code;

        WorkoutState(int code) {
            this.code = code;
        }

        /**
         * Returns null for any code outside 0 to 3.
         */
        @Nullable
        public static WorkoutState fromCode(int code) {
            for (WorkoutState state : ALL) {
                if (state.code == code) return state;
            }
            return null;
        }

        public int getCode() {
            return code;
        }

        public boolean isActive() {
            return this == ACTIVE;
        }

        /**
         * Every state except NONE counts as running, so a paused workout is running while isActive
         * is false.
         */
        public boolean isRunning() {
            return (this == ACTIVE || this == PAUSED_USER || this == PAUSED_AUTO);
        }
    }

    /**
     * Describes recorded workout values (e.g. HR)
     */
    interface WorkoutSnapshot {

        Map<BoltDataType, Float> getDataValues();

        long getTimestamp();
    }

    /**
     * Interface for getting client status update or data messages from a host.
     */
    interface BoltWorkoutListener {

        /**
         * Update regarding the workout state has been send to a client.
         * @param status Status of the update
         */
        @MainThread
        void onWorkoutStatus(@NonNull WorkoutStatus status);

        /**
         * Data value has been send to a client.
         * @param elapsed Elapsed time
         * @param dataType Type of the data
         * @param avgType Type of the averaging
         * @param avgInterval Averaging interval, if any
         * @param value Data value, if any
         */
        @MainThread
        void onDataValue(int elapsed, @NonNull CruxDataType dataType, @NonNull CruxAvgType avgType,
                         @Nullable Integer avgInterval, @Nullable Double value);

        /**
         * New workout data has been sent.
         * @param elapsed Elapsed time
         * @param workoutData Basic data from the workout
         */
        @MainThread
        void onWorkoutData(int elapsed, @NonNull CruxBoltWorkoutData workoutData);

        /**
         * The data fields list has changed.
         * @param dataFields Data fields type ids
         */
        @MainThread
        void onDataFieldsChanged(@NonNull int[] dataFields);

        /**
         * The setting has been changed.
         *
         * @param type Type of the setting
         * @param value Value of the setting update
         */
        @MainThread
        void onSettingChanged(int type, int value);

        /**
         * Notifies about a command that can be issued to the host (start, stop, pause, resume).
         * @param command Command status update.
         */
        @MainThread
        void onFlagChanged(int command, boolean value);

        /**
         * Notifies about a result of a command (start, stop, save, pause, resume) that has been issued earlier on
         * the host.
         *
         * @param status Result of the command.
         */
        @MainThread
        void onResult(@NonNull WorkoutResult status);

        /**
         * Workout state has changed.
         *
         * @param state Current workout state
         * @param entry Entry type that has triggered the change
         */
        @MainThread
        void onStateChanged(int state, int entry);

        /**
         * Workout event has occurred.
         *
         * @param event Event type
         */
        @MainThread
        void onEvent(int event);
    }

    /**
     * Workout starting record.
     */
    interface WorkoutStatus {

        int getWorkoutNum();

        @NonNull
        WorkoutState getState();

        @Nullable
        Integer getLap();

        @Nullable
        Integer getSession();
    }

    /**
     * Send workout command to a remote slave device. This command will be carried out by the slave device.
     *
     * @param command Remote command to be execute
     * @return True if the command has been accepted.
     */
    boolean sendCommand(int command, @NonNull byte[] data);

    /**
     * Send data response.
     *
     * @param command Type of the data
     * @param data Data array
     * @return True if the data was send
     */
    boolean sendData(int command, @NonNull byte[] data);

    /**
     * Starts the workout on the client.
     *
     * @param workout Workout to load
     * @return True if the workout has been started
     */
    boolean startWorkout(@NonNull WorkoutStatus workout);

    /**
     * Cancel the workout session due to user action on the slave device.
     *
     * @param duration Duration of the execution of the workout
     * @return True if request for session cancellation has been sent to the host
     */
    boolean cancelWorkout(int duration);

    /**
     * Check if this device is running any workout.
     *
     * @return True if any workout is running
     */
    boolean isRunning();

    /**
     * Returns information about the currently executed client workout (if any).
     *
     * @return Current workout information or null if workout not yet loaded.
     */
    @Nullable
    WorkoutStatus getWorkout();

    /**
     * Set the data fields that should be collected during the workout execution.
     *
     * @param snapshotLength snapshot length on data fields
     * @param dataFields data fields
     * @return command handling status
     */
    boolean setDataFields(int snapshotLength, @NonNull int[] dataFields);

    /**
     * Set the data averaging settings.
     *
     * @param dataType Id of the data
     * @param dt Type of the data to fetch
     * @param at Type of the data avg function to fetch
     * @param window Window size
     * @return command handling status
     */
    boolean setDataAverage(int dataType, @NonNull CruxDataType dt, @NonNull CruxAvgType at, @Nullable Integer window);

    /**
     * Request for a workout packet to be received.
     *
     * @param req Request from the monitor (amount of packets, start time, end time)
     * @return Result of the request, or null
     */
    @Nullable
    Integer requestWorkoutData(@NonNull CruxBoltWorkoutDataReq req);

    /**
     * Register for a status listener.
     *
     * @param listener Listener object
     */
    void addListener(@NonNull BoltWorkoutListener listener);

    /**
     * Removes a status listener.
     *
     * @param listener Listener ob ject.
     */
    void removeListener(@NonNull BoltWorkoutListener listener);
}
