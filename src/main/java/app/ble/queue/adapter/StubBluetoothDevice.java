/*
 * Stands in for a device known only by its address. Every Bluetooth operation either logs an error
 * and returns a neutral value or does nothing at all, and createConnection returns null.
 */
package app.ble.queue.adapter;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

/**
 * No equals override, so instances compare by identity, and AndroidBluetoothDevice.equals never
 * matches a stub.
 */
public class StubBluetoothDevice implements WriteRequest {

    @NonNull
    private final String address;
    @NonNull
    private static final String TAG = "BluetoothDeviceStub";

    public StubBluetoothDevice(@NonNull final String address) {
        this.address = address;
    }

    @Override
    @NonNull
    public String getBtAddress() {
        return this.address;
    }

    @Override
    public int getType() {
        return TransportTypes.TYPE_UNKNOWN;
    }

    @Override
    public void disconnect() {
        Log2.errorMessage(TAG, "removeBond STUB");
    }

    @Override
    public boolean isConnected() {
        Log2.errorMessage(TAG, "createBond STUB");
        return false;
    }

    // 3: unknown bond state
    @Override
    public int getState() {
        // This matches the unknown code that AndroidBluetoothDevice.getState uses.
        return 3;
    }

    @Override
    @Nullable
    public GattClient createConnection(
            @NonNull final Context context,
            @NonNull final Handler uiHandler,
            @NonNull final GattClientListener connectionListener,
            @NonNull final String lbPrefix) {
        Log2.errorMessage(TAG, "connectGattClient STUB");
        // Callers must be ready for null here, just as when the Android adapter fails to build a
        // client.
        return null;
    }

    @Override
    @Nullable
    public String getName() {
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return "BluetoothDeviceStub []";
    }

}
