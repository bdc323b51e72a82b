package app.ble.queue.adapter;

import androidx.annotation.NonNull;

import app.discovery.DiscoveryResult.DiscoveryStatus;

/**
 * The factory's no-adapter version ignores connect and close and reports HARDWARE_NOT_SUPPORTED.
 */
public interface GattConnection {
    void connect();

    @NonNull
    DiscoveryStatus startDiscovery();

    void close();
}
