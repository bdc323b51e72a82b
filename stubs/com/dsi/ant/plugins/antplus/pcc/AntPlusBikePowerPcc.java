// Stand-in for the ANT+ plugin SDK's AntPlusBikePowerPcc (not served; the phone has no ANT radio): the power meter controller; never handed out, its requests are not sent.
package com.dsi.ant.plugins.antplus.pcc;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Controller of an ANT+ bike power meter. Without the plugins service none is handed out, and a
 * request to the meter is not sent (false).
 */
public abstract class AntPlusBikePowerPcc extends AntPlusCommonPcc {

    /** How the meter got its crank length. */
    public enum CrankLengthStatus {
        INVALID_CRANK_LENGTH,
        DEFAULT_USED,
        SET_MANUALLY,
        SET_AUTOMATICALLY,
    }

    /** Which crank length to set. */
    public enum CrankLengthSetting {
        MANUAL_CRANK_LENGTH,
    }

    /** Kind of a calibration message. */
    public enum CalibrationId {
        GENERAL_CALIBRATION_SUCCESS,
        GENERAL_CALIBRATION_FAIL,
        CTF_ZERO_OFFSET,
    }

    /** Crank parameters reported by the meter. */
    public static final class CrankParameters {
        private final CrankLengthStatus crankLengthStatus;
        private final BigDecimal crankLength;
        private final boolean manualSetAllowed;

        public CrankParameters(CrankLengthStatus crankLengthStatus, BigDecimal crankLength, boolean manualSetAllowed) {
            this.crankLengthStatus = crankLengthStatus;
            this.crankLength = crankLength;
            this.manualSetAllowed = manualSetAllowed;
        }

        /** How the crank length was set. */
        public CrankLengthStatus getCrankLengthStatus() {
            return crankLengthStatus;
        }

        /** Crank length in mm. */
        public BigDecimal getFullCrankLength() {
            return crankLength;
        }

        /** Whether a manual length may be set while the length is set automatically. */
        public boolean g() {
            return manualSetAllowed;
        }
    }

    /** A calibration message from the meter: its kind, the calibration data and the CTF offset. */
    public static final class CalibrationMessage {
        public final CalibrationId calibrationId;
        public final Integer calibrationData;
        public final Integer ctfOffset;

        public CalibrationMessage(CalibrationId calibrationId, Integer calibrationData, Integer ctfOffset) {
            this.calibrationId = calibrationId;
            this.calibrationData = calibrationData;
            this.ctfOffset = ctfOffset;
        }
    }

    /** Receives crank parameters. */
    public interface ICrankParametersReceiver {
        void onNewCrankParameters(long estTimestamp, EnumSet<EventFlag> eventFlags, CrankParameters crankParameters);
    }

    /** Receives calibration messages. */
    public interface ICalibrationMessageReceiver {
        void onNewCalibrationMessage(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationMessage calibrationMessage);
    }

    /** Receives measurement output data during calibration. */
    public interface IMeasurementOutputDataReceiver {
        void onNewMeasurementOutputData(long estTimestamp, EnumSet<EventFlag> eventFlags, int numOfDataTypes, int dataType,
               BigDecimal timeStamp, BigDecimal measurementValue);
    }

    protected AntPlusBikePowerPcc() {
    }

    /** Requests the crank parameters: not sent. */
    public boolean requestCrankParameters(IRequestFinishedReceiver requestFinishedReceiver, ICrankParametersReceiver crankParametersReceiver) {
        return false;
    }

    /** Requests a manual calibration: not sent. */
    public boolean requestManualCalibration(IRequestFinishedReceiver requestFinishedReceiver, ICalibrationMessageReceiver calibrationMessageReceiver,
                      IMeasurementOutputDataReceiver measurementOutputDataReceiver) {
        return false;
    }

    /** Requests a new crank length in mm: not sent. */
    public boolean requestSetCrankParameters(CrankLengthSetting setting, BigDecimal crankLength, IRequestFinishedReceiver requestFinishedReceiver) {
        return false;
    }
}
