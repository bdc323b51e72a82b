/*
 * Lists FIT file type codes as int constants, with an IntDef annotation so lint flags an int that
 * is not one of them. Only constants are held here; there is no lookup or conversion logic.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxFitFileType {

    @IntDef({
            DEVICE                  ,
            SETTINGS                ,
            SPORT                   ,
            ACTIVITY                ,
            WORKOUT                 ,
            COURSE                  ,
            SCHEDULES               ,
            WEIGHT                  ,
            TOTALS                  ,
            GOALS                   ,
            BLOOD_PRESSURE          ,
            MONITORING_A            ,
            ACTIVITY_SUMMARY        ,
            MONITORING_DAILY        ,
            MONITORING_B            ,
            SEGMENT                 ,
            SEGMENT_LIST            ,
            EXD_CONFIGURATION       ,
            MFG_RANGE_MIN           ,
            MFG_RANGE_MAX           ,
            INVALID                 ,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitFileTypeEnum {
    }

    /**
     * Codes are not contiguous: 8, 12, 13 and others between the listed values have no constant,
     * so don't index arrays by them or assume value + 1 is valid.
     */
    public static final int DEVICE = 1;
    public static final int SETTINGS = 2;
    public static final int SPORT = 3;
    public static final int ACTIVITY = 4;
    public static final int WORKOUT = 5;
    public static final int COURSE = 6;
    public static final int SCHEDULES = 7;
    public static final int WEIGHT = 9;
    public static final int TOTALS = 10;
    public static final int GOALS = 11;
    public static final int BLOOD_PRESSURE = 14;
    public static final int MONITORING_A = 15;
    public static final int ACTIVITY_SUMMARY = 20;
    public static final int MONITORING_DAILY = 28;
    public static final int MONITORING_B = 32;
    public static final int SEGMENT = 34;
    public static final int SEGMENT_LIST = 35;
    public static final int EXD_CONFIGURATION = 40;
    /**
     * Only the two ends of the range are listed in the IntDef, so a code inside it such as 0xF9 is
     * not one of the annotated values; test it with MFG_RANGE_MIN <= code && code <=
     * MFG_RANGE_MAX.
     */
    public static final int MFG_RANGE_MIN = 0xF7; // 0xF7 - 0xFE reserved for manufacturer specific file types
    public static final int MFG_RANGE_MAX = 0xFE; // 0xF7 - 0xFE reserved for manufacturer specific file types
    public static final int INVALID = 255;

}
