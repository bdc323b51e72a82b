// Stand-in for the ANT radio SDK's ChannelStatusMessage (not served; the phone has no ANT radio): a channel's status; content is channel, status byte.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.ChannelState;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** A channel's status. Content: channel number, status byte (state in bits 0-1). */
public final class ChannelStatusMessage {

    private final ChannelState state;

    public ChannelStatusMessage(AntMessageParcel parcel) {
        byte[] content = parcel.getMessageContent();
        state = ChannelState.fromStatusByte(content[1]);
    }

    /** The channel's state. */
    public ChannelState getChannelState() {
        return state;
    }
}
