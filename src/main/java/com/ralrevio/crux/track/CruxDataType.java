/*
 * Defines the track data types, and ties each one to a fixed numeric code that is written and read
 * as an unsigned 16-bit value. When the class loads, the static block builds a code-to-type table
 * from VALUES and throws an AssertionError if any code repeats. Two helper objects build EnumMap
 * tables: one pairs rate types with their accumulations, the other links generic types with their
 * source-specific variants. decode, fromCode and encode use the code table; getRateType,
 * getAccumType, isAccum and isRate read the rate tables; getGenericType, getSpecificTypes and
 * isGeneric read the generic tables. The remaining methods answer by switch: which averaging kinds
 * and instant values a type supports, its moving-average window, and which time-in-zone bucket a
 * zone index selects.
 */
package com.ralrevio.crux.track;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

import java.util.EnumMap;
import java.util.Map;

/**
 * A data point which describes the Crux — eg: Distance, RPM, Lat, etc.
 * <p>
 * - Use {@link #decode(ByteReader)} and {@link #encode(Encoder)} to save and
 * load.
 * <p>
 * Any for which {@link #isAccum()} is true will have a corresponding Rate value
 * specified in {@link #getRateType()}.
 */
public enum CruxDataType {

    /**
     * Each constant's argument is its code, the number that encode stores and fromCode matches.
     * Codes follow no order and mix decimal and hex literals, so check both forms before picking a
     * new one. A repeated code makes the static block throw during class initialization, and then
     * the enum cannot load at all.
     */
    WORKOUT_TYPE(101),

    ACCEL_X(85),
    ACCEL_Y(86),
    ACCEL_Z(87),

    MELNOMEX_ERG(80),
    MELNOMEX_LVL(81),
    MELNOMEX_RES(82),
    MELNOMEX_MODE(83),

    ASCENT(29),
    ASCENT_BAROM(6),
    ASCENT_GPS(9),
    ASCENT_ROUTE(98),

    DESCENT(44),
    DESCENT_BAROM(45),
    DESCENT_GPS(46),
    DESCENT_ROUTE(99),

    CADENCE(43),
    /**
     * Code 0 is a real code here, so fromCode(0) returns CADENCE_BIKE rather than null, and a zero
     * read from a stream does not mean "no type".
     */
    CADENCE_BIKE(0),
    CADENCE_RUN(23),

    /**
     * REVS, CRANK_REVS and RUN_STRIDES are paired with CADENCE, CADENCE_BIKE and CADENCE_RUN in
     * RateAccumLookup. They also form their own generic group in GenericSpecificLookup, headed by
     * REVS.
     */
    REVS(68),
    CRANK_REVS(35),
    RUN_STRIDES(26),

    /**
     * Each rate here is paired with the accumulation listed after it: CALORIE_RATE with CALORIES,
     * CALORIE_RATE_HR with CALORIES_HR, CALORIE_RATE_PWR with CALORIES_PWR. None of the six is in
     * a generic group, so getGenericType returns null for all of them.
     */
    CALORIE_RATE(4),
    CALORIES(5),
    CALORIE_RATE_HR(0xe0),
    CALORIES_HR(0xe2),
    CALORIE_RATE_PWR(0xe1),
    CALORIES_PWR(0xe3),

    BATTERY_LOCAL(48),

    BATTERY_REMOTE(74),

    BATTERY_WATCH(0xdf),

    DISTANCE(36),
    DISTANCE_BIKE(1),
    DISTANCE_GPS(10),
    DISTANCE_RUN(24),
    DISTANCE_SWIM(0xd0),

    /**
     * Durations allow only ACCUM in supportsAvgType and return false from supportsInstant. They
     * have no rate partner, so isAccum is false for them, because isAccum only reflects
     * RateAccumLookup.
     */
    DURATION_ACTIVE(28),
    DURATION_PAUSED(41),
    DURATION_TOTAL(32),

    SEGMENT_DURATION_ACTIVE(141),
    SEGMENT_AHEAD_BEHIND_TIME(142),
    SEGMENT_DURATION_TARGET(143),
    SEGMENT_DISTANCE_REMAINING(144),
    SEGMENT_DURATION_ESTIMATED(145),

    ROUTE_TARGET_POWER(154),
    ROUTE_TARGET_SPEED(155),
    ROUTE_DISTANCE_NEXT_COURSE_POINT(156),
    ROUTE_DISTANCE_REMAINING(157),

    ELEVATION(37),
    ELEVATION_BAROM(7),
    ELEVATION_GPS(11),
    ELEVATION_ROUTE(96),

    PRESSURE_BAROM(84),

    GRADE(38),
    GRADE_BAROM(8),
    GRADE_GPS(12),
    GRADE_ROUTE(97),

    LAT(88),
    LAT_GPS(13),
    LAT_ROUTE(92),

    LON(89),
    LON_GPS(14),
    LON_ROUTE(93),

    HOR_ACC(90),
    HOR_ACC_GPS(33),
    HOR_ACC_ROUTE(94),

    HEADING(91),
    HEADING_GPS(47),
    HEADING_ROUTE(95),

    HEART_BEATS(16),
    HEARTRATE(17),
    HEARTRATE_PERC(59),

    SESSION_INDEX(0xcc),
    LAP_INDEX(30),

    LENGTH_INDEX(0xcd),
    LENGTH_ACTIVE_INDEX(0xbc),
    LENGTH_IDLE_INDEX(0xbf),

    MA_GCT_MS(18),
    MA_SMOOTHNESS(19),
    MA_SMOOTHNESS_X(169),
    MA_SMOOTHNESS_Y(170),
    MA_SMOOTHNESS_Z(171),

    MA_VERT_OCS_CM(20),

    NIKE_FUEL(21),
    NIKE_FUEL_RATE(22),

    TIME(42),

