/*
 * Integer constants classify Bluetooth and BTLE support. getStateName gives each constant a name
 * for logs, and isBtleSupported tests whether BTLE exists at all.
 */
package app.ble.queue.adapter;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.log.Log2;

public class BtleSupport {

    public static final int BT_NOT_SUPPORTED = 0;
    public static final int BTLE_SUPPORTED_ENABLED = 1;
    public static final int BTLE_SUPPORTED_NOT_ENABLED = 2;
    public static final int BTLE_NOT_SUPPORTED = 3;
    public static final int UNKNOWN = 4;

    /**
     * Marker annotation kept only in source and dropped at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BtleSupportState {
    }

    @NonNull
    public static String getStateName(int ss) {
        switch (ss) {
            case BT_NOT_SUPPORTED:
                return "BT_NOT_SUPPORTED";
            case BTLE_SUPPORTED_ENABLED:
                return "BTLE_SUPPORTED_ENABLED";
            case BTLE_SUPPORTED_NOT_ENABLED:
                return "BTLE_SUPPORTED_NOT_ENABLED";
            case BTLE_NOT_SUPPORTED:
                return "BTLE_NOT_SUPPORTED";
            case UNKNOWN:
                return "UNKNOWN";

            // Other values trigger an assertion report and still return a name, e.g. 7 becomes
            // "UNKNOWN_7".
            default:
                Log2.reportAssertion(ss);
                return "UNKNOWN_" + ss;
        }
    }

    /**
     * True whether or not BTLE is enabled. UNKNOWN and both not-supported values give false.
     */
    public static boolean isBtleSupported(int ss) {
        return ss == BTLE_SUPPORTED_ENABLED || ss == BTLE_SUPPORTED_NOT_ENABLED;
    }

}
