/*
 * Kinds of input fed to the plan run through CruxPlanManager.setValue, each with the integer code
 * passed on; codes 1 and 3 are unused, so fromCode scans rather than indexes VALUES.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxTriggerType {

    NONE(0),

    MESG_DURATION_SEC(2),

    MESG_DISTANCE_M(4),

    /**
     * setActive sends 1 or 0 under this trigger.
     */
    ACTIVE(5),

    DELTA_DURATION_SEC(6),

    DELTA_DISTANCE_M(7),

    ;

    @NonNull
    public static final CruxTriggerType VALUES[] = values();

    private final int code;

    CruxTriggerType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @NonNull
    public static CruxTriggerType fromCode(int code, @NonNull CruxTriggerType def) {
        CruxTriggerType result = fromCode(code);
        return (result != null) ? result : def;
    }

    @Nullable
    public static CruxTriggerType fromCode(int code) {
        for (CruxTriggerType value : VALUES) {
            if (value.code == code) return value;
        }
        return null;
    }
}
