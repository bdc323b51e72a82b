/*
 * Defines integer codes for multisport configuration types. getWorkoutTypes looks up the ordered
 * list of workout type codes for a code, and toString gives a fixed name for logging.
 * getWorkoutTypes calls toString only when a code has no list, so its assertion message shows a
 * readable name. The IntDef annotation lets lint flag ints outside the listed codes, but nothing
 * checks them at run time.
 */
package com.ralrevio.crux.track;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class CruxPmsCfgType {

    @NonNull
    private static final String TAG = "CruxPmsCfgType";

    public final static int TRIATHLON = 0;
    public final static int DUATHLON = 1;
    public final static int AQUATHLON = 2;
    public final static int AQUABIKE = 3;
    public final static int BIKE_RUN = 4;
    public final static int OFF_ROAD_TRIATHLON = 5;
    public final static int CUSTOM = 255;

    public static @NonNull  List<Integer> getWorkoutTypes( @CruxPmsCfgTypeEnum int pmsCfgType) {
        Log2.verbose(TAG, "Retrieving associated workout types for pmsCfgType " + pmsCfgType);
        // Each call builds a new list. Entries keep the order they are added in, and a code may
        // repeat: DUATHLON yields [1, 0, 1].
        List<Integer> workoutTypes = new ArrayList<>();
        switch (pmsCfgType) {
            case TRIATHLON:
                workoutTypes.add(26);
                workoutTypes.add(0);
                workoutTypes.add(1);
                break;
            case DUATHLON:
                workoutTypes.add(1);
                workoutTypes.add(0);
                workoutTypes.add(1);
                break;
            case AQUATHLON:
                workoutTypes.add(1);
                workoutTypes.add(26);
                workoutTypes.add(1);
                break;
            case AQUABIKE:
                workoutTypes.add(26);
                workoutTypes.add(0);
                break;
            case BIKE_RUN:
                workoutTypes.add(0);
                workoutTypes.add(1);
                break;
            case OFF_ROAD_TRIATHLON:
                workoutTypes.add(26);
                workoutTypes.add(13);
                workoutTypes.add(4);
                break;
            default:
                // CUSTOM and any unlisted code land here and add nothing, so the caller gets an
                // empty list after the assertion. For example, 255 logs "Unexpected pmsCfgType
                // CUSTOM" and returns [].
                Log2.reportAssertion("Unexpected pmsCfgType " + toString(pmsCfgType));
        }
        return workoutTypes;
    }

    public static @NonNull String toString(@CruxPmsCfgTypeEnum int pmsCfgType) {
    	switch (pmsCfgType) {
            case TRIATHLON:         return "TRIATHLON";
            case DUATHLON:          return "DUATHLON";
            case AQUATHLON:         return "AQUATHLON";
            case AQUABIKE:          return "AQUABIKE";
            case BIKE_RUN:          return "BIKE_RUN";
            case OFF_ROAD_TRIATHLON:return "OFF_ROAD_TRIATHLON";
            case CUSTOM:            return "CUSTOM";
            default:
                // An unlisted code still yields a string after the assertion is reported: 7
                // becomes "UNKNOWN_7".
                Log2.reportAssertion();
                return "UNKNOWN_" + pmsCfgType;
        }
    }

    @IntDef({TRIATHLON, DUATHLON, AQUATHLON, AQUABIKE, BIKE_RUN, OFF_ROAD_TRIATHLON, CUSTOM})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxPmsCfgTypeEnum {}
}