    POWER(66),
    POWER_BIKE(2),
    /**
     * These windowed types get their window from getMaPeriodMs, from 3000 ms for POWER_03S up to
     * 3,600,000 ms for POWER_60M. supportsAvgType allows only MIN and MAX for them.
     */
    POWER_03S(124),
    POWER_05S(125),
    POWER_20S(126),
    POWER_30S(127),
    POWER_60S(128),
    POWER_05M(129),
    POWER_20M(130),
    POWER_30M(131),
    POWER_60M(132),

    WORK(67),
    WORK_BIKE(40),

    POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED(163),
    POWER_BIKE_PEDAL_SMOOTHNESS_LEFT(164),
    POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT(165),

    POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT(166),
    POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT(167),

    POWER_BIKE_LR_BALANCE(75),
    POWER_BIKE_LR_BALANCE_03S(133),
    POWER_BIKE_LR_BALANCE_05S(134),
    POWER_BIKE_LR_BALANCE_20S(135),
    POWER_BIKE_LR_BALANCE_30S(136),

    POWER_BIKE_LEFT_PERC(76),
    POWER_BIKE_RIGHT_PERC(77),
    POWER_BIKE_LEFT(78),
    POWER_BIKE_RIGHT(79),

    POWER_TO_WEIGHT(65),

    POWER_BIKE_NP(69),
    POWER_BIKE_IF(70),
    POWER_BIKE_TSS(71),
    POWER_BIKE_VI(0xc0),

    POWER_BIKE_PERCENT_FTP(158),
    POWER_BIKE_03S_PERCENT_FTP(159),
    POWER_BIKE_05S_PERCENT_FTP(160),
    POWER_BIKE_20S_PERCENT_FTP(161),
    POWER_BIKE_30S_PERCENT_FTP(162),

    TORQUE_BIKE(104),
    TORQUE_BIKE_03S(137),
    TORQUE_BIKE_05S(138),
    TORQUE_BIKE_20S(139),
    TORQUE_BIKE_30S(140),

    SPEED(39),
    SPEED_BIKE(3),
    SPEED_GPS(15),
    SPEED_RUN(25),
    SPEED_SWIM(0xdd),

    GAP(0xc2),

    GEAR_INDEX_FRONT(108),
    GEAR_COUNT_FRONT(110),

    GEAR_INDEX_REAR(111),
    GEAR_COUNT_REAR(112),

    TEMPERATURE(27),

    HEMOGLOBIN_TOTAL_CONCENTRATION(105),
    HEMOGLOBIN_SATURATED_PERCENT(106),

    /**
     * getHrZone maps zone index 0..4 onto TIZ_HR1..TIZ_HR5, and getBbZone maps 0..1 onto
     * TIZ_HR_BURN and TIZ_HR_BURST. All of these buckets allow only ACCUM.
     */
    TIZ_HR1(50),
    TIZ_HR2(51),
    TIZ_HR3(52),
    TIZ_HR4(53),
    TIZ_HR5(54),
    TIZ_HR_BURN(55),
    TIZ_HR_BURST(56),

    /**
     * getPwrZone maps index 0..7 onto TIZ_PWR1..TIZ_PWR8. The TAL buckets below are chosen the
     * same way by getLevTravelAssistLevelZone.
     */
    TIZ_PWR1(146),
    TIZ_PWR2(147),
    TIZ_PWR3(148),
    TIZ_PWR4(149),
    TIZ_PWR5(150),
    TIZ_PWR6(151),
    TIZ_PWR7(152),
    TIZ_PWR8(153),

    TIZ_TAL_1(0xd5),
    TIZ_TAL_2(0xd6),
    TIZ_TAL_3(0xd7),
    TIZ_TAL_4(0xd8),
    TIZ_TAL_5(0xd9),
    TIZ_TAL_6(0xda),
    TIZ_TAL_7(0xdb),
    TIZ_TAL_8(0xdc),

    HEARTRATE_ZONE(57),
    BB_ZONE(58),
    PWR_ZONE(72),
    SPD_ZONE(73),

    VERT_SPEED(62),
    VERT_SPEED_GPS(63),
    VERT_SPEED_BAROM(64),
    VERT_SPEED_ROUTE(100),

    PLAN_TARGET_POWER_LO(172),
    PLAN_TARGET_POWER_HI(173),
    PLAN_TARGET_CADENCE_LO(174),
    PLAN_TARGET_CADENCE_HI(175),
    PLAN_TARGET_HEARTRATE_LO(176),
    PLAN_TARGET_HEARTRATE_HI(177),

    PLAN_INTERVAL_DURATION_REMAINING(178),
    PLAN_INTERVAL_DURATION(182),
    PLAN_INTERVAL_DISTANCE_REMAINING(183),
    PLAN_INTERVAL_DISTANCE(184),

    PLAN_WORKOUT_DURATION_REMAINING(179),
    PLAN_WORKOUT_DURATION(185),
    PLAN_WORKOUT_DISTANCE(186),
    PLAN_WORKOUT_DISTANCE_REMAINING(187),

    PLAN_INTERVAL_INDEX(180),
    PLAN_INTERVAL_COUNT(181),

    SWIM_STROKE_RATE(0xbd),

    SWIM_STROKES(0xbe),

    // TPMS
    TYRE_PRESSURE_FRONT(195),
    TYRE_PRESSURE_REAR(196),
    TYRE_PRESSURE_FRONT_OK(197),
    TYRE_PRESSURE_REAR_OK(198),

    RELATIVE_EFFORT(199),

    PIONEER_PM_EFFICIENCY(200),

    GLUCOSE(201),

    // LEV
    LEV_TRAVEL_ASSIST_LEVEL(209),
    LEV_REMAINING_RANGE_M(210),
    LEV_BATTERY_0_PERC(211),
    LEV_BATTERY_1_PERC(212),

    WORKOUT_STATE(0xca),

    DURATION_SWIM_ACTIVE(0xce),
    DURATION_SWIM_IDLE(0xcf),

    SUMMARY_CLOUD_ID(222);

