/*
 * Maps activity codes to constants: fromCode scans values() for the matching code and returns
 * INVALID when none matches, so code 7 gives INVALID, while a null argument throws
 * NullPointerException on unboxing.
 */
package app.device;

/**
 * Specification:
 *  idle = 0,
 *  active = 1,
 *  invalid = 255;
 */
public enum ActivityState {
    IDLE    ((short) 0),
    ACTIVE  ((short) 1),
    INVALID ((short) 255);

    protected short code;

    private ActivityState(short aCode) {
        code = aCode;
    }

    public static ActivityState fromCode(Short value) {
        for (ActivityState type : values()) {
            if (value == type.code) {
                return type;
            }
        }
        return INVALID;
    }
    public static String nameOf(ActivityState type) {
        return type.name();
    }

    public short getCode() {
        return code;
    }
}
