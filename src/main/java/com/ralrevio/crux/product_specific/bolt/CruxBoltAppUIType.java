/*
 * Maps a device app-type code to one of two UI layouts and names those layouts for logs; only code
 * 3 selects V2, and every other code, unknown ones included, falls back to V1.
 */
package com.ralrevio.crux.product_specific.bolt;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltAppUIType {

    public static final int V1 = 0;
    public static final int V2 = 1;

    public static int fromCruxBoltAppType(int cruxBoltType) {
        switch (cruxBoltType) {
            case 3:
                return V2;
            default:
                return V1;
        }
    }

    public static String toString(int cruxBoltAppUIType) {
        switch (cruxBoltAppUIType) {
            case V1:
                return "V1";
            case V2:
                return "V2";
            default:
                return "Unknown";
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {V1, V2})
    public @interface CruxBoltAppUITypeEnum {}

}
