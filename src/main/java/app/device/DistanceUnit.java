/*
 * Pairs each distance unit with its short code. getCode gives the code, and fromCode turns a code
 * back into a constant by scanning values().
 */
package app.device;

/**
 * Distance unit:
 *  metric = 0,
 *  statute = 1,
 *  nautical = 2,
 *  invalid = 255;
 */
public enum DistanceUnit {
    METRIC      ((short) 0),
    STATUTE     ((short) 1),
    NAUTICAL    ((short) 2),
    INVALID     ((short) 255);

    protected short code;

    private DistanceUnit(short aCode) {
        code = aCode;
    }

    /**
     * The boxed value is unboxed for the == test, so matching is numeric; code 3, or any other
     * code without a constant, returns INVALID.
     */
    public static DistanceUnit fromCode(@androidx.annotation.NonNull Short value) {
        for (DistanceUnit type : values()) {
            if (value == type.code) {
                return type;
            }
        }
        return INVALID;
    }
    public static String nameOf(@androidx.annotation.NonNull DistanceUnit type) {
        return type.name();
    }

    public short getCode() {
        return code;
    }
}
