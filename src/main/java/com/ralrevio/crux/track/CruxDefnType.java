/*
 * Defines every trackable data field as a constant with a unique integer code and a mini flag, and
 * maps each one to a CruxDefn that says which CruxDataType is read and over which window and
 * aggregate. fromCode turns an integer code back into a constant through a SparseArray filled by
 * the static initializer. That initializer also stops the class from loading if two constants
 * share a code. getCruxDefn builds a constant's definition lazily through the createCruxDefn
 * switch the first time it is requested, and stores it in a shared EnumMap so later calls return
 * the stored instance. Lookups in this file go by code, not by declaration position.
 */
package com.ralrevio.crux.track;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import java.util.EnumMap;

/**
 * Each constant passes its code to one of the two constructors below, and the one-argument form
 * leaves mini false. The only rule on codes is uniqueness, which the static initializer checks:
 * they are not sorted and have gaps, so a new constant needs an unused code, not the next number
 * in sequence.
 */
public enum CruxDefnType {

    /** instant: bike torque */
    TORQUE_BIKE(179),
    /**
     * The three averages read the same TORQUE_BIKE data as the instant value and differ only in
     * window: the whole session, the current lap, or the LAST_LAP period, as chosen in
     * createCruxDefn.
     */
    TORQUE_BIKE_AVG(265),
    TORQUE_BIKE_LAP_AVG(266),
    TORQUE_BIKE_LAST_LAP_AVG(267),

    /** instant: power, compared to the session average */
    POWER_MELNOMEX(177),

    /**
     * Constants declared with true report true from isMini. Those in this group without the flag,
     * such as SPEED_CMP_LAP_AVG and SPEED_CMP_AVG, report false.
     */
    SPEED(201, true),                    // - instant: speed
    SPEED_CMP_LAP_AVG(155),              // - instant: speed compared to the lap average
    SPEED_CMP_AVG(158),                  //   instant: speed compared to the session average

    /**
     * These averages are not built from SPEED samples. createCruxDefn derives them from DISTANCE
     * data with ACCUM_OVER_TIME, over the lap, the session, the LAST_LAP period, or the
     * HIGHEST_LAP period for the best average.
     */
    SPEED_LAP_AVG(1, true),               // - current lap average speed
    SPEED_AVG(2, true),                   // - session average speed
    SPEED_LAST_LAP_AVG(3, true),          // - last lap average speed
    SPEED_BEST_AVG(4),                    // - best lap average speed in session
    /**
     * The maxima read SPEED samples directly: maxSession for the session, and overLap with MAX for
     * the current lap.
     */
    SPEED_MAX(5, true),                   // - max speed
    SPEED_LAP_MAX(6, true),               // - current lap max

    /* Gap */

    GAP(311, false), // last value over session
    /**
     * All three averages apply AVG to the same GAP data that GAP itself keeps with LAST, only over
     * different windows.
     */
    GAP_AVG(312, false), // avg of above over session
    GAP_LAP_AVG(313, false), // avg of above over the current lap
    GAP_LAST_LAP_AVG(314, false), // avg of above over the last lap

    /* Distance */

    DISTANCE(10, true),                   // - activity total distance
    DISTANCE_LAP(11, true),               // - current lap distance
    DISTANCE_LAST_LAP(254, true),         // - last lap distance

    /**
     * The route and GPS constants from here to HOR_ACC_GPS are all plain instant definitions of
     * the matching CruxDataType, with no window or aggregate.
     */
    ROUTE_DISTANCE_REMAINING(20),        // - distance remaining to complete route
    ROUTE_DISTANCE_NEXT_COURSE_POINT(21), // - distance to next course point

    LAT(291), // - current latitude
    LON(292), // - current longitude

    HEADING_GPS(24),                     // - GPS heading

    HOR_ACC_GPS(25),                     // - horizontal accuracy of GPS

    /* Time */

    TIME(30, true),                       // - current time of day
    /**
     * The total and paused durations accumulate their own data types over the session.
     * DURATION_ACTIVE instead returns the shared predefined CruxDefn.DURATION_ACTIVE rather than a
     * newly built definition.
     */
    DURATION_TOTAL(31, true),             // - activity total elapsed
    DURATION_ACTIVE(32, true),            // - activity total active (ie. total elapsed - total paused)
    DURATION_PAUSED(33, true),            // - activity total time spent "paused"
    /**
     * The lap durations use the dedicated activeTime helpers rather than the general overLap and
     * overPeriod factories.
     */
    DURATION_ACTIVE_LAP(34, true),        // - current lap duration
    DURATION_ACTIVE_LAST(35, true),       // - last lap duration
    DURATION_ACTIVE_BEST(36),            // - best lap duration

    /**
     * Each segment constant is a plain instant reading of the data type with the same name.
     */
    SEGMENT_DURATION_ACTIVE(238),
    SEGMENT_AHEAD_BEHIND_TIME(239),
    SEGMENT_DURATION_TARGET(240),
    SEGMENT_DISTANCE_REMAINING(241),
    SEGMENT_DURATION_ESTIMATED(242),

    /* Elevation and Temperature and Grade */
    ASCENT(40),                        // - activity total ascent
    DESCENT(41),                       // - activity total descent
    ASCENT_LAP(42),                    // - current lap ascent
    DESCENT_LAP(43),                   // - current lap descent
    ASCENT_LAST_LAP(255),              // - last lap ascent
    DESCENT_LAST_LAP(256),             // - last lap descent
    /**
     * Grade follows the common four-way pattern: an instant value, then AVG over the session, the
     * current lap and the LAST_LAP period.
     */
    GRADE(44),                         // - instant grade
    GRADE_AVG(257),                    // - avg instant grade for activity
    GRADE_LAP_AVG(258),                // - avg instant grade for current lap
    GRADE_LAST_LAP_AVG(259),           // - avg instant grade for last lap
    /**
     * ELEVATION is an instant reading, and ELEVATION_MAX applies maxSession to the same ELEVATION
     * data.
     */
    ELEVATION(45),                     // - elevation
    ELEVATION_MAX(46),                 // - elevation max
    ELEVATION_MIN(237),                // - elevation min
    /**
     * VERT_SPEED is also the definition createCruxDefn returns as its fallback when a constant has
     * no case.
     */
    VERT_SPEED(47),                    // - vertical speed
    /**
     * TEMPERATURE_MIN and TEMPERATURE_AVG use overSession with MIN and AVG, while TEMPERATURE_MAX
     * goes through the maxSession shorthand.
     */
    TEMPERATURE(50),                   // - temperature instant value
    TEMPERATURE_MAX(51),               // - temperature max over session
    TEMPERATURE_MIN(52),               // - temperature min over session
    TEMPERATURE_AVG(53),               // - temperature avg over session

    /* CADENCE */

