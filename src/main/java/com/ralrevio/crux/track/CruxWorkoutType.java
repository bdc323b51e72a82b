/*
 * Defines the integer workout-type codes and converts them to and from other vocabularies: FIT
 * sport and sub-sport codes, category checks, route types, and one set of activity label strings
 * per target method. Category checks and FIT conversions go through private helpers that look the
 * code up in CruxWorkoutTypeTable, and public camel-case wrappers sit in front of them. The label
 * mappers are plain switches. In most of them, a code that no case names is passed to
 * Log2.reportAssertion before a fallback label is returned. Class initialization runs
 * CruxObject.checkLoadCrux first, and the two FIT getters check it again, returning 0xFF when it
 * reports false.
 */
package com.ralrevio.crux.track;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import app.log.Log2;
import app.units.Speed;
import app.util2.EnumUtils;
import hardware.connector.DeviceConstants.DeviceType;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("JniMissingFunction")
public class CruxWorkoutType {

    static {
        // Runs once, when the class is first initialized, and before VALUES is built, because
        // static initializers execute in source order. Its boolean result is ignored here, so a
        // caller that must know whether the core loaded has to ask again, as getFitSportCode and
        // getFitSubSportCode do.
        CruxObject.checkLoadCrux();
    }

    /**
     * Source-retention marker for lint: an int parameter or return annotated with
     * CruxWorkoutTypeEnum is checked at build time against this list, and nothing of it remains at
     * run time. The list names each constant declared below, so a new code needs an entry here as
     * well as cases in the switches further down.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            BIKING,
            RUNNING,
            FE,

            SWIMMING_LAP,
            SWIMMING_OPEN_WATER,

            HIKING,
            MOUNTAINEERING,

            SKIING,
            SKIING_DOWNHILL,
            SKIINGCROSS_COUNTRY,

            CANOEING,
            KAYAKING,
            ROWING,

            BIKING_INDOOR,
            BIKING_INDOOR_TRAINER,
            BIKING_INDOOR_CYCLING_CLASS,
            BIKING_MOUNTAIN,
            BIKING_RECUMBENT,
            BIKING_ROAD,
            BIKING_TRACK,
            BIKING_CYCLECROSS,
            BIKING_MOTOCYCLING,

            RUNNING_TRAIL,
            RUNNING_TRACK,
            RUNNING_TREADMILL,

            WALKING,
            WALKING_SPEED,
            WALKING_NORDIC,
            WALKING_TREADMILL,

            E_BIKING,

            CARDIO_CLASS,
            STAIR_CLIMBER,
            WHEELCHAIR,
            GOLFING,

            SKATING,
            SKATING_INLINE,
            SKATING_ICE,
            LONG_BOARDING,

            SAILING,
            WINDSURFING,
            KITEBOARDING,
            STAND_UP_PADDLE_BOARD,
            SNOWBOARDING,

            FE_GENERAL,
            FE_ELLIPTICAL,
            FE_ROWER,
            FE_BIKE,
            FE_STEPPER,
            FE_STEP_MILL,
            FE_TREAD_CLIMBER,
            FE_CLIMBER,
            FE_TREADMILL,
            FE_TOTAL_BODY,

            WORKOUT,
            MULTISPORT,
            TRANSITION,

            OTHER,

            TICKR_OFFLINE,

            YOGA,

    })
    public @interface CruxWorkoutTypeEnum {
    }

    /**
     * Codes are fixed integers, not ordinals. They are grouped by sport below but not numbered in
     * that order, and no constant uses 24, 48 or 50 to 55, so a code is not an index into a dense
     * range.
     */
    public static final int BIKING = 0;
    public static final int RUNNING = 1;
    public static final int FE = 2;

    // FE Specific
    public static final int FE_GENERAL = 18;
    public static final int FE_TREADMILL = 19;
    public static final int FE_ELLIPTICAL = 20;
    public static final int FE_BIKE = 21;
    public static final int FE_ROWER = 22;
    public static final int FE_CLIMBER = 23;
    public static final int FE_STEPPER = 57;
    public static final int FE_STEP_MILL = 58;
    public static final int FE_TREAD_CLIMBER = 59;
    public static final int FE_TOTAL_BODY = 60;
    public static final int CARDIO_CLASS = 43;
    public static final int STAIR_CLIMBER = 44;
    public static final int WORKOUT = 42;

    // Running Specific
    public static final int RUNNING_TRACK = 3;
    public static final int RUNNING_TRAIL = 4;
    public static final int RUNNING_TREADMILL = 5;

    // Walking Specific
    public static final int WALKING = 6;
    public static final int WALKING_SPEED = 7;
    public static final int WALKING_NORDIC = 8;
    public static final int WALKING_TREADMILL = 56;

    // Biking Specific
    public static final int BIKING_INDOOR_TRAINER = 61;
    public static final int BIKING_INDOOR = 12;
    public static final int BIKING_INDOOR_CYCLING_CLASS = 49;
    public static final int BIKING_CYCLECROSS = 11;
    public static final int BIKING_RECUMBENT = 14;
    public static final int BIKING_ROAD = 15;
    public static final int BIKING_TRACK = 16;
    public static final int BIKING_MOTOCYCLING = 17;
    public static final int BIKING_MOUNTAIN = 13;
    public static final int E_BIKING = 64;

    // Swimming Specific
    public static final int SWIMMING_LAP = 25;
    public static final int SWIMMING_OPEN_WATER = 26;

    // Hiking Specific
    public static final int HIKING = 9;
    public static final int MOUNTAINEERING = 10;

    // Snow Sports
    public static final int SNOWBOARDING = 27;
    public static final int SKIING = 28;
    public static final int SKIING_DOWNHILL = 29;
    public static final int SKIINGCROSS_COUNTRY = 30;

