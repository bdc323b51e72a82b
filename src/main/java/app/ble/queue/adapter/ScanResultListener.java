package app.ble.queue.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hardware.connector.DeviceConstants.DeviceType;

/**
 * Callback for when BLE scan results have been found. This is SDK-independent.
 */
public interface ScanResultListener {
    /**
     * Called for each device found during discovery.
     *
     * @param gattDeviceView
     *         the device that sent the advertisement
     * @param deviceType
     *         The type of sensor.
     * @param localName
     *         the name of the BluetoothDevice
     * @param rssi
     *         the RSSI value of the remote device
     * @param gattDeviceStatus
     *         the parsed advertisement data, or null if there is none
     */
    void onDeviceFound(
            @NonNull final WriteRequest gattDeviceView,
            @NonNull final DeviceType deviceType,
            @NonNull final String localName,
            final int rssi,
            @Nullable final BtleAdvData gattDeviceStatus);
}
