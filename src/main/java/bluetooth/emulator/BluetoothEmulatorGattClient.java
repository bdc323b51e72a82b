package bluetooth.emulator;

import android.content.Context;

import androidx.annotation.NonNull;

import app.env.NamedHandler;
import app.log.Log2;
import app.ant.queue.CommandQueue.CommandStatus;
import app.ble.queue.adapter.GattClient;
import app.ble.queue.adapter.GattClientListener;
import app.sensor.model.DeviceType;

import java.util.HashSet;
import java.util.Set;

/**
 * Emulated GATT client that answers requests with fixed, delayed callbacks on its own main-looper
 * handler, and never with real data. Construction schedules a connected report after 1 s. Adapter
 * state changes, service discovery, MTU requests and disconnect each post their own reply. close
 * cancels every reply that is still queued. Reads, notification setup and writes fail at once. The
 * attribute handles come from the per-type table in BluetoothEmulatorUtils.
 */
public class BluetoothEmulatorGattClient implements GattClient {

    @NonNull
    private final String tag;

    @NonNull
    private final Context context;

    @NonNull
    private final DeviceType productType;

    @NonNull
    private final GattClientListener callback;

    @NonNull
    private final Set<Integer> characteristics;

    @NonNull
    private final NamedHandler handler;

    public BluetoothEmulatorGattClient(@NonNull Context context, @NonNull DeviceType productType, @NonNull GattClientListener callback,
                                       @NonNull String tag) {

        this.context = context;
        this.productType = productType;
        this.callback = callback;
        this.tag = "StdBluetoothEmulatorGattClient-" + tag;

        this.handler = NamedHandler.createOnMainLooper(this.tag);
        // Fixed at construction. Types without a table entry give an empty set.
        characteristics = BluetoothEmulatorUtils.getCharacteristics(productType);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionStateChanged(true, true);
            }
        }, 1000);
    }

    public void onAdapterStateChanged(int adapterState) {
        // Only state 2 counts as connected, so a change to turning on (3) reports disconnected.
        final boolean connected = adapterState == 2;
        Log2.debug(tag, "onBluetoothAdapterStateChanged connected=" + connected);

        // Posted rather than called directly, so the listener runs on this client's handler and
        // the call is dropped if close runs first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionStateChanged(true, connected);
            }
        });
    }

    // -----------------------------------------------------------------------------
    //  GattClient
    // -----------------------------------------------------------------------------

    @Override
    public boolean readRssi() {
        return false;
    }


    @Override
    public int getMaxPacketSize() {
        // Fixed at 20 bytes, even after requestMtu reports 100.
        return 20;
    }


    /**
     * Logs as discoverServices and answers with onServicesDiscovered after 1 s. setPreferredPhy1M
     * itself does nothing.
     */
    @Override
    public boolean discoverServices(boolean refresh) {
        Log2.debug(tag, "discoverServices");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onServicesDiscovered(true);
            }
        }, 1000);

        return true;
    }

    @Override
    public boolean requestMtu(int mtu) {
        // Always replies onMtuChanged(true, 100) after 1 s, whatever MTU is requested.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onMtuChanged(true, 100);
            }
        }, 1000);
        return true;
    }

    @Override
    public boolean readCharacteristic(int attrHandle) {
        return false;
    }

    @Override
    public boolean supportsRead(int attrHandle) {
        return false;
    }

    @NonNull
    @Override
    public Set<Integer> getAttributeHandles() {
        // Returns a copy, so callers cannot change the set held by this client.
        return new HashSet<>(characteristics);
    }

    @Override
    public void setPreferredPhy1M() {

    }

    @NonNull
    @Override
    public CommandStatus setupNotification(int attrHandle, int mode) {
        // Always fails; the emulator delivers no notifications to the client.
        return CommandStatus.SEND_FAIL;
    }

    @NonNull
    @Override
    public CommandStatus writeCharacteristic(int attrHandle, @NonNull byte[] bytes) {
        return CommandStatus.SEND_FAIL;
    }

    @Override
    public void disconnect() {
        Log2.debug(tag, "disconnect");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionStateChanged(true, false);
            }
        }, 1000);
    }


    @Override
    public void close() {
        Log2.debug(tag, "close");
        // Drops any queued connect, discovery, MTU or disconnect reply. Removal from the adapter's
        // clients list is done by the adapter's close override.
        handler.removeCallbacksAndMessages(null);
    }

}
