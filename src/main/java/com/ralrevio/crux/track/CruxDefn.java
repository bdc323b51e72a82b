package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * CruxDefn
 * 
 * [ CruxDataType | CruxAvgType(optional) | CruxPeriod(optional) ]
 */
public final class CruxDefn {
    
    static {
        // Static initializer runs when the class is first used, ahead of every constant below and
        // any call to the native methods.
        CruxObject.checkLoadCrux();
    }

    /**
     * Returns {data type code, avg code, period type code, period index}; decode32 treats any
     * other length or a null array as undecodable.
     */
    private static int[] decode_defn32(int code) {
        return CruxDefnCodec.decode(code);
    }

    /**
     * Arguments follow the order of decode_defn32's result; encode32 passes 0xff for a missing avg
     * or period type.
     */
    private static int encode_defn32(int code, int func, int type, int index) {
        return CruxDefnCodec.encode(code, func, type, index);
    }

    // ==============================================================================================
    // BASIC FIELDS
    // ==============================================================================================

    @NonNull
    private final CruxDataType mCruxDataType;

    /**
     * Instantaneous values do not include a {@link CruxAvgType}; otherwise it tells how the value
     * is calculated.
     */
    @Nullable
    private final CruxAvgType mCruxAvgType;

    /**
     * Period over which the {@link CruxAvgType} is applied, {@code null} for instantaneous values.
     */
    @Nullable
    private final CruxPeriodDefn mPeriod;

    @Nullable
    private final Integer mUnits;

    @Nullable
    private final CruxDataCompareType mCompareType; // optional
    
    @Override
    @NonNull
    public String toString() {
        // The period is only printed together with the avg type, so a definition with a period and
        // no avg type shows no period.
        String ret = "CruxDefn [" + mCruxDataType;
        
        if (mCruxAvgType != null) {
            ret += " " + mCruxAvgType + " " + mPeriod;
        }       

        if (mCompareType != null) {
            ret += " compare:" + mCompareType;
        }
        
        if (mUnits != null) {
            ret += " units:" + mUnits;
        }
        
        ret += "]";
        
        return ret;
    }

    // ==============================================================================================
    // CONSTANTS
    // ==============================================================================================

    @NonNull
    public static final CruxDefn ELEVATION = current(CruxDataType.ELEVATION);
    /**
     * The constants above INSTANTS must not call instant(CruxDataType): INSTANTS is still null at
     * this point of class initialization, so instant() would throw NullPointerException.
     */
    @NonNull
    public static final CruxDefn WORKOUT_DISTANCE = accumOverWorkout(CruxDataType.DISTANCE);
    @NonNull
    public static final CruxDefn DURATION_ACTIVE = accumOverSession(CruxDataType.DURATION_ACTIVE);
    @NonNull
    public static final CruxDefn POWER_BIKE_AVG = overSession(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME);

    // must be initialized before any constant created via instant(CruxDataType)
    @NonNull
    private final static Map<CruxDataType, CruxDefn> INSTANTS = new EnumMap<>(CruxDataType.class);

