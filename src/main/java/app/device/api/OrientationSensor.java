/*
 * An orientation sensor that can be reset and that delivers timestamped samples to listeners,
 * which are also told of resets. Each sample carries accumulated correct-position,
 * incorrect-position and moving times, a motion count, the last motion time and the device's
 * current Orientation. Orientation pairs each position with a numeric code and looks codes up
 * through a map built once when the enum loads.
 */
package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;
import app.units.TimePeriod;

import android.util.SparseArray;

public interface OrientationSensor extends BaseDevice {
    void reset();

    interface OrientationSample extends Timestamped {
        @NonNull TimePeriod getAccumCorrectPosTime();
        @NonNull TimePeriod getAccumIncorrectPosTime();
        @NonNull TimePeriod getAccumMovingTime();

        @NonNull Orientation getDeviceOrientation();

        @NonNull TimeInstant getLastMotionDeviceTime();

        long getAccumMotionCount();

    }

    /**
     * Codes do not follow declaration order: FaceDown has ordinal 0 but code 6, so persist getCode
     * rather than ordinal().
     */
    enum Orientation {
        FaceDown(6),
        FaceUp(5),
        NotAvailable(0),
        RightDown(4),
        RightUp(3),
        TopDown(2),
        TopUp(1);


        @NonNull
        private final static SparseArray<Orientation> CODE_MAP = new SparseArray<>();
        static {
            for (Orientation e : values())
                CODE_MAP.put(e.getCode(), e);
        }

        /**
         * An absent code gives null, while code 0 gives NotAvailable, so callers must handle both;
         * for example, fromCode(7) returns null.
         */
        @Nullable
        public static Orientation fromCode(int code) {
            return CODE_MAP.get(code);
        }

        private final int code;

        Orientation(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    interface OrientationListener {
        void onSample(OrientationSample sample);
        void onReset();
    }

    void addListener(OrientationListener listener);
    void removeListener(OrientationListener listener);

    OrientationSample getSample();



}
