package app.receiver;

import android.content.Context;

import androidx.annotation.h0;
import androidx.annotation.i0;

import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.env.Poller;

public abstract class LocationServicesPoller {

    @i0
    private Context context;

    @h0
    private final Poller poller;

    @i0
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
                final boolean currentState = BluetoothAdapterFactory.getAdapter().isLocationServicesEnabled(context);
                final boolean changed = lastState != null && lastState != currentState;
                lastState = currentState;
                if (changed)
                    onLocationServicesChanged(lastState);
            }
        };
    }

    protected abstract void onLocationServicesChanged(boolean isEnabled);

    public void start(@h0 Context context) {
        this.context = context;
        poller.start(true);
    }

    public void stop() {
        context = null;
        lastState = null;
        poller.stop();
    }

}
