/*
 * While started, polls every 2000 ms whether location services are on and reports only actual
 * changes to onLocationServicesChanged. The first poll after start records a baseline without
 * reporting, and stop clears that baseline together with the context.
 */
package app.receiver;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.env.Poller;

public abstract class LocationServicesPoller {

    @Nullable
    private Context context;

    @NonNull
    private final Poller poller;

    @Nullable
    private Boolean lastState = null;

    {
        // Polls every 2000 ms
        poller = new Poller(2000, "LocationServicesPollerListener") {
            @Override
            protected void onPoll() {
                if (context == null) {
                    stop();
                    return;
                }
                final boolean currentState = BluetoothAdapterFactory.getAdapter().isLocationServiceEnabled(context);
                // A null lastState marks the first poll, which never counts as a change. For
                // example, polls of false then true report true, while true then true reports
                // nothing.
                final boolean changed = lastState != null && lastState != currentState;
                lastState = currentState;
                if (changed)
                    onLocationServicesChanged(lastState);
            }
        };
    }

    protected abstract void onLocationServicesChanged(boolean isEnabled);

    public void start(@NonNull Context context) {
        this.context = context;
        poller.start(true);
    }

    public void stop() {
        context = null;
        lastState = null;
        poller.stop();
    }

}
