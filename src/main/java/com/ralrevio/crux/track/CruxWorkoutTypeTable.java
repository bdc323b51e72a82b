/*
 * Holds a fixed list of workout types, each paired with numeric FIT sport and sub sport values and
 * a bit mask of groups. get and is look a type up in a map built once from the list, where the
 * first entry for a type wins. fromFit instead scans the list in order, so entry order decides
 * which type a FIT pair maps back to. Several types share one pair, so passing a type's pair to
 * fromFit can land on another type: BIKING_INDOOR_TRAINER's pair gives BIKING_INDOOR.
 */
package com.ralrevio.crux.track;

import androidx.annotation.Nullable;

import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;

import java.util.HashMap;
import java.util.Map;

/**
 * The core's table of workout types: each type's FIT sport and sub sport, and the groups it
 * belongs to. CruxWorkoutType's classification and FIT conversions read it.
 */
final class CruxWorkoutTypeTable {

    /**
     * Group bits, one power of two each, so a type can sit in several groups at once: FE_BIKE has
     * GYM | BIKE, and SWIMMING_OPEN_WATER has SWIM | WATER | OUTDOOR. OTHER here is a group flag,
     * distinct from the CruxWorkoutType.OTHER type that fromFit falls back to.
     */
    static final int BIKE = 1;
    static final int RUN = 1 << 1;
    static final int WALK = 1 << 2;
    static final int SWIM = 1 << 3;
    static final int GYM = 1 << 4;
    static final int SKATE = 1 << 5;
    static final int SNOW = 1 << 6;
    static final int WATER = 1 << 7;
    static final int OTHER = 1 << 8;
    /**
     * OUTDOOR cuts across the sport groups. Indoor variants such as RUNNING_TREADMILL or
     * BIKING_INDOOR leave it out, so is(type, OUTDOOR) tells indoor from outdoor within one sport.
     */
    static final int OUTDOOR = 1 << 9;

    /**
     * One row of the table. sport and subSport hold the FIT enums' numeric values rather than the
     * enum objects, so fromFit can compare them with the plain ints it is given.
     */
    static final class Entry {
        final int type;
        final int sport;
        final int subSport;
        final int groups;

        /**
         * Takes the FIT enums and unwraps them with getValue(), so ENTRIES can be written with
         * named constants.
         */
        Entry(int type, Sport sport, SubSport subSport, int groups) {
            this.type = type;
            this.sport = sport.getValue();
            this.subSport = subSport.getValue();
            this.groups = groups;
        }
    }

