/*
 * Maps the one-byte codes of a measurement error field to enum constants and back, so that any
 * code not listed resolves to INVALID (0xFF) instead of failing.
 */
package app.device;

/**
 * Represents the error code data type.
 */
public enum ErrorCode {
    NO_ERROR((short) 0x00),
    ERROR_INCOMPLETE_DATA((short) 0x01),
    ERROR_NO_MEASUREMENT((short) 0x02),
    ERROR_DATA_OUT_OF_RANGE((short) 0x03),
    ERROR_IRREGULAR_HEART_RATE((short) 0x04),
    INVALID((short) 0xFF);

    protected short value;

    ErrorCode(short value) {
        this.value = value;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code matches; for
     * example 0x03 gives ERROR_DATA_OUT_OF_RANGE, while 0x07 matches none and falls through to
     * INVALID.
     */
    public static ErrorCode fromValue(Short value) {
        for (ErrorCode err : ErrorCode.values()) {
            if (value == err.value) {
                return err;
            }
        }
        return INVALID;
    }

    public static String nameOf(ErrorCode err) {
        return err.name();
    }

    public short getValue() {
        return value;
    }
}
