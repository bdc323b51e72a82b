/*
 * Declares the operations that the rest of the queue performs on an open GATT connection: lifetime
 * (close, disconnect), link setup (MTU, PHY, service discovery), RSSI, and per-characteristic
 * read, write and notification setup. Each method is marked @AnyThread. Characteristic operations
 * take an int ch code, and writes and notification setup return a CommandQueue status instead of a
 * boolean.
 */
package app.ble.queue.adapter;

import androidx.annotation.NonNull;

import app.ant.queue.CommandQueue;

import java.util.Set;

/**
 * Connection to one device, as returned by WriteRequest.createConnection. The Android adapter builds
 * an AndroidGattClient, and the stub returns null.
 */
public interface GattClient {

    @androidx.annotation.AnyThread
    void close();

    @androidx.annotation.AnyThread
    boolean requestMtu(int mtu);

    @androidx.annotation.AnyThread
    void disconnect();

    @androidx.annotation.AnyThread
    int getMaxPacketSize();

    @androidx.annotation.AnyThread
    boolean readRssi();

    @androidx.annotation.AnyThread
    boolean supportsRead(int ch);

    @androidx.annotation.AnyThread
    boolean discoverServices(boolean refresh);

    @androidx.annotation.AnyThread
    @NonNull
    Set<Integer> getAttributeHandles();

    @androidx.annotation.AnyThread
    void setPreferredPhy1M();

    @androidx.annotation.AnyThread
    @NonNull
    CommandQueue.CommandStatus setupNotification(int ch, int mode);

    @androidx.annotation.AnyThread
    boolean readCharacteristic(int ch);

    @androidx.annotation.AnyThread
    @NonNull
    CommandQueue.CommandStatus writeCharacteristic(int ch, @NonNull byte[] value);

}
