// Stand-in for the ANT radio SDK's IAntAdapterEventHandler (not served; the phone has no ANT radio): adapter events of a channel.
package com.dsi.ant.channel;

import com.dsi.ant.message.LibConfig;

/** Receives the adapter's state changes for a channel. */
public interface IAntAdapterEventHandler {
    void onLibConfigChange(LibConfig libConfig);

    void onBackgroundScanStateChange(BackgroundScanState state);

    void onEventBufferSettingsChange(EventBufferSettings settings);

    void onBurstStateChange(BurstState state);
}