    // Skating Sports

    public static final int SKATING = 31;
    public static final int SKATING_ICE = 32;
    public static final int SKATING_INLINE = 33;
    public static final int LONG_BOARDING = 34;
    /**
     * Sailing, board and paddle codes follow under the skating heading without one of their own.
     * Their category for the is* checks comes from CruxWorkoutTypeTable, not from where they are
     * declared here.
     */
    public static final int SAILING = 35;
    public static final int WINDSURFING = 36;
    public static final int KITEBOARDING = 40;
    public static final int STAND_UP_PADDLE_BOARD = 41;
    public static final int CANOEING = 37;
    public static final int KAYAKING = 38;
    public static final int ROWING = 39;

    public static final int GOLFING = 46;

    public static final int WHEELCHAIR = 45;

    public static final int OTHER = 47;

    // Multisport
    public static final int MULTISPORT = 62;
    public static final int TRANSITION = 63;

    // TICKR OFFLINE
    public static final int TICKR_OFFLINE = 65;

    /**
     * 66 is the largest code declared, so any value above it reaches the fallback branch of every
     * switch in this class.
     */
    public static final int YOGA = 66;

    /**
     * Built once at class initialization by EnumUtils.getIntConstants from this class, after the
     * static block above has run. It is a public mutable array, so its contents are shared by
     * every caller that reads it.
     */
    @NonNull
    public static final int[] VALUES = EnumUtils.getIntConstants(CruxWorkoutType.class);

    /**
     * Maps an outer route type and a subtype to a workout code with nested switches. An unlisted
     * outer type, and an unlisted bike subtype, both yield plain BIKING, so the result is always
     * one of five codes: BIKING, BIKING_MOUNTAIN, BIKING_CYCLECROSS, RUNNING or RUNNING_TRAIL. For
     * example, (1, 3) gives BIKING_CYCLECROSS, (2, 4) gives RUNNING_TRAIL, and (7, 0) gives
     * BIKING.
     */
    public static int workoutTypeFromStravaRouteType(int stravaRouteType, int stravaRouteSubType) {
        switch (stravaRouteType) {
            case 1:
                // bike
                switch (stravaRouteSubType) {
                    // Subtypes 2 and 4 both land on BIKING_MOUNTAIN. Only subtype 3 gives
                    // cyclocross.
                    case 2:
                        return BIKING_MOUNTAIN;
                    case 3:
                        return BIKING_CYCLECROSS;
                    case 4:
                        return BIKING_MOUNTAIN;
                    default:
                        return BIKING;
                }
            case 2:
                // run
                switch (stravaRouteSubType) {
                    // Within the run branch only subtype 4 is distinguished. Subtypes 1, 2, 3 and
                    // 5, and any other value, all give RUNNING.
                    case 1:
                    case 2:
                    case 3:
                        return RUNNING;
                    case 4:
                        return RUNNING_TRAIL;
                    case 5:
                        return RUNNING;
                    default:
                        return RUNNING;
                }
            // The subtype is not read on this path, so an unknown outer type with any subtype
            // returns BIKING.
            default:
                return BIKING;
        }
    }

    /**
     * @param sensorType The sensor type that would like to associate with this activity type.
     * @return True if the specified sensor type is compatible with this activity type.
     */
    public static boolean isAssociated(int workoutType, @NonNull DeviceType sensorType, @NonNull app.sensor.model.DeviceType deviceType) {
        // Heart-rate sensors pair with every workout type, even a code the table has no entry for,
        // because this check runs before any category lookup.
        if (sensorType == DeviceType.HEARTRATE) {
            return true;
        }
        // The bike rules are tried in order. If none of them returns, control falls through to the
        // footpod rule below, which returns true only if the table also flags the same code as run
        // or walk.
        if (isBike(workoutType)) {
            // A trainer-compatible device, or a HEADWIND sensor, is accepted for any bike type the
            // table does not flag as outdoor. For an outdoor-flagged bike type this line is false
            // and the checks below decide.
            if ((deviceType.isTrainerCompatible() || sensorType == DeviceType.HEADWIND) && !isOutdoor(workoutType)) {
                // Trainer connected
                return true;
            }
            // HEADWIND is also accepted on these two indoor codes by name, regardless of the
            // outdoor flag. They therefore stay associated even if their table entry carries that
            // flag.
            if (sensorType == DeviceType.HEADWIND
                    && (workoutType == BIKING_INDOOR_CYCLING_CLASS || workoutType == BIKING_INDOOR)) {
                // Allow aero for indoor-cycling-class / indoor-bike
                return true;
            }
            // The four bike sensor kinds pair with any bike type, indoor or outdoor, without
            // consulting deviceType.
            if (sensorType == DeviceType.BIKE_CADENCE ||
                    sensorType == DeviceType.BIKE_POWER ||
                    sensorType == DeviceType.BIKE_SPEED ||
                    sensorType == DeviceType.BIKE_SPEED_CADENCE) {
                return true;
            }
        }
        // Reached for non-bike types and for bike types that no rule above accepted. Any sensor
        // other than FOOTPOD is rejected here; for example, BIKE_POWER on RUNNING returns false.
        return isRunOrWalk(workoutType) && sensorType == DeviceType.FOOTPOD;
    }

    /**
     * These are the core's: they read its table of workout types (CruxWorkoutTypeTable).
     */
    @SuppressWarnings("SameReturnValue")
    private static int from_fit_sport(int fit_sport_code, int fit_sub_sport_code) {
        // The lookup runs in CruxWorkoutTypeTable.fromFit. What it returns for a FIT pair with no
        // row is decided there, not here.
        return CruxWorkoutTypeTable.fromFit(fit_sport_code, fit_sub_sport_code);
    }