    @NonNull
    public static final CruxDefn SESSION_COUNT = overWorkout(CruxDataType.SESSION_INDEX, CruxAvgType.LAST);
    @NonNull
    public static final CruxDefn WORKOUT_TYPE = CruxDefnType.WORKOUT_TYPE.getCruxDefn();
    @NonNull
    public static final CruxDefn DURATION_TOTAL = CruxDefnType.DURATION_TOTAL.getCruxDefn();
    @NonNull
    public static final CruxDefn DISTANCE = CruxDefnType.DISTANCE.getCruxDefn();
    /**
     * From here on INSTANTS is initialized, so instant() may be used; each call also adds its data
     * type to the cache.
     */
    @NonNull
    public static final CruxDefn SPEED_BIKE = instant(CruxDataType.SPEED_BIKE);
    @NonNull
    public static final CruxDefn SPEED_GPS = instant(CruxDataType.SPEED_GPS);
    @NonNull
    public static final CruxDefn SPEED_RUN = instant(CruxDataType.SPEED_RUN);
    @NonNull
    public static final CruxDefn SPEED = instant(CruxDataType.SPEED);
    @NonNull
    public static final CruxDefn ELEVATION_BAROM = instant(CruxDataType.ELEVATION_BAROM);
    @NonNull
    public static final CruxDefn ELEVATION_GPS = instant(CruxDataType.ELEVATION_GPS);
    @NonNull
    public static final CruxDefn ELEVATION_ROUTE = instant(CruxDataType.ELEVATION_ROUTE);
    @NonNull
    public static final CruxDefn GRADE_BAROM = instant(CruxDataType.GRADE_BAROM);
    @NonNull
    public static final CruxDefn GRADE_GPS = instant(CruxDataType.GRADE_GPS);
    @NonNull
    public static final CruxDefn GRADE_ROUTE = instant(CruxDataType.GRADE_ROUTE);
    @NonNull
    public static final CruxDefn GRADE = instant(CruxDataType.GRADE);
    @NonNull
    public static final CruxDefn CADENCE_BIKE = instant(CruxDataType.CADENCE_BIKE);
    @NonNull
    public static final CruxDefn CADENCE_RUN = instant(CruxDataType.CADENCE_RUN);
    @NonNull
    public static final CruxDefn CADENCE = instant(CruxDataType.CADENCE);
    @NonNull
    public static final CruxDefn POWER_BIKE = instant(CruxDataType.POWER_BIKE);
    @NonNull
    public static final CruxDefn POWER = instant(CruxDataType.POWER);
    @NonNull
    public static final CruxDefn LAT_GPS = instant(CruxDataType.LAT_GPS);
    @NonNull
    public static final CruxDefn LAT_ROUTE = instant(CruxDataType.LAT_ROUTE);
    @NonNull
    public static final CruxDefn PLAN_INTERVAL_COUNT = instant(CruxDataType.PLAN_INTERVAL_COUNT);
    @NonNull
    public static final CruxDefn PLAN_INTERVAL_INDEX = instant(CruxDataType.PLAN_INTERVAL_INDEX);
    @NonNull
    public static final CruxDefn PLAN_TARGET_POWER_LO = instant(CruxDataType.PLAN_TARGET_POWER_LO);
    @NonNull
    public static final CruxDefn PLAN_TARGET_CADENCE_LO = instant(CruxDataType.PLAN_TARGET_CADENCE_LO);
    @NonNull
    public static final CruxDefn PLAN_TARGET_HEARTRATE_LO = instant(CruxDataType.PLAN_TARGET_HEARTRATE_LO);
    @NonNull
    public static final CruxDefn PLAN_INTERVAL_DISTANCE_REMAINING = instant(CruxDataType.PLAN_INTERVAL_DISTANCE_REMAINING);
    @NonNull
    public static final CruxDefn PLAN_WORKOUT_DISTANCE_REMAINING = instant(CruxDataType.PLAN_WORKOUT_DISTANCE_REMAINING);
    @NonNull
    public static final CruxDefn MELNOMEX_ERG = instant(CruxDataType.MELNOMEX_ERG);
    @NonNull
    public static final CruxDefn MELNOMEX_LVL = instant(CruxDataType.MELNOMEX_LVL);
    @NonNull
    public static final CruxDefn MELNOMEX_MODE = instant(CruxDataType.MELNOMEX_MODE);
    @NonNull
    public static final CruxDefn TRAVEL_ASSIST_LEVEL = instant(CruxDataType.LEV_TRAVEL_ASSIST_LEVEL);
    @NonNull
    public static final CruxDefn HEARTRATE = instant(CruxDataType.HEARTRATE);
    @NonNull
    public static final CruxDefn CALORIE_RATE = instant(CruxDataType.CALORIE_RATE);
    @NonNull
    public static final CruxDefn CALORIE_RATE_PWR = instant(CruxDataType.CALORIE_RATE_PWR);
    @NonNull
    public static final CruxDefn CALORIE_RATE_HR = instant(CruxDataType.CALORIE_RATE_HR);

    // ==============================================================================================
    // CONSTRUCTORS
    // ==============================================================================================

