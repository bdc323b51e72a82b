/*
 * Maps the integer result codes of an ErgMrc plan conversion to constants; success() is true only
 * for SUCCESS.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxPlanErgMrcConversionResult {
    SUCCESS(0),
    FILE_ERROR(1),
    MEMORY_ALLOCATION_FAILED(2),
    NOT_A_PLAN(3);

    @NonNull
    public static final CruxPlanErgMrcConversionResult[] VALUES = CruxPlanErgMrcConversionResult.values();

    /**
     * Falls back to defaultValue when no constant has the code, e.g. fromCode(9, FILE_ERROR)
     * returns FILE_ERROR.
     */
    @NonNull
    public static CruxPlanErgMrcConversionResult fromCode(int code, @NonNull CruxPlanErgMrcConversionResult defaultValue) {
        final CruxPlanErgMrcConversionResult value = fromCode(code);
        return value != null ? value : defaultValue;
    }

    @Nullable
    public static CruxPlanErgMrcConversionResult fromCode(int code) {
        // Linear scan over the cached VALUES array, which avoids the fresh array that values()
        // builds on every call.
        for (CruxPlanErgMrcConversionResult value : VALUES)
            if (value.code == code)
                return value;
        return null;
    }

    private final int code;

    private CruxPlanErgMrcConversionResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean success() {
        return this == SUCCESS;
    }

}
