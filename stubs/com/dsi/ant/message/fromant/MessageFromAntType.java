// Stand-in for the ANT radio SDK's MessageFromAntType (not served; the phone has no ANT radio): the kinds of message the adapter sends on a channel.
package com.dsi.ant.message.fromant;

/** Kinds of message that the ANT adapter sends on a channel. */
public enum MessageFromAntType {
    BROADCAST_DATA,
    ACKNOWLEDGED_DATA,
    BURST_TRANSFER_DATA,
    CHANNEL_EVENT,
    CHANNEL_RESPONSE,
    CHANNEL_STATUS,
    ANT_VERSION,
    OTHER,
}
