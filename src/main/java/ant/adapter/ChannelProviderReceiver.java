package ant.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import app.receiver.SimpleReceiver;

/**
 * Receives ANT channel provider state intents and tracks
 * the number of available channels.
 */
public class ChannelProviderReceiver extends SimpleReceiver {
    /**
     * Lock object for availableChannels, which getAvailableChannels may read from any thread.
     */
    @NonNull private final ChannelProviderState state = new ChannelProviderState();

    /** Broadcasts a channel provider state change carrying the given number of available channels. */
    static void broadcastChannelCount(@NonNull Context context, int numChannelsAvailable) {
        // Uses the same action and extra that onIntentReceived reads. The new-channels flag is not
        // set, so receivers read it as false.
        Intent stateChangedIntent = new Intent("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
        stateChangedIntent.putExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", numChannelsAvailable);
        broadcastIntent(context, stateChangedIntent);
    }

    @Override
    protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
        switch (action) {
            case "com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED":
                boolean newChannelsAvailable = intent.getBooleanExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NEW_CHANNELS_AVAILABLE", false);
                // Missing extras read as false and 0.
                int numChannelsAvailable = intent.getIntExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);

                synchronized (state) {
                    // Stored before the callbacks run, so getAvailableChannels called from them
                    // already returns the new count.
                    state.availableChannels = numChannelsAvailable;
                }

                onChannelProviderState(newChannelsAvailable, numChannelsAvailable);

                // onChannelsAvailable fires only when the flag is set. A change in count alone
                // reaches only onChannelProviderState.
                if (newChannelsAvailable) {
                    onChannelsAvailable(numChannelsAvailable);
                }
                break;
        }
    }

    @Override
    protected void configureFilter(@NonNull IntentFilter filter) {
        filter.addAction("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
    }

    public int getAvailableChannels() {
        synchronized (state) {
            return state.availableChannels;
        }
    }

    /**
     * Channel provider status event
     *
     * @param newChannelsAvailable true if new channels are currently available, false if they are no longer available
     * @param numChannelsAvailable number of channels currently available
     */
    protected void onChannelProviderState(boolean newChannelsAvailable, int numChannelsAvailable) {}

    /**
     * Channels Available event.
     *
     * @param numChannelsAvailable new number of channels available
     */
    protected void onChannelsAvailable(int numChannelsAvailable) {}

    private static class ChannelProviderState {
        int availableChannels = 0;
    }
}
