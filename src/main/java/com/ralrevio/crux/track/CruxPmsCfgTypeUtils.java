/*
 * Maps each multisport configuration code to its localized display string resource, and resolves
 * that resource through a Context.
 */
package com.ralrevio.crux.track;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import app.log.Log2;

import com.ralrevio.boltcompanion.R;

public class CruxPmsCfgTypeUtils {
    public static @NonNull String getString(@NonNull Context context, @CruxPmsCfgType.CruxPmsCfgTypeEnum int pmsCfgType) {
        return context.getString(getStringId(pmsCfgType));
    }

    /**
     * Every listed code, CUSTOM included, returns from inside the switch. Control reaches the
     * lines after it only for unlisted codes.
     */
    public static @StringRes int getStringId(@CruxPmsCfgType.CruxPmsCfgTypeEnum int pmsCfgType) {
        switch (pmsCfgType) {
            case CruxPmsCfgType.TRIATHLON:
                return R.string.workout_type_multisport_triathlon;
            case CruxPmsCfgType.DUATHLON:
                return R.string.workout_type_multisport_duathlon;
            case CruxPmsCfgType.AQUATHLON:
                return R.string.workout_type_multisport_aquathlon;
            case CruxPmsCfgType.AQUABIKE:
                return R.string.workout_type_multisport_aquabike;
            case CruxPmsCfgType.BIKE_RUN:
                return R.string.workout_type_multisport_run_bike_brick;
            case CruxPmsCfgType.OFF_ROAD_TRIATHLON:
                return R.string.workout_type_multisport_off_road_triathlon;
            case CruxPmsCfgType.CUSTOM:
                return R.string.Custom;
        }

        // An unlisted code such as 9 reports an assertion and falls back to the generic multisport
        // label, so callers still get a valid resource id.
        Log2.reportAssertion(pmsCfgType);
        return R.string.workout_type_multisport;
    }
}
