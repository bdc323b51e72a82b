/*
 * Emulated LE scanner: once started, a one-second Poller reports every device in the devices array
 * to the listener. The array is filled through the abstract createDevice, which the adapter
 * implements so that scanned devices can open registered connections. stopDiscovery and close both
 * stop the poller.
 */
package bluetooth.emulator;

import android.content.Context;

import androidx.annotation.NonNull;

import app.env.Poller;
import app.log.Log2;
import app.discovery.DiscoveryResult.DiscoveryStatus;
import app.ble.queue.adapter.WriteRequest;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.ble.queue.adapter.GattConnection;
import app.ble.queue.adapter.ScanResultListener;
import app.sensor.model.BtleConnectionParams;
import app.sensor.model.DeviceType;

/**
 * startDiscovery starts the periodic scan and stopDiscovery stops it. close also stops it.
 */
public abstract class BluetoothEmulatorLeScanner implements GattConnection {

    @NonNull
    private static final String TAG = "StdBluetoothEmulatorLeScanner";

    @NonNull
    private final Context context;

    @NonNull
    private final ScanResultListener listener;

    /**
     * Holds a single device type. createDevice runs during field initialization, before the
     * constructor body, so implementations must not rely on subclass fields.
     */
    @NonNull
    private final BluetoothEmulatorDevice[] devices = {
            createDevice(DeviceType.WAHOO_ELEMNT_RIVAL),
    };

    @NonNull
    private final Poller scanTask = new Poller(1000, TAG) {
        @Override
        protected void onPoll() {
            for (BluetoothEmulatorDevice device : devices) {
                // Every poll reports each device again, with a fixed RSSI of -50 and null as the
                // last argument, so listeners see repeated hits for the same device.
                listener.onDeviceFound(device, device.getCategory(), device.getName(), -50, null);
            }
        }
    };

    public BluetoothEmulatorLeScanner(@NonNull Context context, @NonNull ScanResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected abstract BluetoothEmulatorDevice createDevice(@NonNull DeviceType productType);

    @NonNull
    private static BtleConnectionParams toDeviceInfo(@NonNull DeviceType productType) {
        String btAddress = BluetoothEmulatorUtils.toBtAddress(productType);
        WriteRequest device = BluetoothAdapterFactory.getAdapter().getRemoteDevice(btAddress);
        hardware.connector.DeviceConstants.DeviceType sensorType = productType.getSensorType();
        return new BtleConnectionParams(device, sensorType);
    }

    @Override
    public void stopDiscovery() {
        Log2.debug(TAG, "stopDiscovery");
        scanTask.stop();
    }

    @NonNull
    @Override
    public DiscoveryStatus startDiscovery() {
        Log2.debug(TAG, "startDiscovery");
        scanTask.start();
        // Always returns SUCCESS, whatever the adapter state.
        return DiscoveryStatus.SUCCESS;
    }

    @Override
    public void close() {
        Log2.debug(TAG, "close");
        scanTask.stop();
    }

}
