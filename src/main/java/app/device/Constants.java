package app.device;

import com.garmin.fit.Fit;

/**
 * Invalid markers and version numbers of the FIT protocol, taken from the FIT SDK.
 */
public class Constants {
    /** uint8 invalid. */
    public static final short SHORT_INVALID = Fit.UINT8_INVALID;
    /** sint8 invalid. */
    public static final byte BYTE_INVALID = Fit.SINT8_INVALID;
    /** uint32 invalid. */
    public static final long LONG_INVALID = Fit.UINT32_INVALID;
    public static final long INVALID = Fit.UINT32_INVALID;
    public static final long INVALID_LONG = Fit.UINT32_INVALID;
    public static final long INVALID_VALUE = Fit.UINT32_INVALID;
    /** uint8z invalid, used by the bit sets. */
    public static final short INVALID_SHORT_VALUE = Fit.UINT8Z_INVALID;
    public static final short SHORT_BITS_INVALID = Fit.UINT8Z_INVALID;
    /** uint16 invalid. */
    public static final int INT_INVALID = Fit.UINT16_INVALID;
    public static final int INVALID_INT = Fit.UINT16_INVALID;
    public static final int INVALID_INT_VALUE = Fit.UINT16_INVALID;
    public static final int PROTOCOL_VERSION = Fit.PROTOCOL_VERSION;
}