    /**
     * Cached result of values(), which returns a fresh copy on every call, so iterating this
     * shared array avoids that allocation. It must stay declared above the static block, which
     * reads it.
     */
    @NonNull
    public final static CruxDataType[] VALUES = CruxDataType.values();

    /**
     * Maps each code to its constant and is filled only by the static block. SparseArray.get
     * returns null for a missing key, and fromCode passes that null straight through.
     */
    @NonNull
    private final static SparseArray<CruxDataType> CODE_LOOKUP = new SparseArray<>();

    /**
     * Java creates all enum constants before any other static field, so this constructor sees
     * every constant it names as non-null.
     */
    @NonNull
    private final static RateAccumLookup RATE_ACCUM_LOOKUP = new RateAccumLookup();

    /**
     * Built just after the rate table and under the same rule, so every constant it names already
     * exists.
     */
    private final static GenericSpecificLookup GENERIC_SPECIFIC_LOOKUP = new GenericSpecificLookup();

    // Every code must map to exactly one type
    static {
        // Static initializers run in textual order, so this loop must stay below VALUES and
        // CODE_LOOKUP. Suppose a new constant reused 36: the loop finds DISTANCE already stored
        // under 36 and throws. That error surfaces as an ExceptionInInitializerError the first
        // time the enum is touched.
        for (CruxDataType cruxDataType : VALUES) {
            if (CODE_LOOKUP.get(cruxDataType.code) == null) {
                CODE_LOOKUP.put(cruxDataType.code, cruxDataType);
            } else {
                throw new AssertionError("Non unique code " + cruxDataType.code);
            }
        }
    }

    /**
     * Set once per constant and never changed, so CODE_LOOKUP stays valid for as long as the class
     * is loaded.
     */
    private final int code;

    CruxDataType(int code) {
        this.code = code;
    }

    /**
     * Reads an unsigned 16-bit value (0..65535) and maps it through CODE_LOOKUP, reversing encode.
     * An unknown code raises DecodeException here instead of returning null, so callers need no
     * null check but must handle the exception.
     */
    public static CruxDataType decode(@NonNull ByteReader byteReader) throws ByteReader.DecodeException {
        int code = byteReader.readUnsignedShort();
        CruxDataType cruxDataType = fromCode(code);
        if (cruxDataType == null) {
            throw new ByteReader.DecodeException("CruxDataType", code);
        }
        return cruxDataType;
    }

    /**
     * Returns null for any code that no constant declares, including negative values and values
     * above 65535. Use decode when an unknown code should be an error.
     */
    @Nullable
    public static CruxDataType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    /**
     * @return the corresponding HR tiz for the passed HR bb zone
     */
    @NonNull
    public static CruxDataType getBbZone(int zone) {
        // Zone 0 gives TIZ_HR_BURN and zone 1 gives TIZ_HR_BURST. Any other value, such as 2 or
        // -1, is reported as text through Log2.reportAssertion and then falls back to TIZ_HR_BURN,
        // so callers never receive null.
        switch (zone) {
            case 0:
                return TIZ_HR_BURN;
            case 1:
                return TIZ_HR_BURST;
            default:
                Log2.reportAssertion("" + zone);
                return TIZ_HR_BURN;
        }
    }

    /**
     * @return the corresponding HR tiz for the passed HR zone
     */
    @NonNull
    public static CruxDataType getHrZone(int zone) {
        // Maps a 0-based zone index to a 1-based bucket: getHrZone(0) is TIZ_HR1 and getHrZone(4)
        // is TIZ_HR5. getHrZone(5) reports "5" and returns TIZ_HR1, the same as zone 0, so any
        // out-of-range index lands in the first bucket.
        switch (zone) {
            case 0:
                return TIZ_HR1;
            case 1:
                return TIZ_HR2;
            case 2:
                return TIZ_HR3;
            case 3:
                return TIZ_HR4;
            case 4:
                return TIZ_HR5;
            default:
                Log2.reportAssertion("" + zone);
                return TIZ_HR1;
        }
    }

    /**
     * @return the corresponding TAL tiz for the passed travel assist level
     */
    @NonNull
    public static CruxDataType getLevTravelAssistLevelZone(int assistLevel) {
        // Levels 0..7 map to TIZ_TAL_1..TIZ_TAL_8; for example, 3 gives TIZ_TAL_4. A negative
        // level or one of 8 and above is reported and returns TIZ_TAL_1.
        switch (assistLevel) {
            case 0:
                return TIZ_TAL_1;
            case 1:
                return TIZ_TAL_2;
            case 2:
                return TIZ_TAL_3;
            case 3:
                return TIZ_TAL_4;
            case 4:
                return TIZ_TAL_5;
            case 5:
                return TIZ_TAL_6;
            case 6:
                return TIZ_TAL_7;
            case 7:
                return TIZ_TAL_8;
            default:
                Log2.reportAssertion("" + assistLevel);
                return TIZ_TAL_1;
        }
    }

    /**
     * @return the corresponding PWR tiz for the passed PWR zone
     */
    @NonNull
    public static CruxDataType getPwrZone(int zone) {
        // There are eight power buckets against five heart-rate buckets: 0..7 map to
        // TIZ_PWR1..TIZ_PWR8, for example 7 gives TIZ_PWR8. Out-of-range zones are reported and
        // return TIZ_PWR1.
        switch (zone) {
            case 0:
                return TIZ_PWR1;
            case 1:
                return TIZ_PWR2;
            case 2:
                return TIZ_PWR3;
            case 3:
                return TIZ_PWR4;
            case 4:
                return TIZ_PWR5;
            case 5:
                return TIZ_PWR6;
            case 6:
                return TIZ_PWR7;
            case 7:
                return TIZ_PWR8;
            default:
                Log2.reportAssertion("" + zone);
                return TIZ_PWR1;
        }
    }

