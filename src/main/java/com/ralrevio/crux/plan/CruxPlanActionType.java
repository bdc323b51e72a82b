/*
 * Lists the action types a plan can carry, each tied to a fixed integer code used when reading
 * values from the plan peer. A static block indexes every constant by code in a SparseArray. If
 * two constants share a code, the block throws AssertionError, which stops the class from
 * initialising, so each fromCode lookup has at most one match. Unit conversion, the matching
 * CruxDataType, graphability, lo/hi pairing and scalability are each decided by a switch that
 * names every constant. In those switches the default reports an unexpected value, except in
 * isScalable, where the default returns false without reporting. A new constant must therefore be
 * added to each switch.
 */
package com.ralrevio.crux.plan;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.util2.TypeConverter;

import com.ralrevio.crux.track.CruxDataType;

public enum CruxPlanActionType {

    /**
     * Codes are not in declaration order (LEVEL is 31, SCHEDULED is 3); lookups go by code, so
     * changing a code changes which constant fromCode returns for stored values.
     */
    NONE(0),
    MSG(1),
    ERG(2),
    LEVEL(31),
    SCHEDULED(3),

    NAME(5),
    DESCRIPTION(6),
    EXIT(7),

    MSG_DURATION_SEC(8),
    INTERVAL_NAME(9),
    INTERVAL_DESCRIPTION(10),
    INTERVAL_INDEX(27),
    INTERVAL_COUNT(28),

    REPEAT(11),

    PERCENT_FTP_HI(4),
    PERCENT_FTP_LO(34),

    HR_LO(12),
    HR_HI(13),
    PWR_LO(14),
    PWR_HI(15),
    CAD_LO(16),
    CAD_HI(17),

    INTENSITY(18),
    TSCORE(19),

    DURATION_SEC(20),
    DISTANCE_M(26),

    WORKOUT_TYPE(21),

    SPD_LO(22),
    SPD_HI(23),
    RPE_LO(24),
    RPE_HI(25),

    TSS(29),
    IF(30),

    FTP_TEST_FACTOR(32),
    FTP_TEST_ACTION(33),
    FTP_TEST_RESULT(35),

    PROGRESS_TYPE(36);

    @NonNull
    public static final CruxPlanActionType[] VALUES = values();

    @NonNull
    private static SparseArray<CruxPlanActionType> CODE_LOOKUP = new SparseArray<>();

    static {
        for (CruxPlanActionType type : VALUES) {
            // indexOfKey is non-negative only when the code is already present, which means two
            // constants declare the same code.
            if (CODE_LOOKUP.indexOfKey(type.code) >= 0)
                throw new AssertionError("Non unique code " + type.code);

            CODE_LOOKUP.put(type.code, type);
        }
    }

    //*********************************************************************************************
    // Fields
    //*********************************************************************************************

    private final int code;

    //*********************************************************************************************
    // Constructor
    //*********************************************************************************************

    CruxPlanActionType(@SuppressWarnings("SameParameterValue") int code) {
        this.code = code;
    }

    //*********************************************************************************************
    // Public API
    //*********************************************************************************************

    @Nullable
    public static CruxPlanActionType fromCode(int code) {
        // A code with no constant, such as 37, gives null.
        return CODE_LOOKUP.get(code);
    }

    @NonNull
    public static CruxPlanActionType fromCode(int code, @NonNull CruxPlanActionType def) {
        final CruxPlanActionType type = fromCode(code);
        // For example, fromCode(99, NONE) returns NONE because no constant has code 99.
        return type != null ? type : def;
    }

    @Nullable
    public static CruxPlanActionType fromCodeStr(@NonNull String codeStr) {
        final Integer code = TypeConverter.parseInteger(codeStr);
        // "12" resolves to HR_LO; text that parseInteger cannot turn into an integer gives null.
        return (code != null) ? fromCode(code) : null;
    }

    /**
     * Convert a value of this plan action type to SI units (per minute to per second)
     */
    public double toSiUnits(double val) {
        // Only the heart rate and cadence types are rescaled: 120 per minute becomes 2 per second.
        // Every other type passes through unchanged.
        switch (this) {
            case NONE:
            case PWR_LO:
            case PWR_HI:
            case PERCENT_FTP_LO:
            case PERCENT_FTP_HI:
            case DURATION_SEC:
            case DISTANCE_M:
            case SPD_LO:
            case SPD_HI:
            case TSS:
            case IF:
            case ERG:
            case RPE_LO:
            case RPE_HI:
            case LEVEL:
            case WORKOUT_TYPE:
            case SCHEDULED:
            case MSG:
            case MSG_DURATION_SEC:
            case NAME:
            case DESCRIPTION:
            case EXIT:
            case INTERVAL_NAME:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case REPEAT:
            case INTENSITY:
            case TSCORE:
            case PROGRESS_TYPE:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
                return val;

            case HR_LO:
            case HR_HI:
            case CAD_LO:
            case CAD_HI:
                return val / 60;

            default:
                // No current constant reaches this branch; if one does, it is reported and the
                // value is returned unscaled.
                PrefixLogger.reportUnexpected(this);
                return val;
        }
    }

    public int getCode() {
        return code;
    }