    CADENCE(60, true),
    CADENCE_AVG(61, true),
    CADENCE_LAP_AVG(62, true),
    /**
     * This is the only cadence constant that passes mini as false.
     */
    CADENCE_LAST_LAP_AVG(269, false),
    CADENCE_MAX(63, true),
    CADENCE_LAP_MAX(64, true),

    /* HEARTRATE */
    
    HEARTRATE(70, true),
    HEARTRATE_AVG(71, true),
    HEARTRATE_LAP_AVG(72, true),
    HEARTRATE_LAST_LAP_AVG(268, true),
    HEARTRATE_MAX(73, true),
    HEARTRATE_LAP_MAX(74, true),
    HEARTRATE_LAST_LAP_MAX(342, true),

    /**
     * HEARTRATE_PERC is not an instant reading: it keeps the LAST value of the HEARTRATE_PERC data
     * over the session.
     */
    HEARTRATE_PERC(76),
    HEARTRATE_ZONE(75),              // last heart rate zone over session
    HEARTRATE_TIZ_VISUAL(243),       // last heart rate zone over session

    /**
     * Each time-in-zone constant accumulates its own TIZ data type over the session through
     * accumOverSession.
     */
    TIZ_HR1(77),    // accum over session
    TIZ_HR2(78),    // accum over session
    TIZ_HR3(79),    // accum over session
    TIZ_HR4(80),    // accum over session
    TIZ_HR5(81),    // accum over session

    /* CALORIES */

    CALORIES(90, true),
    CALORIES_WORKOUT(377, true),
    CALORIE_RATE(92),

    /* POWER/BIKE */

    MECHANICAL_WORK_BIKE(91),

    /** instant: bike power */
    POWER_BIKE(392),
    /**
     * These comparison forms stay instant POWER definitions and carry a CruxDataCompareType,
     * LAP_AVG or SESSION_AVG, instead of a windowed aggregate.
     */
    POWER_CMP_LAP_AVG(156),              // - instant: power compared to the lap average
    POWER_CMP_AVG(157),                  // - instant: power compared to the session average
    /**
     * Power-to-weight follows the four-way pattern: an instant value, then AVG over the session,
     * the current lap and the LAST_LAP period.
     */
    POWER_TO_WEIGHT(101),                // - instant
    POWER_TO_WEIGHT_AVG(262),            // - session avg
    POWER_TO_WEIGHT_LAP_AVG(263),        // - current lap avg
    POWER_TO_WEIGHT_LAST_LAP_AVG(264),   // - last lap avg
    /**
     * POWER_AVG returns the shared constant CruxDefn.POWER_BIKE_AVG. The lap and last-lap averages
     * are built from WORK_BIKE data with ACCUM_OVER_TIME, and the maxima from POWER_BIKE samples.
     */
    POWER_AVG(102),                    // - session avg
    POWER_LAP_AVG(103),                // - current lap avg
    POWER_LAST_LAP_AVG(260),           // - last lap avg
    POWER_MAX(104),                    // - session max
    POWER_LAP_MAX(105),                // - current lap max

    /**
     * TSS, VI and IF each keep the LAST value of their own data type over the session.
     */
    POWER_BIKE_TSS(106),                // - Training Stress Score, SESSION LAST

    POWER_BIKE_VI(310),                // - Variability Index, SESSION LAST

    /**
     * All three keep the LAST value of POWER_BIKE_NP data, over the session, the current lap and
     * the LAST_LAP period.
     */
    POWER_BIKE_NP(107),
    POWER_BIKE_NP_LAP(272),
    POWER_BIKE_NP_LAST_LAP(281),

    POWER_BIKE_IF(108),

    /**
     * The first four follow the instant-then-AVG pattern on POWER_BIKE_LR_BALANCE. Each suffixed
     * form reads its own data type through lastInSession.
     */
    POWER_BIKE_LR_BALANCE(109),
    POWER_BIKE_LR_BALANCE_AVG(110),              // - session avg
    POWER_BIKE_LR_BALANCE_LAP_AVG(111),          // - current lap avg
    POWER_BIKE_LR_BALANCE_LAST_LAP_AVG(261),     // - last lap avg
    POWER_BIKE_LR_BALANCE_03S(112),
    POWER_BIKE_LR_BALANCE_05S(181),
    POWER_BIKE_LR_BALANCE_20S(159),
    POWER_BIKE_LR_BALANCE_30S(160),

    /**
     * Every pedal-smoothness form reads POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED data.
     */
    POWER_BIKE_PEDAL_SMOOTHNESS(282),                // - combined
    POWER_BIKE_PEDAL_SMOOTHNESS_AVG(283),            // - session avg
    POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG(284),        // - current lap avg
    POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG(285),   // - last lap avg

    /**
     * All four torque-effectiveness forms read POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT data.
     */
    POWER_BIKE_TORQUE_EFFECTIVENESS(286),             // - left
    POWER_BIKE_TORQUE_EFFECTIVENESS_AVG(287),         // - session avg
    POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG(288),     // - current lap avg
    POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG(289),// - last lap avg

    /**
     * Only the plain constant uses lastInSession. The other three apply AVG to the same
     * POWER_BIKE_PERCENT_FTP data over the session, the lap and the LAST_LAP period.
     */
    POWER_BIKE_PERCENT_FTP(273),                     // - last in session
    POWER_BIKE_PERCENT_FTP_AVG(274),                 // - session avg of above
    POWER_BIKE_PERCENT_FTP_LAP(275),                 // - current lap avg of above
    POWER_BIKE_PERCENT_FTP_LAST_LAP(276),            // - last lap avg of above

    /**
     * Each of these keeps the last value in the session of its own suffixed data type.
     */
    POWER_BIKE_03S_PERCENT_FTP(277),                 // - last in session
    POWER_BIKE_05S_PERCENT_FTP(278),                 // - last in session
    POWER_BIKE_20S_PERCENT_FTP(279),                 // - last in session
    POWER_BIKE_30S_PERCENT_FTP(280),                 // - last in session

    /**
     * Both zone constants keep the LAST zone value over the session. Each TIZ_VISUAL constant is
     * built with the same arguments as its zone constant.
     */
    POWER_ZONE(244),         // last power zone over session
    POWER_TIZ_VISUAL(245),   // last power zone over session

    /**
     * Like the heart-rate zones, each constant accumulates its own TIZ_PWR data type over the
     * session.
     */
    TIZ_PWR1(246),  // accum over session
    TIZ_PWR2(247),  // accum over session
    TIZ_PWR3(248),  // accum over session
    TIZ_PWR4(249),  // accum over session
    TIZ_PWR5(250),  // accum over session
    TIZ_PWR6(251),  // accum over session
    TIZ_PWR7(252),  // accum over session
    TIZ_PWR8(253),  // accum over session

    /**
     * These torque forms are built as instant definitions of their own data types, while the
     * POWER_xxS group below is built with lastInSession.
     */
    TORQUE_BIKE_03S(182),
    TORQUE_BIKE_05S(183),
    TORQUE_BIKE_20S(184),
    TORQUE_BIKE_30S(185),

