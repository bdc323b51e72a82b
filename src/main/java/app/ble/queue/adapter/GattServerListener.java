package app.ble.queue.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.y0;

/**
 * Every method is called from the server's single executor thread, one at a time. A null return is
 * sent to the client as zero bytes.
 */
public interface GattServerListener {
    @y0
    void onConnectionStateChanged(@NonNull WriteRequest device, boolean isConnected);

    @y0
    @Nullable
    byte[] readCharacteristicValue(int charType);

    @y0
    @Nullable
    byte[] writeCharacteristicValue(int charType, @NonNull byte[] byts);

    @y0
    @Nullable
    byte[] readDescriptorValue(int charType, int descriptorType);

    @y0
    @Nullable
    byte[] writeDescriptorValue(int charType, int descriptorType, @NonNull byte[] byts);

    @y0
    void onNotificationSent(boolean status, @NonNull String btAddress);

    @y0
    void onMtuChanged(@NonNull String btAddress, int mtu);
}
