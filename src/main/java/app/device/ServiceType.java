/*
 * Pairs service types with short codes; getCode and fromCode convert between a constant and its
 * code.
 */
package app.device;

/**
 * Specification:
 *  auto = 0,
 *  individual = 4,
 *  high_visibility = 5,
 *  trail = 6,
 *  invalid = 255;
 */
public enum ServiceType {
    AUTO                ((short) 0),
    INDIVIDUAL          ((short) 4),
    HIGH_VISIBILITY     ((short) 5),
    TRAIL               ((short) 6),
    INVALID             ((short) 255);

    protected short code;

    private ServiceType(short aCode) {
        code = aCode;
    }

    /**
     * Codes are not contiguous: 1, 2 and 3 have no constant, so fromCode((short) 2) falls through
     * the loop and returns INVALID, just as 255 does.
     */
    public static ServiceType fromCode(Short value) {
        for (ServiceType type : values()) {
            if (value == type.code) {
                return type;
            }
        }
        return INVALID;
    }
    public static String nameOf(ServiceType type) {
        return type.name();
    }

    public short getCode() {
        return code;
    }
}