    /**
     * Each suffixed power constant applies lastInSession to its own data type. Its _MAX
     * counterpart applies maxSession to that same data type, so POWER_20S and POWER_20S_MAX both
     * read POWER_20S data.
     */
    POWER_03S(180),
    POWER_05S(161),
    POWER_20S(162),
    POWER_30S(163),
    POWER_60S(164),
    POWER_05M(165),
    POWER_20M(166),
    POWER_30M(167),
    POWER_60M(168),

    POWER_03S_MAX(186),
    POWER_05S_MAX(169),
    POWER_20S_MAX(170),
    POWER_30S_MAX(171),
    POWER_60S_MAX(172),
    POWER_05M_MAX(173),
    POWER_20M_MAX(174),
    POWER_30M_MAX(175),
    POWER_60M_MAX(176),

    /* Melnomex */

    MELNOMEX_ERG(120),
    MELNOMEX_LVL(121),
    MELNOMEX_RES(122),

    /* Workout */

    ROUTE_TARGET_POWER(270),
    ROUTE_TARGET_SPEED(271),

    /* Device */

    BATTERY_LOCAL(130),
    BATTERY_REMOTE(131),

    /* Gears */

    GEAR_SELECTION_NUMBER(210),
    GEAR_SELECTION_NUMBER_VISUAL(216),
    GEAR_SELECTION_NUMBER_WITH_TOTAL(211),
    GEAR_SELECTION_NUMBER_FRONT(212),
    GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL(213),
    GEAR_SELECTION_NUMBER_REAR(214),
    GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL(215),
    GEAR_SELECTION_RATIO_NUMBER_OF_TEETH(217),

    /* Moxy */

    MUSCLE_OXYGEN_TOTAL_CONCENTRATION(187),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG(188),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG(189),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN(190),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN(191),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX(192),
    MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX(193),
    MUSCLE_OXYGEN_SATURATED_PERCENT(194),
    MUSCLE_OXYGEN_SATURATED_PERCENT_AVG(195),
    MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG(196),
    MUSCLE_OXYGEN_SATURATED_PERCENT_MIN(197),
    MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN(198),
    MUSCLE_OXYGEN_SATURATED_PERCENT_MAX(199),
    MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX(200),

    /* Misc */

    LAP_NUMBER(154),
    START_TIME(141),
    WORKOUT_TYPE(293),

    /**
     * The three target constants read the matching _HI data types as instant values. The
     * remaining-duration and count constants are instant readings as well.
     */
    PLAN_TARGET_POWER(294),
    PLAN_TARGET_CADENCE(295),
    PLAN_TARGET_HEARTRATE(296),
    PLAN_INTERVAL_REMAINING(297),
    PLAN_WORKOUT_REMAINING(298),
    PLAN_INTERVAL_COUNT(299),

    /* SWIM activity types */
    SWIM_STROKE_RATE(300),
    SWIM_STROKES(301),
    SWIM_STROKES_INTERVAL(302),              // accum over current interval
    SWIM_STROKES_LAST_INTERVAL(303),
    SWIM_POOL_LENGTHS(304),
    SWIM_POOL_LENGTHS_INTERVAL(305),
    SWIM_POOL_LENGTHS_LAST_INTERVAL(306),
    TYRE_PRESSURE(316),
    /**
     * RELATIVE_EFFORT keeps the LAST value of its data type over the session.
     */
    RELATIVE_EFFORT(317),

    /**
     * The efficiency forms are instant, AVG over the session and AVG over the lap, all on
     * PIONEER_PM_EFFICIENCY data.
     */
    PIONEER_PM_EFFICIENCY(318),
    PIONEER_PM_EFFICIENCY_AVG(319),
    PIONEER_PM_EFFICIENCY_LAP_AVG(320),

    GLUCOSE(321),

    /**
     * Every SWOLF form combines SWIM_STROKES with ACCUM_PLUS_TIME and differs only in window:
     * session, lap, LAST_LAP, CURRENT_LENGTH or LAST_LENGTH.
     */
    SWOLF(322),
    SWOLF_INTERVAL(323),
    SWOLF_LAST_INTERVAL(324),
    SWOLF_LENGTH(325),
    SWOLF_LAST_LENGTH(326),

    /**
     * The length-scoped constants use the CURRENT_LENGTH and LAST_LENGTH periods. LENGTH_IS_ACTIVE
     * keeps the LAST LENGTH_ACTIVE_INDEX value, and the duration forms accumulate DURATION_ACTIVE
     * data.
     */
    LENGTH_IS_ACTIVE(327),
    DURATION_ACTIVE_LENGTH(328),
    DURATION_ACTIVE_LAST_LENGTH(329),
    SWIM_STROKES_LENGTH(330),
    SWIM_STROKES_LAST_LENGTH(331),
    /**
     * Stroke-rate averages are derived from SWIM_STROKES with ACCUM_OVER_TIME, in the same way
     * cadence averages are derived from REVS, rather than from SWIM_STROKE_RATE samples.
     */
    SWIM_STROKE_RATE_AVG(332),
    SWIM_STROKE_RATE_INTERVAL_AVG(333),
    SWIM_STROKE_RATE_LAST_INTERVAL_AVG(334),

    /**
     * Each interval constant here shares a case label with a lap constant in createCruxDefn, so it
     * gets exactly that lap or last-lap definition.
     */
    DURATION_INTERVAL(335),
    DISTANCE_INTERVAL(336),
    INTERVAL_NUMBER(337),
    HEARTRATE_INTERVAL_AVG(338),
    HEARTRATE_LAST_INTERVAL_AVG(339),
    HEARTRATE_INTERVAL_MAX(340),
    HEARTRATE_LAST_INTERVAL_MAX(341),

    /**
     * LEV_BATTERY_PERC is an instant reading. LEV_BATTERY_USED accumulates the same
     * LEV_BATTERY_0_PERC data over the session.
     */
    TRAVEL_ASSIST_LEVEL(367),
    REMAINING_RANGE(368),
    LEV_BATTERY_PERC(369),
    LEV_BATTERY_USED(372),

    /**
     * Built with overWorkout and ACCUM on DURATION_ACTIVE data. DURATION_TOTAL_WORKOUT instead
     * uses accumOverWorkout on DURATION_TOTAL.
     */
    DURATION_ACTIVE_WORKOUT(371),

    // Multisport
    DURATION_TOTAL_WORKOUT(379),
    DURATION_ACTIVE_LAST_LEG(374),
    DURATION_ACTIVE_LATEST_TRANSITION(375),
    DURATION_ACTIVE_PREVIOUS_TRANSITION(376),

    BATTERY_WATCH(378),

    MA_GCT_MS(380),
    MA_GCT_MS_AVG(381),
    MA_GCT_MS_LAP_AVG(382),
    MA_GCT_MS_LAST_LAP_AVG(383),
    MA_GCT_MS_MAX(384),
    MA_GCT_MS_MIN(385),
    
