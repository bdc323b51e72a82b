/*
 * Pairs multi-sport modes with short codes; getCode and fromCode convert between constant and
 * code.
 */
package app.device;

/**
 * Specification:
 *  manual = 0,
 *  auto_multi_sport = 1,
 *  invalid = 255;
 */
public enum MultiSportMode {
    MANUAL              ((short) 0),
    AUTO_MULTI_SPORT    ((short) 1),
    INVALID             ((short) 255);

    protected short code;

    private MultiSportMode(short aCode) {
        code = aCode;
    }

    /**
     * Compares the unboxed value with each code in declaration order; an unmatched code such as 2
     * yields INVALID, and null throws NullPointerException.
     */
    public static MultiSportMode fromCode(Short value) {
        for (MultiSportMode type : values()) {
            if (value == type.code) {
                return type;
            }
        }
        return INVALID;
    }
    public static String nameOf(MultiSportMode type) {
        return type.name();
    }

    public short getCode() {
        return code;
    }
}
