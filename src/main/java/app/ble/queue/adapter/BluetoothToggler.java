/*
 * Turns the Bluetooth adapter off and back on, one toggle at a time. toggleOffOn attaches an
 * adapter-state receiver, disables the adapter and marks a toggle as in progress. When the
 * receiver sees state 0 it posts a delayed check that re-enables the adapter if it is still off.
 * When it sees state 2 it clears the flag and detaches itself. scheduleToggle runs the same toggle
 * after a delay on the handler, and the shared flag makes a second toggle fail while one is
 * running.
 */
package app.ble.queue.adapter;

import android.content.Context;

import androidx.annotation.NonNull;

import app.env.NamedHandler;
import app.log.Log2;

public class BluetoothToggler {
    /**
     * Serves as both the lock and the in-progress flag. toggleOffOn and onAdapterOn both
     * synchronize on it because onAdapterOn runs from the receiver callback, not from the caller's
     * thread.
     */
    @NonNull
    private final ToggleState toggleState = new ToggleState();

    @NonNull
    private final AdapterStateReceiver bluetoothListener;

    @NonNull
    private final NamedHandler handler;

    @NonNull
    private final Context context;

    @NonNull
    private final String tag;

    /**
     * Milliseconds between the receiver seeing state 0 and the check that calls enable().
     */
    private final int delayMs;

    public BluetoothToggler(@NonNull Context context, int delayMs, @NonNull String tag) {
        this.handler = NamedHandler.createOnMainLooper("BluetoothToggler");
        this.context = context;
        this.delayMs = delayMs;
        this.tag = tag;

        bluetoothListener = new AdapterStateReceiver() {
            @Override
            protected void onAdapterStateChanged(int newState, int prevState) {
                Log2.verboseArgs(tag, "<< BluetoothIntentListener onBluetoothAdapterStateChanged",
                        BluetoothState.stateName(prevState),"to", BluetoothState.stateName(newState));
                // Only states 0 and 2 lead to action; any other state is only logged.
                switch (newState) {
                    case 0:
                        checkAdapterDisabled();
                        break;
                    case 2:
                        onAdapterOn();
                        break;
                }
            }
        };
    }

    /**
     * After delayMs, enable the bluetooth adapter if it is still disabled.
     * If the adapter is already enabled by then, log an error and do nothing else
     */
    private void checkAdapterDisabled() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The adapter is fetched when the delayed task runs, so the check sees its state
                // after the wait rather than at posting time.
                BluetoothAdapterApi adapter = BluetoothAdapterFactory.getAdapter();
                if (!adapter.isEnabled()) {
                    if (adapter.enable()) {
                        Log2.verbose(tag, "onBluetoothAdapterStateDisabled enabling");
                    } else {
                        Log2.error(tag, "onBluetoothAdapterStateDisabled enable FAILED");
                    }
                } else {
                    Log2.error(tag, "onBluetoothAdapterStateDisabled unexpected disabled after delay");
                }
            }
        }, delayMs);
    }

    private void onAdapterOn() {
        synchronized (toggleState) {
            // The flag is cleared before detaching so a new toggle can start once the adapter
            // reports state 2; the detach itself runs outside the lock.
            toggleState.toggling = false;
        }
        stopListening();
    }

    private void startListening() {
        Log2.verbose(tag,"start");
        bluetoothListener.attach(context);
    }

    private void stopListening() {
        Log2.verbose(tag,"stop");
        bluetoothListener.detach();
    }

    public void scheduleToggle(int offDelayMs) {
        Log2.verbose(tag,"toggleOffOn offDelayMs=" + offDelayMs);
        // toggleOffOn's boolean result is dropped here, so a refused scheduled toggle shows only
        // in the log.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleOffOn();
            }
        }, offDelayMs);

    }

    /**
     * Disable bluetooth; it is re-enabled delayMs milliseconds after the adapter reports it is off
     * @return true if disabling was started, false otherwise
     */
    public boolean toggleOffOn() {
        Log2.verbose(tag,"toggleOffOn");

        synchronized (toggleState) {
            // The flag stays true from a successful disable() until state 2 is reported, so every
            // call in between returns false.
            if (toggleState.toggling) {
                Log2.error(tag, "toggleOffOn called whilst already toggling");
                return false;
            }
            BluetoothAdapterApi adapter = BluetoothAdapterFactory.getAdapter();
            if (!adapter.isEnabled()) {
                Log2.error(tag, "toggleOffOn called whilst BT is off");
                return false;
            }
            // The receiver is attached before disable() so the state change it waits for cannot
            // arrive before it is registered.
            startListening();
            if (adapter.disable()) {
                Log2.verbose(tag, "toggleOffOn disabling bluetooth");
                toggleState.toggling = true;
                return true;
            } else {
                Log2.error(tag, "toggleOffOn btAdapter.disable() returned false");
                // On failure the receiver is detached and the flag is left false, so a later call
                // can try again.
                stopListening();
                return false;
            }
        }
    }


    private static class ToggleState {
        boolean toggling;
    }
}
