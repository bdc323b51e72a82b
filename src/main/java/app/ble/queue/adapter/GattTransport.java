/*
 * Contract only, with no state or logic; getTimestamp is the one member marked callable from any
 * thread, while the others carry no thread annotation.
 */
package app.ble.queue.adapter;

import androidx.annotation.NonNull;

import java.util.Set;

/**
 * Sends byte packets to a WriteRequest by attribute code.
 */
public interface GattTransport {
    void close();
    @androidx.annotation.AnyThread
    long getTimestamp();
    boolean isTracked(int ats,
                      @NonNull final Set<Integer> types);
    boolean sendPacket(@NonNull final WriteRequest bleDevice,
                       int attributeCode,
                       boolean w2Semicolon,
                       @NonNull final byte[] output);
}
