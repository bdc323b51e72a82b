/*
 * Receives the start, stop and failure outcomes of BLE advertising.
 */
package app.ble.queue.adapter;

public interface AdvertiserCallback {
    void onAdvertisingStarted();
    void onAdvertisingStopped();
    void onAdvertisingFailed();
}