    @SuppressWarnings("SameReturnValue")
    private static int get_fit_sport(int workout_type_enum) {
        CruxWorkoutTypeTable.Entry entry = CruxWorkoutTypeTable.get(workout_type_enum);
        // Returns 0xFF when the table has no entry for the code. That is the same value
        // getFitSportCode returns when the core fails to load.
        return (entry != null) ? entry.sport : 0xFF;
    }

    @SuppressWarnings("SameReturnValue")
    private static int get_fit_sub_sport(int workout_type_enum) {
        CruxWorkoutTypeTable.Entry entry = CruxWorkoutTypeTable.get(workout_type_enum);
        // Follows the same rule as get_fit_sport: a missing entry gives 0xFF, so a sub-sport is
        // only meaningful for codes isValid accepts.
        return (entry != null) ? entry.subSport : 0xFF;
    }

    @SuppressWarnings("SameReturnValue")
    private static boolean is_bike(int workout_type_enum) {
        // Each category helper calls CruxWorkoutTypeTable.is with one flag constant. The answer
        // depends only on the table's flags for the code, not on the group headings of the
        // constants above.
        return CruxWorkoutTypeTable.is(workout_type_enum, CruxWorkoutTypeTable.BIKE);
    }

    @SuppressWarnings("SameReturnValue")
    private static boolean is_gym(int workout_type_enum) {
        return CruxWorkoutTypeTable.is(workout_type_enum, CruxWorkoutTypeTable.GYM);
    }

    @SuppressWarnings("SameReturnValue")
    private static boolean is_other(int workout_type_enum) {
        return CruxWorkoutTypeTable.is(workout_type_enum, CruxWorkoutTypeTable.OTHER);
    }

    @SuppressWarnings("SameReturnValue")
    private static boolean is_outdoor(int workout_type_enum) {
        return CruxWorkoutTypeTable.is(workout_type_enum, CruxWorkoutTypeTable.OUTDOOR);
    }

    @AnyThread
    @SuppressWarnings("SameReturnValue")
    private static boolean is_run(int workout_type_enum) {
        return CruxWorkoutTypeTable.is(workout_type_enum, CruxWorkoutTypeTable.RUN);
    }

    @AnyThread
    @SuppressWarnings("SameReturnValue")
    private static boolean is_run_or_walk(int workout_type_enum) {
        // Passes the RUN and WALK flags combined into one mask. CruxWorkoutTypeTable.is decides
        // whether either flag or both must be set for true.
        return CruxWorkoutTypeTable.is(workout_type_enum, CruxWorkoutTypeTable.RUN | CruxWorkoutTypeTable.WALK);
    }

    @SuppressWarnings("SameReturnValue")
    private static boolean is_skate(int workout_type_enum) {
        return CruxWorkoutTypeTable.is(workout_type_enum, CruxWorkoutTypeTable.SKATE);
    }

    @SuppressWarnings("SameReturnValue")
    private static boolean is_snow_sports(int workout_type_enum) {
        return CruxWorkoutTypeTable.is(workout_type_enum, CruxWorkoutTypeTable.SNOW);
    }

    @SuppressWarnings("SameReturnValue")
    private static boolean is_swim(int workout_type_enum) {
        return CruxWorkoutTypeTable.is(workout_type_enum, CruxWorkoutTypeTable.SWIM);
    }

    @SuppressWarnings("SameReturnValue")
    private static boolean is_valid(int workout_type_enum) {
        // A code is valid exactly when the table holds an entry for it. Validity therefore follows
        // the table, not the constant list or the IntDef above.
        return CruxWorkoutTypeTable.get(workout_type_enum) != null;
    }

    @SuppressWarnings("SameReturnValue")
    private static boolean is_walk(int workout_type_enum) {
        return CruxWorkoutTypeTable.is(workout_type_enum, CruxWorkoutTypeTable.WALK);
    }

    @SuppressWarnings("SameReturnValue")
    private static boolean is_water_sports(int workout_type_enum) {
        return CruxWorkoutTypeTable.is(workout_type_enum, CruxWorkoutTypeTable.WATER);
    }


    /**
     * Unlike the two getters below, this conversion does not call checkLoadCrux first; it goes
     * straight to the table through from_fit_sport.
     */
    public static int fromFitSport(int fit_sport_code, int fit_sub_sport_code) {
        return from_fit_sport(fit_sport_code, fit_sub_sport_code);
    }

    public static int getFitSportCode(int workout_type) {
        // checkLoadCrux is asked again on each call. When it reports false, the getter returns
        // 0xFF without touching the table, the same value an unknown code yields.
        if (!CruxObject.checkLoadCrux()) return 0xFF;
        return get_fit_sport(workout_type);
    }

    public static int getFitSubSportCode(int workout_type) {
        // Uses the same guard and the same 0xFF result as getFitSportCode. Sport and sub-sport are
        // read by two separate lookups, so a caller wanting both makes two calls.
        if (!CruxObject.checkLoadCrux()) return 0xFF;
        return get_fit_sub_sport(workout_type);
    }

