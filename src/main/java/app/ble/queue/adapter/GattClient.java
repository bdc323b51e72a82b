package app.ble.queue.adapter;

import androidx.annotation.NonNull;

import app.ant.queue.CommandQueue;

import java.util.Set;

/**
 * Connection to one device, as returned by BleDevice.createConnection. The Android adapter builds
 * an AndroidGattClient, and the stub returns null.
 */
public interface GattClient {

    @androidx.annotation.d_2
    void close();

    @androidx.annotation.d_2
    boolean requestConnectionPriority(int p);

    @androidx.annotation.d_2
    void disconnect();

    @androidx.annotation.d_2
    int getConnectionState();

    @androidx.annotation.d_2
    boolean isConnected();

    @androidx.annotation.d_2
    boolean setNotification(int nwType);

    @androidx.annotation.d_2
    boolean setHighPriority(boolean isHighPriority);

    @androidx.annotation.d_2
    @NonNull
    Set<Integer> getAttributeHandles();

    @androidx.annotation.d_2
    void discoverServices();

    /**
     * Characteristics are addressed by the int ch, and the result is a queue status rather than a
     * boolean.
     */
    @androidx.annotation.d_2
    @NonNull
    CommandQueue.CommandStatus readCharacteristic(int ch, int priorityFont);

    @androidx.annotation.d_2
    boolean requestMtu(int len);

    @androidx.annotation.d_2
    @NonNull
    CommandQueue.CommandStatus writeCharacteristic(int ch, @NonNull byte[] value);

}
