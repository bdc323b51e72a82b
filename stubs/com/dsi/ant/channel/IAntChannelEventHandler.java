// Stand-in for the ANT radio SDK's IAntChannelEventHandler (not served; the phone has no ANT radio): messages and death of a channel.
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

/** Receives a channel's messages, and its death. */
public interface IAntChannelEventHandler {
    /** A message arrived on the channel. */
    void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel message);

    /** The channel died. */
    void onChannelDeath();
}