    MA_VERT_OCS_CM(386),
    MA_VERT_OCS_CM_AVG(387),
    MA_VERT_OCS_CM_LAP_AVG(388),
    MA_VERT_OCS_CM_LAST_LAP_AVG(389),
    MA_VERT_OCS_CM_MAX(390),
    MA_VERT_OCS_CM_MIN(391),

    /**
     * DURATION_SWIM_ACTIVE keeps the LAST value over the session. DISTANCE_SWIM accumulates its
     * own data type over the session.
     */
    DURATION_SWIM_ACTIVE(345),
    DISTANCE_SWIM(366),
    SWIM_PACE_AVG(361),
    SWIM_PACE_INTERVAL_AVG(364),
    SWIM_INTERVAL_COUNT_IN_SESSION(349),
    DURATION_SWIM_IDLE_INTERVAL(348),
    /**
     * The interval swim durations keep the LAST value of their data type over the current lap.
     */
    DURATION_SWIM_ACTIVE_INTERVAL(346),
    SWIM_REPEAT_ON(365),
    DURATION_SWIM_ACTIVE_INTERVAL_LATEST(370),

    ;

    /**
     * values() builds a new array on every call. This array is built once and walked by the static
     * initializer, and enum constants are already constructed when it is assigned.
     */
    @NonNull
    public static final CruxDefnType[] VALUES = values();

    /**
     * Cache filled only by getCruxDefn. It starts empty and, being keyed by constant, holds at
     * most one definition per constant.
     */
    private static final EnumMap<CruxDefnType, CruxDefn> DEFNS = new EnumMap<>(CruxDefnType.class);

