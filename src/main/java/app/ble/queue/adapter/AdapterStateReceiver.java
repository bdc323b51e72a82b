/*
 * Turns Bluetooth adapter state broadcasts into calls to onAdapterStateChanged with the new and
 * previous states. Two broadcasts are handled: the platform's own, and an app-local one sent by
 * sendAdapterState. Both are decoded through BluetoothState.fromPlatform. attach seeds the
 * previous state from the adapter that BluetoothAdapterFactory returns. Subclasses react by
 * overriding the empty hook.
 */
package app.ble.queue.adapter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.receiver.SimpleReceiver;

public class AdapterStateReceiver extends SimpleReceiver {

    @NonNull
    private static final String LOG_TAG = "BluetoothIntentListener";

    @NonNull
    private static final String ACTION_ADAPTER_STATE_CHANGED = "com.ralrevio.connector.conn.devices.btle.abstraction.BluetoothIntentListener.ADAPTER_STATE_CHANGED";

    /**
     * The app state is converted back to a platform value before it goes into the extra, because
     * the receiver decodes both broadcast kinds with the same fromPlatform call.
     */
    public static void sendAdapterState(@NonNull Context context, int state) {
        Intent intent = new Intent(ACTION_ADAPTER_STATE_CHANGED);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothState.toPlatform(state));
        broadcastIntent(context, intent);
    }

    /**
     * Passed as oldState on the next change. It stays 255 until attach replaces it with the
     * adapter's current state.
     */
    private int lastState = 255;

    @Override
    protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {

        switch (action) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
            case ACTION_ADAPTER_STATE_CHANGED: {
                // A broadcast without the extra feeds Integer.MIN_VALUE into fromPlatform.
                int newState = BluetoothState.fromPlatform(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE));
                onAdapterStateChanged(newState, lastState);
                // Updated only after the hook returns, so the hook sees the state from before this
                // broadcast.
                lastState = newState;
                break;
            }

            default:
                Log2.errorValues(LOG_TAG, "onReceive action", action, "FAILED");
                break;
        }
    }

    @Override
    protected final void configureFilter(@NonNull IntentFilter intentFilter) {
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(ACTION_ADAPTER_STATE_CHANGED);
    }

    @Override
    public void attach(@NonNull Context context) {
        super.attach(context);
        lastState = BluetoothAdapterFactory.getAdapter().getState();
    }

    protected void onAdapterStateChanged(int newState, int oldState) {
    }

}
