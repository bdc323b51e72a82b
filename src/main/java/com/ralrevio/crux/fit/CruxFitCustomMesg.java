package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;

import com.garmin.fit.Field;
import com.garmin.fit.Fit;
import com.garmin.fit.Mesg;
import com.garmin.fit.Profile;

/**
 * The app's own FIT messages, which the FIT profile does not name: the message numbers and the
 * field numbers that the core reads and writes. The device writes the same layout.
 */
public final class CruxFitCustomMesg extends Mesg {

    /** The vendor's id message (65281): the app token, workout number and workout type of a workout file. */
    public static final int VENDOR_ID_DEVICE_ID = 0;
    public static final int VENDOR_ID_WORKOUT_ID = 1;
    public static final int VENDOR_ID_STD_WORKOUT_TYPE = 2;

    /** Segment leaderboard entry (65282). */
    public static final int LEADERBOARD_NAME = 0;
    public static final int LEADERBOARD_GROUP_PRIMARY_KEY = 2;
    public static final int LEADERBOARD_ACTIVITY_ID = 3;
    public static final int LEADERBOARD_SEGMENT_TIME = 4;
    public static final int LEADERBOARD_ACTIVITY_ID_STRING = 5;
    public static final int LEADERBOARD_SEGMENT_UUID = 6;

    /** Custom number (65284), time stamped. */
    public static final int CUSTOM_NUM_TYPE = 0;
    public static final int CUSTOM_NUM_SUB_TYPE = 1;
    public static final int CUSTOM_NUM_VALUE = 2;

    /** Pedal monitor (65286), time stamped; tangent and normal hold one value a side. */
    public static final int PEDAL_SIDE = 0;
    public static final int PEDAL_TORQUE = 1;
    public static final int PEDAL_EFFICIENCY = 2;
    public static final int PEDAL_CADENCE = 3;
    public static final int PEDAL_TANGENT = 4;
    public static final int PEDAL_NORMAL = 5;

    public CruxFitCustomMesg(@NonNull String name, int num) {
        super(name, num);
    }

    /** Adds a field of the given FIT base type (Fit.BASE_TYPE_...) holding the values. */
    @NonNull
    public CruxFitCustomMesg add(@NonNull String name, int fieldNum, int baseType, @NonNull Object... values) {
        CustomField field = new CustomField(name, fieldNum, baseType);
        for (int i = 0; i < values.length; i++) {
            field.setValue(i, values[i]);
        }
        addField(field);
        return this;
    }

    @NonNull
    public static CruxFitCustomMesg vendorId(@NonNull String appToken, long workoutNum, int workoutType) {
        return new CruxFitCustomMesg("vendor_id", CruxFitFileData.MESG_VENDOR_ID)
                .add("device_id", VENDOR_ID_DEVICE_ID, Fit.BASE_TYPE_STRING, appToken)
                .add("workout_id", VENDOR_ID_WORKOUT_ID, Fit.BASE_TYPE_UINT32, workoutNum)
                .add("std_workout_type", VENDOR_ID_STD_WORKOUT_TYPE, Fit.BASE_TYPE_UINT16, workoutType);
    }

    private static final class CustomField extends Field {
        CustomField(@NonNull String name, int num, int baseType) {
            super(name, num, baseType, 1.0, 0.0, "", false, Profile.Type.UINT32);
        }
    }
}
