// Stand-in for the ANT radio SDK's LibConfig (not served; the phone has no ANT radio): which extended data the adapter adds to received messages.
package com.dsi.ant.message;

/** Which extended data the adapter adds to received messages. */
public final class LibConfig {

    private boolean channelIdOutput;
    private boolean rssiOutput;

    public LibConfig() {
    }

    /** Adds the channel id to received messages. */
    public void setEnableChannelIdOutput(boolean enable) {
        channelIdOutput = enable;
    }

    /** Adds the RSSI to received messages. */
    public void setEnableRssiOutput(boolean enable) {
        rssiOutput = enable;
    }

    @Override
    public String toString() {
        return "LibConfig [channelId=" + channelIdOutput + " rssi=" + rssiOutput + "]";
    }
}
