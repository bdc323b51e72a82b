/*
 * Lists how a plan's intervals measure progress, each constant carrying the integer code
 * CruxPlanManager reads from the run; fromCode maps codes back by linear scan.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The progress type for the intervals.
 */
public enum CruxPlanProgressType {

    DURATION(1),

    DISTANCE(2),

    NONE(0),

    MIXED(3)

    ;

    @NonNull
    public static final CruxPlanProgressType VALUES[] = values();

    private final int code;

    CruxPlanProgressType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * MIXED is not counted as distance; only DISTANCE returns true.
     */
    public boolean isDistance() {
        return (this == DISTANCE);
    }

    @NonNull
    public static CruxPlanProgressType fromCode(int code, @NonNull CruxPlanProgressType def) {
        CruxPlanProgressType result = fromCode(code);
        return (result != null) ? result : def;
    }

    @Nullable
    public static CruxPlanProgressType fromCode(int code) {
        for (CruxPlanProgressType value : VALUES) {
            if (value.code == code) return value;
        }
        return null;
    }
}