    /** In lookup order: the first entry of a sport and sub sport is the one fromFit gives. */
    private static final Entry[] ENTRIES = {
            new Entry(CruxWorkoutType.BIKING, Sport.CYCLING, SubSport.GENERIC, BIKE | OUTDOOR),
            new Entry(CruxWorkoutType.BIKING_ROAD, Sport.CYCLING, SubSport.ROAD, BIKE | OUTDOOR),
            new Entry(CruxWorkoutType.BIKING_MOUNTAIN, Sport.CYCLING, SubSport.MOUNTAIN, BIKE | OUTDOOR),
            new Entry(CruxWorkoutType.BIKING_CYCLECROSS, Sport.CYCLING, SubSport.CYCLOCROSS, BIKE | OUTDOOR),
            new Entry(CruxWorkoutType.BIKING_RECUMBENT, Sport.CYCLING, SubSport.RECUMBENT, BIKE | OUTDOOR),
            new Entry(CruxWorkoutType.BIKING_TRACK, Sport.CYCLING, SubSport.TRACK_CYCLING, BIKE | OUTDOOR),
            new Entry(CruxWorkoutType.BIKING_INDOOR, Sport.CYCLING, SubSport.INDOOR_CYCLING, BIKE),
            new Entry(CruxWorkoutType.BIKING_INDOOR_TRAINER, Sport.CYCLING, SubSport.INDOOR_CYCLING, BIKE),
            new Entry(CruxWorkoutType.BIKING_INDOOR_CYCLING_CLASS, Sport.CYCLING, SubSport.SPIN, BIKE),
            new Entry(CruxWorkoutType.E_BIKING, Sport.E_BIKING, SubSport.GENERIC, BIKE | OUTDOOR),
            new Entry(CruxWorkoutType.BIKING_MOTOCYCLING, Sport.MOTORCYCLING, SubSport.GENERIC, OTHER | OUTDOOR),

            new Entry(CruxWorkoutType.RUNNING, Sport.RUNNING, SubSport.GENERIC, RUN | OUTDOOR),
            new Entry(CruxWorkoutType.RUNNING_TRACK, Sport.RUNNING, SubSport.TRACK, RUN | OUTDOOR),
            new Entry(CruxWorkoutType.RUNNING_TRAIL, Sport.RUNNING, SubSport.TRAIL, RUN | OUTDOOR),
            new Entry(CruxWorkoutType.RUNNING_TREADMILL, Sport.RUNNING, SubSport.TREADMILL, RUN),

            new Entry(CruxWorkoutType.WALKING, Sport.WALKING, SubSport.GENERIC, WALK | OUTDOOR),
            new Entry(CruxWorkoutType.WALKING_SPEED, Sport.WALKING, SubSport.SPEED_WALKING, WALK | OUTDOOR),
            new Entry(CruxWorkoutType.WALKING_NORDIC, Sport.WALKING, SubSport.CASUAL_WALKING, WALK | OUTDOOR),
            new Entry(CruxWorkoutType.WALKING_TREADMILL, Sport.WALKING, SubSport.INDOOR_WALKING, WALK),
            new Entry(CruxWorkoutType.HIKING, Sport.HIKING, SubSport.GENERIC, WALK | OUTDOOR),
            new Entry(CruxWorkoutType.MOUNTAINEERING, Sport.MOUNTAINEERING, SubSport.GENERIC, OTHER | OUTDOOR),

            new Entry(CruxWorkoutType.SWIMMING_LAP, Sport.SWIMMING, SubSport.LAP_SWIMMING, SWIM),
            new Entry(CruxWorkoutType.SWIMMING_OPEN_WATER, Sport.SWIMMING, SubSport.OPEN_WATER, SWIM | WATER | OUTDOOR),

            new Entry(CruxWorkoutType.FE, Sport.FITNESS_EQUIPMENT, SubSport.GENERIC, GYM),
            new Entry(CruxWorkoutType.FE_GENERAL, Sport.FITNESS_EQUIPMENT, SubSport.GENERIC, GYM),
            new Entry(CruxWorkoutType.FE_TREADMILL, Sport.FITNESS_EQUIPMENT, SubSport.TREADMILL, GYM),
            new Entry(CruxWorkoutType.FE_ELLIPTICAL, Sport.FITNESS_EQUIPMENT, SubSport.ELLIPTICAL, GYM),
            new Entry(CruxWorkoutType.FE_BIKE, Sport.FITNESS_EQUIPMENT, SubSport.INDOOR_CYCLING, GYM | BIKE),
            new Entry(CruxWorkoutType.FE_ROWER, Sport.FITNESS_EQUIPMENT, SubSport.INDOOR_ROWING, GYM),
            new Entry(CruxWorkoutType.FE_CLIMBER, Sport.FITNESS_EQUIPMENT, SubSport.STAIR_CLIMBING, GYM),
            new Entry(CruxWorkoutType.FE_STEPPER, Sport.FITNESS_EQUIPMENT, SubSport.GENERIC, GYM),
            new Entry(CruxWorkoutType.FE_STEP_MILL, Sport.FITNESS_EQUIPMENT, SubSport.GENERIC, GYM),
            new Entry(CruxWorkoutType.FE_TREAD_CLIMBER, Sport.FITNESS_EQUIPMENT, SubSport.GENERIC, GYM),
            new Entry(CruxWorkoutType.FE_TOTAL_BODY, Sport.FITNESS_EQUIPMENT, SubSport.GENERIC, GYM),
            new Entry(CruxWorkoutType.WORKOUT, Sport.TRAINING, SubSport.GENERIC, GYM),
            new Entry(CruxWorkoutType.CARDIO_CLASS, Sport.TRAINING, SubSport.CARDIO_TRAINING, GYM),
            new Entry(CruxWorkoutType.STAIR_CLIMBER, Sport.TRAINING, SubSport.STAIR_CLIMBING, GYM),
            new Entry(CruxWorkoutType.YOGA, Sport.TRAINING, SubSport.YOGA, GYM),

            new Entry(CruxWorkoutType.SNOWBOARDING, Sport.SNOWBOARDING, SubSport.GENERIC, SNOW | OUTDOOR),
            new Entry(CruxWorkoutType.SKIING, Sport.ALPINE_SKIING, SubSport.GENERIC, SNOW | OUTDOOR),
            new Entry(CruxWorkoutType.SKIING_DOWNHILL, Sport.ALPINE_SKIING, SubSport.DOWNHILL, SNOW | OUTDOOR),
            new Entry(CruxWorkoutType.SKIINGCROSS_COUNTRY, Sport.CROSS_COUNTRY_SKIING, SubSport.GENERIC, SNOW | OUTDOOR),

            new Entry(CruxWorkoutType.SKATING_INLINE, Sport.INLINE_SKATING, SubSport.GENERIC, SKATE | OUTDOOR),
            new Entry(CruxWorkoutType.SKATING, Sport.INLINE_SKATING, SubSport.GENERIC, SKATE | OUTDOOR),
            new Entry(CruxWorkoutType.SKATING_ICE, Sport.ICE_SKATING, SubSport.GENERIC, SKATE),
            new Entry(CruxWorkoutType.LONG_BOARDING, Sport.GENERIC, SubSport.STREET, SKATE | OUTDOOR),

            new Entry(CruxWorkoutType.SAILING, Sport.SAILING, SubSport.GENERIC, WATER | OUTDOOR),
            new Entry(CruxWorkoutType.WINDSURFING, Sport.WINDSURFING, SubSport.GENERIC, WATER | OUTDOOR),
            new Entry(CruxWorkoutType.KITEBOARDING, Sport.KITESURFING, SubSport.GENERIC, WATER | OUTDOOR),
            new Entry(CruxWorkoutType.STAND_UP_PADDLE_BOARD, Sport.STAND_UP_PADDLEBOARDING, SubSport.GENERIC, WATER | OUTDOOR),
            new Entry(CruxWorkoutType.CANOEING, Sport.PADDLING, SubSport.GENERIC, WATER | OUTDOOR),
            new Entry(CruxWorkoutType.KAYAKING, Sport.KAYAKING, SubSport.GENERIC, WATER | OUTDOOR),
            new Entry(CruxWorkoutType.ROWING, Sport.ROWING, SubSport.GENERIC, WATER | OUTDOOR),

            new Entry(CruxWorkoutType.GOLFING, Sport.GOLF, SubSport.GENERIC, OTHER | OUTDOOR),
            new Entry(CruxWorkoutType.WHEELCHAIR, Sport.WHEELCHAIR_PUSH_WALK, SubSport.GENERIC, OTHER | OUTDOOR),
            new Entry(CruxWorkoutType.MULTISPORT, Sport.MULTISPORT, SubSport.GENERIC, OTHER | OUTDOOR),
            new Entry(CruxWorkoutType.TRANSITION, Sport.TRANSITION, SubSport.GENERIC, OTHER | OUTDOOR),
            new Entry(CruxWorkoutType.OTHER, Sport.GENERIC, SubSport.GENERIC, OTHER),
            new Entry(CruxWorkoutType.TICKR_OFFLINE, Sport.GENERIC, SubSport.GENERIC, OTHER),
    };

