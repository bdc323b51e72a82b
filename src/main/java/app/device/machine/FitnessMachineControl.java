package app.device.machine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.BaseDevice;

/**
 * Exercise machine control API.
 */
public interface FitnessMachineControl extends BaseDevice {

    /**
     * The result of a machine command.
     */
    enum MachineResultCode {

        /**
         * Only failure outcomes exist here. Success is signalled by a null MachineResultCode in
         * onControlResult and onSettingResult.
         */
        INVALID_PARAMETER,

        INVALID_STATE,

        CONTROL_SETTING_UNSUPPORTED,

        OTHER,
    }

    /**
     * A resettable setting.
     */
    enum MachineSetting {

        /**
         * Identifies the setting in readSetting, isSettingSupported, onSettingResult and
         * onGetSettingResult, and is the type of MachineReading.getSetting.
         */
        SPEED,

        INCLINATION,

        RESISTANCE,

        TARGET_POWER,

        TARGET_HR,

        INDOOR_BIKE_SIM_SETTINGS,

        INDOOR_BIKE_SIM_CONSTANTS,
    }

    /**
     * FitnessMachineFeature characteristics.
     */
    interface MachineFeatures {

        /**
         * Returns true if machine supports setting of the target speed (#setTargetSpeed).
         *
         * @return True if support target speed
         */
        boolean supportsSpeed();

        /**
         * Returns true if machine supports setting of the target incline (#setTargetIncline).
         *
         * @return True if supports target incline
         */
        boolean supportsInclination();

        /**
         * Returns true if machine supports setting of the target resistance (#setTargetResistance).
         *
         * @return True if supports target resistance
         */
        boolean supportsResistance();

        /**
         * Returns true if machine supports setting of the target power (#setTargetPower).
         *
         * @return True if support target power
         */
        boolean supportsPower();

        /**
         * Returns true if machine supports HR measurement.
         *
         * @return True if supports HR measurement
         */
        boolean supportsHeartRate();

        /**
         * Returns true if machine supports cadence measurement.
         *
         * @return True if supports cadence
         */
        boolean supportsSimulation();

        /**
         * Returns true if machine supports distance measurement.
         *
         * @return True if supports distance
         */
        boolean supportsRepetition();

        /**
         * Returns true if machine supports energy measurement.
         *
         * @return True if supports energy
         */
        boolean supportsConstancy();
    }

    /**
     * Indoor Bike Simulation configuration.
     */
    interface MachineConfigs {

        /**
         * Returns supported limits.
         *
         * @return Supported limits
         */
        MachineReading getSupportedLimits();

        /**
         * Returns minimal configs.
         * @return Minimal configs reading
         */
        @NonNull
        MachineReading getMinLimits();

        /**
         * Returns maximum configs.
         * @return Maximum configs reading
         */
        @NonNull
        MachineReading getMaxLimits();

        /**
         * Returns configs increments.
         * @return Increment configs reading
         */
        @NonNull
        MachineReading getIncrements();
    }

    /**
     * Information about equipment settings.
     */
    interface MachineReading {

        /**
         * Setting type.
         *
         * @return Setting type.
         */
        @NonNull
        MachineSetting getSetting();

        /**
         * Current setting value.
         *
         * @return Current setting value
         */
        double getCurrentValue();

        /**
         * Target setting value.
         *
         * @return Target setting value
         */
        double getTargetValue();

        /**
         * Extra setting information.
         *
         * @return Extra information, if present
         */
        @Nullable
        Double getExtra();
    }

    /**
     * Passed to sendCommand and echoed back in onControlResult. A true return only means the
     * request went out; the outcome arrives through the callback.
     */
    enum MachineCommand {

        START,

        PAUSE,

        RESUME,

        STOP,
    }

    /**
     * Paired with a nullable payload in MachineListener. GET_FAILED comes with a null reading,
     * features or configs, so check it before using them.
     */
    enum MachineGetResult {

        GET_SUCCESS,

        GET_FAILED,
    }

    /**
     * Interface asynchronous FitnessMachineFeature notifications.
     */
    interface MachineListener {

        /**
         * Machine #sendCommand command result code.
         *
         * @param command Result of the command.
         * @param result Result code, {@code null} if no error detected
         */
        void onControlResult(
                @NonNull MachineCommand command, @Nullable MachineResultCode result);

