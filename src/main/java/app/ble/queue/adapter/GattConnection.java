package app.ble.queue.adapter;

import androidx.annotation.NonNull;

import app.discovery.DiscoveryResult.DiscoveryStatus;

/**
 * The factory's no-adapter version ignores stopDiscovery and close and reports HARDWARE_NOT_SUPPORTED.
 */
public interface GattConnection {
    void stopDiscovery();

    @NonNull
    DiscoveryStatus startDiscovery();

    void close();
}