    /**
     * Builds the definition for this constant and is called only from getCruxDefn on a cache miss.
     * Each case names the data type to read. The factory picks the window: instant for none,
     * overSession, overLap, overPeriod or overWorkout with an aggregate, or shorthands such as
     * maxSession, lastInSession and accumOverSession. Labels stacked together share one
     * definition.
     */
    @NonNull
    private CruxDefn createCruxDefn() {
        // The switch has no default, so a constant missing from it falls through to the assertion
        // report below rather than failing to compile.
        switch (this) {
            case GEAR_SELECTION_NUMBER:
            case GEAR_SELECTION_NUMBER_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_FRONT:
            case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_REAR:
            case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL:
            case GEAR_SELECTION_NUMBER_VISUAL:
            case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH:
                return CruxDefn.instant(CruxDataType.GEAR_INDEX_FRONT);
                
            case TORQUE_BIKE:
                return CruxDefn.instant(CruxDataType.TORQUE_BIKE);
            case TORQUE_BIKE_AVG:
                return CruxDefn.overSession(CruxDataType.TORQUE_BIKE, CruxAvgType.AVG);
            case TORQUE_BIKE_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.TORQUE_BIKE, CruxAvgType.AVG);
            case TORQUE_BIKE_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.TORQUE_BIKE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);
            case BATTERY_LOCAL:
                return CruxDefn.instant(CruxDataType.BATTERY_LOCAL);
            case BATTERY_REMOTE:
                return CruxDefn.instant(CruxDataType.BATTERY_REMOTE);
            case CADENCE:
                return CruxDefn.instant(CruxDataType.CADENCE);
            case CADENCE_LAP_AVG:
                // The lap average uses overLap, while the last-lap average needs overPeriod with
                // LAST_LAP, because overLap takes no period argument.
                return CruxDefn.overLap(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME);
            case CADENCE_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);
            case CADENCE_LAP_MAX:
                return CruxDefn.overLap(CruxDataType.CADENCE, CruxAvgType.MAX);
            case CADENCE_AVG:
                return CruxDefn.overSession(CruxDataType.REVS, CruxAvgType.ACCUM_OVER_TIME);
            case CADENCE_MAX:
                return CruxDefn.maxSession(CruxDataType.CADENCE);
            case CALORIES:
                return CruxDefn.accumOverSession(CruxDataType.CALORIES);
            case CALORIES_WORKOUT:
                return CruxDefn.accumOverWorkout(CruxDataType.CALORIES);
            case CALORIE_RATE:
                return CruxDefn.instant(CruxDataType.CALORIE_RATE);
            case MECHANICAL_WORK_BIKE:
                return CruxDefn.accumOverSession(CruxDataType.WORK_BIKE, 28);

            case ASCENT_LAP:
                return CruxDefn.overLap(CruxDataType.ASCENT, CruxAvgType.ACCUM);
            case DESCENT_LAP:
                return CruxDefn.overLap(CruxDataType.DESCENT, CruxAvgType.ACCUM);
            case ASCENT_LAST_LAP:
                return CruxDefn.overPeriod(CruxDataType.ASCENT, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);
            case DESCENT_LAST_LAP:
                return CruxDefn.overPeriod(CruxDataType.DESCENT, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);
            case ASCENT:
                return CruxDefn.accumOverSession(CruxDataType.ASCENT);
            case DESCENT:
                return CruxDefn.accumOverSession(CruxDataType.DESCENT);

            case DISTANCE_LAST_LAP:
                return CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);
            case DISTANCE_INTERVAL:
            case DISTANCE_LAP:
                return CruxDefn.overLap(CruxDataType.DISTANCE, CruxAvgType.ACCUM);
            case DISTANCE:
                return CruxDefn.accumOverSession(CruxDataType.DISTANCE);
            case ELEVATION:
                return CruxDefn.instant(CruxDataType.ELEVATION);
            case ELEVATION_MAX:
                return CruxDefn.maxSession(CruxDataType.ELEVATION);
            case ELEVATION_MIN:
                return CruxDefn.overPeriod(CruxDataType.ELEVATION, CruxAvgType.MIN, CruxPeriodDefn.CURRENT_SESSION);

            case GRADE:
                return CruxDefn.instant(CruxDataType.GRADE);
            case GRADE_AVG:
                return CruxDefn.overSession(CruxDataType.GRADE, CruxAvgType.AVG);
            case GRADE_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.GRADE, CruxAvgType.AVG);
            case GRADE_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.GRADE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);
            case HEARTRATE:
                return CruxDefn.instant(CruxDataType.HEARTRATE);
            case HEARTRATE_AVG:
                return CruxDefn.overSession(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME);
            // Because interval and lap labels share these returns, changing a lap definition here
            // also changes the interval constant.
            case HEARTRATE_INTERVAL_AVG:
            case HEARTRATE_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME);
            case HEARTRATE_LAST_INTERVAL_AVG:
            case HEARTRATE_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.HEART_BEATS, CruxAvgType.ACCUM_OVER_TIME,
                        CruxPeriodDefn.LAST_LAP);
            case HEARTRATE_MAX:
                return CruxDefn.maxSession(CruxDataType.HEARTRATE);
            case HEARTRATE_INTERVAL_MAX:
            case HEARTRATE_LAP_MAX:
                return CruxDefn.overLap(CruxDataType.HEARTRATE, CruxAvgType.MAX);
            case HEARTRATE_LAST_INTERVAL_MAX:
            case HEARTRATE_LAST_LAP_MAX:
                return CruxDefn.overPeriod(CruxDataType.HEARTRATE, CruxAvgType.MAX, CruxPeriodDefn.LAST_LAP);
            case HEARTRATE_PERC:
                return CruxDefn.overSession(CruxDataType.HEARTRATE_PERC, CruxAvgType.LAST);

            case TIZ_HR1:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_HR1);
            case TIZ_HR2:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_HR2);
            case TIZ_HR3:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_HR3);
            case TIZ_HR4:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_HR4);
            case TIZ_HR5:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_HR5);
            case TIZ_PWR1:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR1);
            case TIZ_PWR2:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR2);
            case TIZ_PWR3:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR3);
            case TIZ_PWR4:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR4);
            case TIZ_PWR5:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR5);
            case TIZ_PWR6:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR6);
            case TIZ_PWR7:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR7);
            case TIZ_PWR8:
                return CruxDefn.accumOverSession(CruxDataType.TIZ_PWR8);

            case HEARTRATE_ZONE:
                return CruxDefn.overSession(CruxDataType.HEARTRATE_ZONE, CruxAvgType.LAST);
            case POWER_ZONE:
                return CruxDefn.overSession(CruxDataType.PWR_ZONE, CruxAvgType.LAST);

            case HEARTRATE_TIZ_VISUAL:
                return CruxDefn.overSession(CruxDataType.HEARTRATE_ZONE, CruxAvgType.LAST);
            case POWER_TIZ_VISUAL:
                return CruxDefn.overSession(CruxDataType.PWR_ZONE, CruxAvgType.LAST);
            case POWER_BIKE_IF:
                return CruxDefn.overSession(CruxDataType.POWER_BIKE_IF, CruxAvgType.LAST);
            case MELNOMEX_LVL:
                return CruxDefn.instant(CruxDataType.MELNOMEX_LVL);
            case MELNOMEX_RES:
                return CruxDefn.instant(CruxDataType.MELNOMEX_RES);
            case MELNOMEX_ERG:
                return CruxDefn.instant(CruxDataType.MELNOMEX_ERG);
            case ROUTE_TARGET_POWER:
                return CruxDefn.instant(CruxDataType.ROUTE_TARGET_POWER);
            case ROUTE_TARGET_SPEED:
                return CruxDefn.instant(CruxDataType.ROUTE_TARGET_SPEED);

            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION:
                return CruxDefn.instant(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION);
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG:
                return CruxDefn.overSession(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.AVG);
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.AVG);
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MIN:
                return CruxDefn.overSession(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MIN);
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MIN:
                return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MIN);
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_MAX:
                return CruxDefn.overSession(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MAX);
            case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX:
                return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_TOTAL_CONCENTRATION, CruxAvgType.MAX);

            case MUSCLE_OXYGEN_SATURATED_PERCENT:
                return CruxDefn.instant(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT);
            case MUSCLE_OXYGEN_SATURATED_PERCENT_AVG:
                return CruxDefn.overSession(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.AVG);
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.AVG);
            case MUSCLE_OXYGEN_SATURATED_PERCENT_MIN:
                return CruxDefn.overSession(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MIN);
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN:
                return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MIN);
            case MUSCLE_OXYGEN_SATURATED_PERCENT_MAX:
                return CruxDefn.overSession(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MAX);
            case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX:
                return CruxDefn.overLap(CruxDataType.HEMOGLOBIN_SATURATED_PERCENT, CruxAvgType.MAX);
            // Both labels return an identical LAST over LAP_INDEX definition, the same one
            // SWIM_INTERVAL_COUNT_IN_SESSION builds below.
            case INTERVAL_NUMBER:
            case LAP_NUMBER:
                return CruxDefn.overSession(CruxDataType.LAP_INDEX, CruxAvgType.LAST);

            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
                return CruxDefn.instant(CruxDataType.ROUTE_DISTANCE_NEXT_COURSE_POINT);
            case ROUTE_DISTANCE_REMAINING:
                return CruxDefn.instant(CruxDataType.ROUTE_DISTANCE_REMAINING);
            case LAT:
                return CruxDefn.instant(CruxDataType.LAT);
            case LON:
                return CruxDefn.instant(CruxDataType.LON);
            case HOR_ACC_GPS:
                return CruxDefn.instant(CruxDataType.HOR_ACC_GPS);
            case HEADING_GPS:
                return CruxDefn.instant(CruxDataType.HEADING_GPS);

            case POWER_BIKE:
                return CruxDefn.instant(CruxDataType.POWER);
            case POWER_CMP_LAP_AVG:
                return CruxDefn.instant(CruxDataType.POWER, CruxDataCompareType.LAP_AVG);
            case POWER_CMP_AVG:
            case POWER_MELNOMEX:
                // POWER_MELNOMEX shares the session-average comparison with POWER_CMP_AVG, which
                // matches its declared description.
                return CruxDefn.instant(CruxDataType.POWER, CruxDataCompareType.SESSION_AVG);
            case POWER_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME);
            case POWER_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.WORK_BIKE, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);
            case POWER_LAP_MAX:
                return CruxDefn.overLap(CruxDataType.POWER_BIKE, CruxAvgType.MAX);
            case POWER_BIKE_LR_BALANCE:
                return CruxDefn.instant(CruxDataType.POWER_BIKE_LR_BALANCE);
            case POWER_BIKE_LR_BALANCE_AVG:
                return CruxDefn.overSession(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG);
            case POWER_BIKE_LR_BALANCE_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG);
            case POWER_BIKE_LR_BALANCE_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_LR_BALANCE, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);
            case POWER_BIKE_LR_BALANCE_03S:
                return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_LR_BALANCE_03S);
            case POWER_BIKE_LR_BALANCE_05S:
                return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_LR_BALANCE_05S);
            case POWER_BIKE_LR_BALANCE_20S:
                return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_LR_BALANCE_20S);
            case POWER_BIKE_LR_BALANCE_30S:
                return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_LR_BALANCE_30S);
            case POWER_BIKE_PEDAL_SMOOTHNESS:
                return CruxDefn.instant(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED);
            case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
                return CruxDefn.overSession(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG);
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG);
            case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_COMBINED, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);
            case POWER_BIKE_TORQUE_EFFECTIVENESS:
                return CruxDefn.instant(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT);
            case POWER_BIKE_TORQUE_EFFECTIVENESS_AVG:
                return CruxDefn.overSession(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG);
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG);
            case POWER_BIKE_TORQUE_EFFECTIVENESS_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);
            case TORQUE_BIKE_03S:
                return CruxDefn.instant(CruxDataType.TORQUE_BIKE_03S);
            case TORQUE_BIKE_05S:
                return CruxDefn.instant(CruxDataType.TORQUE_BIKE_05S);
            case TORQUE_BIKE_20S:
                return CruxDefn.instant(CruxDataType.TORQUE_BIKE_20S);
            case TORQUE_BIKE_30S:
                return CruxDefn.instant(CruxDataType.TORQUE_BIKE_30S);
            case POWER_03S:
                return CruxDefn.lastInSession(CruxDataType.POWER_03S);
            case POWER_05S:
                return CruxDefn.lastInSession(CruxDataType.POWER_05S);
            case POWER_20S:
                return CruxDefn.lastInSession(CruxDataType.POWER_20S);
            case POWER_30S:
                return CruxDefn.lastInSession(CruxDataType.POWER_30S);
            case POWER_60S:
                return CruxDefn.lastInSession(CruxDataType.POWER_60S);
            case POWER_05M:
                return CruxDefn.lastInSession(CruxDataType.POWER_05M);
            case POWER_20M:
                return CruxDefn.lastInSession(CruxDataType.POWER_20M);
            case POWER_30M:
                return CruxDefn.lastInSession(CruxDataType.POWER_30M);
            case POWER_60M:
                return CruxDefn.lastInSession(CruxDataType.POWER_60M);

            case POWER_03S_MAX:
                return CruxDefn.maxSession(CruxDataType.POWER_03S);
            case POWER_05S_MAX:
                return CruxDefn.maxSession(CruxDataType.POWER_05S);
            case POWER_20S_MAX:
                return CruxDefn.maxSession(CruxDataType.POWER_20S);
            case POWER_30S_MAX:
                return CruxDefn.maxSession(CruxDataType.POWER_30S);
            case POWER_60S_MAX:
                return CruxDefn.maxSession(CruxDataType.POWER_60S);
            case POWER_05M_MAX:
                return CruxDefn.maxSession(CruxDataType.POWER_05M);
            case POWER_20M_MAX:
                return CruxDefn.maxSession(CruxDataType.POWER_20M);
            case POWER_30M_MAX:
                return CruxDefn.maxSession(CruxDataType.POWER_30M);
            case POWER_60M_MAX:
                return CruxDefn.maxSession(CruxDataType.POWER_60M);
            case POWER_BIKE_PERCENT_FTP:
                return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_PERCENT_FTP);
            case POWER_BIKE_PERCENT_FTP_AVG:
                return CruxDefn.overSession(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxAvgType.AVG);
            case POWER_BIKE_PERCENT_FTP_LAP:
                return CruxDefn.overLap(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxAvgType.AVG);
            case POWER_BIKE_PERCENT_FTP_LAST_LAP:
                return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_PERCENT_FTP, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);
            case POWER_BIKE_03S_PERCENT_FTP:
                return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_03S_PERCENT_FTP);
            case POWER_BIKE_05S_PERCENT_FTP:
                return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_05S_PERCENT_FTP);
            case POWER_BIKE_20S_PERCENT_FTP:
                return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_20S_PERCENT_FTP);
            case POWER_BIKE_30S_PERCENT_FTP:
                return CruxDefn.lastInSession(CruxDataType.POWER_BIKE_30S_PERCENT_FTP);
            case POWER_BIKE_NP:
                return CruxDefn.overSession(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST);
            case POWER_BIKE_NP_LAP:
                return CruxDefn.overLap(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST);
            case POWER_BIKE_NP_LAST_LAP:
                return CruxDefn.overPeriod(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, CruxPeriodDefn.LAST_LAP);
            case POWER_TO_WEIGHT:
                return CruxDefn.instant(CruxDataType.POWER_TO_WEIGHT);
            case POWER_TO_WEIGHT_AVG:
                return CruxDefn.overSession(CruxDataType.POWER_TO_WEIGHT, CruxAvgType.AVG);
            case POWER_TO_WEIGHT_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.POWER_TO_WEIGHT, CruxAvgType.AVG);
            case POWER_TO_WEIGHT_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.POWER_TO_WEIGHT, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);
            // POWER_AVG, like DURATION_ACTIVE below, returns a predefined shared CruxDefn instead
            // of building one, so the cache stores that same object.
            case POWER_AVG:
                return CruxDefn.POWER_BIKE_AVG;
            case POWER_MAX:
                return CruxDefn.maxSession(CruxDataType.POWER_BIKE);
            case SPEED:
                return CruxDefn.instant(CruxDataType.SPEED);
            case SPEED_CMP_LAP_AVG:
                return CruxDefn.instant(CruxDataType.SPEED, CruxDataCompareType.LAP_AVG);
            case SPEED_CMP_AVG:
                return CruxDefn.instant(CruxDataType.SPEED, CruxDataCompareType.SESSION_AVG);
            case SPEED_LAP_AVG:
                // Lap, session, best and last-lap speed averages all use DISTANCE with
                // ACCUM_OVER_TIME and differ only in the window chosen by the factory and period.
                return CruxDefn.overLap(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME);
            case SPEED_BEST_AVG:
                return CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.HIGHEST_LAP);
            case SPEED_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);
            case SPEED_LAP_MAX:
                return CruxDefn.overLap(CruxDataType.SPEED, CruxAvgType.MAX);
            case SPEED_AVG:
                return CruxDefn.overSession(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME);
            case SPEED_MAX:
                return CruxDefn.maxSession(CruxDataType.SPEED);
            case START_TIME:
                return CruxDefn.overSession(CruxDataType.TIME, CruxAvgType.FIRST);
            case TEMPERATURE:
                return CruxDefn.instant(CruxDataType.TEMPERATURE);
            case TEMPERATURE_AVG:
                return CruxDefn.overSession(CruxDataType.TEMPERATURE, CruxAvgType.AVG);
            case TEMPERATURE_MAX:
                return CruxDefn.maxSession(CruxDataType.TEMPERATURE);
            case TEMPERATURE_MIN:
                return CruxDefn.overSession(CruxDataType.TEMPERATURE, CruxAvgType.MIN);
            case TIME:
                return CruxDefn.instant(CruxDataType.TIME);

            // The best duration takes the LOWEST_LAP period, while SPEED_BEST_AVG takes
            // HIGHEST_LAP, because the best duration is the shortest one and the best speed is the
            // highest.
            case DURATION_ACTIVE_BEST:
                return CruxDefn.activeTime(CruxPeriodDefn.LOWEST_LAP);
            case DURATION_INTERVAL:
            case DURATION_ACTIVE_LAP:
                // activeTimeLap needs no period argument. The last-lap duration uses activeTime
                // with an explicit LAST_LAP period instead.
                return CruxDefn.activeTimeLap();
            case DURATION_ACTIVE_LAST:
                return CruxDefn.activeTime(CruxPeriodDefn.LAST_LAP);
            case DURATION_ACTIVE:
                return CruxDefn.DURATION_ACTIVE;

            case SEGMENT_DURATION_ACTIVE:
                return CruxDefn.instant(CruxDataType.SEGMENT_DURATION_ACTIVE);
            case SEGMENT_AHEAD_BEHIND_TIME:
                return CruxDefn.instant(CruxDataType.SEGMENT_AHEAD_BEHIND_TIME);
            case SEGMENT_DURATION_TARGET:
                return CruxDefn.instant(CruxDataType.SEGMENT_DURATION_TARGET);
            case SEGMENT_DISTANCE_REMAINING:
                return CruxDefn.instant(CruxDataType.SEGMENT_DISTANCE_REMAINING);
            case SEGMENT_DURATION_ESTIMATED:
                return CruxDefn.instant(CruxDataType.SEGMENT_DURATION_ESTIMATED);

            case DURATION_PAUSED:
                return CruxDefn.accumOverSession(CruxDataType.DURATION_PAUSED);
            case DURATION_TOTAL:
                return CruxDefn.accumOverSession(CruxDataType.DURATION_TOTAL);

            case POWER_BIKE_TSS:
                return CruxDefn.overSession(CruxDataType.POWER_BIKE_TSS, CruxAvgType.LAST);
            case POWER_BIKE_VI:
                return CruxDefn.overSession(CruxDataType.POWER_BIKE_VI, CruxAvgType.LAST);
            case VERT_SPEED:
                return CruxDefn.instant(CruxDataType.VERT_SPEED);

            case WORKOUT_TYPE:
                return CruxDefn.overSession(CruxDataType.WORKOUT_TYPE, CruxAvgType.LAST);

            case PLAN_TARGET_POWER:
                return CruxDefn.instant(CruxDataType.PLAN_TARGET_POWER_HI);
            case PLAN_TARGET_CADENCE:
                return CruxDefn.instant(CruxDataType.PLAN_TARGET_CADENCE_HI);
            case PLAN_TARGET_HEARTRATE:
                return CruxDefn.instant(CruxDataType.PLAN_TARGET_HEARTRATE_HI);
            case PLAN_INTERVAL_REMAINING:
                return CruxDefn.instant(CruxDataType.PLAN_INTERVAL_DURATION_REMAINING);
            case PLAN_WORKOUT_REMAINING:
                return CruxDefn.instant(CruxDataType.PLAN_WORKOUT_DURATION_REMAINING);
            case PLAN_INTERVAL_COUNT:
                return CruxDefn.instant(CruxDataType.PLAN_INTERVAL_COUNT);

            case GAP:
                return CruxDefn.overSession(CruxDataType.GAP, CruxAvgType.LAST);
            case GAP_AVG:
                return CruxDefn.overSession(CruxDataType.GAP, CruxAvgType.AVG);
            case GAP_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.GAP, CruxAvgType.AVG);
            case GAP_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.GAP, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);

            case TYRE_PRESSURE:
                return CruxDefn.instant(CruxDataType.TYRE_PRESSURE_FRONT, 40);
            case RELATIVE_EFFORT:
                return CruxDefn.overSession(CruxDataType.RELATIVE_EFFORT, CruxAvgType.LAST);

            case PIONEER_PM_EFFICIENCY:
                return CruxDefn.instant(CruxDataType.PIONEER_PM_EFFICIENCY);
            case PIONEER_PM_EFFICIENCY_AVG:
                return CruxDefn.overSession(CruxDataType.PIONEER_PM_EFFICIENCY, CruxAvgType.AVG);
            case PIONEER_PM_EFFICIENCY_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.PIONEER_PM_EFFICIENCY, CruxAvgType.AVG);

            case GLUCOSE:
                return CruxDefn.instant(CruxDataType.GLUCOSE);
            case SWOLF:
                // The SWOLF cases below vary only the window. Each keeps SWIM_STROKES with
                // ACCUM_PLUS_TIME.
                return CruxDefn.overSession(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_PLUS_TIME);
            case SWOLF_INTERVAL:
                return CruxDefn.overLap(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_PLUS_TIME);
            case SWOLF_LAST_INTERVAL:
                return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_PLUS_TIME, CruxPeriodDefn.LAST_LAP);
            case SWOLF_LENGTH:
                return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_PLUS_TIME, CruxPeriodDefn.CURRENT_LENGTH);
            case SWOLF_LAST_LENGTH:
                return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_PLUS_TIME, CruxPeriodDefn.LAST_LENGTH);

            case LENGTH_IS_ACTIVE:
                return CruxDefn.overPeriod(CruxDataType.LENGTH_ACTIVE_INDEX, CruxAvgType.LAST, CruxPeriodDefn.CURRENT_LENGTH);
            case DURATION_ACTIVE_LENGTH:
                return CruxDefn.overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, CruxPeriodDefn.CURRENT_LENGTH);
            case DURATION_ACTIVE_LAST_LENGTH:
                return CruxDefn.overPeriod(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LENGTH);
            case SWIM_STROKES_LENGTH:
                return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM, CruxPeriodDefn.CURRENT_LENGTH);
            case SWIM_STROKES_LAST_LENGTH:
                return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LENGTH);
            case SWIM_STROKE_RATE_AVG:
                return CruxDefn.overSession(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_OVER_TIME);
            case SWIM_STROKE_RATE_INTERVAL_AVG:
                return CruxDefn.overLap(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_OVER_TIME);
            case SWIM_STROKE_RATE_LAST_INTERVAL_AVG:
                return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM_OVER_TIME, CruxPeriodDefn.LAST_LAP);

            case SWIM_STROKE_RATE:
                return CruxDefn.instant(CruxDataType.SWIM_STROKE_RATE);
            case SWIM_STROKES:
                return CruxDefn.overSession(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM);
            case SWIM_STROKES_INTERVAL:
                return CruxDefn.overLap(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM);
            case SWIM_STROKES_LAST_INTERVAL:
                return CruxDefn.overPeriod(CruxDataType.SWIM_STROKES, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);
            case SWIM_POOL_LENGTHS:
                return CruxDefn.overSession(CruxDataType.LENGTH_ACTIVE_INDEX, CruxAvgType.ACCUM);
            case SWIM_POOL_LENGTHS_INTERVAL:
                return CruxDefn.overLap(CruxDataType.LENGTH_ACTIVE_INDEX, CruxAvgType.ACCUM);
            case SWIM_POOL_LENGTHS_LAST_INTERVAL:
                return CruxDefn.overPeriod(CruxDataType.LENGTH_ACTIVE_INDEX, CruxAvgType.ACCUM, CruxPeriodDefn.LAST_LAP);
            case TRAVEL_ASSIST_LEVEL:
                return CruxDefn.instant(CruxDataType.LEV_TRAVEL_ASSIST_LEVEL);
            case REMAINING_RANGE:
                return CruxDefn.instant(CruxDataType.LEV_REMAINING_RANGE_M);
            case LEV_BATTERY_PERC:
                return CruxDefn.instant(CruxDataType.LEV_BATTERY_0_PERC);
            case LEV_BATTERY_USED:
                // Uses the same data as LEV_BATTERY_PERC, but accumulates it over the session
                // instead of reading it instantly.
                return CruxDefn.accumOverSession(CruxDataType.LEV_BATTERY_0_PERC);

            case DURATION_TOTAL_WORKOUT:
                return CruxDefn.accumOverWorkout(CruxDataType.DURATION_TOTAL);
            case DURATION_ACTIVE_WORKOUT:
                return CruxDefn.overWorkout(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
            case DURATION_ACTIVE_LAST_LEG:
                return CruxDefn.overWorkout(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM);
            case DURATION_ACTIVE_LATEST_TRANSITION:
                return CruxDefn.overWorkout(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM);
            case DURATION_ACTIVE_PREVIOUS_TRANSITION:
                return CruxDefn.overWorkout(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM);
                
            case BATTERY_WATCH:
                return CruxDefn.instant(CruxDataType.BATTERY_WATCH);
                
            case MA_GCT_MS:
                return CruxDefn.instant(CruxDataType.MA_GCT_MS);
            case MA_GCT_MS_AVG:
                return CruxDefn.overWorkout(CruxDataType.MA_GCT_MS, CruxAvgType.AVG);
            case MA_GCT_MS_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.MA_GCT_MS, CruxAvgType.AVG);
            case MA_GCT_MS_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.MA_GCT_MS, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);
            case MA_GCT_MS_MAX:
                return CruxDefn.maxSession(CruxDataType.MA_GCT_MS);
            case MA_GCT_MS_MIN:
                return CruxDefn.overSession(CruxDataType.MA_GCT_MS, CruxAvgType.MIN);
            case MA_VERT_OCS_CM:
                return CruxDefn.instant(CruxDataType.MA_VERT_OCS_CM);
            case MA_VERT_OCS_CM_AVG:
                return CruxDefn.overWorkout(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.AVG);
            case MA_VERT_OCS_CM_LAP_AVG:
                return CruxDefn.overLap(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.AVG);
            case MA_VERT_OCS_CM_LAST_LAP_AVG:
                return CruxDefn.overPeriod(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.AVG, CruxPeriodDefn.LAST_LAP);
            case MA_VERT_OCS_CM_MAX:
                return CruxDefn.maxSession(CruxDataType.MA_VERT_OCS_CM);
            case MA_VERT_OCS_CM_MIN:
                return CruxDefn.overSession(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.MIN);
                
            case DISTANCE_SWIM:
                return CruxDefn.accumOverSession(CruxDataType.DISTANCE_SWIM);
            case SWIM_PACE_AVG:
                return CruxDefn.instant(CruxDataType.GAP);
            case SWIM_PACE_INTERVAL_AVG:
                return CruxDefn.instant(CruxDataType.GAP);
            case SWIM_INTERVAL_COUNT_IN_SESSION:
                return CruxDefn.overSession(CruxDataType.LAP_INDEX, CruxAvgType.LAST);
                
            case DURATION_SWIM_IDLE_INTERVAL:
                return CruxDefn.overLap(CruxDataType.DURATION_SWIM_IDLE, CruxAvgType.LAST);
            case DURATION_SWIM_ACTIVE_INTERVAL:
                return CruxDefn.overLap(CruxDataType.DURATION_SWIM_ACTIVE, CruxAvgType.LAST);
            case SWIM_REPEAT_ON:
                return CruxDefn.overLap(CruxDataType.DURATION_ACTIVE, CruxAvgType.ACCUM);
            case DURATION_SWIM_ACTIVE:
                return CruxDefn.overSession(CruxDataType.DURATION_SWIM_ACTIVE, CruxAvgType.LAST);
            case DURATION_SWIM_ACTIVE_INTERVAL_LATEST:
                return CruxDefn.overLap(CruxDataType.DURATION_SWIM_ACTIVE, CruxAvgType.LAST);
        }
        // Reached only by a constant without a case. The constant is reported, and a VERT_SPEED
        // instant definition is returned so the @NonNull result still holds. getCruxDefn then
        // caches that fallback for the constant.
        Log2.reportAssertion(this);
        return CruxDefn.instant(CruxDataType.VERT_SPEED);
    }

    /**
     * Unique across constants, which the static initializer enforces. It is the key fromCode looks
     * up and the value getCode returns.
     */
    private final int code;

    /**
     * Set only by the constructors. It is false for every constant using the one-argument form,
     * and this file reads it only through isMini.
     */
    private final boolean mini;

    /**
     * Equivalent to calling the two-argument constructor with mini set to false.
     */
    CruxDefnType(int code) {
        this.code = code;
        this.mini = false;
    }

    CruxDefnType(int code, boolean mini) {
        this.code = code;
        this.mini = mini;
    }

    /**
     * The inverse of fromCode: for every constant c, fromCode(c.getCode()) returns c, because
     * duplicate codes stop the class from loading. For example, SPEED.getCode() is 201, and
     * fromCode(201) is SPEED.
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns the cached definition and builds it on the first request. For example, the first
     * SPEED_AVG call misses DEFNS, builds overSession(DISTANCE, ACCUM_OVER_TIME) and stores it,
     * and a second call returns that same instance without rebuilding.
     */
    @NonNull
    public CruxDefn getCruxDefn() {
        CruxDefn cruxDefn = DEFNS.get(this);
        // createCruxDefn is annotated @NonNull, so a null here means only that this constant has
        // not been requested yet.
        if (cruxDefn == null) {
            cruxDefn = createCruxDefn();
            DEFNS.put(this, cruxDefn);
        }
        return cruxDefn;
    }

    /**
     * Returns the flag given at construction. For example, SPEED gives true, while
     * SPEED_CMP_LAP_AVG and GAP give false.
     */
    public boolean isMini() {
        return mini;
    }

    /**
     * SparseArray maps int keys to values without boxing them. It must be declared above the
     * static block that fills it, because static initializers run in textual order; with the block
     * moved above this line, the block would find it null.
     */
    @NonNull
    private static SparseArray<CruxDefnType> CODE_LOOKUP = new SparseArray<>();

    static {
        // Ensure unique codes
        for (CruxDefnType cruxDefnType : VALUES) {
            // indexOfKey returns a negative value when the key is absent, so a non-negative result
            // means an earlier constant already took this code.
            if (CODE_LOOKUP.indexOfKey(cruxDefnType.code) >= 0) {
                // An Error thrown during static initialization stops the enum from loading, and
                // later uses of the type fail with NoClassDefFoundError. A duplicate code
                // therefore shows up the first time the type is touched.
                throw new AssertionError("Non unique code " + cruxDefnType.code);
            } else {
                // Records the constant under its code. For example, SPEED is stored under 201.
                CODE_LOOKUP.put(cruxDefnType.code, cruxDefnType);
            }
        }
    }

    /**
     * Looks up by code and returns null for a code that no constant declares. For example, 7 falls
     * in the gap between SPEED_LAP_MAX at 6 and DISTANCE at 10, so fromCode(7) is null, and
     * callers must handle that.
     */
    @Nullable
    public static CruxDefnType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }
}
