/*
 * Converts between pool-length type codes and lengths in metres, and says whether a type is
 * metric. Standard types map to fixed lengths, with yard types converted at 0.9144 m per yard.
 * Custom types have no length here and give 0. fromPoolLengthM turns metres into whole
 * centimetres, picks the first standard type within 1 cm, and otherwise returns CUSTOM_M, so a
 * custom yard length also comes back as CUSTOM_M. Each public method returns a fixed fallback when
 * checkLoadCrux fails.
 */
package com.ralrevio.crux.data_types;

import androidx.annotation.IntDef;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxPoolLengthType {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({_25M, _50M, _33_1_3M, _25YD, _33_1_3YD, CUSTOM_M, CUSTOM_YD, _50YD})
    public @interface CruxPoolLengthTypeEnum {}

    public static final int _25M = 0x0;
    public static final int _50M = 0x1;
    public static final int _33_1_3M = 0x2;
    public static final int _25YD = 0x3;
    public static final int _33_1_3YD = 0x4;
    public static final int CUSTOM_M = 0x5;
    public static final int CUSTOM_YD = 0x6;
    public static final int _50YD = 0x7;

    private static float get_pool_length_m(int cruxPoolLengthType) {
        switch (cruxPoolLengthType) {
            case _25M:
                return 25f;
            case _50M:
                return 50f;
            case _33_1_3M:
                // 100/3 gives about 33.33 m. The yard version below scales the same value by
                // 0.9144 to about 30.48 m.
                return 100f / 3;
            case _25YD:
                return 25 * 0.9144f;
            case _33_1_3YD:
                return 100f / 3 * 0.9144f;
            case _50YD:
                return 50 * 0.9144f;
            default:
                // Custom lengths are not known from the type alone.
                return 0f;
        }
    }

    private static boolean is_metric(int cruxPoolLengthType) {
        // The yard types, CUSTOM_YD and any unknown code all count as non-metric.
        return cruxPoolLengthType == _25M || cruxPoolLengthType == _50M || cruxPoolLengthType == _33_1_3M
                || cruxPoolLengthType == CUSTOM_M;
    }

    private static int get_pool_length_type_from_pool_length_cm(int poolLengthCm) {
        // A standard pool within a centimetre; any other length is a custom metric one.
        for (int type : new int[]{_25M, _50M, _33_1_3M, _25YD, _33_1_3YD, _50YD}) {
            // For example, 22.86 m becomes 2286 cm, and 25 * 0.9144 * 100 is 2286, so _25YD
            // matches. 30 m is within 1 cm of no type and gives CUSTOM_M.
            if (Math.abs(get_pool_length_m(type) * 100 - poolLengthCm) <= 1) return type;
        }
        return CUSTOM_M;
    }

    public static int fromPoolLengthM(float poolLengthM) {
        if (!CruxObject.checkLoadCrux()) {
            // When the load check fails, the fallbacks are 25M here, and 25 m and metric in the
            // methods below.
            return _25M;
        }

        // The cast truncates toward zero, so 24.999 m becomes 2499 cm, which is still within 1 cm
        // of 25M.
        int poolLengthCm = (int) (poolLengthM * 100);
        return get_pool_length_type_from_pool_length_cm(poolLengthCm);
    }

    public static float getPoolLengthM(int poolLengthType) {
        if (!CruxObject.checkLoadCrux()) {
            return 25;
        }

        return get_pool_length_m(poolLengthType);
    }

    public static boolean isMetric(int poolLengthType) {
        if (!CruxObject.checkLoadCrux()) {
            return true;
        }

        return is_metric(poolLengthType);
    }

}
