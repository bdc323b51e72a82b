/*
 * Maps the integer result codes of a FIT plan conversion to constants; success() is true only for
 * SUCCESS.
 */
package com.ralrevio.crux.plan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum CruxPlanFitConversionResult {
    SUCCESS(0),
    FILE_ERROR(1),
    /**
     * NOT_A_PLAN is code 2 here but 3 in the ErgMrc result, so codes cannot be shared between the
     * two enums.
     */
    NOT_A_PLAN(2);

    @NonNull
    public static final CruxPlanFitConversionResult[] VALUES = CruxPlanFitConversionResult.values();

    /**
     * Returns defaultValue for an unmatched code, e.g. fromCode(5, FILE_ERROR) gives FILE_ERROR.
     */
    @NonNull
    public static CruxPlanFitConversionResult
    fromCode(int code, @NonNull CruxPlanFitConversionResult defaultValue) {
        final CruxPlanFitConversionResult value = fromCode(code);
        return value != null ? value : defaultValue;
    }

    @Nullable
    public static CruxPlanFitConversionResult fromCode(int code) {
        for (CruxPlanFitConversionResult value : VALUES)
            if (value.code == code)
                return value;
        return null;
    }

    private final int code;

    private CruxPlanFitConversionResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean success() {
        return this == SUCCESS;
    }

}