    /**
     * @param mCruxDataType what data type is being estimated
     * @param mCompareType how values are to be compared
     * @param mCruxAvgType how the data is to be estimated
     * @param mPeriod over what period should the estimate be performed
     * @param mUnits how the data should be output
     */
    public CruxDefn(@NonNull CruxDataType mCruxDataType, @Nullable CruxDataCompareType mCompareType, @Nullable CruxAvgType mCruxAvgType, @Nullable CruxPeriodDefn mPeriod, @Nullable Integer mUnits) {
        this.mCruxDataType = mCruxDataType;
        this.mCompareType = mCompareType;
        this.mCruxAvgType = mCruxAvgType;
        this.mPeriod = mPeriod;
        this.mUnits = mUnits;
    }

    // ==============================================================================================
    // FACTORY METHODS
    // ==============================================================================================

    /**
     * @see #instant(CruxDataType, int)
     */
    @NonNull
    public static CruxDefn instant(@NonNull CruxDataType cruxDataType) {
        // Cached per data type, so repeated calls return the same object; current() builds an
        // equal but new one each time.
        CruxDefn cruxDefn = INSTANTS.get(cruxDataType);
        if (cruxDefn == null) {
            cruxDefn = new CruxDefn(cruxDataType, null, null, null, null);
            INSTANTS.put(cruxDataType, cruxDefn);
        }
        return cruxDefn;
    }

    /**
     * @see #instant(CruxDataType, int)
     */
    public static CruxDefn instant(@NonNull CruxDataType cruxDataType, @NonNull CruxDataCompareType compareType) {
        // Not cached, unlike instant(CruxDataType), because the compare type is part of the
        // definition.
        return CruxDefn.currentWithCompare(cruxDataType, compareType);
    }

    /**
     * Return an instantaneous estimate output in the specified units.
     * @param cruxDataType 
     *          what data type is being estimated.
     * @param units 
     *          how the data should be output
     */
    public static CruxDefn instant(@NonNull CruxDataType cruxDataType, int units) {
        // Not cached; the cache only holds definitions with no units.
        return new CruxDefn(cruxDataType, null, null, null, units);
    }
    
    public static CruxDefn current(@NonNull CruxDataType cruxDataType) {
        return new CruxDefn(cruxDataType, null, null, null, null);
    }

    public static CruxDefn currentWithCompare(@NonNull CruxDataType cruxDataType, @NonNull CruxDataCompareType compareType) {
        return new CruxDefn(cruxDataType, compareType, null, null, null);
    }