    /**
     * Writes only the code, as an unsigned 16-bit value that decode reads back. Neither the name
     * nor the ordinal is stored, so renaming or reordering constants keeps saved data readable,
     * but changing a code does not.
     */
    public void encode(@NonNull Encoder encoder) {
        encoder.writeUInt16(code);
    }

    /**
     * Called on a rate type, returns its accumulation from rateToAccum; for example, SPEED_GPS
     * gives DISTANCE_GPS. Returns null when called on an accumulation or an unpaired type.
     */
    @Nullable
    public CruxDataType getAccumType() {
        return RATE_ACCUM_LOOKUP.rateToAccum.get(this);
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the generic head for a specific variant; for example, ELEVATION_BAROM gives
     * ELEVATION. A generic type itself, such as ELEVATION, returns null, as does any type outside
     * the groups.
     */
    @Nullable
    public CruxDataType getGenericType() {
        return GENERIC_SPECIFIC_LOOKUP.specificToGeneric.get(this);
    }

    /**
     * @return the moving average period in milliseconds, or -1 if this is not a moving average type
     */
    public int getMaPeriodMs() {
        // Only the windowed types listed return a period; every other constant returns -1. Minute
        // windows are minutes times 60000, so POWER_20M is 20 * 60000 = 1,200,000 ms. The
        // LR-balance and torque windows reuse the periods of the matching power windows.
        switch (this) {
            case TORQUE_BIKE_03S:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_03S:
                return 3000;
            case POWER_05S:
            case POWER_BIKE_LR_BALANCE_05S:
            case TORQUE_BIKE_05S:
                return 5000;
            case POWER_20S:
            case POWER_BIKE_LR_BALANCE_20S:
            case TORQUE_BIKE_20S:
                return 20000;
            case POWER_BIKE_LR_BALANCE_30S:
            case POWER_30S:
            case TORQUE_BIKE_30S:
                return 30000;
            case POWER_60S:
                return 60000;
            case POWER_05M:
                return 5 * 60000;
            case POWER_20M:
                return 20 * 60000;
            case POWER_30M:
                return 30 * 60000;
            case POWER_60M:
                return 60 * 60000;
            default:
                return -1;
        }
    }

    /**
     * The inverse of getAccumType. Called on an accumulation, it returns the rate from
     * accumToRate; for example, DISTANCE_GPS gives SPEED_GPS and CRANK_REVS gives CADENCE_BIKE.
     * Returns null for rates and unpaired types.
     */
    @Nullable
    public CruxDataType getRateType() {
        return RATE_ACCUM_LOOKUP.accumToRate.get(this);
    }

    /**
     * Returns the array stored for a generic type, in the order it was passed to add; for example,
     * SPEED gives SPEED_BIKE, SPEED_GPS, SPEED_RUN, SPEED_SWIM. Every call returns that same array
     * instance, so callers must not modify it. Returns null for non-generic types.
     */
    @Nullable
    public CruxDataType[] getSpecificTypes() {
        return GENERIC_SPECIFIC_LOOKUP.genericToSpecific.get(this);
    }

    /**
     * True only for the accumulation side of a RateAccumLookup pair, such as DISTANCE or
     * HEART_BEATS. Durations, ascent types and TIZ buckets return false, even though
     * supportsAvgType allows ACCUM for them.
     */
    public boolean isAccum() {
        return RATE_ACCUM_LOOKUP.accumToRate.containsKey(this);
    }

    /**
     * A fixed list that is not read from GenericSpecificLookup, so a new cadence variant must be
     * added both here and in the generic table.
     */
    public boolean isCadence() {
        return this == CADENCE || this == CADENCE_BIKE || this == CADENCE_RUN;
    }

    /**
     * A fixed list of three constants, written out here rather than taken from the ELEVATION
     * generic group.
     */
    public boolean isElevation() {
        return this == ELEVATION || this == ELEVATION_BAROM || this == ELEVATION_GPS;
    }

    /**
     * @return true if this type is generic.
     */
    public boolean isGeneric() {
        // True for the head of each group in GenericSpecificLookup, such as SPEED or HEADING; the
        // variants themselves return false.
        return GENERIC_SPECIFIC_LOOKUP.genericToSpecific.containsKey(this);
    }

    /**
     * A fixed list that includes POWER_BIKE_PERCENT_FTP but none of the windowed POWER_ types.
     */
    public boolean isPower() {
        return this == POWER || this == POWER_BIKE || this == POWER_BIKE_PERCENT_FTP;
    }

    /**
     * True for the rate side of each pair, such as HEARTRATE or SWIM_STROKE_RATE. A type can be
     * neither a rate nor an accumulation, so isRate and isAccum can both be false.
     */
    public boolean isRate() {
        return RATE_ACCUM_LOOKUP.rateToAccum.containsKey(this);
    }

    public boolean isRevs() {
        return this == REVS || this == CRANK_REVS || this == RUN_STRIDES;
    }

    /**
     * Lists the SPEED group head and its four variants, each of which is also a rate type paired
     * with a DISTANCE type.
     */
    public boolean isSpeed() {
        return this == SPEED || this == SPEED_BIKE || this == SPEED_GPS || this == SPEED_RUN || this == SPEED_SWIM;
    }

    public boolean isWork() {
        return this == WORK || this == WORK_BIKE;
    }

    /**
     * @return true if this type supports the passed {@link CruxAvgType}.
     */
    public boolean supportsAvgType(@NonNull CruxAvgType avgType) {
        // Each case lists the CruxAvgType values a type allows. A constant without a case reaches
        // the default branch, which reports its name and returns false, so every new constant
        // needs a case here.
        switch (this) {

            // These are exactly the types for which getMaPeriodMs returns a window, and they allow
            // only MIN and MAX.
            case POWER_03S:
            case POWER_BIKE_LR_BALANCE_03S:
            case TORQUE_BIKE_03S:
            case POWER_05S:
            case POWER_BIKE_LR_BALANCE_05S:
            case TORQUE_BIKE_05S:
            case POWER_20S:
            case POWER_BIKE_LR_BALANCE_20S:
            case TORQUE_BIKE_20S:
            case POWER_30S:
            case POWER_BIKE_LR_BALANCE_30S:
            case TORQUE_BIKE_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
                return avgType == CruxAvgType.MIN || avgType == CruxAvgType.MAX;

            case WORKOUT_TYPE:
            case TIME:
                return avgType == CruxAvgType.FIRST || avgType == CruxAvgType.LAST;

            // Index counters allow only LAST. LENGTH_ACTIVE_INDEX and LENGTH_IDLE_INDEX are
            // handled further down and allow only ACCUM.
            case SESSION_INDEX:
            case LAP_INDEX:
            case LENGTH_INDEX:
                return avgType == CruxAvgType.LAST;

            case WORKOUT_STATE:
                return avgType == CruxAvgType.LAST;

            case SUMMARY_CLOUD_ID:
                return avgType == CruxAvgType.LAST;

            // Every type here is the accumulation side of a RateAccumLookup pair. SWIM_STROKES,
            // the only pair member not listed here, is handled further down and also allows
            // ACCUM_PLUS_TIME.
            case DISTANCE:
            case DISTANCE_BIKE:
            case DISTANCE_GPS:
            case DISTANCE_RUN:
            case DISTANCE_SWIM:
            case WORK:
            case WORK_BIKE:
            case CALORIES:
            case CALORIES_HR:
            case CALORIES_PWR:
            case HEART_BEATS:
            case NIKE_FUEL:
            case CRANK_REVS:
            case RUN_STRIDES:
            case REVS:
                return avgType == CruxAvgType.ACCUM || avgType == CruxAvgType.ACCUM_OVER_TIME;

            case ACCEL_X:
            case ACCEL_Y:
            case ACCEL_Z:
            case MELNOMEX_ERG:
            case MELNOMEX_LVL:
            case MELNOMEX_RES:
            case MELNOMEX_MODE:
                return false;

            // Ascent and descent allow ACCUM alone, without ACCUM_OVER_TIME, and so do the
            // durations that follow.
            case ASCENT:
            case DESCENT:
            case ASCENT_BAROM:
            case DESCENT_BAROM:
            case ASCENT_GPS:
            case DESCENT_GPS:
            case ASCENT_ROUTE:
            case DESCENT_ROUTE:
                return avgType == CruxAvgType.ACCUM;

            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
            case SEGMENT_DURATION_ACTIVE:
            case DURATION_SWIM_ACTIVE:
            case DURATION_SWIM_IDLE:
                return avgType == CruxAvgType.ACCUM;

            case ELEVATION:
            case ELEVATION_BAROM:
            case ELEVATION_GPS:
            case ELEVATION_ROUTE:
            case GRADE:
            case GRADE_BAROM:
            case GRADE_GPS:
            case GRADE_ROUTE:
            case PRESSURE_BAROM:
            case MA_GCT_MS:
            case MA_SMOOTHNESS:
            case MA_SMOOTHNESS_X:
            case MA_SMOOTHNESS_Y:
            case MA_SMOOTHNESS_Z:
            case MA_VERT_OCS_CM:
            case TEMPERATURE:
            case TYRE_PRESSURE_FRONT:
            case TYRE_PRESSURE_REAR:
            case HEMOGLOBIN_TOTAL_CONCENTRATION:
            case HEMOGLOBIN_SATURATED_PERCENT:
            case HOR_ACC:
            case HOR_ACC_GPS:
            case HOR_ACC_ROUTE:
            case PIONEER_PM_EFFICIENCY:
                return avgType == CruxAvgType.AVG || avgType == CruxAvgType.MIN || avgType == CruxAvgType.MAX
                        || avgType == CruxAvgType.LAST;

            // This group contains every rate type from RateAccumLookup, each allowing AVG, MIN,
            // MAX and LAST, while its paired accumulation allows only the ACCUM forms.
            case CADENCE:
            case CADENCE_BIKE:
            case CADENCE_RUN:
            case SPEED:
            case SPEED_BIKE:
            case SPEED_GPS:
            case SPEED_RUN:
            case SPEED_SWIM:
            case GAP:
            case POWER:
            case POWER_BIKE:
            case POWER_TO_WEIGHT:
            case TORQUE_BIKE:
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LEFT:
            case POWER_BIKE_LEFT_PERC:
            case POWER_BIKE_RIGHT:
            case POWER_BIKE_RIGHT_PERC:
            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
            case CALORIE_RATE:
            case CALORIE_RATE_HR:
            case CALORIE_RATE_PWR:
            case HEARTRATE:
            case HEARTRATE_PERC:
            case POWER_BIKE_PERCENT_FTP:
            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
            case NIKE_FUEL_RATE:
            case SWIM_STROKE_RATE:
                return avgType == CruxAvgType.AVG || avgType == CruxAvgType.MIN || avgType == CruxAvgType.MAX
                        || avgType == CruxAvgType.LAST;

            // Position values allow only FIRST and LAST, never AVG.
            case LAT:
            case LON:
            case LAT_GPS:
            case LON_GPS:
            case LAT_ROUTE:
            case LON_ROUTE:
                return avgType == CruxAvgType.FIRST || avgType == CruxAvgType.LAST;

            // Battery, gear, heading, zone and TPMS flag values allow only LAST.
            case BATTERY_LOCAL:
            case BATTERY_REMOTE:
            case BATTERY_WATCH:
            case BB_ZONE:
            case GEAR_INDEX_FRONT:
            case GEAR_COUNT_FRONT:
            case GEAR_INDEX_REAR:
            case GEAR_COUNT_REAR:
            case GLUCOSE:
            case HEADING:
            case HEADING_GPS:
            case HEADING_ROUTE:
            case HEARTRATE_ZONE:
            case PWR_ZONE:
            case SPD_ZONE:
            case TYRE_PRESSURE_FRONT_OK:
            case TYRE_PRESSURE_REAR_OK:
                return avgType == CruxAvgType.LAST;

            // The buckets returned by getHrZone, getBbZone, getPwrZone and
            // getLevTravelAssistLevelZone allow only ACCUM.
            case TIZ_HR1:
            case TIZ_HR2:
            case TIZ_HR3:
            case TIZ_HR4:
            case TIZ_HR5:
            case TIZ_HR_BURN:
            case TIZ_HR_BURST:
            case TIZ_TAL_1:
            case TIZ_TAL_2:
            case TIZ_TAL_3:
            case TIZ_TAL_4:
            case TIZ_TAL_5:
            case TIZ_TAL_6:
            case TIZ_TAL_7:
            case TIZ_TAL_8:
            case TIZ_PWR1:
            case TIZ_PWR2:
            case TIZ_PWR3:
            case TIZ_PWR4:
            case TIZ_PWR5:
            case TIZ_PWR6:
            case TIZ_PWR7:
            case TIZ_PWR8:
                return avgType == CruxAvgType.ACCUM;

            // Like the PLAN_, ROUTE_, LEV travel/range types and the SEGMENT_ types other than
            // SEGMENT_DURATION_ACTIVE, these return false for every average type, yet
            // supportsInstant returns true for all of them.
            case VERT_SPEED:
            case VERT_SPEED_GPS:
            case VERT_SPEED_BAROM:
            case VERT_SPEED_ROUTE:
                return false;

            case POWER_BIKE_NP:
            case POWER_BIKE_IF:
            case POWER_BIKE_TSS:
            case POWER_BIKE_VI:
            case RELATIVE_EFFORT:
                return avgType == CruxAvgType.LAST;

            case PLAN_TARGET_POWER_LO:
            case PLAN_TARGET_POWER_HI:
            case PLAN_TARGET_CADENCE_LO:
            case PLAN_TARGET_CADENCE_HI:
            case PLAN_TARGET_HEARTRATE_LO:
            case PLAN_TARGET_HEARTRATE_HI:
                return false;

            case PLAN_INTERVAL_DURATION_REMAINING:
            case PLAN_INTERVAL_DURATION:
            case PLAN_INTERVAL_DISTANCE_REMAINING:
            case PLAN_INTERVAL_DISTANCE:
                return false;

            case PLAN_WORKOUT_DURATION_REMAINING:
            case PLAN_WORKOUT_DURATION:
            case PLAN_WORKOUT_DISTANCE:
            case PLAN_WORKOUT_DISTANCE_REMAINING:
                return false;

            case PLAN_INTERVAL_INDEX:
            case PLAN_INTERVAL_COUNT:
                return false;

            case LENGTH_ACTIVE_INDEX:
            case LENGTH_IDLE_INDEX:
                return avgType == CruxAvgType.ACCUM;

            // The only type that allows ACCUM_PLUS_TIME.
            case SWIM_STROKES:
                return avgType == CruxAvgType.ACCUM || avgType == CruxAvgType.ACCUM_OVER_TIME
                        || avgType == CruxAvgType.ACCUM_PLUS_TIME;

            case SEGMENT_AHEAD_BEHIND_TIME:
            case SEGMENT_DISTANCE_REMAINING:
            case SEGMENT_DURATION_ESTIMATED:
            case SEGMENT_DURATION_TARGET:
                return false;

            case ROUTE_TARGET_POWER:
            case ROUTE_TARGET_SPEED:
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case ROUTE_DISTANCE_REMAINING:
                return false;

            case LEV_TRAVEL_ASSIST_LEVEL:
            case LEV_REMAINING_RANGE_M:
                return false;

            // LEV battery percentages allow ACCUM only, while supportsInstant returns true for
            // them.
            case LEV_BATTERY_0_PERC:
            case LEV_BATTERY_1_PERC:
                return avgType == CruxAvgType.ACCUM;

            // Reached only by a constant with no case above; it reports the name and treats the
            // type as supporting nothing.
            default:
                Log2.reportAssertion(name());
                return false;
        }
    }

    /**
     * A per-constant switch like supportsAvgType, returning true for types that have an instant
     * value. Accumulations, durations, index counters, TIZ buckets, zones, gear values and summary
     * power metrics return false here.
     */
    public boolean supportsInstant() {
        switch (this) {

            case WORKOUT_TYPE:
                return true;

            // Index counters return false here and allow only LAST in supportsAvgType.
            case SESSION_INDEX:
            case LAP_INDEX:
            case LENGTH_INDEX:
                return false;

            case ACCEL_X:
            case ACCEL_Y:
            case ACCEL_Z:
                return true;

            case MELNOMEX_ERG:
            case MELNOMEX_LVL:
            case MELNOMEX_RES:
            case MELNOMEX_MODE:
                return true;

            case ASCENT:
            case DESCENT:
            case ASCENT_BAROM:
            case DESCENT_BAROM:
            case ASCENT_GPS:
            case DESCENT_GPS:
            case ASCENT_ROUTE:
            case DESCENT_ROUTE:
                return false;

            case CADENCE:
            case CADENCE_BIKE:
            case CADENCE_RUN:
            case SPEED:
            case SPEED_BIKE:
            case SPEED_GPS:
            case SPEED_RUN:
            case SPEED_SWIM:
            case GAP:
            case CALORIE_RATE:
            case CALORIE_RATE_HR:
            case CALORIE_RATE_PWR:
            case HEARTRATE:
            case HEARTRATE_PERC:
            case POWER:
            case POWER_BIKE:
            case POWER_BIKE_PERCENT_FTP:
            case POWER_03S:
            case POWER_05S:
            case POWER_20S:
            case POWER_30S:
            case POWER_60S:
            case POWER_05M:
            case POWER_20M:
            case POWER_30M:
            case POWER_60M:
            case POWER_TO_WEIGHT:
            case POWER_BIKE_LEFT:
            case POWER_BIKE_LEFT_PERC:
            case POWER_BIKE_RIGHT:
            case POWER_BIKE_RIGHT_PERC:
            case POWER_BIKE_LR_BALANCE:
            case POWER_BIKE_LR_BALANCE_03S:
            case POWER_BIKE_LR_BALANCE_05S:
            case POWER_BIKE_LR_BALANCE_20S:
            case POWER_BIKE_LR_BALANCE_30S:
            case POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED:
            case POWER_BIKE_PEDAL_SMOOTHNESS_LEFT:
            case POWER_BIKE_PEDAL_SMOOTHNESS_RIGHT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT:
            case POWER_BIKE_TORQUE_EFFECTIVENESS_RIGHT:
            case TORQUE_BIKE:
            case TORQUE_BIKE_03S:
            case TORQUE_BIKE_05S:
            case TORQUE_BIKE_20S:
            case TORQUE_BIKE_30S:
            case SWIM_STROKE_RATE:
            case NIKE_FUEL_RATE:
                return true;

            // Every accumulation here returns false, while each paired rate in the case above
            // returns true.
            case DISTANCE:
            case DISTANCE_BIKE:
            case DISTANCE_GPS:
            case DISTANCE_RUN:
            case DISTANCE_SWIM:
            case DURATION_ACTIVE:
            case DURATION_PAUSED:
            case DURATION_TOTAL:
            case CALORIES:
            case CALORIES_HR:
            case CALORIES_PWR:
            case HEART_BEATS:
            case NIKE_FUEL:
            case REVS:
            case CRANK_REVS:
            case RUN_STRIDES:
                return false;

            case VERT_SPEED:
            case VERT_SPEED_GPS:
            case VERT_SPEED_BAROM:
            case VERT_SPEED_ROUTE:
                return true;

            case LAT:
            case LON:
            case LAT_GPS:
            case LON_GPS:
            case LAT_ROUTE:
            case LON_ROUTE:
                return true;

            case ELEVATION:
            case ELEVATION_BAROM:
            case ELEVATION_GPS:
            case ELEVATION_ROUTE:
            case GRADE:
            case GRADE_BAROM:
            case GRADE_GPS:
            case GRADE_ROUTE:
            case HOR_ACC:
            case HOR_ACC_GPS:
            case HOR_ACC_ROUTE:
            case TEMPERATURE:
            case PRESSURE_BAROM:
            case MA_VERT_OCS_CM:
            case MA_GCT_MS:
            case MA_SMOOTHNESS:
            case MA_SMOOTHNESS_X:
            case MA_SMOOTHNESS_Y:
            case MA_SMOOTHNESS_Z:
            case HEMOGLOBIN_SATURATED_PERCENT:
            case HEMOGLOBIN_TOTAL_CONCENTRATION:
                return true;

            case HEADING:
            case HEADING_GPS:
            case HEADING_ROUTE:
            case BB_ZONE:
            case BATTERY_LOCAL:
            case BATTERY_REMOTE:
            case BATTERY_WATCH:
            case TIZ_HR1:
            case TIZ_HR2:
            case TIZ_HR3:
            case TIZ_HR4:
            case TIZ_HR5:
            case TIZ_HR_BURST:
            case TIZ_HR_BURN:
            case TIZ_PWR1:
            case TIZ_PWR2:
            case TIZ_PWR3:
            case TIZ_PWR4:
            case TIZ_PWR5:
            case TIZ_PWR6:
            case TIZ_PWR7:
            case TIZ_PWR8:
            case TIZ_TAL_1:
            case TIZ_TAL_2:
            case TIZ_TAL_3:
            case TIZ_TAL_4:
            case TIZ_TAL_5:
            case TIZ_TAL_6:
            case TIZ_TAL_7:
            case TIZ_TAL_8:
            case HEARTRATE_ZONE:
            case PWR_ZONE:
                return false;

            case SPD_ZONE:
                return false;

            case TIME:
                return true;

            case POWER_BIKE_NP:
            case POWER_BIKE_IF:
            case POWER_BIKE_TSS:
            case POWER_BIKE_VI:
                return false;

            case RELATIVE_EFFORT:
                return false;

            case POWER_BIKE_03S_PERCENT_FTP:
            case POWER_BIKE_05S_PERCENT_FTP:
            case POWER_BIKE_20S_PERCENT_FTP:
            case POWER_BIKE_30S_PERCENT_FTP:
                return true;

            case WORK:
            case WORK_BIKE:
                return false;

            case TYRE_PRESSURE_FRONT:
            case TYRE_PRESSURE_FRONT_OK:
            case TYRE_PRESSURE_REAR:
            case TYRE_PRESSURE_REAR_OK:
                return true;

            case GEAR_INDEX_FRONT:
            case GEAR_INDEX_REAR:
            case GEAR_COUNT_FRONT:
            case GEAR_COUNT_REAR:
                return false;

            case PIONEER_PM_EFFICIENCY:
                return true;

            case GLUCOSE:
                return true;

            // PLAN types return true here and false for every average type.
            case PLAN_TARGET_POWER_LO:
            case PLAN_TARGET_POWER_HI:
            case PLAN_TARGET_CADENCE_LO:
            case PLAN_TARGET_CADENCE_HI:
            case PLAN_TARGET_HEARTRATE_LO:
            case PLAN_TARGET_HEARTRATE_HI:
                return true;

            case PLAN_INTERVAL_DURATION_REMAINING:
            case PLAN_INTERVAL_DURATION:
            case PLAN_INTERVAL_DISTANCE_REMAINING:
            case PLAN_INTERVAL_DISTANCE:
                return true;

            case PLAN_WORKOUT_DURATION_REMAINING:
            case PLAN_WORKOUT_DURATION:
            case PLAN_WORKOUT_DISTANCE:
            case PLAN_WORKOUT_DISTANCE_REMAINING:
                return true;

            case PLAN_INTERVAL_INDEX:
            case PLAN_INTERVAL_COUNT:
                return true;

            case WORKOUT_STATE:
                return true;

            case DURATION_SWIM_ACTIVE:
            case DURATION_SWIM_IDLE:
                return false;

            case LENGTH_ACTIVE_INDEX:
            case LENGTH_IDLE_INDEX:
                return false;

            case SWIM_STROKES:
                return false;

            case SUMMARY_CLOUD_ID:
                return true;

            case SEGMENT_DURATION_ACTIVE:
                return true;

            case SEGMENT_AHEAD_BEHIND_TIME:
            case SEGMENT_DISTANCE_REMAINING:
            case SEGMENT_DURATION_ESTIMATED:
            case SEGMENT_DURATION_TARGET:
                return true;

            case ROUTE_TARGET_POWER:
            case ROUTE_TARGET_SPEED:
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
            case ROUTE_DISTANCE_REMAINING:
                return true;

            case LEV_TRAVEL_ASSIST_LEVEL:
            case LEV_REMAINING_RANGE_M:
                return true;

            case LEV_BATTERY_0_PERC:
            case LEV_BATTERY_1_PERC:
                return true;

            // Reached only by a constant with no case; it passes the constant itself to the report
            // rather than its name.
            default:
                Log2.reportAssertion(this);
                return false;
        }
    }

    /**
     * Links each generic type with its source-specific variants in both directions. Map.put
     * replaces existing entries, so a variant listed under two generics would end up mapped only
     * to the later one.
     */
    private static class GenericSpecificLookup {

        /**
         * Generic head to its variant array; its key set is exactly what isGeneric tests.
         */
        @NonNull
        final Map<CruxDataType, CruxDataType[]> genericToSpecific;

        /**
         * Variant to generic head; heads themselves are never keys here.
         */
        @NonNull
        final Map<CruxDataType, CruxDataType> specificToGeneric;

        /**
         * Runs during the enum's static initialization, after all constants exist. EnumMap keys
         * iterate in declaration order.
         */
        GenericSpecificLookup() {
            genericToSpecific = new EnumMap<>(CruxDataType.class);
            specificToGeneric = new EnumMap<>(CruxDataType.class);

            add(CADENCE, CADENCE_BIKE, CADENCE_RUN);
            add(REVS, CRANK_REVS, RUN_STRIDES);
            add(POWER, POWER_BIKE);
            add(WORK, WORK_BIKE);
            add(SPEED, SPEED_BIKE, SPEED_GPS, SPEED_RUN, SPEED_SWIM);
            add(DISTANCE, DISTANCE_BIKE, DISTANCE_GPS, DISTANCE_RUN, DISTANCE_SWIM);

            add(ASCENT, ASCENT_BAROM, ASCENT_GPS, ASCENT_ROUTE);
            add(DESCENT, DESCENT_BAROM, DESCENT_GPS, DESCENT_ROUTE);
            add(ELEVATION, ELEVATION_BAROM, ELEVATION_GPS, ELEVATION_ROUTE);
            add(GRADE, GRADE_BAROM, GRADE_GPS, GRADE_ROUTE);
            add(VERT_SPEED, VERT_SPEED_BAROM, VERT_SPEED_GPS, VERT_SPEED_ROUTE);

            add(LAT, LAT_GPS, LAT_ROUTE);
            add(LON, LON_GPS, LON_ROUTE);
            add(HOR_ACC, HOR_ACC_GPS, HOR_ACC_ROUTE);
            add(HEADING, HEADING_GPS, HEADING_ROUTE);
        }

        /**
         * Stores the varargs array as given, so the order written here is the order
         * getSpecificTypes returns. The generic itself is never added to specificToGeneric, which
         * is why getGenericType(SPEED) is null.
         */
        void add(@NonNull CruxDataType generic, @NonNull CruxDataType... specifics) {
            genericToSpecific.put(generic, specifics);
            for (CruxDataType specific : specifics) {
                specificToGeneric.put(specific, generic);
            }
        }
    }

    /**
     * Holds the associations between rate types and their corresponding accumulations.
     */
    private static class RateAccumLookup {

        /**
         * Rate to accumulation; its key set is what isRate tests.
         */
        @NonNull
        final Map<CruxDataType, CruxDataType> rateToAccum;

        /**
         * Accumulation to rate; its key set is what isAccum tests.
         */
        @NonNull
        final Map<CruxDataType, CruxDataType> accumToRate;

        RateAccumLookup() {
            rateToAccum = new EnumMap<>(CruxDataType.class);
            accumToRate = new EnumMap<>(CruxDataType.class);

            // Each call pairs a rate (first) with its accumulation (second). The cadence, speed,
            // power and work pairs mirror the generic groups: CADENCE_BIKE pairs with CRANK_REVS,
            // whose generic REVS pairs with CADENCE, the generic of CADENCE_BIKE.
            add(CADENCE, REVS);
            add(CADENCE_BIKE, CRANK_REVS);
            add(CADENCE_RUN, RUN_STRIDES);
            add(CALORIE_RATE, CALORIES);
            add(CALORIE_RATE_HR, CALORIES_HR);
            add(CALORIE_RATE_PWR, CALORIES_PWR);
            add(HEARTRATE, HEART_BEATS);
            add(NIKE_FUEL_RATE, NIKE_FUEL);
            add(POWER, WORK);
            add(POWER_BIKE, WORK_BIKE);
            add(SPEED, DISTANCE);
            add(SPEED_BIKE, DISTANCE_BIKE);
            add(SPEED_GPS, DISTANCE_GPS);
            add(SPEED_RUN, DISTANCE_RUN);
            add(SPEED_SWIM, DISTANCE_SWIM);
            add(SWIM_STROKE_RATE, SWIM_STROKES);
        }

        /**
         * Records the pair both ways. Each type may appear in at most one pair, because put
         * replaces an existing entry and would leave the other map pointing at the old partner.
         */
        void add(@NonNull CruxDataType rate, @NonNull CruxDataType accum) {
            rateToAccum.put(rate, accum);
            accumToRate.put(accum, rate);
        }
    }
}
