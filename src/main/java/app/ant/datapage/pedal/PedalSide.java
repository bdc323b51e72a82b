/*
 * Maps pedal side codes to constants by a linear search over a cached values array.
 */
package app.ant.datapage.pedal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Pedal side with its numeric code.
 */
public enum PedalSide {
    RIGHT_PEDAL(0),
    LEFT_PEDAL(1),
    UNKNOWN(-1);

    @NonNull
    private static final PedalSide[] VALUES = values();

    private final int code;

    PedalSide(int code) {
        this.code = code;
    }

    /**
     * Returns null for any code without a constant, while -1 yields UNKNOWN, so callers must
     * handle both outcomes.
     */
    @Nullable
    public static PedalSide fromCode(int pedalSensitivity) {
        for (PedalSide side : VALUES) {
            if (side.code == pedalSensitivity) {
                return side;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
