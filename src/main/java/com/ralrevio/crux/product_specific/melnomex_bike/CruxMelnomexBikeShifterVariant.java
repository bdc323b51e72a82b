/*
 * Integer codes for which side a shifter is on, or whether it is disconnected or unknown, with a
 * helper that turns a code into its name for logs.
 */
package com.ralrevio.crux.product_specific.melnomex_bike;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxMelnomexBikeShifterVariant {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int DISCONNECTED = 0xff;
    public static final int UNKNOWN = 0xffff;


    @IntDef({
            LEFT,
            RIGHT,
            DISCONNECTED,
            UNKNOWN
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxMelnomexBikeShifterVariantEnum {
    }


    @NonNull
    public static String toString(int shifterVariant) {
        switch (shifterVariant) {
            case LEFT:
                return "LEFT";
            case RIGHT:
                return "RIGHT";
            case DISCONNECTED:
                return "DISCONNECTED";
            case UNKNOWN:
                return "UNKNOWN";
        }
        // Only codes outside the four constants reach this point. For example, 2 reports an
        // assertion and still returns the name UNKNOWN_2 instead of throwing.
        Log2.reportAssertion(shifterVariant);
        return "UNKNOWN_" + shifterVariant;
    }
}
