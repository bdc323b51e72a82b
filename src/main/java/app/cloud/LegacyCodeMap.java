/*
 * Converts workout codes in both directions between a small legacy set (CODE_0 to CODE_8, plus
 * CODE_UNKNOWN) and platform codes. Each direction is a plain switch. Unmatched inputs are
 * reported as assertions and mapped to a fallback value. Several platform codes fold into one
 * legacy code, so converting there and back does not always return the original number.
 */
package app.cloud;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Maps between legacy workout codes and platform workout codes.
 */
@Deprecated
public class LegacyCodeMap {

    @Retention(RetentionPolicy.SOURCE)
    public @interface CodeSource {}
    @Deprecated public static final int CODE_0 = 0;
    @Deprecated public static final int CODE_1 = 1;
    @Deprecated public static final int CODE_2 = 2;
    @Deprecated public static final int CODE_3 = 3;
    @Deprecated public static final int CODE_4 = 4;
    @Deprecated public static final int CODE_5 = 5;
    @Deprecated public static final int CODE_6 = 6;
    @Deprecated public static final int CODE_7 = 7;
    @Deprecated public static final int CODE_8 = 8;
    @Deprecated public static final int CODE_UNKNOWN = 255;

    /**
     * Unknown platform codes are reported and mapped to CODE_0. Several inputs share a result: 10,
     * 12 and 13 all give CODE_0, so fromPlatformCode(12) followed by toPlatformCode gives 10. No
     * input here returns CODE_1 or CODE_UNKNOWN.
     */
    public static int fromPlatformCode(int platformCode) {
        switch (platformCode) {
        case 10:
        case 12:
        case 13:
            return CODE_0;
        case 11:
            return CODE_2;
        case 18:
            return CODE_3;
        case 8:
            return CODE_4;
        case 32:
            return CODE_7;
        case 33:
            return CODE_8;

        case 1001:
        case 1004:
            return CODE_0;
        case 1002:
            return CODE_5;
        case 1003:
            return CODE_6;

        // Matches the 65535 that toPlatformCode returns for unknown legacy codes, so such a value
        // comes back as CODE_0 without a second assertion.
        case 0xFFFF:
            return CODE_0;

        default:
            Log2.reportAssertion(platformCode);
            break;
        }
        return CODE_0;
    }

    /**
     * Legacy codes 0 and 1 both map to 10, and anything outside 0 to 8 (including CODE_UNKNOWN,
     * 255) is reported and becomes 65535.
     */
    public static int toPlatformCode(int bikeTrainingWFCode) {
        switch (bikeTrainingWFCode) {
        case 0:
        case 1:
            return 10;
        case 2:
            return 11;
        case 3:
            return 18;
        case 4:
            return 8;
        case 7:
            return 32;
        case 8:
            return 33;

        case 5:
            return 1002;
        case 6:
            return 1003;

        default:
            Log2.reportAssertion(bikeTrainingWFCode);
            return 65535;
        }
    }

}