    /**
     * Returns a fixed label string for each code with one switch, and grouped cases share a label.
     * A code absent from the switch is reported, and once the report returns, it is also labelled
     * Cycling.
     */
    @NonNull
    public static String getMapMyTracksActivityType(int workoutType) {
        switch (workoutType) {
            case BIKING:
            case BIKING_INDOOR_TRAINER:
            case BIKING_CYCLECROSS:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case FE_BIKE:
            case E_BIKING:
                return "Cycling";

            case BIKING_MOUNTAIN:
                return "Mountain biking";

            case BIKING_INDOOR:
            case BIKING_INDOOR_CYCLING_CLASS:
                return "Indoor cycling";

            case BIKING_MOTOCYCLING:
                return "Motorcycling";

            case RUNNING:
            case RUNNING_TREADMILL:
            case RUNNING_TRAIL:
            case RUNNING_TRACK:
            case FE_TREADMILL:
                return "Running";

            case WALKING:
            case WALKING_SPEED:
            case WALKING_TREADMILL:
            case WALKING_NORDIC:
                return "Walking";

            case HIKING:
                return "Hiking";

            // Fitness-equipment, class, multisport and general codes, plus MOUNTAINEERING, all
            // take the same label as the bike group above.
            case FE:
            case MOUNTAINEERING:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_ROWER:
            case FE_CLIMBER:
            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case MULTISPORT:
            case TRANSITION:
            case GOLFING:
            case OTHER:
            case TICKR_OFFLINE:
            case YOGA:
                return "Cycling";

            case SKIING:
                return "Skiing";

            case SKIING_DOWNHILL:
                return "Skiing";

            case SAILING:
                return "Sailing";

            case WINDSURFING:
                return "Windsurfing";

            case  LONG_BOARDING:
                return "Longboarding";

            case SKATING:
            case SKATING_INLINE:
            case SKATING_ICE:
                return "Skating";

            case SNOWBOARDING:
                return "Snowboarding";

            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "Swimming";

            case SKIINGCROSS_COUNTRY:
                return "Cross country skiing";

            case ROWING:
                return "Rowing";

            case CANOEING:
                return "Canoeing";

            case KAYAKING:
                return "Kayaking";

            case KITEBOARDING:
                return "Kiteboarding";

            case STAND_UP_PADDLE_BOARD:
                return "Stand up paddle boarding";

            case WHEELCHAIR:
                return "Wheelchair";
        }

        // Reached only by a code that no case names, such as 24 or 48.
        Log2.reportAssertion(workoutType);
        return "Cycling";
    }

    /**
     * Returns a numeric identifier string from a fixed set. For most codes it is chosen by workout
     * type alone, while the run, walk, indoor-bike and outdoor-bike groups also pick a speed band.
     * Speed is checked before the type, so a missing or negative speed gives the Other identifier
     * for every workout type, swimming included.
     */
    @NonNull
    public static String getMfpActivityType(@Nullable Double speedMps, int workoutType) {
        // A null speed is turned into -1.0 so it takes the same early return as a negative
        // reading.
        if (speedMps == null) speedMps = -1.0;

        // Zero is not caught here: 0.0 passes on to the switch and lands in the slowest band of
        // each speed-banded group.
        if (speedMps < 0)
            return "134026223316333"; // Other
        // Converted once for all branches, though only four groups read it.
        double speedMph = Speed.mpsToMph(speedMps);

        switch (workoutType) {
            case SWIMMING_LAP:
            case SWIMMING_OPEN_WATER:
                return "134026261097837"; // Swimming

            case SNOWBOARDING:
                return "133753379622205"; // Snowboarding

            case SKIING:
                return "134028404387309";

            case SKIING_DOWNHILL:
                return "134028404387181";

            case SKIINGCROSS_COUNTRY:
                return "133478656929133";

            case SKATING:
                return "18854540291373";

            case SKATING_ICE:
                return "134026265292141";

            case SKATING_INLINE:
                return "134028366606189";

            case SAILING:
                return "134026256903533";

            case CANOEING:
            case KAYAKING:
                return "134026252709741"; // Kayaking

            case ROWING:
                return "133478619181037"; // Rowing

            case HIKING:
                return "133751198600509";

            case BIKING_MOTOCYCLING:
                return "134028379221869";

            // Bands are tested from fastest down and the first threshold met wins. All bounds are
            // inclusive, so exactly 16.0 mph takes the second identifier and anything under 10
            // takes the last.
            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR:
                // Indoor cycling, chosen by speed in mph
                if (speedMph >= 20) return "133478656962413";
                if (speedMph >= 16) return "134028404387821";
                if (speedMph >= 14) return "133478648573933";
                if (speedMph >= 12) return "134028404387693";
                if (speedMph >= 10) return "133478648573805";
                return "134028412743661";

            case BIKING_MOUNTAIN:
                return "133478656929773";

            // Eleven running bands, each starting at its listed mph. For example, 3.0 m/s converts
            // to about 6.71 mph, fails 7.0 and passes 6.7, giving the eighth identifier. Below 5.2
            // mph the last one is returned.
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TRAIL:
            case RUNNING_TREADMILL:
                // Running, chosen by speed in mph
                if (speedMph >= 10.9) return "134028366639085";
                if (speedMph >= 10.0) return "133478610825197";
                if (speedMph >= 9.0) return "133476509445485";
                if (speedMph >= 8.6) return "134026256870893";
                if (speedMph >= 8.0) return "133476501057005";
                if (speedMph >= 7.5) return "134026256870765";
                if (speedMph >= 7.0) return "133476501056877";
                if (speedMph >= 6.7) return "134028375027693";
                if (speedMph >= 6.0) return "133478619213805";
                if (speedMph >= 5.2) return "134028375027565";
                return "133478619213677";

            // Uses the same five thresholds as the indoor group but separate identifiers. For
            // example, 5.0 m/s is about 11.18 mph, below 12 and at least 10, so the fifth
            // identifier is returned.
            case BIKING:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_CYCLECROSS:
            case BIKING_TRACK:
            case E_BIKING:
                // Outdoor cycling, chosen by speed in mph
                if (speedMph >= 20) return "134028404354925";
                if (speedMph >= 16) return "134028412743533";
                if (speedMph >= 14) return "133478656929645";
                if (speedMph >= 12) return "134028404355053";
                if (speedMph >= 10) return "133478648541165";
                return "133478648541037";

            case WINDSURFING:
                return "133476501089645";// Wsurf

            case KITEBOARDING:
                return "19402157043053"; // Power Kiting

            case STAND_UP_PADDLE_BOARD:
                return "134026252709357"; // Paddleboarding

            // Seven walking bands. For example, 1.5 m/s is about 3.36 mph, which fails 3.5 and
            // passes 3, giving the fifth identifier. Under 2.5 mph the last one is used.
            case WALKING:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case WALKING_TREADMILL:
                // Walking, chosen by speed in mph
                if (speedMph >= 5) return "133476467535213";
                if (speedMph >= 4.5) return "134026231705069";
                if (speedMph >= 4) return "133476475891181";
                if (speedMph >= 3.5) return "133476475891053";
                if (speedMph >= 3) return "134026223316461";
                if (speedMph >= 2.5) return "133476467502573";
                return "133476467502445";

            case WORKOUT:
            case CARDIO_CLASS:
            case YOGA:
                return "134026256871277";

            case GOLFING:
                return "134026231705453"; // Golf

            // Codes with no case here, including the fitness-equipment group, MOUNTAINEERING,
            // MULTISPORT and TRANSITION, take the Other identifier without an assertion report,
            // unlike the switch-based label methods below.
            default:
                return "134026223316333"; // Other
        }
    }

