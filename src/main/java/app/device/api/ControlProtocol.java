/*
 * Declares a control interface for a device. Targets are read through nullable getters, and state
 * through running, paused, enabled and ready flags. Changes are requested with setMode, setPower
 * and setProfile, each returning a boolean. Results come back to registered ControlListeners,
 * tagged with an int response code whose readable name comes from ResponseCode.describe.
 */
package app.device.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

public interface ControlProtocol {

    /**
     * Event codes are plain int constants 0 to 5, with no name lookup like the one ResponseCode
     * offers.
     */
    public class EventCode {
        public static final int CODE_0 = 0;
        public static final int CODE_1 = 1;
        public static final int CODE_2 = 2;
        public static final int CODE_3 = 3;
        public static final int CODE_4 = 4;
        public static final int CODE_5 = 5;

        /**
         * Source retention means the marker annotation is dropped at compile time and never
         * reaches class files or runtime reflection.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface EventCodeDef {
        }
    }

    public class ResponseCode {
        public static final int EVENT = 0;
        public static final int SET_SUCCESS = 1;
        public static final int SET_FAILED = 2;
        public static final int GET_SUCCESS = 3;
        public static final int GET_FAILED = 4;

        /**
         * Maps each of the five known codes to its constant name. Any other value is logged
         * through PrefixLogger and yields "ERR". For example, describe(3) returns "GET_SUCCESS",
         * while describe(9) logs 9 and returns "ERR".
         */
        public static @NonNull String describe(@ResponseCodeDef int responseCode) {
            switch (responseCode) {
                case EVENT:         return "EVENT";
                case SET_SUCCESS:   return "SET_SUCCESS";
                case SET_FAILED:    return "SET_FAILED";
                case GET_SUCCESS:   return "GET_SUCCESS";
                case GET_FAILED:    return "GET_FAILED";
                default:
                    PrefixLogger.logStatic(responseCode);
                    return "ERR";
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface ResponseCodeDef {
        }

    }

    /**
     * Every callback except onBoolean carries a response code along with nullable values, so a
     * handler must cope with null readings, for example when the code is a failure.
     */
    interface ControlListener {

        void onBoolean(boolean pause);

        void onDouble(@ResponseCode.ResponseCodeDef int code, @Nullable Double value);

        void onInteger(@ResponseCode.ResponseCodeDef int code, @Nullable Integer value);

        void onProfile(@ResponseCode.ResponseCodeDef int code,
                       @Nullable Integer period,
                       @Nullable Integer power,
                       @Nullable Integer cadence,
                       @Nullable Integer speed,
                       @Nullable Integer grade,
                       @Nullable Integer code2
        );
    }

    void addListener(@NonNull ControlListener l);

    void removeListener(@NonNull ControlListener l);

    /**
     * Each target getter may return null, so callers must check before unboxing.
     */
    @Nullable
    Integer getTargetPower();

    @Nullable
    Integer getTargetCadence();

    @Nullable
    Integer getTargetHeartRate();

    @Nullable
    Integer getTargetDistance();

    @Nullable
    Integer getTargetSpeed();

    @Nullable
    Integer getTargetGrade();

    @Nullable
    Integer getTargetTorque();

    @Nullable Double getTargetResistance();

    boolean isRunning();

    boolean isPaused();

    boolean isEnabled();

    boolean isReady();

    /**
     * The setters report an outcome only as a boolean, while the detailed result type comes
     * through the listener's response codes.
     */
    boolean setMode(int mode);

    boolean setPower(double power);

    /**
     * Every profile argument is nullable, so a caller can pass only the fields it wants to set.
     */
    boolean setProfile(@Nullable Integer heartRate,
                       @Nullable Integer speed,
                       @Nullable Integer grade,
                       @Nullable Integer rollingResistance,
                       @Nullable Integer windResistance,
                       @Nullable Integer cadence);
}
