package app.device.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Represents equipment that performs calibration.
 */
public interface CalibrationControl {


    enum CalibrationParam {
        WHEEL_CIRCUMFERENCE,
        SYSTEM_DRAG_SPINDOWN,
        BRAKE_STRENGTH_SPINDOWN,
        MANUAL_ZERO,
        FACTORY_CALIBRATION,
        SLOPE,
        TEMPERATURE_SLOPE;

        /**
         * Built once and shared by every caller, so writing into this array changes it for all of
         * them.
         */
        @NonNull
        public final static CalibrationParam[] VALUES = values();
    }

    /**
     * Answers one parameter at a time with plain booleans, unlike getParamA and getParamB, which
     * can return null.
     */
    static interface CalibrationStatusListener {
        boolean isParamSet(@NonNull CalibrationParam param);
        boolean isParamValid(@NonNull CalibrationParam param);
    }

    static interface CalibrationListener {
        /**
         * listener may be null, so check it before calling isParamSet or isParamValid.
         */
        void onStatus(@Nullable CalibrationStatusListener listener);
    }

    void addListener(@NonNull CalibrationListener listener);
    void removeListener(@NonNull CalibrationListener listener);

    /**
     * @param param the parameter to check for
     * @return the status of the given parameter
     */
    @Nullable Boolean isParamSet(@NonNull CalibrationParam param);

    /**
     * @param param the parameter to check for
     * @return the status of the given parameter
     */
    @Nullable Boolean isParamValid(@NonNull CalibrationParam param);

    /**
     * Whether in calibration mode
     */
    boolean isCalibrating();

    /**
     * Updates the state of a given calibration parameter on the device
     *
     * @param param the parameter to update
     * @param value the state to update to
     */
    boolean setParam(@NonNull CalibrationParam param, boolean value);

    /**
     * Updates the state of a given calibration parameter on the device as a flag.
     *
     * @param param the parameter to update
     * @param value the state to update to
     */
    boolean setParamFlag(@NonNull CalibrationParam param, boolean value);


}
