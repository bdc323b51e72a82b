/*
 * Callbacks that AndroidGattServer invokes on its single worker thread. Returned bytes become the
 * response body, and null becomes an empty body. Type arguments are ints already mapped from UUIDs
 * and never 0. The mtu argument already has the 3-byte header removed.
 */
package app.ble.queue.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

public interface GattServerListener {
    @WorkerThread
    void onConnectionStateChanged(@NonNull WriteRequest device, boolean isConnected);

    @WorkerThread
    @Nullable
    byte[] readCharacteristicValue(int charType);

    @WorkerThread
    @Nullable
    byte[] writeCharacteristicValue(int charType, @NonNull byte[] byts);

    @WorkerThread
    @Nullable
    byte[] readDescriptorValue(int charType, int descriptorType);

    @WorkerThread
    @Nullable
    byte[] writeDescriptorValue(int charType, int descriptorType, @NonNull byte[] byts);

    @WorkerThread
    void onNotificationSent(boolean status, @NonNull String btAddress);

    @WorkerThread
    void onMtuChanged(@NonNull String btAddress, int mtu);
}
