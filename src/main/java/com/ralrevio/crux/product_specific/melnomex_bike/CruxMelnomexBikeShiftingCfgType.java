/*
 * Integer codes for shifting system types, a check of how many front cogs each type allows, and a
 * name lookup for logs. supportsFrontCogCount calls toString to name a type it does not support.
 */
package com.ralrevio.crux.product_specific.melnomex_bike;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxMelnomexBikeShiftingCfgType {

    public static final int SHIMANO = 0;
    public static final int SHIMANO_DI2_SYNCHRO = 1;
    public static final int SRAM_ETAP = 2;
    public static final int SRAM_MECHANICAL = 3;
    public static final int CAMPAGNOLO = 4;
    public static final int UNKNOWN = 0xff;

    @NonNull
    private static final String TAG = "CruxMelnomexBikeShiftingCfgType";

    @IntDef({
            SHIMANO,
            SHIMANO_DI2_SYNCHRO,
            SRAM_ETAP,
            SRAM_MECHANICAL,
            CAMPAGNOLO,
            UNKNOWN
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxMelnomexBikeShiftingCfgTypeEnum {}

    /**
     * Ranges are inclusive. Shimano and Campagnolo accept 0 to 3 front cogs, SRAM mechanical and
     * eTap accept 0 to 2, and Di2 synchro accepts exactly 2, so 1 or 3 is rejected for it.
     */
    public static boolean supportsFrontCogCount(@CruxMelnomexBikeShiftingCfgTypeEnum int shiftingCfgType, int frontCogs) {
        switch (shiftingCfgType) {

            case SHIMANO:
            case CAMPAGNOLO:
                return frontCogs >= 0 && frontCogs <= 3;
            case SHIMANO_DI2_SYNCHRO:
                return frontCogs == 2;
            case SRAM_MECHANICAL:
            case SRAM_ETAP:
                return frontCogs >= 0 && frontCogs <= 2;
            // UNKNOWN and any other code end here with a logged error and false. toString adds an
            // assertion report only for codes outside the constants, not for UNKNOWN.
            default:
                Log2.error(TAG, "unsupported shifting cfg type " + toString(shiftingCfgType) + "for cogCount: " + frontCogs);
                return false;
        }
    }

    @NonNull
    public static String toString(@CruxMelnomexBikeShiftingCfgTypeEnum int shiftingCfgType) {
        switch (shiftingCfgType) {

            case SHIMANO:
                return "SHIMANO";
            case SHIMANO_DI2_SYNCHRO:
                return "SHIMANO_DI2_SYNCHRO";
            case SRAM_ETAP:
                return "SRAM_ETAP";
            case SRAM_MECHANICAL:
                return "SRAM_MECHANICAL";
            case CAMPAGNOLO:
                return "CAMPAGNOLO";
            case UNKNOWN:
                return "UNKNOWN";
        }

        // Reached only for a code that is none of the six constants. The name still comes back as
        // UNKNOWN_ plus the number, for example UNKNOWN_7.
        Log2.reportAssertion(shiftingCfgType);
        return "UNKNOWN_" + shiftingCfgType;
    }
}