    @Nullable
    public CruxDataType getCruxDataType() {
        switch (this) {
            case PWR_LO:
            case PWR_HI:
                return CruxDataType.POWER;
            case PERCENT_FTP_LO:
            case PERCENT_FTP_HI:
                // Percent-of-FTP targets map to their own data type, not to POWER, so readings are
                // compared in percent rather than in watts.
                return CruxDataType.POWER_BIKE_PERCENT_FTP;
            case HR_LO:
            case HR_HI:
                return CruxDataType.HEARTRATE;
            case CAD_LO:
            case CAD_HI:
                return CruxDataType.CADENCE;
            case SPD_LO:
            case SPD_HI:
                return CruxDataType.SPEED;

            case NONE:
            case ERG:
            case RPE_LO:
            case RPE_HI:
            case LEVEL:
            case WORKOUT_TYPE:
            case SCHEDULED:
            case MSG:
            case MSG_DURATION_SEC:
            case NAME:
            case DESCRIPTION:
            case EXIT:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case INTERVAL_NAME:
            case REPEAT:
            case DURATION_SEC:
            case DISTANCE_M:
            case TSS:
            case IF:
            case INTENSITY:
            case TSCORE:
            case PROGRESS_TYPE:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
                return null;

            default:
                PrefixLogger.reportUnexpected(this);
                return null;
        }
    }

    /**
     * ERG and LEVEL are graphable even though getCruxDataType returns null for them, so graphing
     * cannot rely on a data type being present.
     */
    public boolean isGraphable() {
        switch (this) {
            case PERCENT_FTP_LO:
            case PERCENT_FTP_HI:
            case RPE_LO:
            case RPE_HI:
            case HR_LO:
            case HR_HI:
            case PWR_LO:
            case PWR_HI:
            case ERG:
            case LEVEL:
            case CAD_LO:
            case CAD_HI:
            case SPD_LO:
            case SPD_HI:
                return true;

            case NONE:
            case WORKOUT_TYPE:
            case SCHEDULED:
            case MSG:
            case MSG_DURATION_SEC:
            case NAME:
            case DESCRIPTION:
            case EXIT:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case INTERVAL_NAME:
            case REPEAT:
            case DURATION_SEC:
            case DISTANCE_M:
            case TSS:
            case IF:
            case INTENSITY:
            case TSCORE:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case PROGRESS_TYPE:
                return false;

            default:
                PrefixLogger.reportUnexpected(this);
                return false;
        }
    }

    @Nullable
    public CruxPlanActionType[] getLoHi() {
        // Both members of a pair return the same new array, always ordered low then high; for
        // example RPE_HI gives [RPE_LO, RPE_HI]. Because a new array is built on each call,
        // callers may change it.
        switch (this) {
            case PERCENT_FTP_LO:
            case PERCENT_FTP_HI:
                return new CruxPlanActionType[]{CruxPlanActionType.PERCENT_FTP_LO, CruxPlanActionType.PERCENT_FTP_HI};

            case HR_LO:
            case HR_HI:
                return new CruxPlanActionType[]{CruxPlanActionType.HR_LO, CruxPlanActionType.HR_HI};

            case PWR_LO:
            case PWR_HI:
                return new CruxPlanActionType[]{CruxPlanActionType.PWR_LO, CruxPlanActionType.PWR_HI};

            case CAD_LO:
            case CAD_HI:
                return new CruxPlanActionType[]{CruxPlanActionType.CAD_LO, CruxPlanActionType.CAD_HI};

            case SPD_LO:
            case SPD_HI:
                return new CruxPlanActionType[]{CruxPlanActionType.SPD_LO, CruxPlanActionType.SPD_HI};

            case RPE_HI:
            case RPE_LO:
                return new CruxPlanActionType[]{CruxPlanActionType.RPE_LO, CruxPlanActionType.RPE_HI};

            case INTENSITY:
            case NONE:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case ERG:
            case LEVEL:
            case WORKOUT_TYPE:
            case SCHEDULED:
            case MSG:
            case MSG_DURATION_SEC:
            case NAME:
            case DESCRIPTION:
            case EXIT:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_NAME:
            case REPEAT:
            case DURATION_SEC:
            case DISTANCE_M:
            case INTERVAL_COUNT:
            case INTERVAL_INDEX:
            case TSS:
            case IF:
            case TSCORE:
            case PROGRESS_TYPE:
                return null;

            default:
                PrefixLogger.reportUnexpected(this);
                return null;
        }
    }

    /**
     * @return true if the plan action type value should be scaled by the scale percent
     */
    public boolean isScalable() {
        // TSS and IF are scaled even though they are not graphable, so the scale percent affects
        // more than the plotted targets.
        switch (this) {
            case ERG:
            case LEVEL:
            case PERCENT_FTP_HI:
            case PERCENT_FTP_LO:
            case HR_LO:
            case HR_HI:
            case PWR_LO:
            case PWR_HI:
            case CAD_LO:
            case CAD_HI:
            case SPD_LO:
            case SPD_HI:
            case RPE_LO:
            case RPE_HI:
            case TSS:
            case IF:
                return true;

            case NONE:
            case DURATION_SEC:
            case DISTANCE_M:
            case INTENSITY:
            case TSCORE:
            case INTERVAL_INDEX:
            case INTERVAL_COUNT:
            case WORKOUT_TYPE:
            case SCHEDULED:
            case MSG:
            case MSG_DURATION_SEC:
            case NAME:
            case DESCRIPTION:
            case EXIT:
            case FTP_TEST_FACTOR:
            case FTP_TEST_ACTION:
            case FTP_TEST_RESULT:
            case INTERVAL_DESCRIPTION:
            case INTERVAL_NAME:
            case REPEAT:
            case PROGRESS_TYPE:
            // Unlike the other switches, an unexpected constant here is not reported and is simply
            // treated as not scalable.
            default:
                return false;
        }
    }

    public boolean isNone() {
        return (this == NONE);
    }

}
