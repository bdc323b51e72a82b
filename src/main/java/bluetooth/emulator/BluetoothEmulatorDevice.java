/*
 * Describes an emulated LE device whose identity comes from its DeviceType alone. Its address,
 * advertised name and sensor category are each computed from that type through
 * BluetoothEmulatorUtils on every call. Subclasses supply createConnection.
 */
package bluetooth.emulator;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.WriteRequest;
import app.sensor.model.BtleConnectionParams;
import app.sensor.model.DeviceType;

public abstract class BluetoothEmulatorDevice implements WriteRequest {

    @NonNull
    private final String label;

    @NonNull
    private final DeviceType productType;

    /**
     * The address is reduced to a type, so a malformed address yields a device of the fallback
     * type GENERIC_HEARTRATE.
     */
    public BluetoothEmulatorDevice(@NonNull String btAddress) {
        this(BluetoothEmulatorUtils.getProductType(btAddress));
    }

    public BluetoothEmulatorDevice(@NonNull DeviceType productType) {
        this.label = "StdBluetoothEmulatorDevice-" + productType;
        this.productType = productType;
    }

    @NonNull
    public BtleConnectionParams createDeviceInfo() {
        return new BtleConnectionParams(this, getCategory());
    }

    @NonNull
    public DeviceType getProductType() {
        return productType;
    }

    @NonNull
    @Override
    public String getBtAddress() {
        // For a type whose code is 0x05 this gives "00:00:00:00:00:05", which getProductType maps
        // back to the same type.
        return BluetoothEmulatorUtils.toBtAddress(productType);
    }

    @Override
    public int getType() {
        return BluetoothDevice.DEVICE_TYPE_LE;
    }

    @NonNull
    @Override
    public String getName() {
        return BluetoothEmulatorUtils.getAdvName(productType);
    }

    @NonNull
    public hardware.connector.DeviceConstants.DeviceType getCategory() {
        return productType.getSensorType();
    }

    @Override
    public int getState() {
        // Returns a fixed state of 2 whatever happens to the device.
        return 2;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void disconnect() {

    }

    @NonNull
    @Override
    public String toString() {
        return "StdBluetoothEmulatorDevice [" + productType + "]";
    }
}
