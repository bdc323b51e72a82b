/*
 * Enumerates period kinds, each with a persisted numeric code that is separate from declaration
 * order: WORKOUT is declared first but has code 7. At class load, a table maps codes back to
 * constants for fromCode.
 */
package com.ralrevio.crux.track;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxPeriodType {

    WORKOUT(7),
    SESSION(0),
    LAP(1),
    TOTAL(4),
    LENGTH(5),
    DAY(6);

    public static final @NonNull CruxPeriodType[] VALUES = CruxPeriodType.values();

    private static @NonNull SparseArray<CruxPeriodType> CODE_LOOKUP = new SparseArray<CruxPeriodType>();

    static {
        for (CruxPeriodType m : VALUES) {
            if (CODE_LOOKUP.indexOfKey(m.code) >= 0) {
                // A duplicate code fails class initialization, so no constant of this enum is
                // usable until every code is unique.
                throw new AssertionError("Non unique code");
            }
            CODE_LOOKUP.put(m.code, m);
        }
    }

    private final int code;

    CruxPeriodType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns null for codes with no constant, such as 2 or 3.
     */
    public static @Nullable CruxPeriodType fromCode(int code) {
        return CODE_LOOKUP.get(code);
    }

    /**
     * Names a raw code without needing a constant. Code 2 gives INTERVAL even though fromCode(2)
     * is null, and any code not listed gives UNKNOWN.
     */
    public static @NonNull String toString(int periodTypeCode) {
        switch (periodTypeCode) {
            case 0:
                return "SESSION";
            case 1:
                return "LAP";
            case 7:
                return "WORKOUT";
            case 6:
                return "DAY";
            case 4:
                return "TOTAL";
            case 5:
                return "LENGTH";
            case 2:
                return "INTERVAL";
            default:
                return "UNKNOWN";
        }
    }

    public boolean isWorkout() {
        return this== WORKOUT;
    }
}
