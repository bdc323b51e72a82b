/*
 * Maps integer value type codes to names. Only TRACK_CFG (0) is defined, and the IntDef lets lint
 * check annotated ints.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitWahooCustomNumMesgValueType {

    public static final int TRACK_CFG = 0;

    @NonNull
    public static String toString(int mesgValueType) {
        switch (mesgValueType) {
            case TRACK_CFG: return "TRACK_CFG";
            // Unlisted codes keep their number in the name, so 7 gives UNKNOWN_7.
            default: return "UNKNOWN_" + mesgValueType;
        }
    }

    @IntDef({
            TRACK_CFG
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitWahooCustomNumMesgValueTypeEnum {}
}
