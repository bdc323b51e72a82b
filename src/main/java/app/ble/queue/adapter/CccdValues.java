/*
 * Names the three descriptor modes as int selectors, pairs them with the platform's byte values
 * for the descriptor, and gives each mode a printable name for logs.
 */
package app.ble.queue.adapter;

import android.bluetooth.BluetoothGattDescriptor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CccdValues {
    public static final int INDICATE = 0;;
    public static final int NOTIFY = 1;
    public static final int DISABLE = 2;

    @NonNull
    public static final byte[] ENABLE_NOTIFY_VALUE = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
    @NonNull
    public static final byte[] ENABLE_INDICATE_VALUE = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
    @NonNull
    public static final byte[] DISABLE_VALUE = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({INDICATE, NOTIFY, DISABLE})
    public @interface CccdValueDef {}

    @NonNull
    public static String getModeName(@CccdValueDef int modeValue) {
        switch (modeValue) {
            case NOTIFY:
                return "NOTIF";
            case INDICATE:
                return "INDIC";
            case DISABLE:
                return "DISABLE";
            default:
                // A value outside the three modes is reported as an assertion and named from its
                // raw number, so 7 gives "UNKNOWN_7".
                Log2.reportAssertion(modeValue);
                return "UNKNOWN" + '_' + modeValue;
        }
    }

}
