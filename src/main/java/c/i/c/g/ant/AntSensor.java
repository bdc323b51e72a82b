/*
 * Declares the contract for an ANT+ sensor. It has a Listener interface for pushed events and
 * nested constant classes with name and validity helpers for presence, pedal mode, sensor type and
 * calibration state. Data and Status give views of the latest readings, and the remaining methods
 * send requests to the device or read cached values. The send methods return a boolean, and the
 * auto-zero flags come back as nullable Booleans. The nested annotations have source retention, so
 * they mark int parameters and returns without any effect at run time.
 */
package c.i.c.g.ant;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.device.api.Capability;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A sensor that connects to a device using ANT+.
 */
public interface AntSensor extends Capability {
    /**
     * Callbacks through which a registered Listener receives measurements, pedal data, calibration
     * and mode reports, and connection changes. Most of them carry the int sensor type of the
     * reporting sensor.
     */
    interface Listener {

        void onAutoZeroMode(boolean isAutoZeroModeSupported, boolean isInAutoZeroMode);

        void onMagnetStatus(@CalibrationState.CalibrationStateDef int antSensorType,
                @CalibrationState.CalibrationStateDef int presence);

        void onMagnetCalibrationMode(@SensorType.SensorTypeDef int antSensorType, @SensorType.SensorTypeDef int calibrationMode);

        void onPedalData(@PedalMode.PedalModeDef int antSensorType, @Nullable AntSensor.Data data);

        void onMeasurement(int antSensorType, long sensorTime, long timestamp, double power, double torque, double cadence,
                int torqueEff);

        void onCrankLength(int antSensorType, double crankLength);

        void onConnectionStateChanged(boolean connected);

        void onSensorMode(int antSensorType, int sensorMode);

        void onManualZeroResult(int antSensorType, @NonNull AntSensor.Status result);
    }

    class Presence {
        /**
         * Values are 1 present, 0 not present and 2 unknown. UNKNOWN is 2 here but 0 in PedalMode
         * and 0xFF in SensorType and CalibrationState, so the constants are not interchangeable.
         */
        public static final int PRESENT = 1;
        public static final int NOT_PRESENT = 0;
        public static final int UNKNOWN = 2;

