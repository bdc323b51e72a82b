/*
 * Lists the numeric codes for each kind of display page and answers questions about a code. The
 * is* checks compare a code with one fixed value. The edit, disable, delete and field-limit rules
 * are passed on to CruxDisplayRules. The IntDef annotation is kept only in source, so it guides
 * lint, and at run time any int can be passed.
 */
package com.ralrevio.crux.display;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxDisplayPageType {
    @SuppressWarnings("unused")
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(flag = false, value = {BOLTAPP_WORKOUT, BOLTAPP_LAP, BOLTAPP_CLIMB, BOLTAPP_MAP, BOLTAPP_MELNOMEX, BOLTAPP_ZOOM, BOLTAPP_GRAPH, BOLTAPP_SEGMENT, MINI_WORKOUT, MINI_LAP, MINI_CADENCE, MINI_HEARTRATE, MINI_CALORIES, MINI_CUSTOM, BOLTAPP_PLANNED_WORKOUT, RNNR_WORKOUT, RNNR_LAP, RNNR_CADENCE, RNNR_CLIMB, RNNR_HEARTRATE, RNNR_POWER, RNNR_CUSTOM, RNNR_LAP_LIST, RNNR_TRAINER, BOLTAPP_PEDAL_MONITOR, RNNR_ACTIVE_SET, RNNR_RESTING_SET, RNNR_MULTISPORT, BOLTAPP_MULTISPORT, NONE})
    public @interface CruxDisplayPageTypeEnum {
    }

    /**
     * Codes are sparse: 0x07 has no constant, and RNNR_CADENCE (0x11) is numerically below
     * RNNR_LAP (0x12) even though it is declared after it.
     */
    public final static int BOLTAPP_WORKOUT = 0x00;
    public final static int BOLTAPP_LAP = 0x01;
    public final static int BOLTAPP_CLIMB = 0x02;
    public final static int BOLTAPP_MAP = 0x03;
    public final static int BOLTAPP_MELNOMEX = 0x04;
    public final static int BOLTAPP_ZOOM = 0x05;
    public final static int BOLTAPP_GRAPH = 0x06;
    public final static int BOLTAPP_SEGMENT = 0x08;
    public final static int MINI_WORKOUT = 0x09;
    public final static int MINI_LAP = 0x0A;
    public final static int MINI_CADENCE = 0x0B;
    public final static int MINI_HEARTRATE = 0x0C;
    public final static int MINI_CALORIES = 0x0D;
    public final static int MINI_CUSTOM = 0x0E;
    public final static int BOLTAPP_PLANNED_WORKOUT = 0x0F;
    public final static int RNNR_WORKOUT = 0x10;
    public final static int RNNR_LAP = 0x12;
    public final static int RNNR_CADENCE = 0x11;
    public final static int RNNR_CLIMB = 0x13;
    public final static int RNNR_HEARTRATE = 0x14;
    public final static int RNNR_POWER = 0x15;
    public final static int RNNR_CUSTOM = 0x16;
    public final static int RNNR_LAP_LIST = 0x17;
    public final static int RNNR_TRAINER = 0x18;
    public final static int BOLTAPP_PEDAL_MONITOR = 0x19;
    public final static int RNNR_ACTIVE_SET = 0x1A;
    public final static int RNNR_RESTING_SET = 0x1B;
    public final static int RNNR_MULTISPORT = 0x1C;
    public final static int BOLTAPP_MULTISPORT = 0x1D;

    /**
     * Marks the absence of a page type, well apart from the 0x00 to 0x1D range of the other codes.
     */
    public static final int NONE = 0xFF;

    // //////////////////////////////////////////////////////////////////////////////////////
    // Public API
    // //////////////////////////////////////////////////////////////////////////////////////

    public static boolean isLap(@CruxDisplayPageTypeEnum int x) {
        // Only BOLTAPP_LAP matches; MINI_LAP and RNNR_LAP return false.
        return x == BOLTAPP_LAP;
    }

    public static boolean isClimb(@CruxDisplayPageTypeEnum int x) {
        return x == BOLTAPP_CLIMB;
    }

    public static boolean isMap(@CruxDisplayPageTypeEnum int x) {
        return x == BOLTAPP_MAP;
    }

    public static boolean isMelnomex(@CruxDisplayPageTypeEnum int x) {
        return x == BOLTAPP_MELNOMEX;
    }

    public static boolean isPlannedWorkout(@CruxDisplayPageTypeEnum int x) {
        return x == BOLTAPP_PLANNED_WORKOUT;
    }

    public static boolean isMutltisport(@CruxDisplayPageTypeEnum int x) {
        return x == BOLTAPP_MULTISPORT;
    }

    public static boolean isElemntPedalMonitor(@CruxDisplayPageTypeEnum int x) {
        return x == BOLTAPP_PEDAL_MONITOR;
    }

    public static boolean isSegment(@CruxDisplayPageTypeEnum int x) {
        return x == BOLTAPP_SEGMENT;
    }

    public static boolean canEdit(@CruxDisplayPageTypeEnum int x) {
        // Each rule below goes through a private helper to CruxDisplayRules, so the answer for a
        // code is decided there.
        return can_edit(x);
    }

    public static boolean canDisable(@CruxDisplayPageTypeEnum int x) {
        return can_disable(x);
    }

    public static boolean canDelete(@CruxDisplayPageTypeEnum int x) {
        return can_delete(x);
    }

    public static int getMaxFields(@CruxDisplayPageTypeEnum int pageType, int dstLevel) {
        return get_max_fields(pageType, dstLevel);
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // JNI Jungle
    // //////////////////////////////////////////////////////////////////////////////////////

    private static boolean can_edit(@CruxDisplayPageTypeEnum int pageType) {
        return CruxDisplayRules.canEdit(pageType);
    }

    private static boolean can_delete(@CruxDisplayPageTypeEnum int pageType) {
        return CruxDisplayRules.canDelete(pageType);
    }

    private static boolean can_disable(@CruxDisplayPageTypeEnum int pageType) {
        return CruxDisplayRules.canDisable(pageType);
    }

    private static int get_max_fields(@CruxDisplayPageTypeEnum int pageType, int dstLevel) {
        // dstLevel is the device type (CruxBoltType) the page is shown on.
        return CruxDisplayRules.getMaxFields(pageType, dstLevel);
    }
}
