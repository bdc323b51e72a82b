/*
 * Trainer control covers reading and setting the mode, setting ERG target power and standard
 * level, and setting resistance and simulation parameters such as grade, wind, rolling resistance,
 * weight and wheel circumference; each setter returns a boolean. Listeners receive success flags
 * for responses, and mode responses also carry the mode, which may be null. TrainerMode maps
 * numeric codes to modes through a map that is built, and checked for duplicate codes, when the
 * enum loads.
 */
package app.device.api;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Trainer control.
 */
public interface TrainerControl {
    /** Enumeration of Trainer Modes */
    enum TrainerMode {
        /**
         * Constants are declared alphabetically, so ordinals differ from codes; ERG has ordinal 0
         * but code 2.
         */
        ERG(2),
        FTP(5),
        NONE(0),
        RESISTANCE(4),
        SIM(3),
        STANDARD(1);

        @NonNull
        public static final TrainerMode[] VALUES = values();

        @NonNull
        private static SparseArray<TrainerMode> CODE_MAP = new SparseArray<>();
        static {
            // If two constants ever share a code, the AssertionError stops the enum from
            // initializing, so the mistake surfaces on first use rather than as a wrong lookup.
            for (TrainerMode e : VALUES) {
                if (CODE_MAP.indexOfKey(e.code) >= 0)
                    throw new AssertionError("Non unique code " + e.code);
                CODE_MAP.put(e.code, e);
            }
        }

        @Nullable
        public static TrainerMode fromCode(int code) {
            // Codes outside 0 to 5, such as 6, return null.
            return CODE_MAP.get(code);
        }

        private final int code;

        TrainerMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isErg() {
            return this == ERG;
        }

        public boolean isResistance() {
            return this == RESISTANCE;
        }

        public boolean isStandard() {return this == STANDARD;}

    }

    /**
     * Integer.MIN_VALUE serves as the marker for an int that has not been set.
     */
    static final int UNSET_INT = Integer.MIN_VALUE;
    /**
     * Float.MIN_VALUE is the smallest positive float, about 1.4E-45.
     */
    static final float UNSET_FLOAT = Float.MIN_VALUE;

    boolean requestMode();
    boolean setErgMode(int targetWatts);
    void addListener(@NonNull TrainerListener listener);
    void removeListener(@NonNull TrainerListener listener);

    int getStandardLevel();
    @Nullable TrainerMode getMode();
    int getErgPower();
    float getWindSpeed();
    float getResistance();
    float getWheelCircumference();
	float getWindResistance();
	float getWeight();
	float getRollingResistance();
	float getGrade();

    boolean setWheelCircumference(float value);
    boolean setWindSpeed(float value);
    boolean setGrade(float value);
    boolean setResistanceMode(float value);
    boolean setWindResistance(float value);
    boolean setRollingResistance(float value);
    boolean setStandardMode(int value);
	boolean setRiderParams(float value, float a, float b);
    boolean setWeight(float value);

    interface TrainerListener {
        void onSetWindSpeedResponse(boolean success);
        void onSetWindResistanceResponse(boolean success);
        void onSetRollingResistanceResponse(boolean success);
        void onSetGradeResponse(boolean success);
        void onReadModeResponse(boolean success, @Nullable TrainerMode mode);
        void onSetModeResponse(boolean success, @Nullable TrainerMode mode);
        void onSetWheelCircumferenceResponse(boolean success);
    }

    /**
     * UNSET_FLOAT_A and UNSET_FLOAT_B both equal UNSET_FLOAT, and UNSET_INT_A equals UNSET_INT, so
     * a comparison against either name matches the same marker.
     */
    public static final float UNSET_FLOAT_A = UNSET_FLOAT;
    public static final float UNSET_FLOAT_B = UNSET_FLOAT;
    public static final int UNSET_INT_A = UNSET_INT;
}