        @NonNull
        public static String describe(@PresenceDef int presence) {
            switch (presence) {
                case NOT_PRESENT:
                    return "NOT_PRESENT";
                case PRESENT:
                    return "PRESENT";
                case UNKNOWN:
                    return "UNKNOWN";
                default:
                    // An out-of-range value is reported through Log2.reportAssertion and still
                    // yields a readable name; for example, 7 gives UNKNOWN_7.
                    Log2.reportAssertion(presence);
                    return "UNKNOWN_" + presence;
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface PresenceDef {
        }
    }

    class PedalMode {
        public static final int UNKNOWN = 0;
        public static final int PEDAL_MONITOR = 1;
        public static final int SINGLE = 2;
        public static final int DUAL = 3;
        public static final int INVALID = 4;

        /**
         * Only PEDAL_MONITOR, SINGLE and DUAL count as valid. INVALID and UNKNOWN return false
         * quietly, while any other number, such as 9, is also reported via Log2.reportAssertion
         * before returning false.
         */
        public static boolean isValid(int mode) {
            switch (mode) {
                case PEDAL_MONITOR:
                case SINGLE:
                case DUAL:
                    return true;
                case INVALID:
                case UNKNOWN:
                    return false;
                default:
                    Log2.reportAssertion(mode);
                    return false;
            }
        }

        @NonNull
        public static String describe(@PedalModeDef int mode) {
            switch (mode) {
                case DUAL:
                    return "DUAL";
                case INVALID:
                    return "INVALID";
                case PEDAL_MONITOR:
                    return "PEDAL_MONITOR";
                case SINGLE:
                    return "SINGLE";
                case UNKNOWN:
                    return "UNKNOWN";
                default:
                    // Unlike isValid, an unexpected mode here is only named, not reported; for
                    // example, 5 gives UNKNOWN_5.
                    return "UNKNOWN_" + mode;
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface PedalModeDef {
        }
    }

    class SensorType {
        /**
         * The numbering does not follow declaration order: 4, 5, 7 and 8 are the pedalling sensors
         * and 6 is the dual main without sub. Any new type must avoid every value already used,
         * including 0xFF.
         */
        public static final int ANT_PLUS_RIGHT = 0;
        public static final int ANT_PLUS_LEFT = 1;
        public static final int ANT_PLUS_DUAL_MAIN = 2;
        public static final int ANT_PLUS_DUAL_SUB = 3;
        public static final int ANT_PLUS_DUAL_MAIN_NO_SUB = 6;

        public static final int PEDALLING_SENSOR_RIGHT = 4;
        public static final int PEDALLING_SENSOR_LEFT = 5;
        public static final int PEDALLING_SENSOR_RIGHT_HIGH = 7;
        public static final int PEDALLING_SENSOR_LEFT_HIGH = 8;

        public static final int UNKNOWN = 0xFF;

        @NonNull
        public static String getName(@SensorTypeDef int type) {
            switch (type) {

                case ANT_PLUS_RIGHT:
                    return "ANT_PLUS_RIGHT";
                case ANT_PLUS_LEFT:
                    return "ANT_PLUS_LEFT";
                case ANT_PLUS_DUAL_MAIN:
                    return "ANT_PLUS_DUAL_MAIN";
                case ANT_PLUS_DUAL_SUB:
                    return "ANT_PLUS_DUAL_SUB";

                case ANT_PLUS_DUAL_MAIN_NO_SUB:
                    return "ANT_PLUS_DUAL_MAIN_NO_SUB";

                case PEDALLING_SENSOR_RIGHT:
                    return "PEDALLING_SENSOR_RIGHT";
                case PEDALLING_SENSOR_LEFT:
                    return "PEDALLING_SENSOR_LEFT";
                case PEDALLING_SENSOR_RIGHT_HIGH:
                    return "PEDALLING_SENSOR_RIGHT_HIGH";
                case PEDALLING_SENSOR_LEFT_HIGH:
                    return "PEDALLING_SENSOR_LEFT_HIGH";

                case UNKNOWN:
                    return "UNKNOWN";
                default:
                    // Unlisted numbers fall back to UNKNOWN_ plus the value, so 9 gives UNKNOWN_9,
                    // with no assertion report.
                    return "UNKNOWN_" + type;
            }
        }

        /**
         * Only ANT_PLUS_DUAL_MAIN and ANT_PLUS_DUAL_SUB return true; ANT_PLUS_DUAL_MAIN_NO_SUB and
         * all pedalling types return false.
         */
        public static boolean isDualSensor(@SensorTypeDef int type) {
            switch (type) {
                case ANT_PLUS_DUAL_MAIN:
                case ANT_PLUS_DUAL_SUB:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Only ANT_PLUS_RIGHT and ANT_PLUS_LEFT return true. Every pedalling type and any unknown
         * value return false, so a type can be neither single nor dual, as 6 is.
         */
        public static boolean isSingleSensor(@SensorTypeDef int type) {
            switch (type) {
                case ANT_PLUS_RIGHT:
                case ANT_PLUS_LEFT:
                    return true;
                case PEDALLING_SENSOR_RIGHT:
                    return false;
                default:
                    return false;
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface SensorTypeDef {
        }
    }

    class CalibrationState {
        /**
         * Numbered 0 to 5 in declaration order, with 0xFF for unknown. getName maps any other
         * number to UNKNOWN_ plus the value; for example, 6 gives UNKNOWN_6.
         */
        public static final int READY = 0;
        public static final int ENTERING = 1;
        public static final int CALIBRATING = 2;
        public static final int CALIBRATED = 3;
        public static final int SAVING = 4;
        public static final int EXITING = 5;
        public static final int UNKNOWN = 0xFF;

        @NonNull
        public static String getName(@CalibrationStateDef int state) {
            switch (state) {
                case READY:
                    return "READY";
                case ENTERING:
                    return "ENTERING";
                case CALIBRATING:
                    return "CALIBRATING";
                case CALIBRATED:
                    return "CALIBRATED";
                case SAVING:
                    return "SAVING";
                case EXITING:
                    return "EXITING";
                case UNKNOWN:
                    return "UNKNOWN";
                default:
                    return "UNKNOWN_" + state;
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface CalibrationStateDef {
        }
    }

    /**
     * Read-only view of one pedal record. The At getters return values at a sample index, and the
     * raw arrays give power and cadence as shorts.
     */
    interface Data extends Capability.Timestamped {

        int getAntSensorType();

        double getAngleAt(int at_index);

        float getCadenceAt(int at_index);

        float getTorqueAt(int at_index);

        double getForceAt(int at_index);

        @NonNull short[] getRawPower();

        @NonNull short[] getRawCadence();

        double getTorqueNm();

        short getEfficiencyPercent();

        short getCadenceRpm();

        boolean isPedalling();

        /** The payload sequence id that completed this record. */
        int getSequence();

        /** Direction of the strongest of the force samples, in degrees 0..360. */
        double getAngle();

        /** Size of the strongest of the force samples (unit scale, 0..sqrt 2). */
        double getForce();
    }

    /**
     * Result delivered to onManualZeroResult and returned by getStatus, given as a validity flag
     * plus numeric status and mode codes.
     */
    interface Status {
        boolean isValid();

        int getStatusCode();

        int getModeCode();
    }

    void registerListener(@NonNull Listener listener);

    void unregisterListener(@NonNull Listener listener);

    boolean isConnected();

    boolean sendGetFirmwareVersion();

    boolean setCrankLength(double length_mm);

    boolean sendEnterConnectionMode(int type, int value);

    boolean sendGetCrankLength();

    boolean sendSetAutoZeroMode(boolean enable);

    boolean sendForcePreview(double rpm);

    boolean sendExitMagnetCalibMode(boolean save);

    boolean sendGetSensorMode();

    boolean sendEnterMagnetCalibMode();

    boolean sendGetAutoZeroMode();

    boolean sendStartManualZeroCalibration();

    int getSensorMode();

    int getAntSensorType();

    @CalibrationState.CalibrationStateDef
    int getSensorState();

    int getMagnetCalibrationMode();

    int getSensorCount();

    @PedalMode.PedalModeDef
    int getMagnetStatus();
    @Nullable
    Data getData();
    @Nullable
    Status getStatus();
    boolean sendGetMagnetStatus();
    boolean sendGetMagnetCalibMode();

    /**
     * A nullable Boolean gives three outcomes, so callers must check for null before unboxing or
     * they get a NullPointerException.
     */
    @Nullable
    Boolean isInAutoZeroMode();

    @Nullable
    Boolean isAutoZeroModeSupported();

}
