/*
 * Enumerates activity modes with numeric codes, builds a code-to-mode SparseArray once at class
 * initialisation so fromCode is a single lookup, and groups the two running variants through
 * isRunningMode.
 */
package app.device.api;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum SportMode
{
    NONE(0x00),
    RUNNING(0x01),
    INDOOR_CYCLING(0x02),
    CYCLING(0x03),
    SWIMMING(0x04),
    X_COUNTING(0x05),
    RUNNING_FILTERED(0x06),
    ELLIPTICAL(0x07);

    @NonNull
    private static final SparseArray<SportMode> BY_CODE = new SparseArray<>();
    @NonNull
    public static final SportMode[] VALUES = SportMode.values();

    private final int code;

    SportMode(int code)
    {
        this.code = code;
    }

    @Nullable
    public static SportMode fromCode(int code)
    {
        // Returns null for codes outside 0x00 to 0x07, for example fromCode(0x09), while
        // fromCode(0x03) returns CYCLING.
        return BY_CODE.get(code);
    }

    static
    {
        for (SportMode mode : VALUES)
        {
            BY_CODE.put(mode.getCode(), mode);
        }
    }

    public int getCode()
    {
        return code;
    }

    public boolean isRunningMode()
    {
        return this == RUNNING || this == RUNNING_FILTERED;
    }
}
