/*
 * Gives the adapter's advertiser a fake lifecycle. Every call acts only on one main-looper
 * handler's queue.
 */
package bluetooth.emulator;

import androidx.annotation.NonNull;
import androidx.annotation.MainThread;

import app.env.NamedHandler;
import app.log.Log2;
import app.ble.queue.adapter.AdvertiserCallback;
import app.ble.queue.adapter.GattServerLifecycle;

/**
 * Emulated advertiser: reports advertising started 1 s after start. stop cancels a pending report; close only logs.
 */
class BluetoothEmulatorLeAdvertiser implements GattServerLifecycle {

    @NonNull
    private static final String TAG = "StdBluetoothEmulatorLeAdvertiser";

    @NonNull
    private final AdvertiserCallback callback;

    @NonNull
    private final NamedHandler handler = NamedHandler.createOnMainLooper(TAG);

    @MainThread
    public BluetoothEmulatorLeAdvertiser(@NonNull AdvertiserCallback callback) {
        this.callback = callback;
    }

    @Override
    public void start() {
        Log2.debug(TAG, "startAdvertisingBoltApp");

        // Clearing first means repeated starts within 1 s give a single report, timed from the
        // last start.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onAdvertisingStarted();
            }
        }, 1000);
    }

    @Override
    public void stop() {
        Log2.debug(TAG, "stopAdvertising");
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void close() {
        // Leaves a pending report in place; only stop cancels it.
        Log2.debug(TAG, "close");
    }

}
