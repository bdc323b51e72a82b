/*
 * Emulates a GATT server whose single remote peer is driven from shell broadcasts through the
 * adapter. isTracked records the attribute handles the app registered. connectBaca then reports
 * the peer's connection at 300 ms and, at 400 ms, writes an enable-indicate CCCD value for each
 * recorded handle. sendPacket with a class name injects an encoded request as a characteristic
 * write from the peer. Packets the app sends out are acknowledged as sent after 10 ms. isTracked
 * must run before connectBaca, or no descriptor writes occur.
 */
package bluetooth.emulator;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.NamedHandler;
import app.log.Log2;
import app.util2.ByteCounter;
import app.ble.queue.adapter.WriteRequest;
import app.ble.queue.adapter.CccdValues;
import app.ble.queue.adapter.GattClient;
import app.ble.queue.adapter.GattClientListener;
import app.ble.queue.adapter.GattServerListener;
import app.ble.queue.adapter.GattTransport;
import app.ble.queue.adapter.ServiceTypes;
import app.sensor.model.DeviceType;
import app.protocol.config.GetAppCfgPacketV2;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

class BluetoothEmulatorGattServer implements GattTransport {

    @NonNull
    private static final String TAG = "StdBluetoothEmulatorGattServer";

    @NonNull
    private final Context context;

    @NonNull
    private final GattServerListener listener;

    /**
     * The fixed peer reported in every listener callback. createConnection returns null because
     * this device only identifies the peer and is never connected to as a client.
     */
    private final BluetoothEmulatorDevice device = new BluetoothEmulatorDevice(DeviceType.INTERNAL_PPG) {
        @Nullable
        @Override
        public GattClient createConnection(@NonNull Context context, @NonNull Handler handler,
                                           @NonNull GattClientListener callback, @NonNull String tag) {
            return null;
        }
    };

    /**
     * A copy-on-write set, so the delayed descriptor loop can iterate safely while isTracked
     * replaces the contents.
     */
    @NonNull
    private final CopyOnWriteArraySet<Integer> characteristics = new CopyOnWriteArraySet<>();

    private final NamedHandler handler;

    /**
     * Supplies the sequence number for each injected request; every successful sendPacket advances
     * it.
     */
    private final ByteCounter counter = new ByteCounter();

    public BluetoothEmulatorGattServer(@NonNull Context context, @NonNull GattServerListener callback) {
        this.context = context;
        this.listener = callback;

        handler = NamedHandler.createOnMainLooper(TAG);
    }

    // -----------------------------------------------------------------------------
    //  BluetoothEmulatorGattServer
    // -----------------------------------------------------------------------------

    void connectBaca(final boolean connected) {
        Log2.debug(TAG, "connectBaca", connected);

        // The connection report is posted at 300 ms and the descriptor writes at 400 ms, so the
        // listener sees the connection before any subscription.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionStateChanged(device, connected);
            }
        }, 300);

        // 0x2902 is the client characteristic configuration descriptor
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Integer attrHandle : characteristics) {
                    listener.writeDescriptorValue(attrHandle, 0x2902, CccdValues.ENABLE_INDICATE_VALUE);
                }
            }
        }, 400);
    }

    void sendPacket(@Nullable String clsName) {
        if (clsName == null) {
            Log2.error(TAG, "sendPacket no packet");
            return;
        }
        Log2.verbose(TAG, "sendPacket", clsName);

        // Only this one class name is recognized; any other name is logged and nothing is sent.
        switch (clsName) {
            case "BGetAppCfgPacketV2":
                byte[] packetData = GetAppCfgPacketV2.encodeReq(counter.nextSequence());
                listener.writeCharacteristicValue(0xe019, packetData);
                break;
            default:
                Log2.error(TAG, "sendPacket unexpected packet", clsName);
                break;
        }
    }

    // -----------------------------------------------------------------------------
    //  GattTransport
    // -----------------------------------------------------------------------------

    @Override
    public long getTimestamp() {
        // Always returns 0.
        return 0;
    }

    @Override
    public boolean isTracked(int serviceType, @NonNull Set<Integer> attrHandles) {
        Log2.debug(TAG, "addCharacteristics", ServiceTypes.toName(serviceType), attrHandles.size());
        // Replaces the set rather than merging it, so the last call wins. serviceType is only
        // logged.
        characteristics.clear();
        characteristics.addAll(attrHandles);
        return true;
    }

    @Override
    public boolean sendPacket(@NonNull WriteRequest bleDevice, int attrHandle, boolean indication, @NonNull byte[] bytes) {
        // Every outgoing packet succeeds 10 ms later. The target, handle, indication flag and
        // bytes are ignored, and the reported address is always the fixed peer's.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onNotificationSent(true, device.getBtAddress());
            }
        }, 10);
        return true;
    }

    @Override
    public void close() {
        Log2.debug(TAG, "close");
        // Only drops queued callbacks. Clearing the adapter's reference is done by the adapter's
        // close override.
        handler.removeCallbacksAndMessages(null);
    }

}
