/*
 * Two compare types, LAP_AVG and SESSION_AVG, each tied to an int code; fromCode maps 0 and 1 back
 * with a switch and returns null for any other code.
 */
package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@SuppressWarnings("unused")
public enum CruxDataCompareType {

    LAP_AVG(0),
    SESSION_AVG(1);

    @NonNull
    public static final CruxDataCompareType[] VALUES = values();

    private final int code;

    CruxDataCompareType(int code) {
        this.code = code;
    }

    /**
     * The switch must be kept in step with the constructor codes when a constant is added.
     */
    @Nullable
    public static CruxDataCompareType fromCode(int code) {
        switch (code) {
            case 0:
                return LAP_AVG;
            case 1:
                return SESSION_AVG;
            default:
                return null;
        }
    }

    public int getCode() {
        return code;
    }
}