        /**
         * #setTarget* result code.
         *
         * @param setting Setting related to this result
         * @param result Result code, or {@code null} if no error detected
         */
        void onSettingResult(
                @NonNull MachineSetting setting, @Nullable MachineResultCode result);

        /**
         * #readSetting error code.
         *
         * @param result Result code
         * @param setting Setting being read
         * @param reading Reading queried, or {@code null} in case of an error
         */
        void onGetSettingResult(
                @NonNull MachineGetResult result,
                @NonNull MachineSetting setting,
                @Nullable MachineReading reading);

        /**
         * #readFeature error code.
         *
         * @param result Result code
         * @param features Features, or {@code null} in case of an error
         */
        void onGetFeaturesResult(
                @NonNull MachineGetResult result,
                @Nullable MachineFeatures features);

        /**
         * #readConfigs error code.
         *
         * @param result Result code
         * @param configs Configs, or {@code null} in case of an error
         */
        void onGetConfigResult(
                @NonNull MachineGetResult result,
                @Nullable MachineConfigs configs);
    }

    /**
     * Requests control permission from the machine. Invoking a method that modifies settings on a
     * machine requires the caller to acquire control first. Listen for a reply via {@link
     * MachineListener}.
     *
     * @return True if the request was delivered; false otherwise.
     */
    boolean requestControl();

    /**
     * Get the last read device settings.
     *
     * @param setting Setting to read
     * @return Reading, or {@code null} if no value available
     */
    @Nullable MachineReading readSetting(@NonNull MachineSetting setting);

    /**
     * Get equipment configs.
     * @return Equipment configs
     */
    @Nullable
    MachineConfigs getConfigs();

    /**
     * Get equipment features.
     * @return Equipment features
     */
    @Nullable
    MachineFeatures getFeatures();

    /**
     * Returns true if the setting is known to be supported, false if not.
     *
     * @param type Setting type to test
     * @return True/false if machine supports/does not support the type.
     */
    boolean isSettingSupported(@NonNull MachineSetting type);

    /**
     * Sets target resistance level on the machine. Must have acquired control.
     *
     * @param resistance New resistance level
     * @return True if the request was delivered; false if error
     */
    boolean setTargetResistance(int resistance);

    /**
     * Sets target speed on the machine. Must have acquired control.
     *
     * @param speed New speed in km/h
     * @return True if the request was delivered; false if error
     */
    boolean setTargetSpeed(double speed);

    /**
     * Sets target incline on the machine. Must have acquired control.
     *
     * @param incline New incline in percent
     * @return True if the request was delivered; false if error
     */
    boolean setTargetIncline(double incline);

    /**
     * Sets target power on the machine. Must have acquired control.
     *
     * @param power New power in watts
     * @return True if the request was delivered; false if error
     */
    boolean setTargetPower(int power);

    /**
     * Sets target heart rate on the machine. Must have acquired control.
     *
     * @param targetHeartRate Target heart rate in BPM
     * @return True if the request was delivered; false if error
     */
    boolean setTargetHeartRate(int targetHeartRate);

    /**
     * Sets Indoor Bike Simulation settings on the machine. Must have acquired control.
     *
     * @param windSpeed Relative wind speed (m/s)
     * @param grade Track grade (%)
     * @return True if the request was delivered; false if error
     */
    boolean setIndoorBikeSimSettings(double windSpeed, double grade);

    /**
     * Sets Indoor Bike Simulation constants on the machine. Must have acquired control.
     *
     * @param windResistanceCoeff Wind resistance coefficient
     * @param rollingResistanceCoeff Rolling resistance coefficient
     * @param weight Weight of the rider (Kg)
     * @param diameter Wheel diameter (m)
     * @return True if the request was delivered; false if error
     */
    boolean setIndoorBikeSimConstants(double windResistanceCoeff, double rollingResistanceCoeff,
            double weight, double diameter);

    /**
     * Sends a command to the machine.
     * The return value as well as the command response send to the {@link MachineListener}#onControlResult()
     * must be used to determine whether the command was actually sent to the machine.
     *
     * @param command Command that should be send to the machine
     * @return True if the request was delivered; false if error
     */
    boolean sendCommand(@NonNull MachineCommand command);

    /**
     * Register for event listener.
     *
     * @param listener Listener object
     */
    void addListener(@NonNull MachineListener listener);

    /**
     * Removes an event listener.
     *
     * @param listener Listener ob ject.
     */
    void removeListener(@NonNull MachineListener listener);
}
