// Stand-in for the phone's Bluetooth adapter while -Dapp.device names a device: the first commit's emulator adapter, finding and connecting the device stand-in.
package device;

import android.content.Context;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.StubBluetoothDevice;
import app.ble.queue.adapter.WriteRequest;
import app.sensor.model.DeviceType;

import bluetooth.emulator.BluetoothEmulatorAdapter;
import bluetooth.emulator.BluetoothEmulatorDevice;

/**
 * Stand-in for the phone's Bluetooth adapter when the app.device setting names a device: the
 * first commit's emulator adapter (on, with its scanner, advertiser and GATT server), whose
 * scanner finds the one stand-in device and whose connections go to it.
 */
public class StandInAdapter extends BluetoothEmulatorAdapter {

    @NonNull
    private final StandInDevice device;

    public StandInAdapter(@NonNull Context context, int kind) {
        super(context);
        device = StandInDevice.create(kind);
    }

    @NonNull
    @Override
    public BluetoothEmulatorDevice createDevice(@NonNull DeviceType type) {
        return device;
    }

    @NonNull
    @Override
    public WriteRequest getRemoteDevice(@NonNull String address) {
        return address.equals(device.getBtAddress()) ? device : new StubBluetoothDevice(address);
    }
}
