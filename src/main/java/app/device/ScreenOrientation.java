/*
 * Pairs screen orientations with short codes 0–4 plus INVALID at 255; getCode and fromCode convert
 * between a constant and its code.
 */
package app.device;

/**
 * Specification:
 *  auto = 0,
 *  portrait = 1,
 *  landscape = 2,
 *  portrait_flipped = 3,
 *  landscape_flipped = 4,
 *  invalid = 255;
 */
public enum ScreenOrientation {
    AUTO                ((short) 0),
    PORTRAIT            ((short) 1),
    LANDSCAPE           ((short) 2),
    PORTRAIT_FLIPPED    ((short) 3),
    LANDSCAPE_FLIPPED   ((short) 4),
    INVALID             ((short) 255);

    protected short code;

    private ScreenOrientation(short aCode) {
        code = aCode;
    }

    /**
     * Loops through values() comparing the unboxed value numerically; code 5, for example, matches
     * nothing and returns INVALID, while a null argument throws NullPointerException.
     */
    public static ScreenOrientation fromCode(Short value) {
        for (ScreenOrientation type : values()) {
            if (value == type.code) {
                return type;
            }
        }
        return INVALID;
    }
    public static String nameOf(ScreenOrientation type) {
        return type.name();
    }

    public short getCode() {
        return code;
    }
}
