/*
 * Translates Bluetooth adapter states between the platform's BluetoothAdapter STATE_ constants and
 * this class's own ints, and gives each state a log name. Values outside the known cases are
 * reported through Log2.reportAssertion and mapped to UNKNOWN or to an UNKNOWN_ name.
 */
package app.ble.queue.adapter;

import android.bluetooth.BluetoothAdapter;

import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BluetoothState {
    /** Indicates the Bluetooth adapter is disabled. */
    public static final int DISABLED = 0;

    /** Indicates the Bluetooth adapter is transitioning to being disabled. */
    public static final int DISABLING = 1;

    /** Indicates the Bluetooth adapter is enabled. */
    public static final int ENABLED = 2;

    /** Indicates the Bluetooth adapter is transitioning to being enabled. */
    public static final int ENABLING = 3;

    /** Unknown state. */
    public static final int UNKNOWN = 0xff;

    /**
     * Source-only marker for ints meant to hold these constants; it lists no allowed values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface StateDef {
    }

    /**
     * Any other int is reported through an assertion and returned as UNKNOWN.
     */
    public
    @StateDef
    static int fromPlatform(final int state) {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return DISABLED;

            case BluetoothAdapter.STATE_TURNING_OFF:
                return DISABLING;

            case BluetoothAdapter.STATE_ON:
                return ENABLED;

            case BluetoothAdapter.STATE_TURNING_ON:
                return ENABLING;

            default:
                Log2.reportAssertion(state);
                return UNKNOWN;
        }
    }

    /**
     * Because UNKNOWN maps to STATE_OFF, fromPlatform(toPlatform(UNKNOWN)) gives DISABLED.
     */
    public
    static int toPlatform(final @StateDef int state) {
        switch (state) {
            default:
                Log2.reportAssertion(state);
                return UNKNOWN;

            case UNKNOWN:    // Android doesn't provide this value so use OFF instead.
            case DISABLED:
                return BluetoothAdapter.STATE_OFF;

            case DISABLING:
                return BluetoothAdapter.STATE_TURNING_OFF;

            case ENABLED:
                return BluetoothAdapter.STATE_ON;

            case ENABLING:
                return BluetoothAdapter.STATE_TURNING_ON;
        }
    }

    /**
     * UNKNOWN (0xff) gives "UNKNOWN" without an assertion, while an unlisted value such as 7 is
     * reported and named "UNKNOWN_7".
     */
    @NonNull
    public static String stateName(final @StateDef int state) {
        switch (state) {
            default:
                Log2.reportAssertion(state);
                return "UNKNOWN_" + state;

            case UNKNOWN:
                return "UNKNOWN";

            case DISABLED:
                return "DISABLED";

            case DISABLING:
                return "DISABLING";

            case ENABLED:
                return "ENABLED";

            case ENABLING:
                return "ENABLING";
        }
    }

    /**
     * ENABLING counts as not enabled.
     */
    public static boolean isEnabled(@StateDef final int state) {
        return state == ENABLED;
    }
}
