// Stand-in for the ANT radio SDK's ChannelEventMessage (not served; the phone has no ANT radio): a channel event; content is channel, 0x01, event code.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** A channel event. Content: channel number, 0x01, event code. */
public final class ChannelEventMessage {

    private final EventCode eventCode;

    public ChannelEventMessage(AntMessageParcel parcel) {
        byte[] content = parcel.getMessageContent();
        eventCode = EventCode.fromRawValue(content[2] & 0xFF);
    }

    /** The event. */
    public EventCode getEventCode() {
        return eventCode;
    }
}
