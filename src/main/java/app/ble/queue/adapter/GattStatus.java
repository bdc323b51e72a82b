/*
 * Turns the int status from a platform GATT callback into a readable name for logs. describe
 * matches the status against the BluetoothGatt constants plus one value from GattErrorCodes, and
 * falls back to a built name for anything else, so it returns a non-null string for every input.
 */
package app.ble.queue.adapter;

import android.bluetooth.BluetoothGatt;

import androidx.annotation.NonNull;

/**
 * Names of the status codes that the platform GATT callbacks report, for the log.
 */
public class GattStatus {

    @NonNull
    public static String describe(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION:
                return "GATT_INSUFFICIENT_AUTHORIZATION";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            // This label comes from GattErrorCodes rather than BluetoothGatt, so it must stay a
            // compile-time int constant distinct from every other label, or the switch will not
            // compile.
            case GattErrorCodes.ERROR_CODE_133:
                return "GATT_ERROR";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                // The raw number is kept in the fallback name, so an unlisted status is still
                // readable in the log.
                return "GATT_STATUS_" + status;
        }
    }
}
