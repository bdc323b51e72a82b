/*
 * Enumerates plan progress events by integer code, with lookups that return null or a
 * caller-chosen default for unknown codes.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxPlanEventType {
    WORKOUT_STARTED(0),
    WORKOUT_COMPLETE(1),
    STREAM_STARTED(2),
    STREAM_COMPLETE(3),
    INTERVAL_STARTED(4),
    INTERVAL_COMPLETE(5),
    INTERVAL_RESTARTED(6),
    SUB_INTERVAL_STARTED(7),
    SUB_INTERVAL_COMPLETE(8),
    SUB_INTERVAL_RESTARTED(9),
    /**
     * Codes run 0 to 10 in declaration order, and each lookup matches on the code rather than on
     * ordinal().
     */
    CRUX_PLAN_EVENT_TYPE_AUTO_LAP(10);

    @NonNull
    public static final CruxPlanEventType[] VALUES = CruxPlanEventType.values();

    /**
     * An unmatched code yields the default, e.g. fromCode(11, WORKOUT_STARTED) returns
     * WORKOUT_STARTED.
     */
    public static @NonNull CruxPlanEventType fromCode(int code, @NonNull CruxPlanEventType defaultValue) {
        final CruxPlanEventType value = fromCode(code);
        return value != null ? value : defaultValue;
    }

    public static @Nullable
    CruxPlanEventType fromCode(int code) {
        for (CruxPlanEventType value : VALUES)
            if (value.code == code)
                return value;
        return null;
    }

    private final int code;

    CruxPlanEventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