    @NonNull
    @AnyThread
    public static String getNikeFuelActivityType(int workoutType) {
        switch (workoutType) {
            case WALKING:
            case WALKING_NORDIC:
            case WALKING_SPEED:
            case WALKING_TREADMILL:
            case MOUNTAINEERING:
            case HIKING:
                return "WALK";

            case BIKING:
                return "CYCLE";

            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR:
                return "STATIONARY_BIKING";

            case RUNNING:
            case RUNNING_TRAIL:
            case RUNNING_TRACK:
                return "RUN";

            // The treadmill running code is the only running code with its own label here; track
            // and trail share RUN with plain running.
            case RUNNING_TREADMILL:
                return "JOGGING";

            case BIKING_MOUNTAIN:
                return "CYCLE";

            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
                return "CYCLE";

            case BIKING_CYCLECROSS:
                return "CYCLOCROSS";

            // Motorcycling and the fitness-equipment bike both map to OTHER here rather than to a
            // cycling label.
            case BIKING_MOTOCYCLING:
                return "OTHER";

            case FE_BIKE:
                return "OTHER";

            case E_BIKING:
                return "CYCLE";

            case WORKOUT:
                return "WEIGHT_TRAINING";

            case STAIR_CLIMBER:
                return "STAIR_CLIMBER";

            case SNOWBOARDING:
                return "SNOWBOARDING";

            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
                return "SKIING";

            case SKATING:
                return "ROLLERSKATING";

            case SKATING_INLINE:
                return "ROLLERBLADING";

            case SKATING_ICE:
                return "ICE_SKATING";

            case LONG_BOARDING:
                return "SKATEBOARDING";

            case SAILING:
                return "SAILING";

            case CANOEING:
            case KAYAKING:
                return "KAYAKING";

            case ROWING:
                return "ROWING";

            case KITEBOARDING:
                return "KITE_FLYING";

            case GOLFING:
                return "GOLF";

            // This group collects every code without a closer label. Each returns OTHER, the same
            // value as the unknown-code fallback below, which differs only in also reporting the
            // code.
            case FE:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_ROWER:
            case FE_TREADMILL:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case BIKING_INDOOR_CYCLING_CLASS:
            case CARDIO_CLASS:
            case WHEELCHAIR:
            case OTHER:
            case TICKR_OFFLINE:
            case YOGA:
            case WINDSURFING:
            case SWIMMING_OPEN_WATER:
            case SWIMMING_LAP:
            case STAND_UP_PADDLE_BOARD:
            case MULTISPORT:
            case TRANSITION:
                return "OTHER";
        }

        // Reached only by codes that no case names.
        Log2.reportAssertion(workoutType);
        return "OTHER";
    }

    /**
     * Returns a label from five values per code: Run, Walk, Swim, Bike or Mountain Bike, with
     * Other for the rest. Unknown codes are reported first.
     */
    @NonNull
    public static String getPwxActivityType(int workoutType) {
        switch (workoutType) {
            case RUNNING:
            case RUNNING_TREADMILL:
            case RUNNING_TRAIL:
            case RUNNING_TRACK:
                return "Run";

            case WALKING:
            case WALKING_SPEED:
            case WALKING_TREADMILL:
            case WALKING_NORDIC:
                return "Walk";

            // The fitness-equipment and hiking cases fall through the blank line into the larger
            // group below, so all of them return Other.
            case FE:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_ROWER:
            case FE_BIKE:
            case FE_TREADMILL:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case HIKING:
            case MOUNTAINEERING:

            case WORKOUT:
            case SNOWBOARDING:
            case CANOEING:
            case KAYAKING:
            case ROWING:
            case WINDSURFING:
            case KITEBOARDING:
            case WHEELCHAIR:
            case STAND_UP_PADDLE_BOARD:
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
            case LONG_BOARDING:
            case SAILING:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case GOLFING:
            case OTHER:
            case TICKR_OFFLINE:
            case YOGA:
            case MULTISPORT:
            case TRANSITION:
            case BIKING_INDOOR_CYCLING_CLASS:
                return "Other";

            case SWIMMING_OPEN_WATER:
            case SWIMMING_LAP:
                return "Swim";

            case BIKING:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR:
            case E_BIKING:
                return "Bike";

            case BIKING_CYCLECROSS:
                return "Bike";

            // Mountain biking is the only bike code with its own label; cyclocross and
            // motorcycling share Bike.
            case BIKING_MOUNTAIN:
                return "Mountain Bike";
        }

        // Reached only by codes that no case names.
        Log2.reportAssertion(workoutType);
        return "Other";
    }