    public static CruxDefn activeTimeWorkout() {
        return overWorkout(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
    }

    public static CruxDefn activeTimeSession() {
        return overSession(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
    }

    public static CruxDefn activeTimeLap() {
        return overLap(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
    }

    public static CruxDefn activeTime(@NonNull CruxPeriodDefn cruxPeriodDefn) {
        return overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, cruxPeriodDefn);
    }

	/**
	 * Return the total of the data for the workout.
	 */
    public static CruxDefn accumOverWorkout(@NonNull CruxDataType cruxDataType) {
        return overWorkout(cruxDataType, CruxAvgType.ACCUM);
    }

	/**
	 * Return the data combined by <code>cruxAvgType</code> over the current workout.
	 */
    @NonNull
    public static CruxDefn overWorkout(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, int units) {
        // Goes straight to the constructor because overPeriod without units would leave units
        // null.
        return new CruxDefn(cruxDataType, null, cruxAvgType, CruxPeriodDefn.WORKOUT, units);
    }

	/**
	 * Return the data combined by <code>cruxAvgType</code> over the current workout.
	 */
    public static CruxDefn overWorkout(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType) {
        return overPeriod(cruxDataType, cruxAvgType, CruxPeriodDefn.WORKOUT);
    }

    public static CruxDefn lastInWorkout(@NonNull CruxDataType cruxDataType) {
        return overPeriod(cruxDataType, CruxAvgType.LAST, CruxPeriodDefn.WORKOUT);
    }

    /**
     * Return the data combined by <code>cruxAvgType</code> over the current session
     * @param cruxDataType
     * @param cruxAvgType
     * @param units
     *          how the data should be output
     */
    @NonNull
    public static CruxDefn overSession(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, int units) {
        return new CruxDefn(cruxDataType, null, cruxAvgType, CruxPeriodDefn.CURRENT_SESSION, units);
    }

    public static CruxDefn overSession(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType) {
        return overPeriod(cruxDataType, cruxAvgType, CruxPeriodDefn.CURRENT_SESSION);
    }
    
    public static CruxDefn accumOverSession(@NonNull CruxDataType cruxDataType, int units) {
        return new CruxDefn(cruxDataType, null, CruxAvgType.ACCUM, CruxPeriodDefn.CURRENT_SESSION, units);
    }

    public static CruxDefn accumOverSession(@NonNull CruxDataType cruxDataType) {
        return overSession(cruxDataType, CruxAvgType.ACCUM);
    }
    
    public static CruxDefn lastInSession(@NonNull CruxDataType cruxDataType) {
        return overPeriod(cruxDataType, CruxAvgType.LAST, CruxPeriodDefn.CURRENT_SESSION);
    }

    public static CruxDefn maxSession(@NonNull CruxDataType cruxDataType) {
        return overPeriod(cruxDataType, CruxAvgType.MAX, CruxPeriodDefn.CURRENT_SESSION);
    }
    
	/**
	 * Return the data combined by <code>cruxAvgType</code> over the current lap.
	 */
    public static CruxDefn overLap(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType) {        
        return overPeriod(cruxDataType, cruxAvgType, CruxPeriodDefn.CURRENT_LAP);
    }

    /**
     * Return the data combined by <code>cruxAvgType</code> over a lap period.
     * @param cruxDataType
     * @param cruxAvgType
     * @param units
     *          the index of the {@link CruxPeriodType#LAP} period
     */
    public static CruxDefn overLap(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, int units) {
        // Here the int is the lap index passed to CruxPeriodDefn, not output units; the result's
        // units are null.
        CruxPeriodDefn hdr = new CruxPeriodDefn(CruxPeriodType.LAP, units);
        return overPeriod(cruxDataType, cruxAvgType, hdr);
    }

    public static CruxDefn overLap(@NonNull CruxDataType cruxDataType, int units) {
        CruxPeriodDefn hdr = CruxPeriodDefn.CURRENT_LAP;
        // Has a period but no avg type, so isInstant() returns true and toString() omits the
        // period.
        return new CruxDefn(cruxDataType, null, null, hdr, units);
    }

    /**
     * Specify the period of time {@link CruxPeriodDefn} to be considered when generating
     * the indicated {@link CruxAvgType} estimate.
     */
    public static CruxDefn overPeriod(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, @NonNull CruxPeriodDefn period) {
        return new CruxDefn(cruxDataType, null, cruxAvgType, period, null);
    }

    /**
     * Specify the period of time {@link CruxPeriodDefn} to be considered when generating
     * the indicated {@link CruxAvgType} estimate.
     *
     * @param cruxDataType
     * @param cruxAvgType
     * @param cruxPeriodDefn
     * @param units
     *          how the data should be output
     */
    public static CruxDefn overPeriod(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, @NonNull CruxPeriodDefn cruxPeriodDefn, int units) {
        return new CruxDefn(cruxDataType, null, cruxAvgType, cruxPeriodDefn, units);
    }

    /**
     * Return the data combined by <code>cruxAvgType</code> over {@link CruxPeriodDefn#TOTAL}.
     */
    public static CruxDefn total(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType) {
        return overPeriod(cruxDataType, cruxAvgType, CruxPeriodDefn.TOTAL);
    }
    
    @Nullable
    public static CruxDefn decode32(int defn32) {
        int[] array = decode_defn32(defn32);

        // Null means the code could not be decoded as a whole.
        if ((array == null) || (array.length != 4)) {
            return null;
        }

        // An unknown data type code cannot be represented, since the data type must be non-null.
        CruxDataType cruxDataType = CruxDataType.fromCode(array[0]);
        if (cruxDataType == null) {
            return null;
        }

        CruxAvgType cruxAvgType;
        // 255 is the marker encode32 writes for a missing avg type, giving an instantaneous
        // definition.
        if (array[1] == 255) {
            cruxAvgType = null;
        } else {
            cruxAvgType = CruxAvgType.fromCode(array[1]);
        }

        CruxPeriodDefn cruxPeriodTypeAndCount = null;
        // A period type code that fromCode does not recognize drops the period silently instead of
        // failing the decode.
        if (array[2] != 255) {
            CruxPeriodType cruxPeriodType = CruxPeriodType.fromCode(array[2]);
            if (cruxPeriodType != null) {
                cruxPeriodTypeAndCount = new CruxPeriodDefn(cruxPeriodType, array[3]);
            }
        }
        
        // Compare type and units are not part of the 32-bit code, so they are always null here. A
        // definition carrying either is therefore not equal to decode32(encode32()).
        return new CruxDefn(cruxDataType, null, cruxAvgType, cruxPeriodTypeAndCount, null);
    }
    
    /**
     * Encodes data type, avg type and period into a single int; 0xff marks a missing avg type
     * or period type.
     */
    public int encode32() {
        int kcode          = getCruxDataType().getCode();
        // 0xff (255) is the same marker decode32 checks for.
        int kfunc          = getCruxAvgType() == null ? 0xff : getCruxAvgType().getCode();
        int kperiodType    = getPeriod()      == null ? 0xff : getPeriod().getStdPeriodType().getCode();
        // With no period the index is 0; decode32 ignores it because the period type is 0xff.
        int kperiodCount   = getPeriod()      == null ? 0x00 : getPeriod().getIndexCode();
        
        return encode_defn32(kcode, kfunc, kperiodType, kperiodCount);
    }

    public CruxDefn copy(@NonNull CruxDataType cruxDataType) {
        // Same definition with only the data type replaced; the period is shared, not copied.
        return new CruxDefn(cruxDataType, mCompareType, mCruxAvgType, mPeriod, mUnits);
    }

    /**
     * @return {@code true} <b>IFF</b> the objects have the same values for their fields
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so this stays symmetric even though the class is final.
        if ((o == null) || !CruxDefn.class.equals(o.getClass())) {
            return false;
        }
        CruxDefn that = (CruxDefn) o;
        // Avg type, compare type and data type are compared by identity, which is value equality
        // for enum constants.
        if (this.mCruxAvgType != that.mCruxAvgType) {
            return false;
        }
        if (this.mCompareType != that.mCompareType) {
            return false;
        }
        if (this.mCruxDataType != that.mCruxDataType) {
            return false;
        }
        // Period and units use Objects.equals: both may be null, and a boxed Integer must be
        // compared by value rather than identity.
        if (!Objects.equals(this.mPeriod, that.mPeriod)) {
            return false;
        }
        if (!Objects.equals(this.mUnits, that.mUnits)) {
            return false;
        }
        return true;
    }

    @Nullable
    public CruxDataCompareType getCompareType() {
        return mCompareType;
    }

    /**
     * @return {@code null} if instantaneous, otherwise how the data is combined over the period
     */
    @Nullable
    public CruxAvgType getCruxAvgType() {
        return mCruxAvgType;
    }

    @NonNull
    public CruxDataType getCruxDataType() {
        return mCruxDataType;
    }

    /**
     * Indicates the period over which any sort of calculation is to be performed.
     *
     * @return the period, or {@code null} if only the current value is required
     */
    @Nullable
    public CruxPeriodDefn getPeriod() {
        return mPeriod;
    }

    /**
     * Same as {@link #getPeriod()}.
     */
    @Nullable
    public CruxPeriodDefn getStdPeriodDefn() {
        return mPeriod;
    }

    @Nullable
    public Integer getUnits() {
        return mUnits;
    }

    /**
     * @return hash code generated from all fields, {@code null} ones counting as 0
     */
    @Override
    public int hashCode() {
        int hashCode = 0;
        // Uses the same five fields as equals, so equal definitions hash alike; a null field
        // contributes 0.
        hashCode = 31 * hashCode + (mCruxAvgType == null ? 0 : mCruxAvgType.hashCode());
        hashCode = 31 * hashCode + (mCompareType == null ? 0 : mCompareType.hashCode());
        // No null check: the data type is required to be non-null, and a null one throws here.
        hashCode = 31 * hashCode + mCruxDataType.hashCode();
        hashCode = 31 * hashCode + (mPeriod == null ? 0 : mPeriod.hashCode());
        hashCode = 31 * hashCode + (mUnits == null ? 0 : mUnits.hashCode());
        return hashCode;
    }

    public boolean isInstant() {
        // Only the avg type is checked; a definition with a period but no avg type still counts as
        // instant.
        return mCruxAvgType == null;
    }
}
