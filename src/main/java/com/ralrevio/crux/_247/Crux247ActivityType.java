package com.ralrevio.crux._247;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxWorkoutType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The activities a day summary splits its values by: the workouts by kind, and the time outside
 * any workout.
 */
public class Crux247ActivityType {

    public static final int SWIM = 0;
    public static final int BIKE = 1;
    public static final int RUN = 2;
    public static final int GYM = 3;
    public static final int OTHER = 4;
    public static final int OUT_OF_WORKOUT = 5;

    @IntDef({SWIM, BIKE, RUN, GYM, OTHER, OUT_OF_WORKOUT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Crux247ActivityTypeEnum {}

    @NonNull
    public static final int[] VALUES = {SWIM, BIKE, RUN, GYM, OTHER, OUT_OF_WORKOUT};

    /** The activity a workout of the given CruxWorkoutType counts as. */
    @Crux247ActivityTypeEnum
    public static int fromWorkoutType(int workoutType) {
        if (CruxWorkoutType.isSwim(workoutType)) {
            return SWIM;
        } else if (CruxWorkoutType.isBike(workoutType)) {
            return BIKE;
        } else if (CruxWorkoutType.isRunOrWalk(workoutType)) {
            return RUN;
        } else if (CruxWorkoutType.isGym(workoutType)) {
            return GYM;
        }
        return OTHER;
    }
}
