/*
 * Maps shifting component codes to constants; fromCode scans a cached copy of values(), so a
 * lookup does not allocate a new array.
 */
package app.ant.datapage.shifting;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Shifting component type with its numeric code.
 */
public enum ShifterType {
    SYSTEM(0),
    FRONT_DERAILLEUR(1),
    REAR_DERAILLEUR(2),
    LEFT_SHIFTER(3),
    RIGHT_SHIFTER(4),
    EXTENSION_SHIFTER_ONE(5),
    LEFT_EXTENSION_SHIFTER_ONE(6),
    RIGHT_EXTENSION_SHIFTER_ONE(7),
    EXTENSION_SHIFTER_TWO(8),
    LEFT_EXTENSION_SHIFTER_TWO(9),
    RIGHT_EXTENSION_SHIFTER_TWO(10),
    /**
     * Codes 11 to 14 have no constant, so fromCode returns null for them, while 15 maps to
     * UNKNOWN.
     */
    UNKNOWN(15);

    @NonNull
    private static final ShifterType[] VALUES = values();

    private final int code;

    ShifterType(int code) {
        this.code = code;
    }

    @Nullable
    public static ShifterType fromCode(int shifterType) {
        for (ShifterType type : VALUES) {
            if (type.code == shifterType) {
                return type;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
