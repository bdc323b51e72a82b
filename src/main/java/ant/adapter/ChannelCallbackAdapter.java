/*
 * Bridges the ANT library's adapter and channel event handler interfaces to one
 * AntChannelCallbacks instance, so a single object can be registered for both kinds of events.
 * DefaultAntAdapter creates a new one for each openChannel call and passes it to
 * AntServiceManager.acquireChannel.
 */
package ant.adapter;

import androidx.annotation.NonNull;

import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.ipc.AntMessageParcel;

/**
 * Pure pass-through: each library callback hands its arguments unchanged to one named
 * callback, with no filtering or thread switch. Keep the pairing in step if either interface
 * changes.
 */
class ChannelCallbackAdapter implements com.dsi.ant.channel.IAntAdapterEventHandler, com.dsi.ant.channel.IAntChannelEventHandler {

    /**
     * The receiver that every forwarded event reaches; it is fixed for the lifetime of this
     * bridge.
     */
    @NonNull
    private final AntChannelCallbacks callbacks;

    protected ChannelCallbackAdapter(@NonNull AntChannelCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onLibConfigChange(LibConfig libConfig) {
        callbacks.onLibConfig(libConfig);
    }

    @Override
    public void onBackgroundScanStateChange(BackgroundScanState state) {
        callbacks.onBackgroundScanState(state);
    }

    @Override
    public void onEventBufferSettingsChange(EventBufferSettings settings) {
        callbacks.onEventBufferSettings(settings);
    }

    @Override
    public void onReceiveMessage(com.dsi.ant.message.fromant.MessageFromAntType messageId, AntMessageParcel messageParcel) {
        callbacks.onMessage(messageId, messageParcel);
    }

    @Override
    public void onBurstStateChange(BurstState state) {
        callbacks.onBurstState(state);
    }

    @Override
    public void onChannelDeath() {
        callbacks.onInterrupted();
    }
}