    /**
     * Returns a lowercase label per code from run, hike, ride, snowboard, ski or other. Unknown
     * codes are reported and then labelled other.
     */
    @NonNull
    public static String getReliveActivityType(int workoutType) {
        switch (workoutType) {
            case RUNNING:
            case RUNNING_TRAIL:
            case RUNNING_TRACK:
            case RUNNING_TREADMILL:
            // The walking treadmill code is grouped with running here, while the other walking
            // codes take hike.
            case WALKING_TREADMILL:
                return "run";

            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case MOUNTAINEERING:
            case HIKING:
                return "hike";

            case BIKING_INDOOR:
            case BIKING_INDOOR_CYCLING_CLASS:
            case BIKING_INDOOR_TRAINER:
            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
            case BIKING_MOUNTAIN:
            case E_BIKING:
            // The fitness-equipment bike counts as a ride here, unlike in the Nike and Pwx
            // mappings above.
            case FE_BIKE:
                return "ride";

            case SNOWBOARDING:
                return "snowboard";

            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
                return "ski";

            // Fitness-equipment, water, skating and general codes fall through across the blank
            // lines to a single return of other.
            case FE:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_ROWER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_CLIMBER:
            case FE_TREADMILL:
            case FE_TOTAL_BODY:

            case SWIMMING_OPEN_WATER:
            case SWIMMING_LAP:
            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
            case LONG_BOARDING:
            case SAILING:
            case WINDSURFING:
            case CANOEING:
            case KAYAKING:
            case ROWING:
            case KITEBOARDING:
            case STAND_UP_PADDLE_BOARD:

            case WORKOUT:
            case CARDIO_CLASS:
            case STAIR_CLIMBER:
            case WHEELCHAIR:
            case GOLFING:
            case OTHER:
            case TICKR_OFFLINE:
            case YOGA:
            case MULTISPORT:
            case TRANSITION:
                return "other";
        }

        // Reached only by codes that no case names.
        Log2.reportAssertion(workoutType);
        return "other";
    }

    /**
     * Returns a title-case label per code. Many groups, including all fitness-equipment codes,
     * share Other with the unknown-code fallback.
     */
    @NonNull
    public static String getRunKeeperActivityType(int workoutType) {
        switch (workoutType) {
            case RUNNING:
            case RUNNING_TREADMILL:
            case RUNNING_TRAIL:
            case RUNNING_TRACK:
                return "Running";

            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
                return "Walking";

            case HIKING:
            case MOUNTAINEERING:
                return "Hiking";

            case SKIING_DOWNHILL:
                return "Downhill Skiing";

            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_CYCLECROSS:
            case BIKING_TRACK:
            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR:
            case E_BIKING:
            case BIKING:
            case BIKING_MOTOCYCLING:
                return "Cycling";

            // The indoor cycling class is kept out of the cycling group above and labelled Other.
            case BIKING_INDOOR_CYCLING_CLASS:
                return "Other";

            case BIKING_MOUNTAIN:
                return "Mountain Biking";

            case FE:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_ROWER:
            case FE_BIKE:
            case FE_TREADMILL:
            case FE_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
                return "Other";

            case SWIMMING_OPEN_WATER:
                return "Swimming";

            case SWIMMING_LAP:
                return "Swimming";

            case CARDIO_CLASS:
            case LONG_BOARDING:
            case SAILING:
            case STAND_UP_PADDLE_BOARD:
            case KITEBOARDING:
            case WINDSURFING:
            case STAIR_CLIMBER:
            case SKIING:
                return "Other";

            case SKATING:
            case SKATING_ICE:
            case SKATING_INLINE:
                return "Skating";

            case SNOWBOARDING:
                return "Snowboarding";

            case SKIINGCROSS_COUNTRY:
                return "Cross-Country Skiing";

            // GOLFING has no return of its own and falls through the blank line to Other.
            case GOLFING:

            case WORKOUT:
            case CANOEING:
            case KAYAKING:
            case OTHER:
            case TICKR_OFFLINE:
            case YOGA:
            case TRANSITION:
            case MULTISPORT:
                return "Other";

            case ROWING:
                return "Rowing";

            case WHEELCHAIR:
                return "Wheelchair";
        }


        // Reached only by codes that no case names.
        Log2.reportAssertion(workoutType);
        return "Other";
    }

