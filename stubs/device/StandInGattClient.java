// Stand-in for the phone's GATT connection to the device (AndroidGattClient's part): it hands the app's requests to the device stand-in and its answers back.
package device;

import android.os.Handler;

import androidx.annotation.NonNull;

import app.ant.queue.CommandQueue.CommandStatus;
import app.ble.queue.adapter.GattClient;
import app.ble.queue.adapter.GattClientListener;

import java.util.Set;

/**
 * Stand-in for the app's GATT connection to the device (what AndroidGattClient does over the
 * phone's Bluetooth): it connects at once, offers the stand-in's characteristics and hands the
 * app's writes to the stand-in. Every callback comes on the connection's handler, as the phone's
 * do, and what the device sends arrives about a connection interval later, as over the air. The
 * method names are the seam's own (GattClient), whose meaning AndroidGattClient shows.
 */
class StandInGattClient implements GattClient {

    @NonNull
    private final StandInDevice device;

    @NonNull
    private final Handler handler;

    @NonNull
    private final GattClientListener listener;

    private volatile boolean open = true;

    /** How long a device's notification takes to reach the phone, about one connection interval (ms). */
    private static final long AIR_TIME_MS = 30;

    /** Largest packet, the MTU less 3; 20 until an MTU is asked for. */
    private volatile int packetSize = 20;

    StandInGattClient(@NonNull StandInDevice device, @NonNull Handler handler, @NonNull GattClientListener listener) {
        this.device = device;
        this.handler = handler;
        this.listener = listener;
        post(() -> {
            device.onConnection(this);
            listener.onConnectionStateChanged(true, true);
        });
    }

    private void post(@NonNull Runnable r) {
        handler.post(() -> {
            if (open) r.run();
        });
    }

    void notify(int characteristic, @NonNull byte[] bytes) {
        handler.postDelayed(() -> {
            if (open) listener.onCharacteristicChanged(characteristic, bytes);
        }, AIR_TIME_MS);
    }

    // discover services
    @Override
    public boolean discoverServices(boolean refresh) {
        post(() -> listener.onServicesDiscovered(true));
        return true;
    }

    @NonNull
    @Override
    public Set<Integer> getAttributeHandles() {
        return device.characteristics();
    }

    // request the MTU
    @Override
    public boolean requestMtu(int mtu) {
        packetSize = mtu - 3;
        post(() -> listener.onMtuChanged(true, packetSize));
        return true;
    }

    // the largest packet
    @Override
    public int getMaxPacketSize() {
        return packetSize;
    }

    // set up notifications or indications: the descriptor is written at once
    @NonNull
    @Override
    public CommandStatus setupNotification(int characteristic, int mode) {
        post(() -> listener.onDescriptorWrite(true, characteristic, 0x2902));
        return CommandStatus.SENT_OK;
    }

    // read a characteristic
    @Override
    public boolean readCharacteristic(int characteristic) {
        byte[] value = device.read(characteristic);
        if (value == null) return false;
        post(() -> listener.onCharacteristicRead(true, characteristic, value.clone()));
        return true;
    }

    // whether the characteristic can be read
    @Override
    public boolean supportsRead(int characteristic) {
        return device.read(characteristic) != null;
    }

    // read the RSSI
    @Override
    public boolean readRssi() {
        post(() -> listener.onRssiRead(true, -50));
        return true;
    }

    @NonNull
    @Override
    public CommandStatus writeCharacteristic(int characteristic, @NonNull byte[] value) {
        byte[] bytes = value.clone();
        post(() -> {
            listener.onCharacteristicWrite(true, characteristic);
            device.onWrite(characteristic, bytes);
        });
        return CommandStatus.SENT_OK;
    }

    // set the preferred PHY
    @Override
    public void setPreferredPhy1M() {
    }

    @Override
    public void disconnect() {
        post(() -> {
            device.onClosed(this);
            listener.onConnectionStateChanged(true, false);
        });
    }

    @Override
    public void close() {
        open = false;
        device.onClosed(this);
    }
}
