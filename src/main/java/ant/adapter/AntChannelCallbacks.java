/*
 * Receiver for events of one opened ANT channel. DefaultAntAdapter wraps each implementation in a
 * ChannelCallbackAdapter, which forwards every library event to the matching method here; channel
 * death arrives as onInterrupted.
 */
package ant.adapter;

import com.dsi.ant.channel.BackgroundScanState;
import com.dsi.ant.channel.BurstState;
import com.dsi.ant.channel.EventBufferSettings;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.ipc.AntMessageParcel;

public interface AntChannelCallbacks{
    void onLibConfig(LibConfig libConfig);

    void onBackgroundScanState(BackgroundScanState state);

    void onEventBufferSettings(EventBufferSettings settings);

    void onMessage(com.dsi.ant.message.fromant.MessageFromAntType messageId, AntMessageParcel messageParcel);

    void onBurstState(BurstState state);

    void onInterrupted();


}