    /**
     * The only label method that can return null, so a caller must handle a missing type.
     * pairedAnt affects only the two indoor bike codes; every other code ignores it.
     */
    @Nullable
    public static String getStravaActivityType(boolean pairedAnt, int workoutType) {
        switch (workoutType) {
            case FE:
                return "Workout";

            case WORKOUT:
            case FE_GENERAL:
            case FE_ELLIPTICAL:
            case FE_ROWER:
            case FE_TREADMILL:
            case FE_CLIMBER:
            case FE_BIKE:
            case CARDIO_CLASS:
            case WHEELCHAIR:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case YOGA:
                return "Workout";

            case STAIR_CLIMBER:
                return "Stair-Stepper";

            case WALKING:
            case WALKING_SPEED:
            case WALKING_NORDIC:
            case WALKING_TREADMILL:
                return "Walk";

            case MOUNTAINEERING:
            case HIKING:
                return "Hike";

            case RUNNING:
            case RUNNING_TREADMILL:
            case RUNNING_TRAIL:
            case RUNNING_TRACK:
                return "Run";

            case BIKING:
            case BIKING_CYCLECROSS:
            case BIKING_MOUNTAIN:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
                return "Ride";

            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR:
                // For BIKING_INDOOR_TRAINER and BIKING_INDOOR the label depends on pairedAnt: true
                // gives virtualride and false gives ride. Both are lowercase, unlike the other
                // labels returned here.
                return pairedAnt ? "virtualride" : "ride";

            // The indoor cycling class is not a ride here; it gets Workout like the
            // fitness-equipment codes.
            case BIKING_INDOOR_CYCLING_CLASS:
                return "Workout";

            case E_BIKING:
                return "EBikeRide";

            case SWIMMING_OPEN_WATER:
            case SWIMMING_LAP:
                return "Swim";

            case SNOWBOARDING:
                return "Snowboard";

            case SKIING:
            case SKIING_DOWNHILL:
                return "Alpine Ski";

            case SKIINGCROSS_COUNTRY:
                return "Nordic Ski";

            // Generic SKATING shares the ice label, while inline skating has its own.
            case SKATING:
            case SKATING_ICE:
                return "Ice Skate";

            case SKATING_INLINE:
                return "Inline Skate";

            case LONG_BOARDING:
                return "Workout";

            case SAILING:
                return "Workout";

            case CANOEING:
                return "Canoeing";

            case KAYAKING:
                return "Kayaking";

            case ROWING:
                return "Rowing";

            case WINDSURFING:
                return "Windsurf";

            case KITEBOARDING:
                return "Kitesurf";

            case STAND_UP_PADDLE_BOARD:
                return "Stand Up Paddling";

            case GOLFING:
            case OTHER:
            case TICKR_OFFLINE:
                return "Workout";

            // Null is returned for this code only.
            case MULTISPORT:
                // Multisport has no single sport type
                return null;

            case TRANSITION:
                return "Workout";

            // Unlike the other label switches, the fallback sits in a default branch: an unknown
            // code is reported and labelled Workout.
            default:
                Log2.reportAssertion(workoutType);
                return "Workout";
        }
    }

    /**
     * Uses the table's category flags rather than a switch, so it can return only one of three
     * labels and never reports an unknown code.
     */
    @NonNull
    public static String getTcxActivityType(int workoutType) {
        // Run-or-walk is tested before bike. Walking codes therefore also get Running, and a code
        // flagged as both categories would be labelled Running.
        if (isRunOrWalk(workoutType)) {
            return "Running";
        } else if (isBike(workoutType)) {
            return "Biking";
        } else {
            return "Other";
        }
    }

    /**
     * Returns a label per code. Many groups, including hiking, most walking, water and multisport
     * codes, share Other with the unknown-code fallback.
     */
    @NonNull
    public static String getTwoPeakActivityType(int workoutType) {
        switch (workoutType) {
            case RUNNING:
            case RUNNING_TRACK:
            case RUNNING_TREADMILL:
                return "Running";

            case RUNNING_TRAIL:
                return "Trail Running";

            case HIKING:
                return "Other";

            case WALKING_NORDIC:
                return "Nordic Walking";

            case WALKING:
            case WALKING_SPEED:
            case WALKING_TREADMILL:
                return "Other";

            case FE:
            case FE_GENERAL:
            case FE_BIKE:
            case FE_CLIMBER:
            case FE_ELLIPTICAL:
            case FE_ROWER:
            case FE_TREADMILL:
            case STAIR_CLIMBER:
            case FE_STEPPER:
            case FE_STEP_MILL:
            case FE_TREAD_CLIMBER:
            case FE_TOTAL_BODY:
            case YOGA:
                return "Other";

            case SWIMMING_OPEN_WATER:
            case SWIMMING_LAP:
                return "Swimming";

            // The indoor cycling class is the only code labelled Spinning; the other indoor bike
            // codes are Cycling.
            case BIKING_INDOOR_CYCLING_CLASS:
                return "Spinning";

            case BIKING_CYCLECROSS:
            case BIKING_INDOOR_TRAINER:
            case BIKING_INDOOR:
            case E_BIKING:
            case BIKING:
            case BIKING_RECUMBENT:
            case BIKING_ROAD:
            case BIKING_TRACK:
            case BIKING_MOTOCYCLING:
                return "Cycling";

            case BIKING_MOUNTAIN:
                return "Mountain Biking";

            // MOUNTAINEERING gets its own label here, separate from HIKING, which maps to Other.
            case MOUNTAINEERING:
                return "Orienteering";

            case SNOWBOARDING:
                return "Other";

            // All three skiing codes, downhill included, share one label here.
            case SKIING:
            case SKIING_DOWNHILL:
            case SKIINGCROSS_COUNTRY:
                return "XC Skiing";

            case SKATING:
            case SKATING_INLINE:
                return "Skating";

            case SKATING_ICE:
                return "Ice Skating";

            case LONG_BOARDING:
                return "Other";

            case SAILING:
            case WINDSURFING:
            case KITEBOARDING:
            case CANOEING:
            case KAYAKING:
                return "Other";

            case ROWING:
                return "Other";

            case STAND_UP_PADDLE_BOARD:
                return "Sup";

            case CARDIO_CLASS:
                return "Gym";

            case WORKOUT:
            case GOLFING:
            case WHEELCHAIR:
            case OTHER:
            case TICKR_OFFLINE:
                return "Other";

            case MULTISPORT:
            case TRANSITION:
                return "Other";
        }
        // Reached only by codes that no case names, after which Other is returned.
        Log2.reportAssertion(workoutType);
        return "Other";
    }