    private static final Map<Integer, Entry> BY_TYPE = new HashMap<>();

    static {
        for (Entry e : ENTRIES) {
            // putIfAbsent keeps the first entry when a type appears more than once, which matches
            // the first-wins scan order of fromFit.
            BY_TYPE.putIfAbsent(e.type, e);
        }
    }

    private CruxWorkoutTypeTable() {}

    /**
     * Null when the type has no entry in the table.
     */
    @Nullable
    static Entry get(int type) {
        return BY_TYPE.get(type);
    }

    /**
     * True when the type's groups share at least one bit with group, so a mask like BIKE | RUN
     * asks for either. An unknown type, or a group of 0, gives false.
     */
    static boolean is(int type, int group) {
        Entry e = BY_TYPE.get(type);
        return (e != null) && ((e.groups & group) != 0);
    }

    /**
     * The first type of the sport and sub sport; else the first of the sport; else OTHER.
     */
    static int fromFit(int sport, int subSport) {
        // Remembers the first entry whose sport matches, as the fallback when no entry matches the
        // sub sport as well.
        Entry firstOfSport = null;
        for (Entry e : ENTRIES) {
            if (e.sport == sport) {
                // An exact match returns at once, so among entries sharing a pair the earliest
                // wins. CYCLING with INDOOR_CYCLING gives BIKING_INDOOR, and FITNESS_EQUIPMENT
                // with GENERIC gives FE.
                if (e.subSport == subSport) {
                    return e.type;
                }
                if (firstOfSport == null) {
                    firstOfSport = e;
                }
            }
        }
        // For example, CYCLING with a sub sport no cycling entry has, such as TREADMILL, falls
        // back to BIKING, the first cycling entry. A sport absent from the table gives the OTHER
        // type.
        return (firstOfSport != null) ? firstOfSport.type : CruxWorkoutType.OTHER;
    }
}
