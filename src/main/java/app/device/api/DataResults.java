/*
 * A readable and writable device setting exposes status flags, typed setters that report
 * acceptance as booleans, and nullable typed getters. Its listener receives one callback per
 * setting, each with an int result code. ResultCodes names five such codes and turns any int into
 * a label. LockState maps the numeric codes 0, 1 and 255 to its three states, falling back to null
 * or to a caller-supplied default for any other code.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface DataResults {

    void addListener(@NonNull SettingListener listener);

    void removeListener(@NonNull SettingListener listener);

    /**
     * @return true if reading/writing
     */
    boolean isBusy();

    boolean isReady();

    /**
     * @return true if the operation can be read
     */
    boolean isReadable();

    /**
     * @return true if the operation can be written to
     */
    boolean isWritable();

    boolean isSupported(int code);

    boolean setInt(int val);

    boolean setFloat(float val);

    boolean setDouble(double val);

    @Nullable LockState getLockState();

    @Nullable Integer getIntA();

    @Nullable Integer getIntB();

    @Nullable Float getFloat();

    @Nullable Double getDoubleA();
    /**
     * @return true if the option is locked
     */
    boolean isLocked();

    boolean isEnabled();

    @Nullable
    Double getDoubleB();

    Double getDoubleC();

    Double getDoubleD();

    boolean isDataConnected();


    /**
     * Every callback carries an int code alongside a nullable value, and ResultCodes.describe can
     * render that code as text.
     */
    public interface SettingListener {
        void onWheelBase(int code, @Nullable Integer value);
        void onHubHeight(int code, @Nullable Integer value);
        void onTiltMode(int code, @Nullable LockState value);
        void onZeroTiltOffset(int code, @Nullable Float value);
        void onTargetTilt(int code, @Nullable Double value);
        void onTilt(int code, @Nullable Double value);
        /**
         * The low and high limits arrive as separate arguments, and either one may be null.
         */
        void onTiltLimits(int code, @Nullable Double low, @Nullable Double high);
    }

    public class ResultCodes {
        public static final int EVENT       = 0;
        public static final int SET_SUCCESS = 1;
        public static final int SET_FAILED  = 2;
        public static final int GET_SUCCESS = 3;
        public static final int GET_FAILED  = 4;

        @NonNull
        public static String describe(int code) {
            // Each known code returns its constant's name, so describe(SET_FAILED) gives
            // "SET_FAILED".
            switch (code) {
                case EVENT:
                    return "EVENT";
                case SET_SUCCESS:
                    return "SET_SUCCESS";
                case SET_FAILED:
                    return "SET_FAILED";
                case GET_SUCCESS:
                    return "GET_SUCCESS";
                case GET_FAILED:
                    return "GET_FAILED";
                default:
                    // Any code outside 0 to 4, such as 7 or -1, yields "INVALID" rather than
                    // throwing.
                    return "INVALID";
            }
        }

        /**
         * Source retention means this marker is not kept for runtime, so reflection cannot see it.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ResultCode {}
    }

    public enum LockState {
        UNLOCKED(0),
        LOCKED(1),
        UNKNOWN(255);

        /**
         * Cached once because values() builds a new array on each call; fromCode scans this array.
         */
        @NonNull
        public static final LockState[] VALUES = values();

        @Nullable
        public static LockState fromCode(int code) {
            // A linear scan over three constants: fromCode(1) returns LOCKED, while fromCode(2)
            // matches nothing and returns null.
            for (LockState e : VALUES)
                if (e.code == code)
                    return e;
            return null;
        }

        @NonNull
        public static LockState fromCodeOrDefault(int code, @NonNull LockState defaultLockState) {
            // fromCodeOrDefault(2, UNLOCKED) returns UNLOCKED, while code 255 gives UNKNOWN
            // whatever the default is.
            LockState lockState = fromCode(code);
            return lockState != null ? lockState : defaultLockState;
        }

        private final int code;

        LockState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
