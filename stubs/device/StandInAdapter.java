// Stand-in for the phone's Bluetooth adapter while -Dapp.device names a device: the first commit's emulator adapter, finding and connecting the device stand-ins.
package device;

import android.content.Context;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.GattConnection;
import app.ble.queue.adapter.ScanResultListener;
import app.ble.queue.adapter.StubBluetoothDevice;
import app.ble.queue.adapter.WriteRequest;
import app.discovery.DiscoveryResult.DiscoveryStatus;
import app.sensor.model.DeviceType;

import bluetooth.emulator.BluetoothEmulatorAdapter;
import bluetooth.emulator.BluetoothEmulatorDevice;
import bluetooth.emulator.BluetoothEmulatorLeScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's Bluetooth adapter when the app.device setting names a device: the
 * first commit's emulator adapter (on, with its scanner, advertiser and GATT server), whose
 * scanners find the stand-in devices, one for each kind named, and whose connections go to them.
 */
public class StandInAdapter extends BluetoothEmulatorAdapter {

    @NonNull
    private final List<StandInDevice> devices = new ArrayList<>();

    public StandInAdapter(@NonNull Context context, int... kinds) {
        super(context);
        for (int kind : kinds) devices.add(StandInDevice.create(kind));
    }

    /** The first commit's scanner finds one device: one such scanner for each device in reach. */
    @NonNull
    @Override
    public GattConnection createScanner(@NonNull Context context, @NonNull ScanResultListener callback) {
        List<GattConnection> scanners = new ArrayList<>();
        for (StandInDevice device : devices) {
            scanners.add(new BluetoothEmulatorLeScanner(context, callback) {
                @Override
                protected BluetoothEmulatorDevice createDevice(@NonNull DeviceType type) {
                    return device;
                }
            });
        }
        return new GattConnection() {
            @Override
            public void stopDiscovery() {
                scanners.forEach(GattConnection::stopDiscovery);
            }

            @NonNull
            @Override
            public DiscoveryStatus startDiscovery() {
                scanners.forEach(GattConnection::startDiscovery);
                return DiscoveryStatus.SUCCESS;
            }

            @Override
            public void close() {
                scanners.forEach(GattConnection::close);
            }
        };
    }

    @NonNull
    @Override
    public WriteRequest getRemoteDevice(@NonNull String address) {
        for (StandInDevice device : devices) {
            if (address.equals(device.getBtAddress())) return device;
        }
        return new StubBluetoothDevice(address);
    }
}