    /**
     * The public category checks are thin wrappers over the private table helpers. Unlike the FIT
     * getters, none of them calls checkLoadCrux before the lookup.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isBike(int workoutType) {
        return is_bike(workoutType);
    }

    public static boolean isGym(int workoutType) {
        return is_gym(workoutType);
    }

    public static boolean isOther(int workoutType) {
        return is_other(workoutType);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isOutdoor(int workoutType) {
        return is_outdoor(workoutType);
    }

    @AnyThread
    public static boolean isRun(int workoutType) {
        return is_run(workoutType);
    }

    @AnyThread
    public static boolean isRunOrWalk(int workoutType) {
        return is_run_or_walk(workoutType);
    }

    public static boolean isSkate(int workoutType) {
        return is_skate(workoutType);
    }

    public static boolean isSnowSports(int workoutType) {
        return is_snow_sports(workoutType);
    }

    public static boolean isSwim(int workoutType) {
        return is_swim(workoutType);
    }

    public static boolean isValid(int workoutType) {
        return is_valid(workoutType);
    }

    public static boolean isWalk(int workoutType) {
        return is_walk(workoutType);
    }

    public static boolean isWaterSports(int workoutType) {
        return is_water_sports(workoutType);
    }

    /**
     * Compares the code directly instead of asking the table, so the answer does not depend on
     * CruxWorkoutTypeTable.
     */
    public static boolean isMultiSport(int workoutType) {
        return workoutType == MULTISPORT;
    }

    /**
     * Returns the constant's own name. The names are written out in the switch rather than read by
     * reflection, so renaming a constant does not change this output unless its case is edited
     * too.
     */
    @NonNull
    public static String toString(int type) {
        switch (type) {
            case WALKING:
                return "WALKING";
            case WALKING_SPEED:
                return "WALKING_SPEED";
            case WALKING_TREADMILL:
                return "WALKING_TREADMILL";
            case WALKING_NORDIC:
                return "WALKING_NORDIC";
            case HIKING:
                return "HIKING";
            case MOUNTAINEERING:
                return "MOUNTAINEERING";
            case RUNNING_TRAIL:
                return "RUNNING_TRAIL";
            case RUNNING_TRACK:
                return "RUNNING_TRACK";
            case RUNNING_TREADMILL:
                return "RUNNING_TREADMILL";
            case RUNNING:
                return "RUNNING";

            case BIKING:
                return "BIKING";

            case BIKING_CYCLECROSS:
                return "BIKING_CYCLECROSS";

            case BIKING_RECUMBENT:
                return "BIKING_RECUMBENT";

            case BIKING_ROAD:
                return "BIKING_ROAD";

            case BIKING_INDOOR_TRAINER:
                return "BIKING_INDOOR_TRAINER";

            case BIKING_INDOOR_CYCLING_CLASS:
                return "BIKING_INDOOR_CYCLING_CLASS";

            case BIKING_INDOOR:
                return "BIKING_INDOOR";

            case BIKING_TRACK:
                return "BIKING_TRACK";

            case BIKING_MOUNTAIN:
                return "BIKING_MOUNTAIN";

            case BIKING_MOTOCYCLING:
                return "BIKING_MOTOCYCLING";

            case E_BIKING:
                return "E_BIKING";

            case FE:
                return "FE";
            case FE_ELLIPTICAL:
                return "FE_ELLIPTICAL";
            case FE_ROWER:
                return "FE_ROWER";
            case FE_TREADMILL:
                return "FE_TREADMILL";
            case FE_BIKE:
                return "FE_BIKE";
            case FE_CLIMBER:
                return "FE_CLIMBER";
            case FE_GENERAL:
                return "FE_GENERAL";

            case FE_STEPPER:
                return "FE_STEPPER";
            case FE_STEP_MILL:
                return "FE_STEP_MILL";
            case FE_TREAD_CLIMBER:
                return "FE_TREAD_CLIMBER";
            case FE_TOTAL_BODY:
                return "FE_TOTAL_BODY";

            case TICKR_OFFLINE:
                return "TICKR_OFFLINE";

            case CARDIO_CLASS:
                return "CARDIO_CLASS";

            case STAIR_CLIMBER:
                return "STAIR_CLIMBER";

            case WHEELCHAIR:
                return "WHEELCHAIR";

            case GOLFING:
                return "GOLFING";

            case OTHER:
                return "OTHER";

            case MULTISPORT:
                return "MULTISPORT";

            case TRANSITION:
                return "TRANSITION";

            case SWIMMING_LAP:
                return "SWIMMING_LAP";

            case SWIMMING_OPEN_WATER:
                return "SWIMMING_OPEN_WATER";

            case SNOWBOARDING:
                return "SNOWBOARDING";

            case SKIING:
                return "SKIING";

            case SKIING_DOWNHILL:
                return "SKIING_DOWNHILL";

            case SKIINGCROSS_COUNTRY:
                return "SKIINGCROSS_COUNTRY";

            case CANOEING:
                return "CANOEING";

            case KAYAKING:
                return "KAYAKING";

            case ROWING:
                return "ROWING";

            case SKATING:
                return "SKATING";

            case SKATING_INLINE:
                return "SKATING_INLINE";

            case SKATING_ICE:
                return "SKATING_ICE";

            case LONG_BOARDING:
                return "LONG_BOARDING";

            case SAILING:
                return "SAILING";

            case WINDSURFING:
                return "WINDSURFING";

            case KITEBOARDING:
                return "KITEBOARDING";

            case STAND_UP_PADDLE_BOARD:
                return "STAND_UP_PADDLE_BOARD";

            case WORKOUT:
                return "WORKOUT";

            case YOGA:
                return "YOGA";
        }

        // An unknown code is reported and rendered with its number; for example, 24 gives
        // UNKNOWN_24.
        Log2.reportAssertion(type);
        return "UNKNOWN_" + type;
    }

}
